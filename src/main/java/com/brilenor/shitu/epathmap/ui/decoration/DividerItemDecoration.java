/*
 * Draws a divider after each visible item of a linear RecyclerView list: below each item in a
 * vertical list, and to the right of each item in a horizontal one. getItemOffsets reserves
 * dividerSize pixels on that side of each item. onDraw paints that gap with the theme's
 * listDivider drawable when the theme has one, and then with a solid color.
 */
package com.brilenor.shitu.epathmap.ui.decoration;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public final class DividerItemDecoration extends RecyclerView.ItemDecoration {
    private static final int[] ATTRS = new int[]{android.R.attr.listDivider};

    private int dividerSize;
    private Drawable divider;
    private Paint paint;
    private int orientation;

    /**
     * Orientation must be HORIZONTAL or VERTICAL; anything else throws. The divider drawable comes
     * from the theme's listDivider.
     */
    private DividerItemDecoration(Context context, int orientation) {
        // A default thickness, which the public constructor replaces with the size it is given.
        this.dividerSize = 2;

        TypedArray a = context.obtainStyledAttributes(ATTRS);
        this.divider = a.getDrawable(0);
        a.recycle();
        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        } else {
            this.orientation = orientation;
        }

    }

    /**
     * dividerSize is in pixels and sets both the reserved gap and the painted thickness.
     */
    public DividerItemDecoration(Context context, int orientation, int dividerSize, int dividerColor) {
        this(context, orientation);
        // When both exist, the colored rectangle is drawn over the themed drawable.
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.paint.setColor(dividerColor);
        this.paint.setStyle(Paint.Style.FILL);
        this.dividerSize = dividerSize;
    }

    @Override
    public final void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        if (this.orientation == LinearLayoutManager.VERTICAL) {
            // The divider spans the list width inside its horizontal padding.
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();
            int childCount = parent.getChildCount();

            for (int i = 0; i < childCount; ++i) {
                View child = parent.getChildAt(i);
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                // The divider starts right below the item and its bottom margin, and it follows
                // the item's current translation so it moves with animated items. For example, a
                // bottom of 200, a margin of 8 and a translation of 0 with dividerSize 1 give a
                // strip from 208 to 209.
                int top = child.getBottom() + params.bottomMargin + Math.round(ViewCompat.getTranslationY(child));
                int bottom = top + this.dividerSize;
                if (this.divider != null) {
                    this.divider.setBounds(left, top, right, bottom);
                    this.divider.draw(canvas);
                }

                if (this.paint != null) {
                    canvas.drawRect(left, top, right, bottom, this.paint);
                }
            }
        } else {
            // The horizontal case mirrors the vertical one, with a full-height strip to the right
            // of each item and its right margin.
            int top = parent.getPaddingTop();
            int bottom = parent.getHeight() - parent.getPaddingBottom();
            int childCount = parent.getChildCount();

            for (int i = 0; i < childCount; ++i) {
                View child = parent.getChildAt(i);
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                int left = child.getRight() + params.rightMargin + Math.round(ViewCompat.getTranslationX(child));
                int right = left + this.dividerSize;
                if (this.divider != null) {
                    this.divider.setBounds(left, top, right, bottom);
                    this.divider.draw(canvas);
                }

                if (this.paint != null) {
                    canvas.drawRect(left, top, right, bottom, this.paint);
                }
            }
        }

    }

    @Override
    public final void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (this.orientation == LinearLayoutManager.VERTICAL) {
            // The offset matches the strip that onDraw paints, so the divider fills the space
            // between items instead of covering their content.
            outRect.set(0, 0, 0, this.dividerSize);
        } else {
            outRect.set(0, 0, this.dividerSize, 0);
        }

    }
}
