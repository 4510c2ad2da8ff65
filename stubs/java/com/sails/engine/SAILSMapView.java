package com.sails.engine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the SAILS map view (outside code that can't be had; the renderer is not rebuilt).
 * It keeps the mode, zoom, rotation and markers that the map screen sets, and draws a plain
 * background, the route on the shown floor as a line, the markers and the position as a dot.
 */
public class SAILSMapView extends View {
    public static final int GENERAL = 0;
    public static final int LOCATION_CENTER_LOCK = 1;
    public static final int FOLLOW_PHONE_HEADING = 2;

    private final SAILS sails;
    private final PathRoutingManager routingManager;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<SAILS.GeoNode> markers = new ArrayList<>();
    private int mode = GENERAL;
    private float zoom = 19;
    private float rotation;
    private double centerLongitude = Double.NaN, centerLatitude = Double.NaN;

    public SAILSMapView(Context context, SAILS sails) {
        super(context);
        this.sails = sails;
        this.routingManager = new PathRoutingManager(sails);
    }

    public PathRoutingManager getRoutingManager() {
        return routingManager;
    }

    public void setMode(int mode) {
        this.mode = mode;
        invalidate();
    }

    public int getMode() {
        return mode;
    }

    public boolean isCenterLock() {
        return (mode & LOCATION_CENTER_LOCK) != 0;
    }

    public void setAnimatingToRotationAngle(float angle) {
        rotation = angle;
        invalidate();
    }

    public void setAnimationToZoom(float zoom) {
        this.zoom = zoom;
        invalidate();
    }

    public float getZoomLevel() {
        return zoom;
    }

    /** Centres the nodes and zooms so that they fit in the given width in pixels. */
    public void autoSetMapZoomAndView(List<SAILS.GeoNode> nodes, int width) {
        if (nodes == null || nodes.isEmpty() || width <= 0) {
            return;
        }
        double minLon = Double.MAX_VALUE, maxLon = -Double.MAX_VALUE, minLat = Double.MAX_VALUE, maxLat = -Double.MAX_VALUE;
        for (SAILS.GeoNode n : nodes) {
            minLon = Math.min(minLon, n.longitude);
            maxLon = Math.max(maxLon, n.longitude);
            minLat = Math.min(minLat, n.latitude);
            maxLat = Math.max(maxLat, n.latitude);
        }
        centerLongitude = (minLon + maxLon) / 2;
        centerLatitude = (minLat + maxLat) / 2;
        double extent = Math.max(1, Math.max(sails.getMapDistanceByLngLat(minLon, centerLatitude, maxLon, centerLatitude),
                sails.getMapDistanceByLngLat(centerLongitude, minLat, centerLongitude, maxLat)));
        zoom = (float) Math.min(22, log2(156543.03 * Math.cos(Math.toRadians(centerLatitude)) * width / extent / getResources().getDisplayMetrics().density));
        invalidate();
    }

    private static double log2(double v) {
        return Math.log(v) / Math.log(2);
    }

    public void addMarker(SAILS.GeoNode node) {
        markers.add(node);
        invalidate();
    }

    public void clearMarkers() {
        markers.clear();
        invalidate();
    }

    public List<SAILS.GeoNode> getMarkers() {
        return new ArrayList<>(markers);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.rgb(236, 239, 241));
        double lon0 = isCenterLock() && sails.isLocationFix() ? sails.getLongitude() : centerLongitude;
        double lat0 = isCenterLock() && sails.isLocationFix() ? sails.getLatitude() : centerLatitude;
        if (Double.isNaN(lon0)) {
            return;
        }
        double pxPerMetre = Math.pow(2, zoom) / (156543.03 * Math.cos(Math.toRadians(lat0))) * getResources().getDisplayMetrics().density;
        canvas.save();
        canvas.rotate(-rotation, getWidth() / 2f, getHeight() / 2f);
        paint.setStrokeWidth(8);
        paint.setColor(Color.rgb(25, 118, 210));
        List<SAILS.GeoNode> path = routingManager.getCurrentFloorRoutingPathNodes();
        for (int i = 1; i < path.size(); i++) {
            canvas.drawLine(x(path.get(i - 1), lon0, lat0, pxPerMetre), y(path.get(i - 1), lat0, pxPerMetre),
                    x(path.get(i), lon0, lat0, pxPerMetre), y(path.get(i), lat0, pxPerMetre), paint);
        }
        paint.setColor(Color.rgb(255, 143, 0));
        for (SAILS.GeoNode m : markers) {
            canvas.drawCircle(x(m, lon0, lat0, pxPerMetre), y(m, lat0, pxPerMetre), 12, paint);
        }
        if (sails.isLocationFix()) {
            SAILS.GeoNode me = new SAILS.GeoNode(sails.getLongitude(), sails.getLatitude());
            paint.setColor(Color.RED);
            canvas.drawCircle(x(me, lon0, lat0, pxPerMetre), y(me, lat0, pxPerMetre), 14, paint);
        }
        canvas.restore();
    }

    private float x(SAILS.GeoNode n, double lon0, double lat0, double pxPerMetre) {
        return (float) (getWidth() / 2.0 + Math.signum(n.longitude - lon0)
                * sails.getMapDistanceByLngLat(lon0, n.latitude, n.longitude, n.latitude) * pxPerMetre);
    }

    private float y(SAILS.GeoNode n, double lat0, double pxPerMetre) {
        return (float) (getHeight() / 2.0 - (n.latitude - lat0) * 111195 * pxPerMetre);
    }
}
