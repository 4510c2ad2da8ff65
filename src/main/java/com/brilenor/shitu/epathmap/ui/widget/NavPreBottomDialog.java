/*
 * Builds the bottom panel shown before navigation starts. It is an unfocusable PopupWindow as wide
 * as the screen, holding route distance and time, floor hints, start buttons and an
 * escalator/elevator toggle. The constructor inflates the layout, caches its views and wires the
 * clicks: the start, AR and simulation buttons go straight to NavActionListener, while the two
 * transport buttons restyle themselves through updateTransportState before calling
 * VerticalTransportListener. Callers fill the panel with the setters, show it with showAt, and
 * close it with dismiss or with reset, which also returns it to its empty state.
 */
package com.brilenor.shitu.epathmap.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brilenor.shitu.epathmap.R;
import com.shitu.location.epathmap.utils.DensityUtils;
import com.shitu.location.epathmap.utils.L;

public final class NavPreBottomDialog {
    private Context context;
    private View contentView;
    private PopupWindow popupWindow;
    /**
     * Which transport button is selected; updateTransportState writes it each time, so after
     * construction or reset it ends up true.
     */
    private boolean escalatorSelected = false;
    private LinearLayout hintLayout;
    private FrameLayout multiFloorLayout;
    private FrameLayout emptyLocationLayout;
    private TextView floorHintText;
    private TextView distanceText;
    private TextView timeText;
    private TextView currentText;
    private TextView escalatorText;
    private TextView elevatorText;
    private TextView navigationText;
    private TextView bournText;
    private final TextView arNavigationText;
    /**
     * Last value passed to setMultiFloor; here it is only read for logging.
     */
    private boolean multiFloor = false;

    public NavPreBottomDialog(Context context, final NavActionListener navListener, final VerticalTransportListener transportListener) {
        this.context = context;
        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_nav_pre_bottom, null);
        hintLayout = (LinearLayout) contentView.findViewById(R.id.ll_nav_hint);
        multiFloorLayout = (FrameLayout) contentView.findViewById(R.id.ll_nav_hint_multi);
        emptyLocationLayout = (FrameLayout) contentView.findViewById(R.id.fl_location_empty);
        floorHintText = (TextView) contentView.findViewById(R.id.tv_hint_floor);
        bournText = (TextView) contentView.findViewById(R.id.tv_bourn);
        currentText = (TextView) contentView.findViewById(R.id.tv_current);
        distanceText = (TextView) contentView.findViewById(R.id.tv_hint_distance);
        timeText = (TextView) contentView.findViewById(R.id.tv_hint_time);
        navigationText = (TextView) contentView.findViewById(R.id.tv_navigation);
        arNavigationText = (TextView) contentView.findViewById(R.id.tv_ar_navigation);
        elevatorText = (TextView) contentView.findViewById(R.id.tv_elevator);
        escalatorText = (TextView) contentView.findViewById(R.id.tv_escalator);
        // Width is the screen width in pixels and height wraps the content; the false argument
        // leaves the window unfocusable.
        popupWindow = new PopupWindow(contentView, DensityUtils.getScreenWidth(context), ViewGroup.LayoutParams.WRAP_CONTENT, false);
        contentView.findViewById(R.id.tv_navigation).setOnClickListener(view -> navListener.onNavigationClick());
        contentView.findViewById(R.id.tv_ar_navigation).setOnClickListener(view -> navListener.onArNavigationClick());
        contentView.findViewById(R.id.iv_simulation).setOnClickListener(view -> navListener.onSimulationClick());
        // Visuals are updated before the listener runs, so the listener sees the button already
        // shown as selected.
        elevatorText.setOnClickListener(view -> {
            escalatorSelected = false;
            updateTransportState(escalatorSelected);
            transportListener.onElevatorSelected();
        });
        escalatorText.setOnClickListener(view -> {
            escalatorSelected = true;
            updateTransportState(escalatorSelected);
            transportListener.onEscalatorSelected();
        });
        popupWindow.setOutsideTouchable(false);
        popupWindow.setAnimationStyle(R.style.EpathDialogBottom);
        // Starts with the escalator shown as selected; no listener is called for this initial
        // state.
        updateTransportState(true);
    }

    public final void setDistanceText(String distance) {
        distanceText.setText(distance);
    }

    public final void setTimeText(String time) {
        timeText.setText(time);
    }

    /**
     * The AR button is visible only while normal navigation is enabled, so both follow the same
     * flag.
     */
    public final void setNavigationEnabled(boolean enabled) {
        navigationText.setEnabled(enabled);
        if (enabled) {
            navigationText.setBackgroundResource(R.drawable.btn_nav_start_enable);
            arNavigationText.setVisibility(View.VISIBLE);
        } else {
            navigationText.setBackgroundResource(R.drawable.btn_nav_start_disable);
            arNavigationText.setVisibility(View.GONE);
        }
    }


    /**
     * Shows either the route hint block or the empty-location block, never both at once.
     */
    public final void setHintVisible(boolean visible) {
        if (visible) {
            hintLayout.setVisibility(View.VISIBLE);
            emptyLocationLayout.setVisibility(View.GONE);
        } else {
            hintLayout.setVisibility(View.GONE);
            emptyLocationLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Swaps the single floor hint text for the multi-floor layout; setFloorText still writes the
     * text even while it is hidden.
     */
    public final void setMultiFloor(boolean mMultiFloor) {
        multiFloor = mMultiFloor;
        L.e("devDebug", "setMultiFloor : " + multiFloor);
        if (multiFloor) {
            floorHintText.setVisibility(View.GONE);
            multiFloorLayout.setVisibility(View.VISIBLE);
        } else {
            floorHintText.setVisibility(View.VISIBLE);
            multiFloorLayout.setVisibility(View.GONE);

        }

    }

    /**
     * Anchored to the bottom of parent's window with no offset; a call while already showing does
     * nothing.
     */
    public final void showAt(View parent) {
        if (popupWindow.isShowing()) return;
        popupWindow.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
    }

    public final boolean isShowing() {
        return popupWindow.isShowing();
    }

    /**
     * Returns the panel to the no-route state and closes it, but only while it is showing; on a
     * hidden panel nothing is cleared, so old distance and time stay. The toggle goes back to
     * escalator without calling VerticalTransportListener.
     */
    public final void reset() {
        if (popupWindow == null || !popupWindow.isShowing()) return;
        setHintVisible(false);
        setNavigationEnabled(false);
        distanceText.setText("");
        timeText.setText("");
        escalatorSelected = false;
        updateTransportState(true);
        popupWindow.dismiss();
    }

    public final void dismiss() {
        if (popupWindow == null || !popupWindow.isShowing()) return;
        popupWindow.dismiss();
    }

    /**
     * Styles the two buttons as a joined pair: the selected one gets the enabled icon, white text
     * and a filled half-circle background, the other the disabled icon, primary-colour text and an
     * outlined background. Only the views and the flag change, never the listener. Example:
     * passing false gives a filled elevator on the left and an outlined escalator on the right.
     */
    public final void updateTransportState(boolean escalator) {
        this.escalatorSelected = escalator;
        if (escalatorSelected) {
            Drawable dra = context.getResources().getDrawable(R.drawable.ic_escalator_enable);
            // setCompoundDrawables draws with the drawable's own bounds, so they must be set first
            // or the icon has no visible size.
            dra.setBounds(0, 0, dra.getMinimumWidth(), dra.getMinimumHeight());
            escalatorText.setCompoundDrawables(dra, null, null, null);
            escalatorText.setTextColor(context.getResources().getColor(R.color.white));
            escalatorText.setBackgroundResource(R.drawable.epath_semicircle_full_right);
            elevatorText.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            elevatorText.setBackgroundResource(R.drawable.epath_semicircle_border_left);
            Drawable elevatorRightDrawable = context.getResources().getDrawable(R.drawable.ic_elevator_disable);
            elevatorRightDrawable.setBounds(0, 0, elevatorRightDrawable.getMinimumWidth(), elevatorRightDrawable.getMinimumHeight());
            elevatorText.setCompoundDrawables(elevatorRightDrawable, null, null, null);
        } else {
            Drawable escalatorRightDrawable = context.getResources().getDrawable(R.drawable.ic_escalator_disable);
            escalatorRightDrawable.setBounds(0, 0, escalatorRightDrawable.getMinimumWidth(), escalatorRightDrawable.getMinimumHeight());
            escalatorText.setCompoundDrawables(escalatorRightDrawable, null, null, null);
            escalatorText.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            escalatorText.setBackgroundResource(R.drawable.epath_semicircle_border_right);
            Drawable elevatorRightDrawable = context.getResources().getDrawable(R.drawable.ic_elevator_enable);
            elevatorRightDrawable.setBounds(0, 0, elevatorRightDrawable.getMinimumWidth(), elevatorRightDrawable.getMinimumHeight());
            elevatorText.setCompoundDrawables(elevatorRightDrawable, null, null, null);
            elevatorText.setTextColor(context.getResources().getColor(R.color.white));
            elevatorText.setBackgroundResource(R.drawable.epath_semicircle_full_left);
        }
    }


    public final void setFloorText(String floorHint) {
        this.floorHintText.setText(floorHint);
    }

    public final void setBournText(String bournText) {
        this.bournText.setText(bournText);
    }

    /**
     * Told after the user taps one of the two transport buttons.
     */
    public interface VerticalTransportListener {
        void onEscalatorSelected();

        void onElevatorSelected();
    }

    /**
     * Receives taps on the start, AR start and simulation buttons.
     */
    public interface NavActionListener {
        void onNavigationClick();

        void onArNavigationClick();

        void onSimulationClick();
    }
}
