/*
 * Spaces grid items by giving every side of every item half the requested gap, so two neighbouring
 * items together are the full gap apart.
 */
package com.brilenor.shitu.epathmap.ui.utils;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * 网格间距
 */
public final class GridSpaceDecoration extends RecyclerView.ItemDecoration {
    private final int space;

    public GridSpaceDecoration(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Integer division: an odd gap loses a pixel, e.g. a gap of 9 gives 4 per side and 8
        // between items.
        outRect.set(space / 2, space / 2, space / 2, space / 2);
    }
}
