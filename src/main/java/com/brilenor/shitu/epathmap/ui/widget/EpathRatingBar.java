/*
 * Builds a row of five equally wide star text views; tapping star n colours stars 1 to n and
 * reports n to the listener. setCountSelected only recolours the stars, so calling it from code
 * does not notify the listener. All stars start grey.
 */
package com.brilenor.shitu.epathmap.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilenor.shitu.epathmap.R;

/**
 * 五星评分，点击第 n 颗星即评 n 分
 */
public class EpathRatingBar extends LinearLayout {
    private static final int STARS = 5;
    private OnRatingChangeListener listener;

    public EpathRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        for (int i = 0; i < STARS; i++) {
            // Captured per star so each click handler knows its own 1-based rating.
            final int rating = i + 1;
            TextView star = new TextView(context);
            star.setText("\u2605");
            star.setTextSize(28);
            star.setGravity(Gravity.CENTER);
            star.setOnClickListener(v -> {
                setCountSelected(rating);
                if (listener != null) {
                    listener.onRatingChange(rating);
                }
            });
            // Zero width with weight 1 splits the row evenly among the stars.
            addView(star, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        setCountSelected(0);
    }

    public void setCountSelected(int count) {
        // Stars before index count are orange and the rest grey, e.g. count 3 colours the first
        // three; 0 leaves all grey and any value above 5 colours all five.
        for (int i = 0; i < STARS; i++) {
            ((TextView) getChildAt(i)).setTextColor(getResources().getColor(i < count ? R.color.tvOrg1 : R.color.tvGrey));
        }
    }

    public void setOnRatingChangeListener(OnRatingChangeListener listener) {
        this.listener = listener;
    }

    public interface OnRatingChangeListener {
        void onRatingChange(int rating);
    }
}
