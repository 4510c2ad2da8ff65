/*
 * Sets the status bar colour, or makes the bar transparent, on Android 5.0 and later; on older
 * versions every method does nothing.
 */
package com.brilenor.shitu.epathmap.ui.utils;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;

/**
 * 状态栏颜色
 */
public final class StatusBarUtils {

    public static void setStatusBarColor(Activity activity, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().setStatusBarColor(color);
        }
    }

    /**
     * Same as setStatusBarColor.
     */
    public static void setColor(Activity activity, int color) {
        setStatusBarColor(activity, color);
    }

    /** Content is drawn under a transparent status bar. */
    public static void setTransparent(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lays the content out behind the status bar and keeps the layout stable as system
            // bars show or hide.
            activity.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
    }
}
