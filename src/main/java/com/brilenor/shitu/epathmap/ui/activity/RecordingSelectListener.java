/*
 * Handles a recording picked in the file dialog. It swaps the list for the parameter panel at
 * once, then fetches the file's bytes through a Parse data callback. On success it hands the bytes
 * to the activity's player engine and shows the name; on error it restores the list.
 */
package com.brilenor.shitu.epathmap.ui.activity;

import android.view.View;

import com.brilenor.shitu.epathmap.R;
import com.brilenor.shitu.epathmap.ui.dialog.FileSelectDialog;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.shitu.location.epathmap.model.bean.AndroidLSRData;
import com.shitu.location.epathmap.utils.T;

class RecordingSelectListener implements FileSelectDialog.FileSelectListener
{

    private final EpathMapActivity activity;

    RecordingSelectListener(EpathMapActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onFileSelected(final AndroidLSRData data)
    {
        // The panel appears before the download ends, and the prompt text keeps its old value
        // until the callback sets the new name.
        activity.llSetParam.setVisibility(View.VISIBLE);
        activity.swipeLayout.setVisibility(View.GONE);
        // The file bytes are fetched in the background, and the player starts only when the
        // callback returns.
        data.getMyFile().getDataInBackground(new GetDataCallback() {

            @Override
            public void done(byte[] bytes, ParseException e)
            {
                // On a download error the panel goes back to its prompt and the user is told.
                if(e == null)
                {
                    activity.initPlayerEngine(bytes);
                    // The name is shown only after initPlayerEngine has received the downloaded
                    // bytes.
                    activity.tvSelectContent.setText(data.getName());
                }
                else
                {
                    activity.llSetParam.setVisibility(View.GONE);
                    activity.swipeLayout.setVisibility(View.VISIBLE);
                    T.showShort(R.string.epath_network_error);
                }
            }
        });
    }
}
