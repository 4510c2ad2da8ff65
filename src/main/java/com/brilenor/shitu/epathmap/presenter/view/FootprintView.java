/*
 * View callback that receives the footprint list of date strings and records.
 */
package com.brilenor.shitu.epathmap.presenter.view;

import java.util.List;

/**
 * 足迹界面
 */
public interface FootprintView {
    void onDataLoaded(List<Object> data);
}
