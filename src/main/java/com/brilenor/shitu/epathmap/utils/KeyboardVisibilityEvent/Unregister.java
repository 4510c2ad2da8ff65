/*
 * Returned by registerEventListener; calling it stops keyboard callbacks.
 */
package com.brilenor.shitu.epathmap.utils.KeyboardVisibilityEvent;

/**
 * 取消键盘监听
 */
public interface Unregister {
    void unregister();
}
