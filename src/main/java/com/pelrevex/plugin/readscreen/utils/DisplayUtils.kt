/*
 * Converts dp values to pixels and reports screen width and height in pixels, returning 0 when no
 * Context is given. On Android R and later, the size comes from the current window's bounds. On
 * older versions it comes from the default display's metrics.
 */
package com.pelrevex.plugin.readscreen.utils

import android.content.Context
import android.os.Build
import android.util.DisplayMetrics
import android.view.WindowManager

object DisplayUtils {
    /**
     * 根据手机的分辨率从 dip 的单位转成为 px
     */
    @JvmStatic
    fun dip2px(context: Context?, dpValue: Float): Int {
        val scale = context?.resources?.displayMetrics?.density
        // Adding 0.5 before truncating rounds to the nearest pixel: 10dp at density 2.75 gives
        // 27.5, plus 0.5, so 28.
        return if (scale != null) {
            (dpValue * scale + 0.5f).toInt()
        } else {
            0
        }

    }

    @JvmStatic
    fun getScreenWidth(context: Context?): Int {
        if (context == null) {
            return 0
        }
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager

        val dm = DisplayMetrics()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return wm.currentWindowMetrics.bounds.width()
        }
        // Fills dm in place; it is read only on this pre-R path.
        wm.defaultDisplay.getMetrics(dm)

        return dm.widthPixels
    }

    @JvmStatic
    fun getScreenHeight(context: Context?): Int {
        if (context == null) {
            return 0
        }
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager

        val dm = DisplayMetrics()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return wm.currentWindowMetrics.bounds.height()
        }
        wm.defaultDisplay.getMetrics(dm)

        return dm.heightPixels
    }
}
