/*
 * Callback that reports which region row the user selected in the shared-location list.
 */
package com.brilenor.shitu.epathmap.ui.binder;

import com.shitu.location.epathmap.model.bean.LocationRegionData;

/**
 * 列表中选中一项
 */
public interface ItemSelectListener {
    void onItemSelect(LocationRegionData data);
}
