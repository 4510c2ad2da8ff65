/*
 * Shows a popup at the top of the screen that lists shared locations in a horizontal RecyclerView,
 * with a count of active entries and close and share icons. The caller's list is stored and
 * changed in place. Construction marks the first entry selected. updateLocations() replaces the
 * list contents, recounts the active entries and keeps the selection on the same object id if that
 * id is still present; otherwise it moves the selection to the first entry. show() and dismiss()
 * change the status bar colour, so the context must be an Activity.
 */
package com.brilenor.shitu.epathmap.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brilenor.shitu.epathmap.EpathMapSDK;
import com.brilenor.shitu.epathmap.R;
import com.brilenor.shitu.epathmap.ui.adapter.LocationAdapter;
import com.brilenor.shitu.epathmap.ui.binder.ItemSelectListener;
import com.brilenor.shitu.epathmap.ui.binder.ListItemBinder;
import com.brilenor.shitu.epathmap.ui.utils.StatusBarUtils;
import com.shitu.location.epathmap.model.bean.LocationRegionData;
import com.shitu.location.epathmap.utils.DensityUtils;

import java.util.List;

/**
 * 位置共享的弹框
 */
public final class LocationShareWindow {
    private Context context;

    private PopupWindow popupWindow;
    private View contentView;
    private TextView peopleCountText;
    private RecyclerView recyclerView;
    private LocationAdapter adapter;
    private List<LocationRegionData> locations;
    private String selectedObjectId = "";

    /**
     * The close and share listeners are attached as given. Item taps reach the caller through the
     * ListItemBinder selection listener.
     */
    public LocationShareWindow(Context context, List<LocationRegionData> locations, View.OnClickListener close, View.OnClickListener share, ItemSelectListener listener) {
        this.context = context;
        this.locations = locations;
        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_loc_share2, null);
        peopleCountText = (TextView) contentView.findViewById(R.id.tv_people);
        recyclerView = (RecyclerView) contentView.findViewById(R.id.recyclerView);

        contentView.findViewById(R.id.iv_close).setOnClickListener(close);
        contentView.findViewById(R.id.iv_share).setOnClickListener(share);


        // Without an SDK share callback, the share icon is hidden.
        if (EpathMapSDK.getShareCallback() == null){
            contentView.findViewById(R.id.iv_share).setVisibility(View.GONE);
        }

        //总共有几人发来地图共享
        int count = 0;
        // Only entries flagged active are counted; for example, three entries with two active show
        // a count of 2.
        for (LocationRegionData data : this.locations){
            if(data.isActive()){
                count++;
            }
        }

        peopleCountText.setText(context.getString(R.string.epath_loc_share_people,count));
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this.context, LinearLayoutManager.HORIZONTAL, false);
        // Child views return to the recycled pool when the RecyclerView is detached from its
        // window.
        linearLayoutManager.setRecycleChildrenOnDetach(true);
        recyclerView.setLayoutManager(linearLayoutManager);

        // The first non-null entry starts out selected, and its id is remembered for later
        // updates.
        if (this.locations.size() > 0 && this.locations.get(0) != null){
            selectedObjectId = this.locations.get(0).getObjectId();
            this.locations.get(0).setSelected(true);
        }
        adapter = new LocationAdapter(this.locations);
        ListItemBinder binder = new ListItemBinder(context);
        binder.setItemSelectListener(listener);
        adapter.setItemBinder(binder);
        recyclerView.setAdapter(adapter);

        // The popup is full screen width and 115 dp tall. It is created non-focusable, so it does
        // not take the back key or key focus from the activity.
        popupWindow = new PopupWindow(contentView, DensityUtils.getScreenWidth(context), DensityUtils.dp2px(context, 115), false);
        popupWindow.setOutsideTouchable(false);
        popupWindow.setAnimationStyle(R.style.EpathDialogTop);


    }

    public final void updateLocations(List<LocationRegionData> locations2) {
        if (popupWindow != null) {
            // The stored list object is emptied and refilled. The adapter and the caller keep the
            // same reference.
            this.locations.clear();
            this.locations.addAll(locations2);

            int count = 0;
            //总共有几人发来地图共享

            for (LocationRegionData data : locations){
                if(data!=null &&data.isActive()){
                    count++;
                }
            }

            peopleCountText.setText(context.getString(R.string.epath_loc_share_people,count));

            boolean found = false;
            // Only the first entry whose id matches the remembered selection is marked, and the
            // search stops there.
            for (int i = 0; i<locations.size(); i++){
                LocationRegionData data = locations.get(i);
                if (selectedObjectId.equals(data.getObjectId())){
                    found = true;
                    data.setSelected(true);
                    break;
                }
            }

            // If the previous selection is gone, the first entry takes over. If the list is empty,
            // the old id is kept.
            if (!found && this.locations.size() > 0){
                selectedObjectId = this.locations.get(0).getObjectId();
                locations.get(0).setSelected(true);
            }


            adapter.setData(locations);

        }

    }


    public final void show(View parent) {
        // Calling show() while the popup is visible has no effect.
        if (popupWindow.isShowing()) return;
        popupWindow.showAtLocation(parent, Gravity.TOP, 0, 0);
        StatusBarUtils.setStatusBarColor((Activity) context,context.getResources().getColor(R.color.tvBlack14));
    }

    public final void dismiss() {
        if (popupWindow != null && popupWindow.isShowing()) {
            // The count text is cleared, and after this only updateLocations() fills it again.
            peopleCountText.setText("");
            popupWindow.dismiss();
            // colorPrimaryDark is restored whatever the colour was before show().
            StatusBarUtils.setStatusBarColor((Activity) context,context.getResources().getColor(R.color.colorPrimaryDark));
        }
    }
}
