/*
 * Backs a RecyclerView list in one of two ways: when a ListItemBinder is set, every row is a
 * LocationRegionData drawn by that binder; otherwise each item is drawn by the first registered
 * provider whose accepts returns true. A registered FootprintFooter adds one trailing row while
 * more pages remain. Binding that row calls the footer's callback once, and the loading flag
 * blocks repeat calls until loadMoreComplete or loadMoreEnd clears it. loadMoreEnd also hides the
 * trailing row until a footer is registered again.
 */
package com.brilenor.shitu.epathmap.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.brilenor.shitu.epathmap.ui.binder.ListItemBinder;
import com.brilenor.shitu.epathmap.ui.item.FootprintFooter;
import com.shitu.location.epathmap.model.bean.LocationRegionData;

import java.util.ArrayList;
import java.util.List;

/**
 * 列表适配器：行由注册的 ItemProvider 绘制（共享位置的人由 ListItemBinder 绘制）。注册了
 * FootprintFooter 时，还有更多页的情况下最后一行是加载更多，绑定它就加载下一页。
 */
public class LocationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Items of any type; null gives an empty list. The list is held by reference, so rows read the
     * caller's list.
     */
    private List<?> data;
    private ListItemBinder itemBinder;
    private final List<ItemProvider> providers = new ArrayList<>();
    private FootprintFooter footer;
    /**
     * True from the moment the footer row is bound until the caller reports the page done, so
     * binding the footer again does not request a second page.
     */
    private boolean loading;
    /**
     * Once set, the footer row is dropped from the count; only registering a footer resets it.
     */
    private boolean loadMoreEnd;

    /** Draws the rows that it accepts. */
    public interface ItemProvider {
        boolean accepts(Object item);

        RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent);

        void onBindViewHolder(RecyclerView.ViewHolder holder, Object item);
    }

    public LocationAdapter(List<?> data) {
        this.data = data;
    }

    public final void setItemBinder(ListItemBinder binder) {
        this.itemBinder = binder;
    }

    public final void register(ItemProvider provider) {
        // The footer is kept apart from the providers so its view type can be one past the last
        // provider index; registering it enables loading more again.
        if (provider instanceof FootprintFooter) {
            footer = (FootprintFooter) provider;
            loadMoreEnd = false;
        } else {
            providers.add(provider);
        }
    }

    public final void setData(List<?> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    public final List<?> getData() {
        return data;
    }

    public final void loadMoreComplete() {
        loading = false;
    }

    public final void loadMoreEnd() {
        loadMoreEnd = true;
        loading = false;
        notifyDataSetChanged();
    }

    private boolean isFooter(int position) {
        // The footer is the row just past the data, e.g. with 20 items it is position 20.
        return footer != null && !loadMoreEnd && position == data.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The binder draws every row with a single view type, so no footer or provider is
        // consulted.
        if (itemBinder != null) {
            return 0;
        }
        if (isFooter(position)) {
            // One past the last provider index, which onCreateViewHolder maps back to the footer.
            return providers.size();
        }
        // Providers are asked in registration order and the first match wins, so a broad provider
        // registered early takes items a later one would accept.
        for (int i = 0; i < providers.size(); i++) {
            if (providers.get(i).accepts(data.get(position))) {
                return i;
            }
        }
        // Every data item must be accepted by some provider.
        throw new IllegalStateException("no item provider for " + data.get(position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (itemBinder != null) {
            return itemBinder.onCreateViewHolder(parent);
        }
        return (viewType == providers.size() ? footer : providers.get(viewType)).onCreateViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (itemBinder != null) {
            // This path casts every item, so the data must hold only LocationRegionData; the
            // adapter is passed so a click can reselect across all rows.
            itemBinder.onBindViewHolder(holder, (LocationRegionData) data.get(position), this);
        } else if (isFooter(position)) {
            // Guards against requesting the same page twice when the footer row is bound
            // repeatedly.
            if (!loading) {
                loading = true;
                footer.getCallback().onLoadMore(this);
            }
        } else {
            // The holder's view type is the index of the provider that created it.
            providers.get(holder.getItemViewType()).onBindViewHolder(holder, data.get(position));
        }
    }

    @Override
    public int getItemCount() {
        if (data == null) {
            return 0;
        }
        // Adds one row for the footer, e.g. 20 items with an active footer give 21; binder mode
        // never adds it.
        return data.size() + (footer != null && !loadMoreEnd && itemBinder == null ? 1 : 0);
    }
}
