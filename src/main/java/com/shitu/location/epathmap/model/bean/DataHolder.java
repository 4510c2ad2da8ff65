/*
 * Process-wide singleton holding the map's region list. The getter hands out the live list and the
 * setter stores the given list itself, so every caller shares one instance and later changes are
 * seen by all.
 */
package com.shitu.location.epathmap.model.bean;

import java.util.ArrayList;

/**
 * 地图的区域
 */
public final class DataHolder {
    private static final DataHolder INSTANCE = new DataHolder();
    private ArrayList<LocationRegionData> locationRegions = new ArrayList<>();

    public static DataHolder getInstance() {
        return INSTANCE;
    }

    public ArrayList<LocationRegionData> getLocationRegions() {
        return locationRegions;
    }

    public void setLocationRegions(ArrayList<LocationRegionData> locationRegions) {
        this.locationRegions = locationRegions;
    }
}
