/*
 * Reads and writes the app's private preferences file, which holds a stored mobile number and a
 * search history kept as one JSON string.
 */
package com.shitu.location.epathmap.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences
 */
public final class SpUtils {
    private static final String NAME = "epath_map";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static String getUserMobile(Context context) {
        // Both getters return an empty string when the key has never been written.
        return prefs(context).getString("user_mobile", "");
    }

    public static String getSearchHistoryJson(Context context) {
        return prefs(context).getString("search_history", "");
    }

    public static void setSearchHistory(Context context, String json) {
        // apply writes to disk in the background, while the next read sees the new value at once.
        prefs(context).edit().putString("search_history", json).apply();
    }
}
