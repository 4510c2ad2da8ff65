package com.brilenor.shitu.epathmap.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.brilenor.shitu.epathmap.ui.binder.ListItemBinder;
import com.shitu.location.epathmap.model.bean.LocationRegionData;

import java.util.List;

/**
 * 列表适配器：共享位置的人由 ListItemBinder 绘制
 */
public class LocationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<?> data;
    private ListItemBinder itemBinder;

    public LocationAdapter(List<?> data) {
        this.data = data;
    }

    public final void setItemBinder(ListItemBinder binder) {
        this.itemBinder = binder;
    }

    public final void setData(List<?> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return itemBinder.onCreateViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        itemBinder.onBindViewHolder(holder, (LocationRegionData) data.get(position), this);
    }

    @Override
    public int getItemCount() {
        return data == null ? 0 : data.size();
    }

    public final List<?> getData() {
        return data;
    }
}
