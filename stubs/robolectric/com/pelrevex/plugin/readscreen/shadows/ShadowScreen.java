// Stand-in for the device's screen, which Robolectric lacks: a MediaProjection for an accepted capture
// prompt, and frames holding the pixels of the Bitmap that the run sets in ShadowScreen.shown.
package com.pelrevex.plugin.readscreen.shadows;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.media.*;
import android.media.projection.*;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowImageReader;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;

public class ShadowScreen {
    /** What the screen shows; null shows no frame. */
    public static Bitmap shown;

    @Implements(MediaProjectionManager.class)
    public static class ProjectionManager {
        /** A projection whose system side does nothing. */
        @Implementation
        protected MediaProjection getMediaProjection(int resultCode, Intent resultData) {
            if (resultCode != Activity.RESULT_OK || resultData == null) return null;
            IMediaProjection impl = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                    new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> null);
            return new MediaProjection(RuntimeEnvironment.getApplication(), impl);
        }
    }

    @Implements(ImageReader.class)
    public static class Reader extends ShadowImageReader {
        @Implementation
        protected Image acquireLatestImage() {
            // A new frame on every call, never running out, unlike ImageReader, which gives null
            // when no new frame has come and throws once maxImages images are held.
            return shown == null ? null : new Frame(shown);
        }
    }

    /** One RGBA plane, without row padding. */
    static class Frame extends Image {
        private final Bitmap screen;
        private final ByteBuffer pixels;

        Frame(Bitmap screen) {
            this.screen = screen;
            pixels = ByteBuffer.allocate(screen.getByteCount());
            screen.copyPixelsToBuffer(pixels);
            pixels.rewind();
        }

        @Override public int getFormat() { return PixelFormat.RGBA_8888; }
        @Override public int getWidth() { return screen.getWidth(); }
        @Override public int getHeight() { return screen.getHeight(); }
        @Override public long getTimestamp() { return 0; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        /**
         * Does nothing, unlike Image.close, which frees the frame so that later reads throw.
         */
        @Override public void close() { }

        @Override
        public Plane[] getPlanes() {
            return new Plane[]{new Plane() {
                @Override public int getRowStride() { return screen.getRowBytes(); }
                @Override public int getPixelStride() { return 4; }
                @Override public ByteBuffer getBuffer() { return pixels; }
            }};
        }
    }
}
