/*
 * Single shared controller for one floating overlay view drawn above other apps, plus the screen
 * size and capture rectangle derived from it. Callers set the screen size with updateScreen, then
 * addScreenFloatWindowView creates and attaches the view, reads the status bar height from it and
 * computes the range. The setters only forward data to the view while it exists and do nothing
 * otherwise. The WindowManager, view, size and range are instance state shared by every caller of
 * getInstance.
 */
package com.pelrevex.plugin.readscreen;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;

import com.pelrevex.plugin.readscreen.model.QuestionBean;
import com.pelrevex.plugin.readscreen.model.UserInfoBean;
import com.pelrevex.plugin.readscreen.service.ScreenService;
import com.pelrevex.plugin.readscreen.utils.DisplayUtils;
import com.pelrevex.plugin.readscreen.utils.SPUtils;
import com.pelrevex.plugin.readscreen.view.ScreenFloatView;

public class FloatManager {
    /**
     * Volatile so the double-checked lock in getInstance hands other threads a fully built
     * instance.
     */
    private static volatile FloatManager _instance;
    private WindowManager mWindowManager;
    private ScreenFloatView mScreenFloatView;

    //屏幕宽
    private int screenW = -1;
    //屏幕高
    private int screenH = -1;


    //截屏范围
    private int x1 = -1;
    /**
     * -1 marks the range as unset; getRange returns null while all four coordinates are negative.
     */
    private int y1 = -1;
    private int x2 = -1;
    private int y2 = -1;
    //状态栏高度
    private int statusBarHeight = 0;


    //单例模式
    private FloatManager() {
    }

    public static FloatManager getInstance() {
        // The unlocked check skips synchronization once the instance exists; the second check
        // inside the lock stops two racing threads from each creating one.
        if (_instance == null) {
            synchronized (FloatManager.class) {
                if (_instance == null) {
                    _instance = new FloatManager();
                }
            }
        }
        return _instance;
    }

    public void showScreenFloatView() {
        if (mScreenFloatView != null) mScreenFloatView.showScreenFloatView();
    }

    public void removeAllWindowView(Context context) {
        if (mScreenFloatView != null) {
            // Clearing the field after removal lets addScreenFloatWindowView attach a fresh view
            // later; a second call does nothing.
            getWindowManager(context).removeView(mScreenFloatView);
            mScreenFloatView = null;
        }
    }

    /*
     * 获取WindowManager
     * */
    private WindowManager getWindowManager(Context context) {
        // Cached from the first context passed in; contexts passed on later calls are not used.
        if (mWindowManager == null) {
            mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        }
        return mWindowManager;
    }

    /*
     * 设置提问回复
     * */
    public void setShowData(QuestionBean bean, String filePath) {
        if (mScreenFloatView != null) {
            mScreenFloatView.setContent(bean);
        }
    }

    /*
     * 设置用户信息
     * */
    public void setUserInfo(UserInfoBean infoBean) {
        if (mScreenFloatView != null) {
            mScreenFloatView.setUserInfo(infoBean);
        }
    }

    //设置新消息提示
    public void showHasUnRead() {
        if (mScreenFloatView != null) {
            mScreenFloatView.showHasUnRead();
        }
    }

    //显示回复文本
    public void setContent(String answer) {
        if (mScreenFloatView != null) {
            mScreenFloatView.setContent(answer);
        }
    }

    //显示错误提示
    public void setError(int code) {
        if (mScreenFloatView != null) {
            mScreenFloatView.setError(code);
        }
    }

    //设置截图内容
    public void setContentBitmap(Bitmap bitmap) {
        if (mScreenFloatView != null) {
            mScreenFloatView.setContentBitmap(bitmap);
        }
    }

    /*
     * 检查悬浮窗权限，没有则跳转到设置页
     * */
    public boolean requirePermission(Context context) {
        // Returns true at once when overlay drawing is allowed; otherwise it opens the system
        // overlay settings and returns false, so callers must check again after the user comes
        // back. NEW_TASK lets the activity start from a non-Activity context.
        if (Settings.canDrawOverlays(context)) return true;
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return false;
    }

    /*
     * 关闭截屏识别
     * */
    public void close() {
        // Delegates to the running ScreenService, if there is one; otherwise nothing happens.
        if (ScreenService.getService() != null) {
            ScreenService.getService().close();
        }
    }

    /*
     * 更新屏幕宽高
     * */
    public void updateScreen(Context context) {
        WindowManager windowManager = getWindowManager(context);
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        // Raw pixel size of the default display; until this runs both stay -1, which throws off
        // the overlay position and the range.
        screenW = metrics.widthPixels;
        screenH = metrics.heightPixels;
    }

    public int getScreenW() {
        return screenW;
    }

    public int getScreenH() {
        return screenH;
    }

    public void updateRange(Context context) {
        // Starts from the full screen minus the status bar, then shifts down by the bar. For
        // example, with screenH 2000 and statusBarHeight 100, y2 starts at 1900. On Android 10+ y1
        // becomes 100 and y2 gains (int)(100 * (1 - 1900/2000)) = 5, giving 1905. On older
        // versions y1 becomes 100 and y2 becomes 2000.
        x1 = 0;
        y1 = 0;
        x2 = getScreenW();
        y2 = getScreenH() - statusBarHeight - y1;

        //Android 10及以上按比例补偿状态栏高度
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            y1 += (int) ((1 - y1 / (float) getScreenH()) * statusBarHeight);
            y2 += (int) (statusBarHeight * (1 - y2 / (float) getScreenH()));
        } else {
            y1 += statusBarHeight;
            y2 += statusBarHeight;
        }

        printRange();

        if (x1 < 0 && x1 != -1) {
            x1 = 0;
            SPUtils.put(context, "key_dtrange1_x", x1);
        }
        if (y1 < 0 && y1 != -1) {
            y1 = 0;
            SPUtils.put(context, "key_dtrange1_y", y1);
        }
    }

    public Rect getRange() {
        // Null while the range is unset, or when the rectangle would be empty or inverted, e.g. x2
        // = -1 if updateScreen never ran, so x1 < x2 fails.
        if (x1 < 0 && x2 < 0 && y1 < 0 && y2 < 0) return null;
        if (x1 < x2 && y1 < y2) {
            Rect rect = new Rect();
            rect.top = y1;
            rect.bottom = y2;
            rect.left = x1;
            rect.right = x2;
            return rect;
        }
        return null;
    }

    public void printRange() {
        Log.d("readscreen", getRangeStr());
    }

    public String getRangeStr() {
        return String.format("x1=%d, y1=%d, x2=%d, y2=%d", x1, y1, x2, y2);
    }

    public void addScreenFloatWindowView(Context context) {
        // Allows only one overlay at a time, and only with overlay permission; otherwise the call
        // does nothing.
        if (Settings.canDrawOverlays(context) && mScreenFloatView == null) {
            WindowManager windowManager = getWindowManager(context);

            mScreenFloatView = new ScreenFloatView(context);
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.x = 0;
            // Places the 200dp-tall overlay 40dp above the bottom edge using screenH, so
            // updateScreen must have run first.
            params.y =getScreenH() - context.getResources().getDimensionPixelOffset(R.dimen.dp_200) - context.getResources().getDimensionPixelOffset(R.dimen.dp_40);
            params.width = DisplayUtils.getScreenWidth(context);
            params.height = context.getResources().getDimensionPixelOffset(R.dimen.dp_200);
            params.gravity = Gravity.LEFT | Gravity.TOP;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            }
            params.format = PixelFormat.RGBA_8888;
            // Touches outside the overlay pass to the windows behind it, and the overlay never
            // takes key focus.
            params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            mScreenFloatView.setLayoutParams(params);
            windowManager.addView(mScreenFloatView, params);

            // Read after addView and before updateRange, which uses it to compute the capture
            // range.
            statusBarHeight = mScreenFloatView.getStatusBarHeight();

            updateRange(context);
        }
    }
}
