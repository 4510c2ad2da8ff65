/*
 * Base for presenters: it keeps the view they report to, which attachView sets.
 */
package com.brilenor.shitu.epathmap.base;

/**
 * Presenter 基类：持有它的 View
 */
public abstract class BasePresenter<V> {
    protected V view;

    public void attachView(V view) {
        this.view = view;
    }
}
