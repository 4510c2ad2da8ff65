/*
 * Creates and binds rows for LocationAdapter's binder mode: each row is a padded, centred TextView
 * that shows a region's name and is coloured by its selected flag. A click clears the flag on
 * every item in the adapter's data, sets it on the clicked one, redraws the whole list and then
 * tells the optional ItemSelectListener.
 */
package com.brilenor.shitu.epathmap.ui.binder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brilenor.shitu.epathmap.R;
import com.brilenor.shitu.epathmap.ui.adapter.LocationAdapter;
import com.shitu.location.epathmap.model.bean.LocationRegionData;
import com.shitu.location.epathmap.utils.DensityUtils;

/**
 * 共享位置列表的一行：名字和选中状态，点击后只选中这一行
 */
public final class ListItemBinder {
    private final Context context;
    private ItemSelectListener itemSelectListener;

    public ListItemBinder(Context context) {
        this.context = context;
    }

    public void setItemSelectListener(ItemSelectListener listener) {
        this.itemSelectListener = listener;
    }

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        TextView view = new TextView(context);
        // 12dp converted to pixels for this screen's density.
        int padding = DensityUtils.dp2px(context, 12);
        view.setPadding(padding, padding, padding, padding);
        view.setGravity(Gravity.CENTER);
        return new RecyclerView.ViewHolder(view) {
        };
    }

    public void onBindViewHolder(RecyclerView.ViewHolder holder, LocationRegionData data, LocationAdapter adapter) {
        TextView view = (TextView) holder.itemView;
        view.setText(data.getName());
        view.setSelected(data.isSelected());
        // Selected rows show white text on the primary colour; unselected rows show dark text on
        // white.
        view.setTextColor(context.getResources().getColor(data.isSelected() ? R.color.white : R.color.tvBlack2));
        view.setBackgroundResource(data.isSelected() ? R.color.colorPrimary : R.color.white);
        view.setOnClickListener(v -> {
            // Reference comparison leaves exactly the clicked object selected, even if another
            // item is equal to it. Every item in the adapter's data must be a LocationRegionData
            // or the cast fails.
            for (Object item : adapter.getData()) {
                ((LocationRegionData) item).setSelected(item == data);
            }
            // All rows are redrawn because the row that was selected before may be anywhere in the
            // list.
            adapter.notifyDataSetChanged();
            if (itemSelectListener != null) {
                itemSelectListener.onItemSelect(data);
            }
        });
    }
}
