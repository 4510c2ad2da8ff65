/*
 * Value object for a region or a person sharing location, passed between components as a
 * Parcelable. The parcel constructor reads fields in exactly the order writeToParcel writes them,
 * and only the selection flag can change after construction.
 */
package com.shitu.location.epathmap.model.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 区域或共享位置的人：名称、objectId、楼层、经纬度、类型、是否在线、是否选中
 */
public class LocationRegionData implements Parcelable {
    private String name;
    private String objectId;
    private int floorNumber;
    private String floorName;
    private double longitude;
    private double latitude;
    private String subtype;
    private boolean active;
    /**
     * UI selection state; the public constructor leaves it false, and only setSelected or a parcel
     * changes it.
     */
    private boolean selected;

    public LocationRegionData(String name, String objectId, int floorNumber, String floorName,
                              double longitude, double latitude, String subtype, boolean active) {
        this.name = name;
        this.objectId = objectId;
        this.floorNumber = floorNumber;
        this.floorName = floorName;
        this.longitude = longitude;
        this.latitude = latitude;
        this.subtype = subtype;
        this.active = active;
    }

    /**
     * Must read in the same order and types as writeToParcel; swapping two string reads would
     * silently exchange name and objectId, and a type mismatch shifts every later field.
     */
    protected LocationRegionData(Parcel in) {
        name = in.readString();
        objectId = in.readString();
        floorNumber = in.readInt();
        floorName = in.readString();
        longitude = in.readDouble();
        latitude = in.readDouble();
        subtype = in.readString();
        // Booleans travel as one byte each; any non-zero byte reads as true.
        active = in.readByte() != 0;
        selected = in.readByte() != 0;
    }

    /**
     * Parcel readers look this up by the name CREATOR; newArray lets arrays of this type be
     * unparcelled.
     */
    public static final Creator<LocationRegionData> CREATOR = new Creator<LocationRegionData>() {
        @Override
        public LocationRegionData createFromParcel(Parcel in) {
            return new LocationRegionData(in);
        }

        @Override
        public LocationRegionData[] newArray(int size) {
            return new LocationRegionData[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(objectId);
        dest.writeInt(floorNumber);
        dest.writeString(floorName);
        dest.writeDouble(longitude);
        dest.writeDouble(latitude);
        dest.writeString(subtype);
        // Writes 1 or 0 so the reader's non-zero test restores the flag.
        dest.writeByte((byte) (active ? 1 : 0));
        // selected is written too, so a selection survives being passed through an Intent or saved
        // state.
        dest.writeByte((byte) (selected ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getName() {
        return name;
    }

    public String getObjectId() {
        return objectId;
    }

    public int getFloorNumber() {
        return floorNumber;
    }

    public String getFloorName() {
        return floorName;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public String getSubtype() {
        return subtype;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
