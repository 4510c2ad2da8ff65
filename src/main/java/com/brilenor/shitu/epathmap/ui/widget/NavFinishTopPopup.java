/*
 * Shows a full-width banner popup at the top of the screen when navigation finishes. While it is
 * up, the status bar turns tvBlack9, and colorPrimaryDark is restored on dismiss. Both methods
 * cast the context to Activity, so it must be one.
 */
package com.brilenor.shitu.epathmap.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.brilenor.shitu.epathmap.R;
import com.brilenor.shitu.epathmap.ui.utils.StatusBarUtils;
import com.shitu.location.epathmap.utils.DensityUtils;

public final class NavFinishTopPopup {
    private View contentView;
    private PopupWindow popup;
    private Context context;

    public NavFinishTopPopup(Context context) {
        this.context = context;
        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_nav_finish_top, null);
        popup = new PopupWindow(contentView, DensityUtils.getScreenWidth(context), ViewGroup.LayoutParams.WRAP_CONTENT, false);
        popup.setOutsideTouchable(false);
        popup.setAnimationStyle(R.style.EpathDialogTop);
    }


    /**
     * Ignored while already showing, so the status bar is only recoloured on a real show.
     */
    public final void show(View rootView) {
        if (popup.isShowing()) {
            return;
        }
        popup.showAtLocation(rootView, Gravity.TOP, 0, 0);
        StatusBarUtils.setStatusBarColor((Activity) context, context.getResources().getColor(R.color.tvBlack9));
    }


    /**
     * The status bar is restored only when a showing popup is actually dismissed.
     */
    public final void dismiss() {
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
            StatusBarUtils.setStatusBarColor((Activity) context, context.getResources().getColor(R.color.colorPrimaryDark));
        }
    }
}
