/*
 * Shows the top panel for choosing a route's start and target before navigation. It is an
 * unfocusable PopupWindow of screen width and a fixed 110 dp height, with back, swap and two
 * region rows whose clicks go to the listeners given to the constructor. Setters fill region names
 * and floors from LocationRegion objects or plain strings. Showing tints the status bar with a
 * translucent primary colour, and dismiss clears all four texts and restores the dark primary
 * colour, so the context must be an Activity.
 */
package com.brilenor.shitu.epathmap.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilenor.shitu.epathmap.R;
import com.brilenor.shitu.epathmap.ui.utils.StatusBarUtils;
import com.sails.engine.LocationRegion;
import com.shitu.location.epathmap.utils.DensityUtils;

public final class NavPreTopDialog {
    private Context context;
    private PopupWindow popupWindow;
    private View contentView;
    private ImageView backButton;
    private TextView startRegionText;
    private TextView startFloorText;
    private final RelativeLayout startRegionLayout;
    private final RelativeLayout targetRegionLayout;
    private TextView targetRegionText;
    private TextView targetFloorText;
    private final ImageView exchangeButton;

    public NavPreTopDialog(Context context, View.OnClickListener startRegionListener, View.OnClickListener targetRegionListener, View.OnClickListener backListener, View.OnClickListener exchangeListener) {
        this.context = context;
        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_nav_pre_top, null);
        backButton = (ImageView) contentView.findViewById(R.id.iv_back);
        startRegionText = (TextView) contentView.findViewById(R.id.tv_start_region);
        startFloorText = (TextView) contentView.findViewById(R.id.tv_start_floor);
        targetRegionText = (TextView) contentView.findViewById(R.id.tv_target_region);
        targetFloorText = (TextView) contentView.findViewById(R.id.tv_target_floor);
        backButton.setOnClickListener(backListener);
        startRegionLayout = (RelativeLayout) contentView.findViewById(R.id.rl_start_region);
        startRegionLayout.setOnClickListener(startRegionListener);
        targetRegionLayout = (RelativeLayout) contentView.findViewById(R.id.rl_target_region);
        targetRegionLayout.setOnClickListener(targetRegionListener);
        exchangeButton = (ImageView) contentView.findViewById(R.id.iv_exchange);
        exchangeButton.setOnClickListener(exchangeListener);
        // Height is 110 dp converted to pixels for this screen's density.
        popupWindow = new PopupWindow(contentView, DensityUtils.getScreenWidth(context), DensityUtils.dp2px(context, 110.0F), false);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(false);
        popupWindow.setAnimationStyle(R.style.EpathDialogTop);
    }

    /**
     * A null region is ignored and the current texts stay; the swap button follows the same
     * my-location rule as setStartRegionName.
     */
    public final void setStartRegion(LocationRegion startRegion) {
        if (null == startRegion) return;
        exchangeButton.setVisibility(View.VISIBLE);
        startRegionText.setText(startRegion.getName());
        if (startRegion.getName().equals(context.getString(R.string.epath_my_location))) {
            exchangeButton.setVisibility(View.INVISIBLE);
        } else {
            exchangeButton.setVisibility(View.VISIBLE);
        }
        startFloorText.setText(startRegion.getFloorDescription());
    }

    public final void setStartRegionEnabled(boolean enabled) {
        startRegionLayout.setEnabled(enabled);
    }

    public final void setTargetRegionEnabled(boolean enabled) {
        targetRegionLayout.setEnabled(enabled);
    }

    public final void hideExchangeButton() {
        exchangeButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Example: passing the text of R.string.epath_my_location hides the swap button with
     * INVISIBLE, which keeps its space in the layout; any other name shows it. Unlike
     * setStartRegion, the floor text is left as it is.
     */
    public final void setStartRegionName(String startRegionName) {
        if (startRegionName.equals(context.getString(R.string.epath_my_location))) {
            exchangeButton.setVisibility(View.INVISIBLE);
        } else {
            exchangeButton.setVisibility(View.VISIBLE);
        }
        startRegionText.setText(startRegionName);
    }

    /**
     * Returns the displayed text, which is empty after dismiss.
     */
    public final String getStartRegionName() {
        return startRegionText.getText().toString();
    }

    public final void setStartFloorText(String floorName) {
        startFloorText.setText(floorName);
    }

    /**
     * Null is ignored; the target has no swap-button rule.
     */
    public final void setTargetRegion(LocationRegion targetRegion) {
        if (null == targetRegion) return;
        targetRegionText.setText(targetRegion.getName());
        targetFloorText.setText(targetRegion.getFloorDescription());
    }

    public final void showAt(View parent) {
        if (popupWindow.isShowing()) return;
        popupWindow.showAtLocation(parent, Gravity.TOP, 0, 0);
        StatusBarUtils.setStatusBarColor((Activity) context, context.getResources().getColor(R.color.colorPrimaryTranslucent));
    }

    /**
     * No effect unless showing. Texts are cleared before closing so the next show starts blank.
     */
    public final void dismiss() {
        if (popupWindow == null || !popupWindow.isShowing()) return;
        startFloorText.setText("");
        startRegionText.setText("");
        targetFloorText.setText("");
        targetRegionText.setText("");
        popupWindow.dismiss();
        StatusBarUtils.setStatusBarColor((Activity) context, context.getResources().getColor(R.color.colorPrimaryDark));
    }
}
