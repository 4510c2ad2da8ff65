/*
 * Imitates the library layout without being a view: nothing slides while dragging, and the
 * activity finishes only when the finger lifts more than a third of the window width away.
 */
package me.imid.swipebacklayout.lib;

import android.app.Activity;
import android.view.MotionEvent;

/**
 * Stand-in for the swipe-back library's layout (outside code that can't be had): it tracks a drag
 * that starts at the enabled edge and finishes the activity when the drag passes a third of the
 * width.
 */
public class SwipeBackLayout {
    public static final int EDGE_LEFT = 1;

    private final Activity activity;
    private int edgeFlags = EDGE_LEFT;
    private int edgeSize;
    private float downX = -1;
    private boolean enabled;

    public SwipeBackLayout(Activity activity) {
        this.activity = activity;
        edgeSize = (int) (20 * activity.getResources().getDisplayMetrics().density);
    }

    public void setEdgeTrackingEnabled(int edgeFlags) {
        this.edgeFlags = edgeFlags;
    }

    public void setEdgeSize(int size) {
        edgeSize = size;
    }

    public void setEnableGesture(boolean enable) {
        enabled = enable;
    }

    /** Returns true when the drag finished the activity. */
    public boolean onTouch(MotionEvent event) {
        if (!enabled || (edgeFlags & EDGE_LEFT) == 0) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX() <= edgeSize ? event.getX() : -1;
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP && downX >= 0) {
            int width = activity.getWindow().getDecorView().getWidth();
            boolean swiped = event.getX() - downX > width / 3f;
            downX = -1;
            if (swiped) {
                activity.finish();
                return true;
            }
        }
        return false;
    }
}
