/*
 * Adds a "token" header, replacing any earlier one, to every OkHttp request through this
 * interceptor, and passes requests unchanged while the shared static token is null.
 */
package com.pelrevex.plugin.readscreen.net;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Puts the token that openFloatingWindow stored on each request.
 */
public class HeaderInterceptor implements Interceptor {
    public static String token;

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        if (token == null) return chain.proceed(request);
        return chain.proceed(request.newBuilder().header("token", token).build());
    }
}
