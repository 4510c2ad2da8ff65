/*
 * Shows the top panel during active navigation: the current instruction with a direction icon, a
 * beacon signal warning, and on floor changes an up or down arrow with a picture of the elevator,
 * escalator or stairs. updateNavInfo reads each NavigationData and picks the direction icon by
 * which turn text the instruction contains. For a floor change it instead stores a picture
 * resource, which setArrowInfo uses when no image path is given. The last NavigationData is kept
 * so an update with an empty subtype reuses the previous one. Showing tints the status bar;
 * dismiss clears the stored picture, resets the hint text and restores the status bar colour.
 */
package com.brilenor.shitu.epathmap.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.brilenor.shitu.epathmap.R;
import com.brilenor.shitu.epathmap.service.NavigationData;
import com.brilenor.shitu.epathmap.service.NavigationTexts;
import com.brilenor.shitu.epathmap.ui.utils.StatusBarUtils;
import com.sails.engine.SAILS;
import com.shitu.location.epathmap.utils.DensityUtils;

public final class NavTopDialog {
    private Context context;
    private View contentView;
    private PopupWindow popupWindow;
    private NavigationData navInfo;
    private TextView hintText;
    private ImageView hintIcon;
    private final LinearLayout signalHintLayout;
    private TextView signalText;
    private ImageView bluethIcon;
    private final FrameLayout elevatorLayout;
    ImageView elevatorImage;
    private TextView bournHintText;
    private final ImageView arrowImage;
    private final TextView arrowTipText;
    private RelativeLayout noPicLayout;
    /**
     * Drawable for the floor-change picture chosen by updateNavInfo; 0 means none, and dismiss
     * sets it back to 0.
     */
    private int elevatorIconRes = 0;

    public NavTopDialog(Context context) {
        this.context = context;
        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_nav_top, null);
        noPicLayout = (RelativeLayout) contentView.findViewById(R.id.rl_no_pic);
        hintText = (TextView) contentView.findViewById(R.id.tv_hint);
        hintIcon = (ImageView) contentView.findViewById(R.id.iv_hint);
        signalText = (TextView) contentView.findViewById(R.id.tv_signal_contain);
        bluethIcon = (ImageView) contentView.findViewById(R.id.iv_blueth);
        bournHintText = (TextView) contentView.findViewById(R.id.tv_hint_bourn);
        elevatorImage = (ImageView) contentView.findViewById(R.id.iv_elevator);
        elevatorLayout = (FrameLayout) contentView.findViewById(R.id.fl_elevator);
        arrowImage = (ImageView) contentView.findViewById(R.id.iv_arrows);
        arrowTipText = (TextView) contentView.findViewById(R.id.tv_arrow_tip);
        signalHintLayout = (LinearLayout) contentView.findViewById(R.id.ll_signal_no_pic);
        hintIcon = (ImageView) contentView.findViewById(R.id.iv_hint);
        popupWindow = new PopupWindow(contentView, DensityUtils.getScreenWidth(context), ViewGroup.LayoutParams.WRAP_CONTENT, false);
        popupWindow.setOutsideTouchable(false);
        popupWindow.setAnimationStyle(R.style.EpathDialogTop);
    }

    /**
     * Strong signal hides the warning; weak signal and no beacon inside the map show the weak
     * text; no beacon outside the map and unavailable show the no-signal text. Any other status
     * leaves the warning as it was.
     */
    public final void updateSignalStatus(SAILS.SignalStatus status) {
        if (status == SAILS.SignalStatus.STRONG_BEACON_SIGNAL) {//正常
            signalHintLayout.setVisibility(View.GONE);
        } else if (status == SAILS.SignalStatus.WEAK_BEACON_SIGNAL) {//弱
            signalHintLayout.setVisibility(View.VISIBLE);
            signalText.setText(R.string.epath_navi_signal_week);
        } else if (status == SAILS.SignalStatus.NO_BEACON_GPS_IN_MAP) {//无蓝牙室内无信号
            signalHintLayout.setVisibility(View.VISIBLE);
            signalText.setText(R.string.epath_navi_signal_week);
        } else if (status == SAILS.SignalStatus.NO_BEACON_GPS_OUT_MAP) {//无蓝牙室外无信号
            signalHintLayout.setVisibility(View.VISIBLE);
            signalText.setText(R.string.epath_navi_no_signal);
        } else if (status == SAILS.SignalStatus.STATUS_UNAVAILABLE) {//无信号
            signalHintLayout.setVisibility(View.VISIBLE);
            signalText.setText(R.string.epath_navi_no_signal);
        }
    }

    public final void setElevatorVisible(boolean visible) {
        if (visible) {
            elevatorLayout.setVisibility(View.VISIBLE);
            noPicLayout.setVisibility(View.VISIBLE);
        } else {
            elevatorLayout.setVisibility(View.GONE);
            noPicLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A non-empty image path is loaded with Glide, and the picture appears only once loading
     * finishes. Without a path the resource from updateNavInfo is shown, and if that is 0 the
     * picture stays unchanged. The tip text always has three lines: for example, upArrow true and
     * floorName "F2" give the upstairs text, then "F2", then the floor text.
     */
    public final void setArrowInfo(String imagePath, boolean upArrow, String floorName) {
        if (!TextUtils.isEmpty(imagePath)) {
            // Source data is cached on disk, so a repeated path is not fetched again.
            Glide.with(context).load(imagePath).centerCrop().crossFade().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(new SimpleTarget<GlideDrawable>() {
                @Override
                public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                    elevatorImage.setImageDrawable(resource);
                    setElevatorVisible(true);
                }
            });
        } else if (elevatorIconRes != 0) {
            elevatorImage.setImageResource(elevatorIconRes);
            setElevatorVisible(true);
        }
        StringBuilder arrowBuilder = new StringBuilder();
        if (upArrow) {
            arrowImage.setImageResource(R.drawable.ic_pt_ft_arrows_up);
            arrowBuilder.append(NavigationTexts.getTurnText(NavigationData.DIRECTION_UPSTAIRS));
            arrowBuilder.append("\n");
        } else {
            arrowImage.setImageResource(R.drawable.ic_pt_ft_arrows_down);
            arrowBuilder.append(NavigationTexts.getTurnText(NavigationData.DIRECTION_DOWNSTAIRS));
            arrowBuilder.append("\n");
        }
        arrowBuilder.append(floorName);
        arrowBuilder.append("\n");
        arrowBuilder.append(NavigationTexts.getFloorText());
        arrowTipText.setText(arrowBuilder.toString());
    }

    /**
     * Feed instructions in order, because both the empty-text and the empty-subtype cases fall
     * back to the previous step.
     */
    public final void updateNavInfo(NavigationData info) {
        String hintString = info.getNavigationText();
        // An empty instruction keeps the text already shown instead of blanking it.
        if (TextUtils.isEmpty(hintString)) hintString = hintText.getText().toString();
        hintText.setText(hintString);
        String subType = info.getSubtype();
        // The subtype falls back to the previous NavigationData only when that one had a non-empty
        // subtype.
        if (TextUtils.isEmpty(subType) && navInfo != null && !TextUtils.isEmpty(navInfo.getSubtype()))
            subType = navInfo.getSubtype();

        // The icon is shown by default and hidden only for floor changes or when no turn text
        // matches. Checks run in order and the first text found in the hint wins, so reordering
        // them changes the icon whenever one turn text contains another.
        hintIcon.setVisibility(View.VISIBLE);
        // Floor changes hide the direction icon and only choose the picture resource, which
        // setArrowInfo shows later. Example: a hint containing the upstairs text with subtype
        // "escalator" selects im_updown_escalator_up. A null or unknown subtype keeps the previous
        // resource.
        if (hintString.contains(NavigationTexts.getTurnText(NavigationData.DIRECTION_UPSTAIRS)) || hintString.contains(NavigationTexts.getTurnText(NavigationData.DIRECTION_DOWNSTAIRS))) {
            hintIcon.setVisibility(View.GONE);
            if (subType != null && subType.equals("elevator")) {
                elevatorIconRes = R.drawable.im_updown_elevator;
            } else if (subType != null && subType.equals("escalator")) {
                if (hintString.contains(NavigationTexts.getTurnText(NavigationData.DIRECTION_UPSTAIRS))) {
                    elevatorIconRes = R.drawable.im_updown_escalator_up;
                } else {
                    elevatorIconRes = R.drawable.im_updown_escalator_down;
                }
            } else if (subType != null && subType.equals("stair")) {
                if (hintString.contains(NavigationTexts.getTurnText(NavigationData.DIRECTION_UPSTAIRS))) {
                    elevatorIconRes = R.drawable.im_updown_stairs_up;
                } else {
                    elevatorIconRes = R.drawable.im_updown_stairs_down;
                }
            }
        } else if (hintString.contains(NavigationTexts.getTurnText(NavigationData.DIRECTION_TURN_LEFT)))
            hintIcon.setImageResource(R.drawable.ico_direction_left);
        else if (hintString.contains(NavigationTexts.getTurnText(NavigationData.DIRECTION_STRAIGHT_LEFT)))
            hintIcon.setImageResource(R.drawable.ico_direction_straight_left);
        else if (hintString.contains(NavigationTexts.getTurnText(NavigationData.DIRECTION_BEHIND_LEFT)))
            hintIcon.setImageResource(R.drawable.ico_direction_left_behind);
        else if (hintString.contains(NavigationTexts.getTurnText(NavigationData.DIRECTION_TURN_RIGHT)))
            hintIcon.setImageResource(R.drawable.ico_direction_right);
        else if (hintString.contains(NavigationTexts.getTurnText(NavigationData.DIRECTION_BEHIND_RIGHT)))
            hintIcon.setImageResource(R.drawable.ico_direction_right_behind);
        else if (hintString.contains(NavigationTexts.getTurnText(NavigationData.DIRECTION_STRAIGHT_RIGHT)))
            hintIcon.setImageResource(R.drawable.ico_direction_straight_right);
        else if (hintString.contains(NavigationTexts.getTurnText(NavigationData.DIRECTION_STRAIGHT)))
            hintIcon.setImageResource(R.drawable.ico_direction_straight);
        else hintIcon.setVisibility(View.GONE);
        // Stored after the checks so the fallbacks above read the previous step, not this one.
        navInfo = info;
    }

    /**
     * Does nothing if already showing; otherwise anchors to the top and recolours the status bar,
     * which needs context to be an Activity.
     */
    public final void showAt(View parent) {
        if (popupWindow.isShowing()) return;
        popupWindow.showAtLocation(parent, Gravity.TOP, 0, 0);
        StatusBarUtils.setStatusBarColor((Activity) context, context.getResources().getColor(R.color.tvBlack9));
    }

    public final void setBournHint(String hint) {
        bournHintText.setText(hint);
    }

    /**
     * No effect unless showing. Clearing elevatorIconRes stops setArrowInfo in the next session
     * from showing an old picture.
     */
    public final void dismiss() {
        if (popupWindow == null || !popupWindow.isShowing()) return;
        elevatorIconRes = 0;
        hintText.setText(NavigationTexts.getNavText(3));
        signalHintLayout.setVisibility(View.GONE);
        popupWindow.dismiss();
        StatusBarUtils.setStatusBarColor((Activity) context, context.getResources().getColor(R.color.colorPrimaryDark));
    }
}
