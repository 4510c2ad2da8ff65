/*
 * Watches the decor view's layouts and calls the listener when the soft keyboard appears to open
 * or close. The returned Unregister removes the layout listener, which otherwise keeps the
 * activity's views and the listener referenced.
 */
package com.brilenor.shitu.epathmap.utils.KeyboardVisibilityEvent;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * 键盘显示监听：可见区域比窗口矮出四分之一以上时认为键盘打开
 */
public final class KeyboardVisibilityEvent {

    public static Unregister registerEventListener(Activity activity, final KeyboardVisibilityEventListener listener) {
        final View root = activity.getWindow().getDecorView();
        final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            private boolean open;

            @Override
            public void onGlobalLayout() {
                Rect visible = new Rect();
                root.getWindowVisibleDisplayFrame(visible);
                int height = root.getRootView().getHeight();
                // Example: a 2000 px root with an 1100 px visible frame leaves 900 px hidden,
                // above 2000 / 4 = 500, so the keyboard counts as open.
                boolean isOpen = height - visible.height() > height / 4;
                // Reports only changes; open starts false, so nothing is sent until the keyboard
                // is first seen open.
                if (isOpen != open) {
                    open = isOpen;
                    listener.onVisibilityChanged(isOpen);
                }
            }
        };
        root.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        return () -> root.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
    }
}
