/*
 * Reacts to the routing engine's callbacks for the map activity, reading and writing many of its
 * package-visible fields. Route success and failure decide whether the preview dialog allows
 * navigation. Distance refreshes fill preview figures in status 3; during guidance they feed the
 * live position to the RouteGuide, whose NavigationData step drives the top dialog, zoom, floor
 * photo and voice prompts. Arrival is detected both in onArrived and by a small remaining
 * distance, and either path sets status 6 and calls updateNavStatus. Several steps run after
 * Handler delays of 100, 500 or 5000 ms and recheck state when they run.
 */
package com.brilenor.shitu.epathmap.ui.activity;

import android.animation.ObjectAnimator;
import android.os.Handler;

import com.brilenor.shitu.epathmap.R;
import com.brilenor.shitu.epathmap.service.NavigationData;
import com.brilenor.shitu.epathmap.service.NavigationTexts;
import com.brilenor.shitu.epathmap.service.RouteGuide;
import com.sails.engine.LocationRegion;
import com.sails.engine.PathRoutingManager;
import com.sails.engine.SAILS;
import com.sails.engine.SAILSMapView;
import com.shitu.location.epathmap.utils.DensityUtils;
import com.shitu.location.epathmap.utils.EpUtils;
import com.shitu.location.epathmap.utils.L;
import com.shitu.location.epathmap.utils.T;

import java.util.List;

/**
 * Routing callbacks that drive navStatus: 3 builds the route preview, 4 and 5 update live
 * guidance, 6 is set once arrival is announced, and 0 is set when the path is rejected.
 */
class RouteUpdateListener implements PathRoutingManager.OnRoutingUpdateListener
{

    /**
     * Every callback reads and writes status, dialogs and engine objects through this activity.
     */
    private final EpathMapActivity activity;

    RouteUpdateListener(EpathMapActivity activity)
    {
        this.activity = activity;
    }

    /**
     * targetRegion's floor is read on every call whatever navMode is, so targetRegion must be set
     * before routing callbacks arrive.
     */
    public void onArrived(LocationRegion region)
    {
        // Arrival counts only on the target floor while status is 4 or 5. navMode 0 speaks text 2
        // and other modes speak text 1. Setting status 6 stops the other branch from firing as
        // well.
        if(activity.navMode != 0 && activity.sails.getFloorNumber() == activity.targetRegion.getFloorNumber() && (activity.navStatus == 4 || activity.navStatus == 5)) {
            if(activity.isVolumeOn) {
                activity.voiceManager.turnOn();
                activity.voiceManager.textToVoice(NavigationTexts.getNavText(1), true);
            }
            activity.navStatus = 6;
            // updateNavStatus runs after navStatus is assigned, so it sees status 6.
            activity.updateNavStatus();
        }
        if(activity.navMode == 0 && activity.sails.getFloorNumber() == activity.targetRegion.getFloorNumber() && (activity.navStatus == 4 || activity.navStatus == 5)) {
            if(activity.isVolumeOn) {
                activity.voiceManager.turnOn();
                activity.voiceManager.textToVoice(NavigationTexts.getNavText(2), true);
            }
            activity.navStatus = 6;
            activity.updateNavStatus();
        }
    }

    public void onPathDrawFinish()
    {}

    public void onPathRearranged()
    {
        // Only a non-zero navMode re-enables the handler and announces the replan; navMode 0
        // ignores it.
        if(activity.navMode != 0) {
            activity.pathRoutingManager.enableHandler();
            // The replan text is fetched once and used for both the toast and the voice prompt.
            String text = activity.getString(R.string.epath_route_replanning);
            T.showShort(text);
            if(activity.isVolumeOn)
                activity.voiceManager.textToVoice(text, true);
        }
    }

    /**
     * Transfer-distance and switch-floor refreshes are ignored; only the total distance drives the
     * UI here.
     */
    public void onReachNearestTransferDistanceRefresh(int distance, int floorNumber)
    {}

    public void onRouteFail()
    {
        // A failed route marks the preview as not ready.
        activity.isRouteSuccess = false;
        // Navigation is turned back on only by a later onRouteSuccess whose delayed task still
        // finds status 3.
        activity.navPreBottomDialog.setNavigationEnabled(false);
    }

    public void onRouteSuccess()
    {
        // The flag is set at once, but the UI work below runs 100 ms later on the looper of the
        // calling thread.
        activity.isRouteSuccess = true;
        (new Handler()).postDelayed(new Runnable() {

            @Override
            public void run()
            {
                // During guidance a new route always resets status 5 back to 4.
                if(activity.navStatus == 4 || activity.navStatus == 5) {
                    // Going back to 4 brings back the distance and time texts, which
                    // onTotalDistanceRefresh skips in status 5.
                    activity.navStatus = 4;
                    activity.updateNavStatus();
                } else
                if(activity.navStatus == 3) {
                    // This runs only if status is still 3 when the 100 ms delay ends; a route that
                    // succeeds after the preview was left does not enable navigation.
                    activity.navPreBottomDialog.setNavigationEnabled(true);
                    // The bottom panel slides from its current offset to minus 180 dp over 300 ms;
                    // at density 3 that is -540 px.
                    ObjectAnimator.ofFloat(activity.rlBottom, "translationY", activity.rlBottom.getTranslationY(),
                            -DensityUtils.dp2px(activity.context, 180F)).setDuration(300L).start();
                    activity.sailsMapView.setMode(SAILSMapView.GENERAL);
                    // Width left for fitting the path is the screen width minus 160 dp. For
                    // example, 1080 px at density 3 gives 1080 - 480 = 600 px.
                    int width = DensityUtils.getScreenWidth(activity.context) - DensityUtils.dp2px(activity.context, 160F);
                    // Only the current floor's nodes are fitted, so path parts on other floors are
                    // not taken into account.
                    activity.sailsMapView.autoSetMapZoomAndView(activity.pathRoutingManager.getCurrentFloorRoutingPathNodes(), width);
                    activity.sailsMapView.setAnimatingToRotationAngle((float)activity.project.getAngle());
                    activity.isMultiBuildingFloor();
                    // The old guide is cleared before a new one replaces it. A null path list
                    // builds no new guide.
                    if(activity.navigationHandler != null)
                        activity.navigationHandler.clear();
                    // The guide is built from the nodes of all floors, not the current-floor nodes
                    // used for fitting above.
                    List<SAILS.GeoNode> pathNodes = activity.pathRoutingManager.getCurrentAllPathNodes();
                    if(pathNodes != null)
                        // An implausibly long path is treated as a bad location fix
                        if(pathNodes.size() < 10000)
                            activity.navigationHandler = new RouteGuide(activity.sails, pathNodes);
                        else {
                            // For example, a path of 12000 nodes builds no guide, shows this toast
                            // and sets status 0.
                            T.showShort(R.string.epath_locate_unusual);
                            // Status 0 abandons the route.
                            activity.navStatus = 0;
                            activity.updateNavStatus();
                        }
                }
            }
        }, 100L);
        (new Handler()).postDelayed(new Runnable() {

            @Override
            public void run()
            {
                // Switch markers load after 500 ms, so after the 100 ms route update above has
                // run.
                activity.loadSwitchMarker();
            }
        }, 500L);
    }

    public void onSwitchFloorInfoRefresh(List<PathRoutingManager.SwitchFloorInfo> infos, int index)
    {}

    /**
     * Handles distance updates by status. In preview it fills the distance and time texts. During
     * guidance it drives steps, zoom, voice and the distance-based arrival check. After arrival it
     * only refreshes the location text.
     */
    public void onTotalDistanceRefresh(int distance)
    {
        if(activity.navStatus == 3) {
            // MY_LOCATION without a fix falls to the else branch, so getRegionFloorNumber is asked
            // for its floor. When the floors are equal, updateTransportState is not called at all,
            // and route mode 8 is the only mode that passes true.
            if(activity.startRegion == PathRoutingManager.MY_LOCATION && activity.isLocationFix()) {
                // The route-mode selector is set only when the start and target floors differ. The
                // start floor comes from the live fix when starting from MY_LOCATION, otherwise
                // from startRegion.
                if(activity.sails.getFloorNumber() != activity.targetRegion.getFloorNumber())
                    if(activity.pathRoutingManager.getRouteMode() == 8)
                        activity.navPreBottomDialog.updateTransportState(true);
                    else
                        activity.navPreBottomDialog.updateTransportState(false);
            } else
            if(activity.getRegionFloorNumber(activity.startRegion) != activity.targetRegion.getFloorNumber())
                if(activity.pathRoutingManager.getRouteMode() == 8)
                    activity.navPreBottomDialog.updateTransportState(true);
                else
                    activity.navPreBottomDialog.updateTransportState(false);
            // totalTime is derived from the distance alone through EpUtils.getDistanceTime, so the
            // two figures always change together.
            activity.totalDistance = distance;
            activity.totalTime = EpUtils.getDistanceTime(distance);
            // Distance is shown in meters, e.g. "120" plus the meter string.
            activity.navPreBottomDialog.setDistanceText(activity.totalDistance + activity.getString(R.string.epath_meter));
            // The text is the approximately string, a space, then the time returned for the
            // distance.
            activity.navPreBottomDialog.setTimeText(activity.getString(R.string.epath_approximately) + " " + activity.totalTime);
        } else
        if(activity.navStatus == 4 || activity.navStatus == 5) {
            activity.currentDistance = distance;
            // Distances above 10000 are stored but skip all UI, voice and arrival handling.
            if(distance > 10000) {
                return;
            }
            // Status 5 skips the distance and time texts but still updates location, steps and
            // voice.
            if(activity.navStatus == 4) {
                // epath_surplus_distance is a format string that takes the distance as its
                // argument.
                activity.navBottomNewDialog.setDistance(activity.getString(R.string.epath_surplus_distance, distance));
                activity.navBottomNewDialog.setTime(activity.getString(R.string.epath_using_time_approximately) + EpUtils.getDistanceTime(distance));
                activity.navBottomNewDialog.refresh();
            }
            String currentFloorDetail;
            String currentBuildingName;
            // Outside a building, the floor description is used for both texts.
            if(activity.sails.getCurrentInBuildingName() != null) {
                currentFloorDetail = activity.sails.getFloorDescription(activity.sails.getFloor());
                currentBuildingName = activity.sails.getCurrentInBuildingName().label;
            } else {
                currentFloorDetail = activity.sails.getFloorDescription(activity.sails.getFloor());
                currentBuildingName = activity.sails.getFloorDescription(activity.sails.getFloor());
            }
            // A set startRegion always overrides the building name.
            if(activity.startRegion != null)
                currentBuildingName = activity.startRegion.label;
            activity.navBottomNewDialog.setCurrentLocation(currentFloorDetail, currentBuildingName);

            // The live position is wrapped as a GeoNode, longitude first and then latitude, and
            // tagged with the live floor for computeNavStep.
            SAILS.GeoNode geonode = new SAILS.GeoNode(activity.sails.getLongitude(), activity.sails.getLatitude());

            geonode.floornumber = activity.sails.getFloorNumber();
            // Without a guide, no step, zoom, voice or distance-based arrival is processed.
            if(activity.navigationHandler == null)
                return;
            // computeNavStep receives the full multi-floor path and navMode. A null result skips
            // the display and voice steps below but not the zoom or arrival checks.
            final NavigationData navigationData = activity.navigationHandler.computeNavStep(geonode, activity.sails, activity.pathRoutingManager.getCurrentAllPathNodes(), activity.context, activity.navMode);
            // setIvDerectionHint is called before the null check, so it can receive a null step.
            if(activity.isPreview)
                activity.setIvDerectionHint(navigationData);
            // Zoom is only adjusted while the center is locked and the user has not changed the
            // navigation zoom. Outside a building the target is navigation zoom minus 1, and the
            // check is repeated after 500 ms. Inside a building the target is the navigation zoom
            // itself.
            if(activity.sails.getCurrentInBuildingName() == null && activity.sailsMapView.isCenterLock() && activity.userNavigatingZoom == activity.project.getNavigationZoom() && activity.getZoomLevel() != activity.project.getNavigationZoom() - 1.0D)
                (new Handler()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The same test is repeated after the delay, so zooming by the user,
                        // entering a building or unlocking the center within those 500 ms cancels
                        // the change.
                        if(activity.sails.getCurrentInBuildingName() == null && activity.sailsMapView.isCenterLock() && activity.userNavigatingZoom == activity.project.getNavigationZoom() && activity.getZoomLevel() != activity.project.getNavigationZoom() - 1.0D)
                            if(activity.isPreview)
                                activity.sailsMapView.setAnimationToZoom(activity.arNavigationZoomLevel - 1.0F);
                            else
                                activity.sailsMapView.setAnimationToZoom(Float.parseFloat(String.valueOf(activity.project.getNavigationZoom() - 1.0D)));
                    }
                }, 500L);
            else
            if(activity.sails.getCurrentInBuildingName() != null && activity.sailsMapView.isCenterLock() && (activity.userNavigatingZoom == activity.project.getNavigationZoom() - 1.0D || activity.userNavigatingZoom == activity.project.getNavigationZoom()) && activity.getZoomLevel() != activity.project.getNavigationZoom())
                if(activity.isPreview)
                    activity.sailsMapView.setAnimationToZoom(activity.arNavigationZoomLevel);
                else
                    activity.sailsMapView.setAnimationToZoom(Float.parseFloat(String.valueOf(activity.project.getNavigationZoom())));
            if(navigationData != null) {
                L.d("ddd", navigationData.toString());
                // Hints starting with the arrive text do not replace the top step. A null hint
                // still does.
                if(navigationData.getNavigationText() != null && !navigationData.getNavigationText().startsWith(activity.getString(R.string.epath_arrive)) || navigationData.getNavigationText() == null) {
                    activity.navTopDialog.updateNavInfo(navigationData);
                    activity.showAccessbilityText(navigationData);
                    activity.doArMapExpand(navigationData);
                }
                // Floor photos are updated for every non-null step, including arrive hints that
                // skip the top dialog.
                activity.showFloorPhoto(navigationData);
                if(navigationData.isForcePlay() && activity.isVolumeOn) {
                    // These checks share the voice point keyed by step type. Once one marks it
                    // played and calls updateStep, the later checks and later updates skip it, so
                    // each prompt is spoken once.
                    if(navigationData.getVoicePointIndex() == NavigationData.DIRECTION_TURN_RIGHT && navigationData.getVoicePoints().get(navigationData.getVoicePointIndex()).getStatus() == NavigationData.STATUS_PENDING) {
                        activity.voiceManager.textToVoiceFloor(navigationData.getNavigationVoiceText(), true);
                        navigationData.getVoicePoints().get(navigationData.getVoicePointIndex()).setStatus(NavigationData.STATUS_PLAYED);
                        activity.navigationHandler.updateStep(navigationData);
                    }
                    // This check uses getNaviDirection rather than the voice point index, but
                    // still reads and marks the point at the index.
                    if(navigationData.getNaviDirection() == 10 && navigationData.getVoicePoints().get(navigationData.getVoicePointIndex()).getStatus() == NavigationData.STATUS_PENDING) {
                        activity.voiceManager.textToVoice(navigationData.getNavigationVoiceText(), true);
                        navigationData.getVoicePoints().get(navigationData.getVoicePointIndex()).setStatus(NavigationData.STATUS_PLAYED);
                        activity.navigationHandler.updateStep(navigationData);
                    }
                    if(navigationData.getVoicePointIndex() == NavigationData.DIRECTION_10 && navigationData.getVoicePoints().get(NavigationData.DIRECTION_10).getStatus() == NavigationData.STATUS_PENDING) {
                        activity.vibrate();
                        activity.voiceManager.textToVoice(navigationData.getNavigationVoiceText(), true);
                        navigationData.getVoicePoints().get(navigationData.getVoicePointIndex()).setStatus(NavigationData.STATUS_PLAYED);
                        activity.navigationHandler.updateStep(navigationData);
                    }
                } else {
                    // The delayed branch runs only for a non-priority floor-change step (index 2) with
                    // volume on and isFirstGotoNextFloor set. Otherwise a pending non-priority
                    // prompt is spoken, and the result is recorded as played or failed.
                    if(navigationData.isForcePlay() || !activity.isVolumeOn || navigationData.getVoicePointIndex() != NavigationData.DIRECTION_TURN_RIGHT || !activity.isFirstGotoNextFloor) {
                        // A failed prompt is marked failed rather than left pending, so this
                        // branch does not try it again on later refreshes.
                        if(!navigationData.isForcePlay() && activity.isVolumeOn && navigationData.getVoicePointIndex() != NavigationData.DIRECTION_TURN_RIGHT && navigationData.getVoicePoints().get(navigationData.getVoicePointIndex()).getStatus() == NavigationData.STATUS_PENDING) {
                            // The boolean returned by textToVoice decides the state that is
                            // recorded.
                            boolean spoken = activity.voiceManager.textToVoice(navigationData.getNavigationVoiceText(), false);
                            int state = NavigationData.STATUS_FAILED;
                            if(spoken)
                                state = NavigationData.STATUS_PLAYED;
                            navigationData.getVoicePoints().get(navigationData.getVoicePointIndex()).setStatus(state);
                            activity.navigationHandler.updateStep(navigationData);
                        }
                    } else {
                        // Clearing the flag allows only one delayed announcement in flight. It is
                        // set back to true only if the delayed check passes.
                        activity.isFirstGotoNextFloor = false;
                        // Announce the next floor only after a delay, unless the user already left this floor
                        (new Handler()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(navigationData.getVoicePointIndex() == NavigationData.DIRECTION_TURN_RIGHT) {
                                    SAILS.GeoNode stepNode = navigationData.getGeoNode();
                                    // Without a location fix the announcement is made anyway.
                                    if(!activity.isLocationFix() || activity.sails.getFloorNumber() == stepNode.floornumber) {
                                        // If the floor check fails, the flag stays false; later
                                        // floor-change steps then go to the first branch, which
                                        // excludes that index, so they are neither delayed nor
                                        // spoken there.
                                        activity.isFirstGotoNextFloor = true;
                                        activity.navTopDialog.updateNavInfo(navigationData);
                                        activity.showAccessbilityText(navigationData);
                                        activity.doArMapExpand(navigationData);
                                        if(navigationData.getVoicePoints().get(navigationData.getVoicePointIndex()).getStatus() == NavigationData.STATUS_PENDING) {
                                            // Here textToVoiceFloor is passed false, where the
                                            // forced branch passes true.
                                            activity.voiceManager.textToVoiceFloor(navigationData.getNavigationVoiceText(), false);
                                            navigationData.getVoicePoints().get(navigationData.getVoicePointIndex()).setStatus(NavigationData.STATUS_PLAYED);
                                            activity.navigationHandler.updateStep(navigationData);
                                        }
                                    }
                                }
                            }
                        }, 5000L);
                    }
                }
            }
            // Distance-based arrival happens under 6 m for navMode other than 0, or under 2 m for
            // navMode 0. It requires volume on; otherwise only onArrived sets status 6.
            if(distance < 6 && activity.navMode != 0 && activity.sails.getFloorNumber() == activity.targetRegion.getFloorNumber() && activity.isVolumeOn) {
                activity.voiceManager.turnOn();
                activity.voiceManager.textToVoice(NavigationTexts.getNavText(1), true);
                activity.navStatus = 6;
                activity.updateNavStatus();
            }
            // navMode decides which of these two blocks applies, so they never both fire on one
            // refresh.
            if(distance < 2 && activity.navMode == 0 && activity.sails.getFloorNumber() == activity.targetRegion.getFloorNumber() && activity.isVolumeOn) {
                activity.voiceManager.turnOn();
                activity.voiceManager.textToVoice(NavigationTexts.getNavText(2), true);
                activity.navStatus = 6;
                activity.updateNavStatus();
            }
        } else
        if(activity.navStatus == 6) {
            // Outside a building the building name stays empty unless startRegion supplies one.
            String currentBuildingName = "";
            String currentFloorDetail;
            if(activity.sails.getCurrentInBuildingName() != null) {
                currentFloorDetail = activity.sails.getFloorDescription(activity.sails.getFloor());
                currentBuildingName = activity.sails.getCurrentInBuildingName().label;
            } else {
                // Only after arrival is the floor description passed through convertFloorName
                // outside a building; during guidance it is shown raw.
                currentFloorDetail = activity.convertFloorName(activity.sails.getFloorDescription(activity.sails.getFloor()));
            }
            if(activity.startRegion != null) {
                currentBuildingName = activity.startRegion.label;
            }
            activity.navBottomNewDialog.setCurrentLocation(currentFloorDetail, currentBuildingName);
        }
    }
}
