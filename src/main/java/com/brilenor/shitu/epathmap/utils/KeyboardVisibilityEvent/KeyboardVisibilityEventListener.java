/*
 * Receives true when the keyboard opens and false when it closes.
 */
package com.brilenor.shitu.epathmap.utils.KeyboardVisibilityEvent;

/**
 * 键盘打开或关闭
 */
public interface KeyboardVisibilityEventListener {
    void onVisibilityChanged(boolean isOpen);
}
