/*
 * Draws a compass dial sized to the smaller side of the view: a white ring, small green dots at
 * each repaired angle, a larger red dot at the south angle and a yellow needle from the centre for
 * the current heading. setSouth only stores the values, so the caller must invalidate the view
 * before they appear.
 */
package com.brilenor.shitu.epathmap.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 指南针：表盘、南方标记、当前朝向和已修复的基站角度
 */
public class CompassView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float southAngle;
    private float currentAngle;
    /**
     * Angles in degrees; setSouth replaces null with an empty list, so the draw loop never sees
     * null.
     */
    private List<Integer> repairedAngles = new ArrayList<>();

    public CompassView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSouth(float southAngle, float currentAngle, List<Integer> repairedAngles) {
        this.southAngle = southAngle;
        this.currentAngle = currentAngle;
        this.repairedAngles = repairedAngles == null ? new ArrayList<>() : repairedAngles;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        // The ring radius is 90% of the half-size so the stroke and dots fit inside the view, e.g.
        // a 200x300 view gives r = 90.
        float r = Math.min(cx, cy) * 0.9f;
        paint.setStyle(Paint.Style.STROKE);
        // The stroke scales with the dial, e.g. 3px at r = 90; it also sets the needle's width,
        // because drawLine uses it while the style is FILL.
        paint.setStrokeWidth(r / 30);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(cx, cy, r, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.GREEN);
        for (Integer angle : repairedAngles) {
            canvas.drawCircle(point(cx, r, angle, true), point(cy, r, angle, false), r / 15, paint);
        }
        paint.setColor(Color.RED);
        canvas.drawCircle(point(cx, r, southAngle, true), point(cy, r, southAngle, false), r / 10, paint);
        paint.setColor(Color.YELLOW);
        // The needle reaches 80% of the radius, so it stays inside the ring.
        canvas.drawLine(cx, cy, point(cx, r * 0.8f, currentAngle, true), point(cy, r * 0.8f, currentAngle, false), paint);
    }

    /** A point on the dial: angles go clockwise from the top. */
    private static float point(float centre, float radius, float angle, boolean x) {
        double rad = Math.toRadians(angle);
        // Screen y grows downward, hence the minus, e.g. centre (100, 100), radius 90 and angle 90
        // give (190, 100), and angle 0 gives (100, 10).
        return x ? centre + (float) (radius * Math.sin(rad)) : centre - (float) (radius * Math.cos(rad));
    }
}
