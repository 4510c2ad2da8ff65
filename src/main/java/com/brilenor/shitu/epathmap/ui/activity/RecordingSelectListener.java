package com.brilenor.shitu.epathmap.ui.activity;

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
        // 0 and 8 are View.VISIBLE and View.GONE.
        activity.llSetParam.setVisibility(0);
        activity.swipeLayout.setVisibility(8);
        // The file bytes are fetched in the background, and the player starts only when the
        // callback returns.
        data.getMyFile().getDataInBackground(new GetDataCallback() {

            @Override
            public void done(byte dataBy[], ParseException parseexception)
            {
                // On a download error the panel goes back to its prompt and the user is told.
                if(parseexception == null)
                {
                    activity.initPlayerEngine(dataBy);
                    activity.tvSelectContent.setText(data.getName());
                }
                else
                {
                    activity.llSetParam.setVisibility(8);
                    activity.swipeLayout.setVisibility(0);
                    T.showShort(R.string.epath_network_error);
                }
            }
        });
    }
}
