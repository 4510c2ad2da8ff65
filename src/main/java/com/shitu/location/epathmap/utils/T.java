/*
 * Shows short toasts with the SDK's application context, so callers need no Activity but must run
 * on a thread with a Looper.
 */
package com.shitu.location.epathmap.utils;

import android.widget.Toast;

import com.brilenor.shitu.epathmap.EpathMapSDK;

/**
 * Toast
 */
public final class T {

    public static void showShort(String message) {
        Toast.makeText(EpathMapSDK.appContext, message, Toast.LENGTH_SHORT).show();
    }

    public static void showShort(int resId) {
        Toast.makeText(EpathMapSDK.appContext, resId, Toast.LENGTH_SHORT).show();
    }
}
