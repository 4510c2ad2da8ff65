/*
 * Shows location-signal playback progress in the activity's seek bar and time labels on each
 * report, reading its package-visible views, and holds no state of its own beyond the activity.
 */
package com.brilenor.shitu.epathmap.ui.activity;

import com.brilenor.shitu.epathmap.R;
import com.sails.engine.LocationSignalPlayerListener;

class PlaybackProgressListener implements LocationSignalPlayerListener
{

    private final EpathMapActivity activity;

    PlaybackProgressListener(EpathMapActivity activity)
    {
        this.activity = activity;
    }

    public void onProgressChanged(final float progress, final float usedTime, final float remainingTime)
    {
        // The player may report from another thread, so the views are updated through
        // runOnUiThread.
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run()
            {
                // progress is a 0–1 fraction scaled for the seek bar and truncated. For example,
                // 0.375 becomes 37.
                activity.sbPlayProgress.setProgress((int)(100F * progress));
                activity.sbPlayProgress.refreshDrawableState();
                // Used time is truncated, not rounded, so 12.8 s shows as "12s".
                activity.tvUsedTime.setText(activity.getString(R.string.epath_make_use_of) + (int)usedTime + "s");
                // Total is used plus remaining, truncated to whole seconds. For example, 12.8 +
                // 30.5 = 43.3 shows "43s".
                activity.tvOther.setText(activity.getString(R.string.epath_total_time) + (int)(usedTime + remainingTime) + "s");
            }
        });
    }
}
