/*
 * Click handler for the close button of the accessibility panel. It hides the panel, then after
 * half a second saves the trip's rating and backs out through the activity's own back handling.
 */
package com.brilenor.shitu.epathmap.ui.activity;

import android.view.View;

class AccessibilityCloseListener implements View.OnClickListener
{

    private final EpathMapActivity activity;

    AccessibilityCloseListener(EpathMapActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View view)
    {
        activity.hideAccessbilityNavigation();
        // The 500 ms delay lets the accessibility navigation hide first. Feedback is then updated
        // and the screen backs out.
        EpathMapActivity.mHandler.postDelayed(new Runnable() {

            @Override
            public void run()
            {
                activity.updateFeedBack(true);
                activity.onBackPressed();
            }
        }, 500L);
    }
}
