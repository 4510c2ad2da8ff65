package com.sails.engine;

/**
 * Stand-in for the SAILS engine's region (outside code that can't be had): one named place of a
 * building file, on one floor, at one point. A building outline has subtype "building" and a box.
 */
public class LocationRegion {
    public String label;
    public String subtype;
    public int self;
    String floorName;
    String floorDescription;
    int floorNumber;
    double longitude;
    double latitude;
    double minLongitude, minLatitude, maxLongitude, maxLatitude;

    public String getName() {
        return label;
    }

    public String getFloorName() {
        return floorName;
    }

    public String getFloorDescription() {
        return floorDescription;
    }

    public int getFloorNumber() {
        return floorNumber;
    }

    public double getCenterLongitude() {
        return longitude;
    }

    public double getCenterLatitude() {
        return latitude;
    }

    boolean contains(double lon, double lat) {
        return lon >= minLongitude && lon <= maxLongitude && lat >= minLatitude && lat <= maxLatitude;
    }
}
