/*
 * Draws the date heading rows of the footprint list: any String item in LocationAdapter's data is
 * shown as primary-coloured text. The bottom padding is smaller than on the other sides, so the
 * heading sits close to the records below it.
 */
package com.brilenor.shitu.epathmap.ui.item.footprint;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brilenor.shitu.epathmap.R;
import com.brilenor.shitu.epathmap.ui.adapter.LocationAdapter;
import com.shitu.location.epathmap.utils.DensityUtils;

/**
 * 足迹列表的日期行
 */
public final class FootprintHeaderItem implements LocationAdapter.ItemProvider {
    private final Context context;

    public FootprintHeaderItem(Context context) {
        this.context = context;
    }

    @Override
    public boolean accepts(Object item) {
        // Any String counts as a heading, so this provider takes every String row unless a
        // provider registered before it accepts it.
        return item instanceof String;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        TextView view = new TextView(context);
        int padding = DensityUtils.dp2px(context, 12);
        // Half padding below, e.g. 12dp on top and at the sides but 6dp underneath.
        view.setPadding(padding, padding, padding, padding / 2);
        view.setTextColor(context.getResources().getColor(R.color.colorPrimary));
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Object item) {
        ((TextView) holder.itemView).setText((String) item);
    }
}
