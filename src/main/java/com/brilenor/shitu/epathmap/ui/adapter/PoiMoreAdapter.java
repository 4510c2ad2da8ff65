/*
 * Shows regions in rows inflated from a layout the caller supplies, writing each region's name
 * into its tv_name view and reporting clicks to an optional listener with the row's current
 * position. After openLoadAnimation is called, every bind fades the row in from transparent.
 */
package com.brilenor.shitu.epathmap.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brilenor.shitu.epathmap.R;
import com.shitu.location.epathmap.model.bean.LocationRegionData;

import java.util.List;

/**
 * 区域网格
 */
public class PoiMoreAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Inflated for every row; it must contain a TextView with id tv_name.
     */
    private final int layoutId;
    private final List<LocationRegionData> regions;
    private OnItemClickListener listener;
    private boolean animate;

    public interface OnItemClickListener {
        void onItemClick(PoiMoreAdapter adapter, View view, int position);
    }

    public PoiMoreAdapter(int layoutId, List<LocationRegionData> regions) {
        this.layoutId = layoutId;
        this.regions = regions;
    }

    /** Items fade in as they are bound. */
    public void openLoadAnimation() {
        animate = true;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // An empty anonymous subclass, because RecyclerView.ViewHolder is abstract; all view
        // lookups go through itemView.
        return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        ((TextView) holder.itemView.findViewById(R.id.tv_name)).setText(regions.get(position).getName());
        // The listener and the position are both read at click time, so a listener set after
        // binding still gets clicks and the position reflects moves since the bind.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onItemClick(this, v, holder.getAdapterPosition());
            }
        });
        if (animate) {
            // Resetting alpha on every bind makes recycled rows fade in again each time they
            // scroll into view.
            holder.itemView.setAlpha(0f);
            holder.itemView.animate().alpha(1f).setDuration(300).start();
        }
    }

    @Override
    public int getItemCount() {
        return regions == null ? 0 : regions.size();
    }
}
