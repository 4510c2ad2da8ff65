package com.sails.engine;

/**
 * Stand-in for the SAILS engine's playback listener (outside code that can't be had): progress
 * is 0-1, times are in seconds.
 */
public interface LocationSignalPlayerListener {
    void onProgressChanged(float progress, float usedTime, float remainingTime);
}
