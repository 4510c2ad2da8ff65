/*
 * Reads the device's Android ID and formats a walking time, both through the SDK's application
 * context, which must be set first.
 */
package com.shitu.location.epathmap.utils;

import android.provider.Settings;

import com.brilenor.shitu.epathmap.EpathMapSDK;
import com.brilenor.shitu.epathmap.R;

/**
 * 设备号和步行时间
 */
public final class EpUtils {
    /** Walking pace in metres a minute. */
    private static final int METRES_PER_MINUTE = 60;

    public static String getDeviceID() {
        return Settings.Secure.getString(EpathMapSDK.appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** Walking time for a distance in metres, at least one minute. */
    public static String getDistanceTime(int metres) {
        // Rounds up: 61 m gives (61 + 59) / 60 = 2 minutes; 0 m gives 0, raised to 1 by the max.
        int minutes = Math.max(1, (metres + METRES_PER_MINUTE - 1) / METRES_PER_MINUTE);
        return EpathMapSDK.appContext.getString(R.string.epath_minutes, minutes);
    }
}
