package com.sails.engine;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the SAILS indoor positioning engine (outside code that can't be had). It loads a
 * small building file shipped in stubs/resources, measures distances and bearings, and holds the
 * position that a locating source reports. There is no radio locating: only the signal player
 * and the route simulation report positions, so without them there is no fix.
 */
public class SAILS {
    private static final double EARTH_RADIUS = 6371000d;

    public enum SignalStatus {
        STRONG_BEACON_SIGNAL, WEAK_BEACON_SIGNAL, NO_BEACON_GPS_IN_MAP, NO_BEACON_GPS_OUT_MAP, STATUS_UNAVAILABLE
    }

    public interface OnLocationChangeListener {
        void onLocationChanged();
    }

    public interface OnSignalStatusListener {
        void onSignalStatusChanged(SignalStatus status);
    }

    public static class GeoNode {
        public double longitude;
        public double latitude;
        public int floornumber;
        public String floorname;
        public LocationRegion BelongsRegion;

        public GeoNode(double longitude, double latitude) {
            this.longitude = longitude;
            this.latitude = latitude;
        }

        @Override
        public String toString() {
            return "GeoNode{" + longitude + "," + latitude + "," + floorname + "}";
        }
    }

    final Context context;
    private final List<String> floorNames = new ArrayList<>();
    private final List<String> floorDescriptions = new ArrayList<>();
    private final List<Integer> floorNumbers = new ArrayList<>();
    private final List<LocationRegion> regions = new ArrayList<>();
    private final List<LocationRegion> buildings = new ArrayList<>();
    final List<OnLocationChangeListener> engineListeners = new ArrayList<>();
    private OnLocationChangeListener locationListener;
    private OnSignalStatusListener signalStatusListener;
    private boolean locating;
    private boolean fix;
    private double longitude = Double.NaN;
    private double latitude = Double.NaN;
    private String floor;
    private float heading;

    public SAILS(Context context) {
        this.context = context;
    }

    /** Reads the building file "<id>.building"; false when there is none. */
    public boolean loadBuilding(String buildingId) {
        InputStream in = SAILS.class.getResourceAsStream(buildingId + ".building");
        if (in == null) {
            return false;
        }
        floorNames.clear();
        floorDescriptions.clear();
        floorNumbers.clear();
        regions.clear();
        buildings.clear();
        double lon0 = 0, lat0 = 0;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] f = line.split(",");
                switch (f[0]) {
                    case "origin":
                        lon0 = Double.parseDouble(f[1]);
                        lat0 = Double.parseDouble(f[2]);
                        break;
                    case "floor":
                        floorNumbers.add(Integer.parseInt(f[1]));
                        floorNames.add(f[2]);
                        floorDescriptions.add(f[3]);
                        break;
                    case "building": {
                        LocationRegion b = new LocationRegion();
                        b.label = f[1];
                        b.subtype = "building";
                        b.minLongitude = lon0 + eastToLongitude(Double.parseDouble(f[2]), lat0);
                        b.minLatitude = lat0 + northToLatitude(Double.parseDouble(f[3]));
                        b.maxLongitude = lon0 + eastToLongitude(Double.parseDouble(f[4]), lat0);
                        b.maxLatitude = lat0 + northToLatitude(Double.parseDouble(f[5]));
                        b.longitude = (b.minLongitude + b.maxLongitude) / 2;
                        b.latitude = (b.minLatitude + b.maxLatitude) / 2;
                        buildings.add(b);
                        break;
                    }
                    case "region": {
                        LocationRegion r = new LocationRegion();
                        r.label = f[1];
                        r.floorName = f[2];
                        r.floorNumber = getFloorNumber(f[2]);
                        r.floorDescription = getFloorDescription(f[2]);
                        r.longitude = lon0 + eastToLongitude(Double.parseDouble(f[3]), lat0);
                        r.latitude = lat0 + northToLatitude(Double.parseDouble(f[4]));
                        r.subtype = f[5];
                        r.self = Integer.parseInt(f[6]);
                        regions.add(r);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    private static double northToLatitude(double metres) {
        return Math.toDegrees(metres / EARTH_RADIUS);
    }

    private static double eastToLongitude(double metres, double latitude) {
        return Math.toDegrees(metres / (EARTH_RADIUS * Math.cos(Math.toRadians(latitude))));
    }

    public List<String> getFloorNameList() {
        return new ArrayList<>(floorNames);
    }

    /** The regions of one floor, or of the whole building when floorName is null. */
    public List<LocationRegion> getLocationRegionList(String floorName) {
        List<LocationRegion> list = new ArrayList<>();
        for (LocationRegion r : regions) {
            if (floorName == null || floorName.equals(r.floorName)) {
                list.add(r);
            }
        }
        return list;
    }

    public int getFloorNumber(String floorName) {
        int i = floorNames.indexOf(floorName);
        return i < 0 ? 0 : floorNumbers.get(i);
    }

    public String getFloorName(int floorNumber) {
        int i = floorNumbers.indexOf(floorNumber);
        return i < 0 ? null : floorNames.get(i);
    }

    public String getFloorDescription(String floorName) {
        int i = floorNames.indexOf(floorName);
        return i < 0 ? floorName : floorDescriptions.get(i);
    }

    /** Metres between two points (haversine). */
    public double getMapDistanceByLngLat(double lon1, double lat1, double lon2, double lat2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    /** Bearing from the first point to the second, 0-360 clockwise from north. */
    public static double GetBearDegree(double lon1, double lat1, double lon2, double lat2) {
        double east = (lon2 - lon1) * Math.cos(Math.toRadians((lat1 + lat2) / 2));
        double north = lat2 - lat1;
        double degree = Math.toDegrees(Math.atan2(east, north));
        return degree < 0 ? degree + 360 : degree;
    }

    /** The building outline that holds the point, or null. */
    public LocationRegion getInBuildingName(double lon, double lat) {
        for (LocationRegion b : buildings) {
            if (b.contains(lon, lat)) {
                return b;
            }
        }
        return null;
    }

    public LocationRegion getCurrentInBuildingName() {
        return fix ? getInBuildingName(longitude, latitude) : null;
    }

    public void startLocatingEngine() {
        locating = true;
        if (!fix && signalStatusListener != null) {
            signalStatusListener.onSignalStatusChanged(SignalStatus.STATUS_UNAVAILABLE);
        }
    }

    public void stopLocatingEngine() {
        locating = false;
    }

    public boolean isLocatingEngineStarted() {
        return locating;
    }

    public boolean isLocationFix() {
        return fix;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public String getFloor() {
        return floor;
    }

    public int getFloorNumber() {
        return getFloorNumber(floor);
    }

    public float getUserHeading() {
        return heading;
    }

    public void setOnLocationChangeListener(OnLocationChangeListener listener) {
        locationListener = listener;
    }

    public void setOnSignalStatusListener(OnSignalStatusListener listener) {
        signalStatusListener = listener;
    }

    /**
     * The position a locating source reports (the signal player and the route simulation). It
     * counts only while the locating engine runs.
     */
    public void setLocation(double lon, double lat, String floorName, float userHeading) {
        if (!locating) {
            return;
        }
        boolean hadFix = fix;
        longitude = lon;
        latitude = lat;
        floor = floorName;
        heading = userHeading;
        fix = true;
        if (!hadFix && signalStatusListener != null) {
            signalStatusListener.onSignalStatusChanged(SignalStatus.STRONG_BEACON_SIGNAL);
        }
        for (OnLocationChangeListener listener : new ArrayList<>(engineListeners)) {
            listener.onLocationChanged();
        }
        if (locationListener != null) {
            locationListener.onLocationChanged();
        }
    }
}
