/*
 * Asks the owner of a footprint list to load its next page into the given adapter.
 */
package com.brilenor.shitu.epathmap.ui.item;

import com.brilenor.shitu.epathmap.ui.adapter.LocationAdapter;

/**
 * 足迹列表加载更多
 */
public interface FootprintCallback {
    void onLoadMore(LocationAdapter adapter);
}
