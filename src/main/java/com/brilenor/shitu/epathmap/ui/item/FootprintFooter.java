/*
 * Supplies LocationAdapter's load-more row: a full-width ProgressBar, plus the callback the
 * adapter calls when that row is bound. The adapter keeps it as a footer apart from the normal
 * providers, so it never draws a data item.
 */
package com.brilenor.shitu.epathmap.ui.item;

import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.brilenor.shitu.epathmap.ui.adapter.LocationAdapter;

/**
 * 足迹列表的加载更多行
 */
public final class FootprintFooter implements LocationAdapter.ItemProvider {
    private final FootprintCallback callback;

    public FootprintFooter(FootprintCallback callback) {
        this.callback = callback;
    }

    public FootprintCallback getCallback() {
        return callback;
    }

    @Override
    public boolean accepts(Object item) {
        // Never claims a data item; the adapter places this row by position instead.
        return false;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        ProgressBar progress = new ProgressBar(parent.getContext());
        progress.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        progress.setForegroundGravity(Gravity.CENTER);
        return new RecyclerView.ViewHolder(progress) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Object item) {
    }
}
