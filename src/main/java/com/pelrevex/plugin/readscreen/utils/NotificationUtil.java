/*
 * Static helpers that report whether the app may post notifications and draw overlays, and open
 * the system page where the user can allow notifications.
 */
package com.pelrevex.plugin.readscreen.utils;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

public class NotificationUtil {
    public static boolean isNotifyEnabled(Context context) {
        return context.getSystemService(NotificationManager.class).areNotificationsEnabled();
    }

    public static boolean getAppOps(Context context) {
        return Settings.canDrawOverlays(context);
    }

    /** Opens this app's notification settings; NEW_TASK lets any context start it. */
    public static void goNotifySetting(Context context) {
        String pkg = context.getPackageName();
        Intent intent;
        // From Android O the notification page itself opens for the package; earlier versions only
        // offer the app's details page, reached through a package: URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, pkg);
        } else {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + pkg));
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
