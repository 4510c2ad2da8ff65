/*
 * Draws the parking-record rows of the footprint list: each CarCheck item becomes one TextView
 * line. The line comes from a string resource filled with the record's update time as hours and
 * minutes, its floor and its region name.
 */
package com.brilenor.shitu.epathmap.ui.item.footprint;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brilenor.shitu.epathmap.R;
import com.brilenor.shitu.epathmap.model.parse.CarCheck;
import com.brilenor.shitu.epathmap.ui.adapter.LocationAdapter;
import com.shitu.location.epathmap.utils.DensityUtils;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * 足迹列表的停车记录行：时间、楼层和附近区域
 */
public final class FootprintItemProvider implements LocationAdapter.ItemProvider {
    private final Context context;

    public FootprintItemProvider(Context context) {
        this.context = context;
    }

    @Override
    public boolean accepts(Object item) {
        // Matches CarCheck records only, so the same list can mix them with String headings.
        return item instanceof CarCheck;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        TextView view = new TextView(context);
        int padding = DensityUtils.dp2px(context, 12);
        view.setPadding(padding, padding, padding, padding);
        view.setTextColor(context.getResources().getColor(R.color.tvBlack2));
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Object item) {
        CarCheck record = (CarCheck) item;
        // 24-hour hours and minutes in the device locale, e.g. an update at 14:05 shows "14:05"; a
        // new formatter is created on every bind.
        String time = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(record.getUpdatedAt());
        ((TextView) holder.itemView).setText(context.getString(R.string.epath_footprint_item,
                time, record.getFloor(), record.getRegionName()));
    }
}
