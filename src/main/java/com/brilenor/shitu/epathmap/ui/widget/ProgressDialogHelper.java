/*
 * Wraps a ProgressDialog in one of two forms: a horizontal bar from 0 to 100 that cannot be
 * cancelled, or an indeterminate dialog whose cancelability the caller picks. show skips an
 * Activity context that is destroyed or finishing, and otherwise closes any open instance before
 * showing it again.
 */
package com.brilenor.shitu.epathmap.ui.widget;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

public final class ProgressDialogHelper {
    private ProgressDialog dialog;
    private Context context;

    public ProgressDialogHelper(Context context, String message) {
        this.context = context;
        dismiss();
        dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        dialog.setCancelable(false);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMax(100);
    }

    public ProgressDialogHelper(Context context, String message, boolean cancelable) {
        this.context = context;
        dismiss();
        dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        dialog.setIndeterminate(true);
        dialog.setCancelable(cancelable);
    }

    /**
     * Only meaningful for the horizontal form built by the first constructor, whose maximum is
     * 100.
     */
    public final void setProgress(int progress) {
        dialog.setProgress(progress);
    }

    public final boolean isShowing() {
        return dialog.isShowing();
    }

    /**
     * Skips activities that are going away, since a dialog window needs a live activity window to
     * attach to.
     */
    public final void show() {
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (activity == null || activity.isDestroyed() || activity.isFinishing())
                return;
        }
        dismiss();
        dialog.show();
    }

    public final void dismiss() {
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }

}
