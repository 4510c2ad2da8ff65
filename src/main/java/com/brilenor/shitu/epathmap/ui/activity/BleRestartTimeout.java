/*
 * Runs when the Bluetooth restart wait set up by startLocating runs out. If the progress dialog is
 * still up, Bluetooth did not report it was on in time, so the user is asked to handle it and
 * locating starts anyway. If the Bluetooth receiver has already dismissed the progress dialog,
 * nothing happens.
 */
package com.brilenor.shitu.epathmap.ui.activity;

import com.brilenor.shitu.epathmap.R;
import com.shitu.location.epathmap.utils.T;

class BleRestartTimeout implements Runnable
{

    private final EpathMapActivity activity;

    BleRestartTimeout(EpathMapActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void run()
    {
        // Acts only if the restart progress is still showing. The toast is posted to the UI
        // thread, then the progress hides and locating restarts.
        if(activity.progressDialogRestartBle.isShowing())
        {
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run()
                {
                    T.showShort(R.string.epath_please_handle_restrat_ble);
                }
            });
            activity.progressDialogRestartBle.dismiss();
            activity.sails.startLocatingEngine();
        }
    }
}
