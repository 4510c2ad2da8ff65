/*
 * Turns a view that already sits in a CoordinatorLayout as a bottom sheet into a location panel.
 * The panel shows a place name, an optional distance phrase, and buttons for sending one's own
 * location and sharing a trip location. The constructor wires the views, fixes the sheet at 175 dp
 * tall and keeps its BottomSheetBehavior, which show and hide then drive. currentPeekHeight
 * reports how much height the sheet takes: hide sets it, and once setStateListener has been
 * called, each state change updates it before the caller's listener hears of it.
 */
package com.brilenor.shitu.epathmap.ui.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilenor.shitu.epathmap.R;
import com.shitu.location.epathmap.utils.DensityUtils;
import com.shitu.location.epathmap.utils.L;

public final class LocationBottomSheet {
    private View rootView;
    private TextView locationText;
    private BottomSheetBehavior sheetBehavior;
    /**
     * 175 dp in pixels, used both as the sheet's layout height and as the height reported while
     * expanded.
     */
    private int fullPeekHeight;
    private LinearLayout lineLayout;
    private String locationName;
    private String distanceText;
    private Context context;
    private final View shareView;
    /**
     * Height returned by getPeekHeight: fullPeekHeight when expanded, 25 dp when collapsed, 0 when
     * hidden; it starts at fullPeekHeight.
     */
    private int currentPeekHeight;
    private boolean shown;

    public LocationBottomSheet(final Context context, View rootView, String locationName, View.OnClickListener sendSelfLocationListener
            , View.OnClickListener shareTripLocationListener) {
        this.context = context;
        this.rootView = rootView;
        lineLayout = rootView.findViewById(R.id.ll_line);
        // Tapping the line row flips expanded to collapsed and back; a tap while dragging,
        // settling or hidden does nothing.
        lineLayout.setOnClickListener(view -> {
            if (sheetBehavior != null && sheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            } else if (sheetBehavior != null && sheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
                sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        locationText = rootView.findViewById(R.id.tv_loc);
        this.locationName = locationName;
        locationText.setText(locationName);
        rootView.findViewById(R.id.tv_send_my_loc).setOnClickListener(sendSelfLocationListener);
        shareView = rootView.findViewById(R.id.tv_loc_share);
        shareView.setOnClickListener(shareTripLocationListener);
        fullPeekHeight = DensityUtils.dp2px(context, 175);
        currentPeekHeight = fullPeekHeight;
        // BottomSheetBehavior.from throws unless rootView's current layout params are
        // CoordinatorLayout params carrying a BottomSheetBehavior, so the view must already be set
        // up as a bottom sheet.
        sheetBehavior = BottomSheetBehavior.from(rootView);
        DensityUtils.dp2px(context, 16);
        // The replacement params fix the height at fullPeekHeight; the behavior is set on them
        // again because fresh params would otherwise carry none.
        CoordinatorLayout.LayoutParams layoutParams = new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT, fullPeekHeight);
        layoutParams.setBehavior(sheetBehavior);
        rootView.setLayoutParams(layoutParams);
    }

    /**
     * Rebuilds the label so that a distance set earlier stays appended: the name, a space, then
     * the formatted distance phrase.
     */
    public final void setLocationName(String locationName) {
        this.locationName = locationName;
        if (!TextUtils.isEmpty(distanceText)) {
            locationText.setText(this.locationName + " " + distanceText);
        } else {
            locationText.setText(this.locationName);
        }
    }

    /**
     * The raw distance is placed into the epath_closest_to format string, and the result is kept,
     * so later setLocationName calls keep it as a suffix.
     */
    public final void setDistanceText(String distance) {
        distanceText = context.getString(R.string.epath_closest_to, distance);
        locationText.setText(locationName + " " + distanceText);
    }

    public final int getPeekHeight() {
        return currentPeekHeight;
    }

    /**
     * Hiding is switched off so the user cannot swipe the sheet away while it is meant to be
     * visible.
     */
    public final void show() {
        if (sheetBehavior != null) {
            sheetBehavior.setHideable(false);
            rootView.setVisibility(View.VISIBLE);
            sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            shown = true;
        }
    }

    /**
     * Replaces any earlier callback. Exceptions from the height conversion or from the caller's
     * listener are logged instead of escaping the behavior callback.
     */
    public final void setStateListener(final SheetStateListener sheetStateListener) {
        sheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {

            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                try {
                    switch (newState) {
                        case BottomSheetBehavior.STATE_EXPANDED:
                            currentPeekHeight = fullPeekHeight;
                            break;
                        case BottomSheetBehavior.STATE_COLLAPSED:
                            currentPeekHeight = DensityUtils.dp2px(context, 25);
                            break;
                        case BottomSheetBehavior.STATE_HIDDEN:
                            currentPeekHeight = 0;
                            break;
                        default:
                    }
                    sheetStateListener.onStateChanged(newState);
                } catch (Exception e) {
                    L.e("bottomSheet", e.toString());
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            }
        });
    }

    /**
     * Hiding is re-enabled first because show turned it off. The height and the flag are cleared
     * even when the sheet was already hidden.
     */
    public final void hide() {
        if (sheetBehavior != null && sheetBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
            sheetBehavior.setHideable(true);
            sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        }
        currentPeekHeight = 0;
        shown = false;
    }

    public final boolean isShown() {
        return shown;
    }

    public final void setShareVisible(boolean visible) {
        if (visible) {
            shareView.setVisibility(View.VISIBLE);
        } else {
            shareView.setVisibility(View.GONE);
        }
    }

    /**
     * Receives the raw BottomSheetBehavior state constant after currentPeekHeight has been updated
     * for it.
     */
    public interface SheetStateListener {
        void onStateChanged(int state);
    }
}
