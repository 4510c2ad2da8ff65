/*
 * Records search and location-share events by writing each one, with its parameters, to the debug
 * log under one tag.
 */
package com.shitu.location.epathmap.utils;

/**
 * Stand-in for the analytics service (outside code that can't be had): each event is logged.
 */
public final class MixpanelEvent {
    private static final String TAG = "MixpanelEvent";

    public static void search(String keyword, int count, String label) {
        L.d(TAG, "search keyword=" + keyword + " count=" + count + " label=" + label);
    }

    public static void locShare(String channel, String type) {
        L.d(TAG, "locShare channel=" + channel + " type=" + type);
    }
}
