/*
 * Runs as a foreground service that turns the capture grant in its start intent into a
 * MediaProjection mirrored onto an ImageReader, and has FloatManager add the overlay. A static
 * field exposes the running instance to the overlay's capture button; capture() crops the newest
 * frame to FloatManager's range, shows it, saves a PNG in the cache directory and reports its path
 * to FloatingModule.shotBack. onDestroy releases the reader, the projection and the overlay.
 */
package com.pelrevex.plugin.readscreen.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.IBinder;

import com.pelrevex.plugin.readscreen.FloatManager;
import com.pelrevex.plugin.readscreen.FloatingModule;
import com.pelrevex.plugin.readscreen.model.Result;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Holds the screen capture and the overlay while the floating window is open.
 */
public class ScreenService extends Service {
    private static final String CHANNEL_ID = "readscreen";
    private static final int NOTIFICATION_ID = 1501;
    /**
     * Set on each start command and cleared first thing in onDestroy.
     */
    private static ScreenService service;
    private MediaProjection mediaProjection;
    private ImageReader imageReader;

    /** The running service, null when none runs. */
    public static ScreenService getService() {
        return service;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        service = this;
        // Comes before getMediaProjection because recent Android versions refuse a projection
        // unless a foreground service of the media-projection type is already running.
        startForeground();
        if (mediaProjection == null) {
            // A missing "code" extra reads as 0 (Activity.RESULT_CANCELED); any code but
            // RESULT_OK, or a null data intent, gives a null projection, and imageReader then
            // stays null.
            mediaProjection = getSystemService(MediaProjectionManager.class).getMediaProjection(intent.getIntExtra("code", 0), intent.getParcelableExtra("data"));
            if (mediaProjection != null) startCapture();
        }
        FloatManager.getInstance().addScreenFloatWindowView(this);
        // Not sticky, so a killed service isn't restarted with a null intent, which the
        // getIntExtra call above would fail on.
        return START_NOT_STICKY;
    }

    private void startForeground() {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "屏幕识别", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        Notification notification = builder.setSmallIcon(android.R.drawable.ic_menu_camera).setContentTitle("屏幕识别").build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    /** Mirrors the screen onto an ImageReader. */
    private void startCapture() {
        int width = FloatManager.getInstance().getScreenW();
        int height = FloatManager.getInstance().getScreenH();
        imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        // From Android 14 a callback must be registered before the virtual display is made.
        mediaProjection.registerCallback(new MediaProjection.Callback() {
        }, null);
        // The virtual display goes when the projection stops.
        mediaProjection.createVirtualDisplay("readscreen", width, height, getResources().getDisplayMetrics().densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(), null, null);
    }

    public void capture() {
        // Gives the newest frame, dropping older ones; null when none has arrived or no projection
        // was granted.
        Image image = imageReader == null ? null : imageReader.acquireLatestImage();
        if (image != null) {
            Bitmap bitmap = crop(image);
            // Closed right after cropping, which has already copied the pixels, so the reader
            // never runs out of its two image slots.
            image.close();
            FloatManager.getInstance().setContentBitmap(bitmap);
            File file = new File(getCacheDir(), "screen_" + System.currentTimeMillis() + ".png");
            Result<String> result = new Result<>(true, "截图成功", file.getAbsolutePath());
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                result = new Result<>(false, "截图保存失败", e.getMessage());
            }
            // Kept alive so the same JS callback receives every later shot; with no callback set,
            // nothing is reported.
            if (FloatingModule.shotBack != null) FloatingModule.shotBack.invokeAndKeepAlive(result);
        }
        // Runs even when no frame was taken, so the overlay that the capture button hid always
        // comes back.
        FloatManager.getInstance().showScreenFloatView();
    }

    private static Bitmap crop(Image image) {
        Image.Plane plane = image.getPlanes()[0];
        // Rows may be padded past the image's width.
        Bitmap frame = Bitmap.createBitmap(plane.getRowStride() / plane.getPixelStride(), image.getHeight(), Bitmap.Config.ARGB_8888);
        // ARGB_8888 bitmaps keep their bytes in R, G, B, A order, as the reader's RGBA_8888 frames
        // do, so the copy needs no conversion.
        frame.copyPixelsFromBuffer(plane.getBuffer());
        Rect range = FloatManager.getInstance().getRange();
        if (range == null) range = new Rect(0, 0, image.getWidth(), image.getHeight());
        // For the range (0, 24, 320, 447) the result is 320×423 pixels starting 24 rows down.
        return Bitmap.createBitmap(frame, range.left, range.top, range.width(), range.height());
    }

    public void close() {
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // Cleared before anything is released, so a capture still pending from the overlay's
        // delayed click finds no service and is skipped.
        service = null;
        if (imageReader != null) imageReader.close();
        if (mediaProjection != null) mediaProjection.stop();
        FloatManager.getInstance().removeAllWindowView(this);
        super.onDestroy();
    }
}
