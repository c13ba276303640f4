/*
 * Methods callable from uni-app JavaScript that check notification and overlay permissions, open
 * the matching settings pages, and start or stop the screen-capture service. openFloatingWindow
 * validates the options, stores the token for request headers, checks permissions, then asks the
 * user for screen-capture consent. The consent result comes back through onActivityResult, which
 * records the screen size and starts ScreenService with the granted projection data.
 * closeFloatingWindow stops that service.
 */
package com.pelrevex.plugin.readscreen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.pelrevex.plugin.readscreen.model.Result;
import com.pelrevex.plugin.readscreen.net.HeaderInterceptor;
import com.pelrevex.plugin.readscreen.service.ScreenService;
import com.pelrevex.plugin.readscreen.utils.NotificationUtil;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class FloatingModule extends UniModule {
    /**
     * Request code that onActivityResult matches to recognise the screen-capture consent result.
     */
    public static final int REQUEST_CAPTURE = 1501;
    /**
     * Held statically so it outlives the openFloatingWindow call and can be reached without a
     * module instance; it is replaced on each successful open.
     */
    public static UniJSCallback shotBack;

    @UniJSMethod(uiThread = false)
    public boolean isNotifyEnabled() {
        return NotificationUtil.isNotifyEnabled(mUniSDKInstance.getContext());
    }

    @UniJSMethod(uiThread = false)
    public boolean isAppOpsEnabled() {
        return NotificationUtil.getAppOps(mUniSDKInstance.getContext());
    }

    @UniJSMethod(uiThread = true)
    public void goNotifySetting() {
        NotificationUtil.goNotifySetting(mUniSDKInstance.getContext());
    }


    @UniJSMethod
    public void goAppOpsSetting() {
        // The package: URI opens this app's own overlay permission page rather than the general
        // list.
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + mUniSDKInstance.getContext().getPackageName()));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, mUniSDKInstance.getContext().getPackageName());
        }
        mUniSDKInstance.getContext().startActivity(intent);
    }

    @UniJSMethod(uiThread = true)
    public void openFloatingWindow(JSONObject options, UniJSCallback callback, UniJSCallback shotBack) {
        // Without a callback nothing can be reported, so the call is silently dropped.
        if (callback == null) return;
        if (options == null || options.isEmpty()) {
            callback.invoke(new Result<Object>(false, "JSON参数不能为空"));
            return;
        }
        String token = options.getString("token");
        if (TextUtils.isEmpty(token)) {
            callback.invoke(new Result<Object>(false, "token参数不能为空"));
            return;
        }
        // Stored before the permission checks, so it is kept even when a later check fails.
        HeaderInterceptor.token = token;

        if (!NotificationUtil.getAppOps(mUniSDKInstance.getContext())) {
            callback.invoke(new Result<Object>(false, "请开启悬浮窗权限"));
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!NotificationUtil.isNotifyEnabled(mUniSDKInstance.getContext())) {
                callback.invoke(new Result<Object>(false, "请开启通知权限"));
                return;
            }
        }
        // False here means overlay drawing is not allowed, and requirePermission has already
        // opened the settings page.
        if (FloatManager.getInstance().requirePermission(mUniSDKInstance.getContext())) {
            // Success is reported as soon as the consent dialog is requested, before the user
            // answers it; the service actually starts in onActivityResult.
            this.requestScreenRecord();
            FloatingModule.shotBack = shotBack;
            callback.invoke(new Result<Object>(true, "开启悬浮窗成功"));
        } else{
            callback.invoke(new Result<Object>(false, "版本低于Android6.0，不支持悬浮窗！"));
        }
    }

    @UniJSMethod(uiThread = true)
    public void closeFloatingWindow(UniJSCallback callback) {
        try {
            Intent serviceIntent = new Intent(mUniSDKInstance.getContext(), ScreenService.class);
            mUniSDKInstance.getContext().stopService(serviceIntent);
            callback.invoke(new Result<Object>(true, "关闭悬浮窗成功"));
        } catch (Exception e) {
            callback.invoke(new Result<Object>(false, "关闭悬浮窗失败", e.getMessage()));
        }
    }

    private void requestScreenRecord() {
        MediaProjectionManager manager = (MediaProjectionManager) mUniSDKInstance.getContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        if (manager == null) return;
        ((Activity) mUniSDKInstance.getContext()).startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_CAPTURE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CAPTURE) {
            if (resultCode == Activity.RESULT_OK) {
                // Records the screen size before starting the service, so FloatManager already has
                // it when the service runs.
                FloatManager.getInstance().updateScreen(mUniSDKInstance.getContext());
                Intent intent = new Intent(mUniSDKInstance.getContext(), ScreenService.class);
                // The result code and the consent Intent travel to the service as extras under the
                // keys code and data.
                intent.putExtra("code", resultCode);
                intent.putExtra("data", data);
                // On Android 8+ the service is started as a foreground service and must call
                // startForeground promptly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mUniSDKInstance.getContext().startForegroundService(intent);
                } else {
                    mUniSDKInstance.getContext().startService(intent);
                }

            }
        }
    }
}
