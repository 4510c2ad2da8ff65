/*
 * Builds a full-width popup pinned to the bottom of the screen during navigation. It shows the
 * destination and current location with detail lines, the remaining distance and time, and a
 * controls area with finish and continue buttons. The show-button methods keep exactly one of
 * those two buttons visible. The text setters work whether or not the popup is showing; dismiss
 * clears the distance and time so the next show does not display stale figures.
 */
package com.brilenor.shitu.epathmap.ui.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brilenor.shitu.epathmap.R;
import com.shitu.location.epathmap.utils.DensityUtils;

public final class NavBottomPopup {
    private final FrameLayout controlsLayout;
    private boolean active = false;
    private View contentView;
    private Context context;
    private PopupWindow popup;
    private TextView distanceHint, timeHint;
    private TextView bournText;
    private TextView bournHint1, bournHint2;
    private TextView currentLocText;
    private TextView startHint1, startHint2;
    private Button finishButton, continueButton;

    public NavBottomPopup(Context context, View.OnClickListener finishClickListener, View.OnClickListener continueClickListener) {
        this.context = context;
        // Inflated with no parent, so the popup window, not the layout's root params, decides the
        // size.
        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_nav_bottom_new, null);
        bournText = contentView.findViewById(R.id.tv_bourn);
        bournHint1 = contentView.findViewById(R.id.tv_bourn_1);
        bournHint2 = contentView.findViewById(R.id.tv_bourn_2);

        startHint1 = contentView.findViewById(R.id.tv_start_1);
        startHint2 = contentView.findViewById(R.id.tv_start_2);
        currentLocText = contentView.findViewById(R.id.tv_current);

        distanceHint = contentView.findViewById(R.id.tv_hint_distance);
        timeHint = contentView.findViewById(R.id.tv_hint_time);
        finishButton = contentView.findViewById(R.id.btn_finish);
        continueButton = contentView.findViewById(R.id.btn_continue);

        controlsLayout = contentView.findViewById(R.id.fl_controls);
        finishButton.setOnClickListener(finishClickListener);
        continueButton.setOnClickListener(continueClickListener);
        // Width is the full screen width and height wraps the content; with focusable false and
        // outside touches off, the popup takes no focus and touches elsewhere do not close it.
        popup = new PopupWindow(contentView, DensityUtils.getScreenWidth(context), ViewGroup.LayoutParams.WRAP_CONTENT, false);
        popup.setOutsideTouchable(false);
        popup.setAnimationStyle(R.style.EpathDialogBottom);
    }

    public final void setDistance(String distance) {
        distanceHint.setText(distance);
    }

    public final void setTime(String time) {
        timeHint.setText(time);
    }

    public final void setControlsVisible(boolean visible){
        if (visible){
            controlsLayout.setVisibility(View.VISIBLE);
        }else{
            controlsLayout.setVisibility(View.GONE);
        }
    }

    public final void showContinueButton() {
        continueButton.setVisibility(View.VISIBLE);
        finishButton.setVisibility(View.GONE);
    }

    /**
     * Also resets the continue label to its plain text, dropping any countdown suffix left by
     * showContinueWithCountdown.
     */
    public final void showFinishButton() {
        continueButton.setVisibility(View.GONE);
        finishButton.setVisibility(View.VISIBLE);
        continueButton.setText(context.getString(R.string.epath_continue_navigation));
    }

    /**
     * For countdown "5" the label becomes the continue-navigation text, a space, then "5s"; the
     * finish button is hidden.
     */
    public final void showContinueWithCountdown(String countdown){
        continueButton.setVisibility(View.VISIBLE);
        continueButton.setText(context.getString(R.string.epath_continue_navigation)+" "+countdown+"s");
        finishButton.setVisibility(View.GONE);
    }

    /**
     * A call while the popup is already showing is ignored.
     */
    public final void show(View rootView) {
        if (popup.isShowing()) {
            return;
        }
        popup.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
    }

    public final boolean isShowing() {
        return popup.isShowing();
    }

    /**
     * Re-applies the popup's current window settings through PopupWindow.update.
     */
    public final void refresh() {
        popup.update();
    }


    /**
     * Only acts while showing; the destination and location texts are kept for the next show.
     */
    public final void dismiss() {
        if (popup != null && popup.isShowing()) {
            distanceHint.setText("");
            timeHint.setText("");
            active = false;
            popup.dismiss();
        }
    }

    /**
     * With title "Station" the first hint reads "(", the destination label, a full-width colon,
     * then "Station)"; the detail goes on the second line.
     */
    public final void setDestination(String title, String detail) {
        bournText.setText(title);
        bournHint1.setText("(" + context.getString(R.string.epath_destination) + "："
                + title + ")");
        bournHint2.setText(detail);
    }

    /**
     * Same layout as setDestination, built from the current-location label.
     */
    public final void setCurrentLocation(String title, String detail) {
        currentLocText.setText(title);
        startHint1.setText("(" + context.getString(R.string.epath_current_location) + "："
                + title + ")");
        startHint2.setText(detail);
    }
}
