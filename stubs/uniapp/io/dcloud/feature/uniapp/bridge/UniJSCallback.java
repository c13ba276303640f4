// Stand-in for the uni-app SDK, which no registry serves: the JS callback that the host hands in.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);

    /** Answers JS and keeps the callback for later answers. */
    void invokeAndKeepAlive(Object data);
}
