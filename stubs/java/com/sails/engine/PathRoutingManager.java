package com.sails.engine;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the SAILS engine's routing (outside code that can't be had). A route over the
 * loaded building bends once on each floor and changes floor at the elevator, escalator or stair
 * that the route mode prefers. While enabled it follows the position: distance left, a new route
 * when the position leaves it by more than a few metres, and arrival within 2 m of the target.
 * Simulation walks the route at walking pace on the main looper.
 */
public class PathRoutingManager {
    public static final LocationRegion MY_LOCATION = new LocationRegion();
    public static final int ROUTE_MODE_ELEVATOR = 4;
    public static final int ROUTE_MODE_ESCALATOR = 8;
    private static final double OFF_ROUTE_METRES = 5;
    private static final double ARRIVAL_METRES = 2;
    private static final double WALK_METRES_PER_SECOND = 1;

    public interface OnRoutingUpdateListener {
        void onRouteSuccess();

        void onRouteFail();

        void onPathRearranged();

        void onArrived(LocationRegion targetRegion);

        void onTotalDistanceRefresh(int distance);

        void onPathDrawFinish();

        void onReachNearestTransferDistanceRefresh(int distance, int floorNumber);

        void onSwitchFloorInfoRefresh(List<SwitchFloorInfo> infos, int index);
    }

    /** A floor change along the route (not reported by this stand-in). */
    public static class SwitchFloorInfo {
    }

    private final SAILS sails;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnRoutingUpdateListener listener;
    private LocationRegion startRegion = MY_LOCATION;
    private LocationRegion targetRegion;
    private int routeMode = ROUTE_MODE_ESCALATOR;
    private boolean enabled;
    private boolean arrived;
    private List<SAILS.GeoNode> route = new ArrayList<>();
    /** The point on the route nearest the position and the index of the node after it. */
    private SAILS.GeoNode progressNode;
    private int nextIndex = 1;

    public PathRoutingManager(SAILS sails) {
        this.sails = sails;
        sails.engineListeners.add(this::onLocationChanged);
    }

    public void setOnRoutingUpdateListener(OnRoutingUpdateListener listener) {
        this.listener = listener;
    }

    public void setStartRegion(LocationRegion region) {
        startRegion = region;
    }

    public LocationRegion getStartRegion() {
        return startRegion;
    }

    public void setTargetRegion(LocationRegion region) {
        targetRegion = region;
    }

    public LocationRegion getTargetRegion() {
        return targetRegion;
    }

    public void setRouteMode(int mode) {
        routeMode = mode;
    }

    public int getRouteMode() {
        return routeMode;
    }

    /** Computes the route from the start to the target and follows the position along it. */
    public void enableHandler() {
        enabled = true;
        arrived = false;
        if (!computeRoute()) {
            route.clear();
            if (listener != null) {
                listener.onRouteFail();
            }
            return;
        }
        if (listener != null) {
            listener.onRouteSuccess();
            listener.onPathDrawFinish();
            listener.onTotalDistanceRefresh((int) remainingDistance());
        }
    }

    public void disableHandler() {
        enabled = false;
        stopSimulation();
        route.clear();
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** The route still ahead, starting at the point nearest the position. */
    public List<SAILS.GeoNode> getCurrentAllPathNodes() {
        List<SAILS.GeoNode> nodes = new ArrayList<>();
        if (route.isEmpty()) {
            return nodes;
        }
        nodes.add(progressNode);
        nodes.addAll(route.subList(nextIndex, route.size()));
        return nodes;
    }

    /** The route's nodes on the floor the position is on, or on the start floor without a fix. */
    public List<SAILS.GeoNode> getCurrentFloorRoutingPathNodes() {
        List<SAILS.GeoNode> nodes = new ArrayList<>();
        if (route.isEmpty()) {
            return nodes;
        }
        int floor = sails.isLocationFix() ? sails.getFloorNumber() : route.get(0).floornumber;
        for (SAILS.GeoNode n : route) {
            if (n.floornumber == floor) {
                nodes.add(n);
            }
        }
        return nodes;
    }

    private boolean computeRoute() {
        SAILS.GeoNode start;
        if (startRegion == MY_LOCATION) {
            if (!sails.isLocationFix()) {
                return false;
            }
            start = node(sails.getLongitude(), sails.getLatitude(), sails.getFloorNumber(), null);
        } else if (startRegion != null) {
            start = node(startRegion.longitude, startRegion.latitude, startRegion.floorNumber, startRegion);
        } else {
            return false;
        }
        if (targetRegion == null || sails.getFloorName(targetRegion.floorNumber) == null
                || sails.getFloorName(start.floornumber) == null) {
            return false;
        }
        SAILS.GeoNode end = node(targetRegion.longitude, targetRegion.latitude, targetRegion.floorNumber, targetRegion);
        List<SAILS.GeoNode> nodes = new ArrayList<>();
        if (start.floornumber == end.floornumber) {
            addLeg(nodes, start, end);
        } else {
            LocationRegion[] transfer = findTransfer(start.floornumber, end.floornumber);
            if (transfer == null) {
                return false;
            }
            addLeg(nodes, start, node(transfer[0].longitude, transfer[0].latitude, start.floornumber, transfer[0]));
            addLeg(nodes, node(transfer[1].longitude, transfer[1].latitude, end.floornumber, transfer[1]), end);
        }
        route = nodes;
        progressNode = route.get(0);
        nextIndex = 1;
        return true;
    }

    /** A transfer region on both floors at one place, of the preferred kind first. */
    private LocationRegion[] findTransfer(int fromFloor, int toFloor) {
        String preferred = routeMode == ROUTE_MODE_ESCALATOR ? "escalator" : "elevator";
        String other = routeMode == ROUTE_MODE_ESCALATOR ? "elevator" : "escalator";
        for (String kind : new String[]{preferred, other, "stair"}) {
            for (LocationRegion a : sails.getLocationRegionList(sails.getFloorName(fromFloor))) {
                if (!kind.equals(a.subtype)) {
                    continue;
                }
                for (LocationRegion b : sails.getLocationRegionList(sails.getFloorName(toFloor))) {
                    if (kind.equals(b.subtype) && sails.getMapDistanceByLngLat(a.longitude, a.latitude, b.longitude, b.latitude) < 1) {
                        return new LocationRegion[]{a, b};
                    }
                }
            }
        }
        return null;
    }

    /** From a to b along longitude first, then latitude: one bend. */
    private void addLeg(List<SAILS.GeoNode> nodes, SAILS.GeoNode a, SAILS.GeoNode b) {
        nodes.add(a);
        SAILS.GeoNode corner = node(b.longitude, a.latitude, a.floornumber, null);
        if (distance(a, corner) > 0.5 && distance(corner, b) > 0.5) {
            nodes.add(corner);
        }
        nodes.add(b);
    }

    private SAILS.GeoNode node(double lon, double lat, int floor, LocationRegion region) {
        SAILS.GeoNode n = new SAILS.GeoNode(lon, lat);
        n.floornumber = floor;
        n.floorname = sails.getFloorName(floor);
        n.BelongsRegion = region;
        return n;
    }

    private double distance(SAILS.GeoNode a, SAILS.GeoNode b) {
        return sails.getMapDistanceByLngLat(a.longitude, a.latitude, b.longitude, b.latitude);
    }

    private double remainingDistance() {
        double d = 0;
        SAILS.GeoNode prev = progressNode;
        for (int i = nextIndex; i < route.size(); i++) {
            d += distance(prev, route.get(i));
            prev = route.get(i);
        }
        return d;
    }

    private void onLocationChanged() {
        if (!enabled || route.isEmpty()) {
            return;
        }
        SAILS.GeoNode position = node(sails.getLongitude(), sails.getLatitude(), sails.getFloorNumber(), null);
        double best = Double.MAX_VALUE;
        for (int i = 1; i < route.size(); i++) {
            SAILS.GeoNode a = route.get(i - 1), b = route.get(i);
            if (a.floornumber != position.floornumber || b.floornumber != position.floornumber) {
                continue;
            }
            SAILS.GeoNode p = project(position, a, b);
            double d = distance(position, p);
            if (d < best) {
                best = d;
                progressNode = p;
                nextIndex = i;
            }
        }
        if (best > OFF_ROUTE_METRES) {
            // From now on the route starts from the position, also after a start chosen by hand.
            startRegion = MY_LOCATION;
            if (computeRoute() && listener != null) {
                listener.onPathRearranged();
            }
            return;
        }
        if (listener == null) {
            return;
        }
        listener.onTotalDistanceRefresh((int) remainingDistance());
        if (!arrived && position.floornumber == targetRegion.floorNumber
                && sails.getMapDistanceByLngLat(position.longitude, position.latitude, targetRegion.longitude, targetRegion.latitude) <= ARRIVAL_METRES) {
            arrived = true;
            listener.onArrived(targetRegion);
        }
    }

    /** The point of segment a-b nearest p, in a local flat frame. */
    private SAILS.GeoNode project(SAILS.GeoNode p, SAILS.GeoNode a, SAILS.GeoNode b) {
        double k = Math.cos(Math.toRadians(p.latitude));
        double ax = (a.longitude - p.longitude) * k, ay = a.latitude - p.latitude;
        double bx = (b.longitude - p.longitude) * k, by = b.latitude - p.latitude;
        double dx = bx - ax, dy = by - ay;
        double len = dx * dx + dy * dy;
        double t = len == 0 ? 0 : Math.max(0, Math.min(1, -(ax * dx + ay * dy) / len));
        return node(a.longitude + (b.longitude - a.longitude) * t, a.latitude + (b.latitude - a.latitude) * t, a.floornumber, null);
    }

    /** Walks the current route from its start at walking pace, one step a second. */
    public void startSimulation() {
        stopSimulation();
        if (route.isEmpty()) {
            return;
        }
        final List<SAILS.GeoNode> path = new ArrayList<>(route);
        handler.post(new Runnable() {
            int index = 0;
            SAILS.GeoNode at = path.get(0);

            @Override
            public void run() {
                double step = WALK_METRES_PER_SECOND;
                while (index < path.size() - 1 && step > 0) {
                    SAILS.GeoNode next = path.get(index + 1);
                    double d = distance(at, next);
                    if (next.floornumber != at.floornumber || d <= step) {
                        step -= next.floornumber != at.floornumber ? 0 : d;
                        at = next;
                        index++;
                        if (path.get(index - 1).floornumber != at.floornumber) {
                            break;
                        }
                    } else {
                        double t = step / d;
                        at = node(at.longitude + (next.longitude - at.longitude) * t,
                                at.latitude + (next.latitude - at.latitude) * t, at.floornumber, null);
                        step = 0;
                    }
                }
                int ahead = index + 1;
                while (ahead < path.size() - 1 && distance(at, path.get(ahead)) < 0.5) {
                    ahead++;
                }
                float heading = ahead < path.size() ? (float) SAILS.GetBearDegree(at.longitude, at.latitude,
                        path.get(ahead).longitude, path.get(ahead).latitude) : sails.getUserHeading();
                sails.setLocation(at.longitude, at.latitude, at.floorname, heading);
                if (index < path.size() - 1) {
                    handler.postDelayed(this, 1000);
                }
            }
        });
    }

    public void stopSimulation() {
        handler.removeCallbacksAndMessages(null);
    }
}
