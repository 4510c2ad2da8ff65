package com.brilenor.shitu.epathmap.ui.utils;

import android.app.Activity;
import android.os.Build;

/**
 * 状态栏颜色
 */
public final class StatusBarUtils {

    public static void setStatusBarColor(Activity activity, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().setStatusBarColor(color);
        }
    }
}
