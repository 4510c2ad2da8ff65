/*
 * Touches go to the layout before normal dispatch; the library instead attaches the layout to the
 * window.
 */
package me.imid.swipebacklayout.lib.app;

import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;

import me.imid.swipebacklayout.lib.SwipeBackLayout;

/**
 * Stand-in for the swipe-back library's activity (outside code that can't be had): an
 * AppCompatActivity whose touches go through its SwipeBackLayout first.
 */
public class SwipeBackActivity extends AppCompatActivity {
    private SwipeBackLayout swipeBackLayout;

    public SwipeBackLayout getSwipeBackLayout() {
        if (swipeBackLayout == null) {
            swipeBackLayout = new SwipeBackLayout(this);
        }
        return swipeBackLayout;
    }

    public void setSwipeBackEnable(boolean enable) {
        getSwipeBackLayout().setEnableGesture(enable);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return getSwipeBackLayout().onTouch(event) || super.dispatchTouchEvent(event);
    }
}
