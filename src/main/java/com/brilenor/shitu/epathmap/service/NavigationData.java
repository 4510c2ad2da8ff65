/*
 * Mutable holder for one navigation instruction: the current node, display and voice texts, turn
 * direction, floor change details and distance, plus a per-instance list of voice points whose
 * play status tracks announcements. The DIRECTION constants use the same numbers as the turn-text
 * keys that NavigationTexts.init registers (0–4 and 6–9), so a direction can be passed straight to
 * NavigationTexts.getTurnText. STATUS constants are the values stored in each VoicePoint's play
 * status, and every point starts as STATUS_IDLE. No method here derives one field from another, so
 * callers set fields one by one.
 */
package com.brilenor.shitu.epathmap.service;

import com.sails.engine.SAILS;

import java.util.ArrayList;
import java.util.List;

/**
 * 导航数据
 */

public final class NavigationData {
    /**
     * Play states for VoicePoint.setStatus; nothing in this class moves a point between them,
     * callers do.
     */
    public static int STATUS_IDLE = 0;
    public static int STATUS_PENDING = 1;
    public static int STATUS_PLAYING = 2;
    public static int STATUS_PLAYED = 3;
    public static int STATUS_FAILED = 4;
    public static int DIRECTION_STRAIGHT = 0;
    public static int DIRECTION_TURN_LEFT = 1;
    public static int DIRECTION_TURN_RIGHT = 2;
    public static int DIRECTION_STRAIGHT_LEFT = 3;
    public static int DIRECTION_STRAIGHT_RIGHT = 4;
    /**
     * Directions 5, 10 and 11 have no turn text in NavigationTexts, so buildNavigationText falls
     * back to the go-along text for them.
     */
    public static int DIRECTION_5 = 5;
    public static int DIRECTION_UPSTAIRS = 6;
    public static int DIRECTION_DOWNSTAIRS = 7;
    public static int DIRECTION_BEHIND_LEFT = 8;
    public static int DIRECTION_BEHIND_RIGHT = 9;
    public static int DIRECTION_10 = 10;
    public static int DIRECTION_11 = 11;
    private int navigationState;
    private SAILS.GeoNode geoNode;
    private String navigationText;
    private String navigationVoiceText;
    private int naviDirection;
    private int changeFloorMode;
    private String preFloor;            //之前走的楼层
    private String toFloor;              //该去的楼层
    private int selfStatus;
    private String subtype;
    /**
     * Starts false and forcePlay() only ever sets it to true, so once set it stays true for the
     * life of this object.
     */
    private boolean forcePlay = false;

    //播报
    private int voicePointIndex;
    private List<VoicePoint> voicePoints;

    private double currentDistance;

    public final double getCurrentDistance() {
        return currentDistance;
    }

    public final void setCurrentDistance(double distance) {
        this.currentDistance = distance;
    }

    /**
     * Builds twelve default voice points, each a distance with lower and upper tolerances, all
     * starting idle. The list is per instance, so marking points as played on one NavigationData
     * never affects another.
     */
    public NavigationData() {
        voicePoints = new ArrayList<>();
        voicePoints.add(new VoicePoint(3, 0, 1));
        voicePoints.add(new VoicePoint(5, 0, 1));
        voicePoints.add(new VoicePoint(5, 0, 1));
        voicePoints.add(new VoicePoint(5, 0, 0));
        voicePoints.add(new VoicePoint(10, 0, 10000));
        voicePoints.add(new VoicePoint(20, 5, 1));
        voicePoints.add(new VoicePoint(40, 5, 1));
        voicePoints.add(new VoicePoint(60, 5, 1));
        voicePoints.add(new VoicePoint(80, 5, 1));
        voicePoints.add(new VoicePoint(100, 0, 1000));
        voicePoints.add(new VoicePoint(3, 0, 12));
        voicePoints.add(new VoicePoint(0, 0, 10000));
    }

    public final SAILS.GeoNode getGeoNode() {
        return geoNode;
    }

    public final void setGeoNode(SAILS.GeoNode geoNode) {
        this.geoNode = geoNode;
    }



    public final String getNavigationText() {
        return navigationText;
    }


    public final void setNavigationText(String navigationText) {
        this.navigationText = navigationText;
    }

    public final String getNavigationVoiceText() {
        return navigationVoiceText;
    }

    public final void setNavigationVoiceText(String navigationVoiceText) {
        this.navigationVoiceText = navigationVoiceText;
    }

    public final String getPreFloor() {
        return preFloor;
    }

    public final void setPreFloor(String preFloor) {
        this.preFloor = preFloor;
    }

    public final String getToFloor() {
        return toFloor;
    }

    public final void setToFloor(String toFloor) {
        this.toFloor = toFloor;
    }

    public final int getSelfStatus() {
        return selfStatus;
    }

    public final void setSelfStatus(int selfStatus) {
        this.selfStatus = selfStatus;
    }

    public final int getNaviDirection() {
        return naviDirection;
    }

    public final void setNaviDirection(int naviDirection) {
        this.naviDirection = naviDirection;
    }


    /**
     * Only stored and printed by toString; there is no getter.
     */
    public final void setChangeFloorMode(int changeFloorMode) {
        this.changeFloorMode = changeFloorMode;
    }

    public final int getVoicePointIndex() {
        return voicePointIndex;
    }

    public final void setVoicePointIndex(int voicePointIndex) {
        this.voicePointIndex = voicePointIndex;
    }

    /**
     * Returns the live list field, so a caller changing a point's status or the list itself
     * changes this object's state.
     */
    public final List<VoicePoint> getVoicePoints() {
        return voicePoints;
    }

    /**
     * Replaces the defaults entirely; voicePointIndex is not reset, so it has to be kept within
     * the new list's size.
     */
    public final void setVoicePoints(List<VoicePoint> voicePoints) {
        this.voicePoints = voicePoints;
    }

    public final String getSubtype() {
        return subtype;
    }

    public final void setSubtype(String subtype) {
        this.subtype = subtype;
    }

    public final boolean isForcePlay() {
        return forcePlay;
    }

    public final void forcePlay() {
        this.forcePlay = true;
    }

    public final int getNavigationState() {
        return navigationState;
    }

    public final void setNavigationState(int navigationState) {
        this.navigationState = navigationState;
    }

    /**
     * Omits navigationState and currentDistance.
     */
    @Override
    public final String toString() {
        return "NavigationData{" +
                "geoNode=" + geoNode +
                ", navigationText='" + navigationText + '\'' +
                ", navigationVoiceText='" + navigationVoiceText + '\'' +
                ", naviDirection=" + naviDirection +
                ", changeFloorMode=" + changeFloorMode +
                ", preFloor='" + preFloor + '\'' +
                ", toFloor='" + toFloor + '\'' +
                ", self=" + selfStatus +
                ", subtype='" + subtype + '\'' +
                ", isForcePlay=" + forcePlay +
                ", voicePointIndex=" + voicePointIndex +
                ", voicePoints=" + voicePoints +
                '}';
    }

    /**
     * Inner (non-static) class, so each point needs an enclosing NavigationData, which the
     * constructor supplies. Its getters expose milestone, floorOffset and ceilOffset under the
     * names distance, lower tolerance and upper tolerance.
     */
    public final class VoicePoint {
        private double milestone;
        private double floorOffset;
        private double ceilOffset;
        private int playStatus;

        public VoicePoint(double milestone, double floorOffset, double ceilOffset) {
            this.milestone = milestone;
            this.floorOffset = floorOffset;
            this.ceilOffset = ceilOffset;
            this.playStatus = STATUS_IDLE;
        }

        public final double getDistance() {
            return milestone;
        }

        public final double getLowerTolerance() {
            return floorOffset;
        }

        public final double getUpperTolerance() {
            return ceilOffset;
        }

        public final int getStatus() {
            return playStatus;
        }

        public final void setStatus(int playStatus) {
            this.playStatus = playStatus;
        }

        @Override
        public final String toString() {
            return "VoicePoint{" +
                    "milestone=" + milestone +
                    ", floorOffset=" + floorOffset +
                    ", ceilOffset=" + ceilOffset +
                    ", playStatus=" + playStatus +
                    '}';
        }
    }
}
