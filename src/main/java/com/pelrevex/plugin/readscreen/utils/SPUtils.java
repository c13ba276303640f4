/*
 * Stores one int under a key in the app-private "readscreen" preferences; apply() writes to disk
 * without waiting.
 */
package com.pelrevex.plugin.readscreen.utils;

import android.content.Context;

public class SPUtils {
    public static void put(Context context, String key, int value) {
        context.getSharedPreferences("readscreen", Context.MODE_PRIVATE).edit().putInt(key, value).apply();
    }
}
