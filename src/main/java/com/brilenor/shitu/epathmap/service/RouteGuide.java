/*
 * Turns a routed list of map nodes into navigation steps and chooses the text and voice prompt for
 * the user's current position. Nodes are pruned in place and split into consecutive same-floor
 * runs in floorGroups. Each run becomes turn steps from bearing changes, a floor-change step at
 * its end (except the last run), and a closing step at the route's end; these replace the contents
 * of steps, and voice-point progress is carried over by position. computeNavStep repeats that
 * build on every call, drops steps before the user's floor, then picks a message from the user's
 * heading and from distances compared with each step's voice-point distances and tolerances,
 * marking the matching slot pending. The query methods read floorGroups and steps as the last
 * build left them, while inTurn, lastFloorValue and lastDistance carry state from one call to the
 * next.
 */
package com.brilenor.shitu.epathmap.service;

import android.content.Context;
import android.text.TextUtils;

import com.brilenor.shitu.epathmap.R;
import com.brilenor.shitu.epathmap.service.NavigationData.VoicePoint;
import com.sails.engine.LocationRegion;
import com.sails.engine.SAILS;
import com.sails.engine.SAILS.GeoNode;
import com.shitu.location.epathmap.utils.L;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the steps of one route; the constructor and every computeNavStep call remove close nodes
 * from the list passed in, so callers see their own list shortened.
 */
public class RouteGuide {
    private static String TAG = RouteGuide.class.getName();
    /**
     * Ordered instructions: turn steps, a floor-change step closing every floor run but the last,
     * and one closing step at the route's final node. Its contents are replaced by mergeSteps and
     * trimmed in place by computeNavStep.
     */
    private List<NavigationData> steps;
    /**
     * Consecutive same-floor runs of the route in route order; a floor visited twice yields two
     * groups, and groupByFloor never adds an empty or null group.
     */
    private List<List<GeoNode>> floorGroups;
    /**
     * Whether the previous computeNavStep call found the heading more than 45 degrees off the
     * route; two such calls in a row enable the reset branch.
     */
    private boolean inTurn;
    /**
     * Last non-zero selfStatus found by findFloorValue, returned again when a later lookup finds
     * none.
     */
    private int lastFloorValue;
    /**
     * Half-width of every turn band, so the 90-degree band runs from 67.5 to 112.5.
     */
    private static double ANGLE_TOLERANCE = 22.5;

    /**
     * Result of the last successful distance lookup, reused as the fallback when the engine
     * throws.
     */
    private double lastDistance;

    /**
     * Starts with an empty steps list, so the first mergeSteps has no voice state to carry over.
     */
    public RouteGuide(SAILS sails, List<GeoNode> listGeoNode) {
        steps = new ArrayList<>();
        floorGroups = new ArrayList<>();
        inTurn = false;
        lastFloorValue = 0;
        removeRedundantNodes(sails,listGeoNode);
        buildSteps(listGeoNode);
    }

    /**
     * Leaves inTurn, lastFloorValue and lastDistance unchanged; afterwards the list-returning
     * queries give empty lists and interpolateNodes returns no points.
     */
    public final void clear() {
        if (steps != null) {
            steps.clear();
        }
        if (floorGroups != null) {
            floorGroups.clear();
        }
    }

    // true for NaN
    private static boolean isInvalid(double value) {

        // NaN is the only double value that does not equal itself.
        return (value != value);
    }

    /**
     * Splits the route into maximal runs of consecutive nodes on one floor: floors 1,1,2,2,1 give
     * [[1,1],[2,2],[1]]. A null list returns before the clear, so the previous groups stay in
     * place.
     */
    private synchronized void groupByFloor(List<GeoNode> nodes) {
        if (nodes == null) {
            return;
        }
        floorGroups.clear();

        // Starts at -1000 so the first node opens a group; a first node on floor -1000 itself
        // matches it, and nodes are then skipped until the floor changes.
        int curFloor = -1000;
        boolean needUpdate = false; // 如果需要更新了，就切换到新的group中去加入数据

        List<GeoNode> group = null;
        for (int i = 0; i < nodes.size(); i++) {
            // Only a change from the previous node's floor opens a group, so a floor reached again
            // later gets a new group.
            if (curFloor != nodes.get(i).floornumber) {
                needUpdate = true; // floor changed
            }

            if (needUpdate) {
                curFloor = nodes.get(i).floornumber;
                if (group != null) {
                    // The finished group is added before a new one starts, which keeps floorGroups
                    // in route order.
                    floorGroups.add(group);
                }
                group = new ArrayList<>();
                needUpdate = false;
            }

            if (group != null) {
                // always push no matter buildNewGroup or not
                group.add(nodes.get(i));
            }
        }
        // The last run is added only here, because groups are pushed when the next floor begins.
        // An empty list opens no group, so none is added.
        if (group != null) {
            floorGroups.add(group);
        }
    }

    /**
     * Returns the first node of every group on the given floor, meaning where the route enters
     * that floor or starts on it; one entry per visit, so a floor visited twice gives two nodes.
     */
    private List<GeoNode> getFloorNodes(int floor) {
        List<GeoNode> result = new ArrayList<>();
        for (int i = 0; i < floorGroups.size(); i++) {
            List<GeoNode> sub = floorGroups.get(i);
            // get(0) is always in range because groupByFloor never builds an empty group.
            GeoNode node = sub.get(0);
            if (floor == node.floornumber) {
                result.add(node);
            }
        }
        return result;
    }

    /**
     * Finds where the route first enters floor, limited to the building the engine reports at node
     * when it names one; without a building label it takes the first group on that floor anywhere.
     * Returns null if nothing matches.
     */
    private GeoNode findNodeOnFloor(SAILS sails, GeoNode node, int floor) {
        LocationRegion region = sails.getInBuildingName(node.longitude, node.latitude);
        String building = null;
        if (region != null && region.label != null) {
            building = region.label;
        }
        for (int i = 0; i < floorGroups.size(); i++) {
            List<GeoNode> sub = floorGroups.get(i);
            GeoNode n = sub.get(0);
            // TextUtils.isEmpty treats a null and an empty label alike, so both fall back to
            // matching on floor only.
            if (!TextUtils.isEmpty(building)) {
                LocationRegion region1 = sails.getInBuildingName(n.longitude, n.latitude);
                if (region1 != null && region1.label != null && region1.label.equals(building)) {
                    if (floor == n.floornumber) {
                        return n;
                    }
                }
            } else {
                if (floor == n.floornumber) {
                    return n;
                }
            }
        }
        return null;
    }

    // Returns the step that lies 'subtype' positions after a step on the given floor
    private NavigationData findNextStep(SAILS sails, GeoNode node, int subtype, int floor) {

        LocationRegion region = sails.getInBuildingName(node.longitude, node.latitude);
        String building = null;
        if (region != null && region.label != null) {
            building = region.label;
        }
        // Scans pairs of steps subtype apart and returns the later one once both lie on floor and,
        // with a known building, the later one lies in node's building. With subtype 0 both are
        // the same step, giving the first step on the floor; with 1 or 2 it gives the second or
        // third step when the floor's steps are contiguous. Returns null when the list is too
        // short.
        for (int i = 0; steps != null && i + subtype < steps.size(); i++) {
            NavigationData curTemp = steps.get(i);
            NavigationData nextTemp = steps.get(i+subtype);
            GeoNode curGeoNode = curTemp.getGeoNode();
            GeoNode nextGeoNode = nextTemp.getGeoNode();

            if (!TextUtils.isEmpty(building)) {
                LocationRegion region1 = sails.getInBuildingName(nextGeoNode.longitude, nextGeoNode.latitude);
                if (region1 != null && region1.label != null
                        && region1.label.equals(building)
                        && (floor == curGeoNode.floornumber)
                        && (floor == nextGeoNode.floornumber)) {
                    return nextTemp;
                }
            } else {
                if ((floor == curGeoNode.floornumber)
                            && (floor == nextGeoNode.floornumber)) {
                    return nextTemp;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first step on floor whose successor is on another floor, which in buildSteps'
     * output is the floor-change step leaving it; null when the floor's steps run to the end of
     * the list.
     */
    private NavigationData findFloorExit(int floor) {
        // With an empty list the bound is -1, so the loop does not run and null is returned.
        for (int i=0; i< steps.size() - 1; i++) {
            NavigationData curTemp = steps.get(i);
            NavigationData nextTemp = steps.get(i+1);
            if (floor == curTemp.getGeoNode().floornumber
                    && floor != nextTemp.getGeoNode().floornumber) {
                return curTemp;
            }
        }

        return null;
    }

    /**
     * Every build creates new NavigationData objects, so between builds only what mergeSteps
     * copies survives: voice points and their index.
     */
    private synchronized void buildSteps(List<GeoNode> geoNodes) {
        groupByFloor(geoNodes); // generate floor group => floorGroups
        List<NavigationData> divides = new ArrayList<>();

        // The last group is handled after this loop, since it has no following floor to change to.
        for (int i = 0; i < floorGroups.size() - 1; i++) {
            List<GeoNode> thisSubGroup = floorGroups.get(i);
            if (thisSubGroup == null) {
                return;
            }

            int thisSubGroupsSize = thisSubGroup.size();
            // A one-node group has no triple to test for turns, so it yields only a floor-change
            // step, which, unlike the one built below, gets no selfStatus or subtype.
            if (thisSubGroupsSize == 1) {
                // change floor
                GeoNode resAt = thisSubGroup.get(thisSubGroupsSize - 1);
                GeoNode geoNodeDown = floorGroups.get(i + 1).get(0);
                // Consecutive groups never share a floor, so anything not going up is going down.
                boolean isElevate = geoNodeDown.floornumber > resAt.floornumber;
                if (isElevate) {
                    NavigationData navigationData = new NavigationData();
                    navigationData.setGeoNode(resAt);
                    navigationData.setNaviDirection(NavigationData.DIRECTION_UPSTAIRS);
                    navigationData.setToFloor(String.valueOf(geoNodeDown.floornumber));
                    // The change mode comes from the region of the first node on the next floor,
                    // not from the node being left.
                    navigationData.setChangeFloorMode(getRegionType(geoNodeDown));
                    divides.add(navigationData);
                } else {
                    NavigationData navigationData = new NavigationData();
                    navigationData.setGeoNode(resAt);
                    navigationData.setNaviDirection(NavigationData.DIRECTION_DOWNSTAIRS);
                    navigationData.setToFloor(String.valueOf(geoNodeDown.floornumber));
                    navigationData.setChangeFloorMode(getRegionType(geoNodeDown));
                    divides.add(navigationData);
                }
                continue;
            }

            // Each triple of consecutive nodes gives the turn at the middle node; n nodes give n-2
            // checks, and a two-node group gives none.
            for (int j = 0; j < thisSubGroupsSize - 2; j++) {
                //change direction
                double turnAngle = turnAngle(thisSubGroup.get(j), thisSubGroup.get(j + 1),
                        thisSubGroup.get(j + 2));

                // Bands are tested in the order 90, 270, 45, 315, so 67.5 counts as a right turn
                // and 292.5 as a left turn; angles below 22.5, above 337.5, or between 112.5 and
                // 247.5 produce no step.
                if (turnAngle >= (90 - ANGLE_TOLERANCE) && turnAngle <= (90 + ANGLE_TOLERANCE)) {
                    NavigationData navigationData = new NavigationData();
                    navigationData.setGeoNode(thisSubGroup.get(j + 1));
                    navigationData.setNaviDirection(NavigationData.DIRECTION_TURN_RIGHT);
                    divides.add(navigationData);
                } else if (turnAngle >= (270 - ANGLE_TOLERANCE) && turnAngle <= (270 + ANGLE_TOLERANCE)) {
                    NavigationData navigationData = new NavigationData();
                    navigationData.setGeoNode(thisSubGroup.get(j + 1));
                    navigationData.setNaviDirection(NavigationData.DIRECTION_TURN_LEFT);
                    divides.add(navigationData);
                } else if (turnAngle >= (45 - ANGLE_TOLERANCE) && turnAngle <= (45 + ANGLE_TOLERANCE)) {
                    NavigationData navigationData = new NavigationData();
                    navigationData.setGeoNode(thisSubGroup.get(j + 1));
                    navigationData.setNaviDirection(NavigationData.DIRECTION_STRAIGHT_RIGHT);
                    divides.add(navigationData);
                } else if (turnAngle >= (315 - ANGLE_TOLERANCE)  && turnAngle <= (315 + ANGLE_TOLERANCE)) {
                    NavigationData navigationData = new NavigationData();
                    navigationData.setGeoNode(thisSubGroup.get(j + 1));
                    navigationData.setNaviDirection(NavigationData.DIRECTION_STRAIGHT_LEFT);
                    divides.add(navigationData);
                }
            }

            LocationRegion region = thisSubGroup.get(thisSubGroup.size()-1).BelongsRegion;
            NavigationData floorChangeStep = new NavigationData();
            // This group has at least two nodes here, so the fallback to the second-to-last node
            // below stays in range.
            GeoNode lastGeoNode = thisSubGroup.get(thisSubGroupsSize - 1);
            GeoNode geoNodeDownLast = floorGroups.get(i + 1).get(0);
            // Exactly one of the two branches below runs because consecutive groups never share a
            // floor; the step sits on the last node before the floor changes.
            boolean isElevate = geoNodeDownLast.floornumber > lastGeoNode.floornumber;

            if (isElevate) {
                floorChangeStep.setNaviDirection(NavigationData.DIRECTION_UPSTAIRS);
                floorChangeStep.setToFloor(String.valueOf(geoNodeDownLast.floornumber));
                floorChangeStep.setChangeFloorMode(getRegionType(geoNodeDownLast));
                LocationRegion region2 = thisSubGroup.get(thisSubGroup.size()-1).BelongsRegion;
                // selfStatus and subtype come from the last node's region, or from the node before
                // it when the last has none; computeNavStep reads subtype for the voice wording
                // and findFloorValue reads selfStatus.
                if (region2 != null) {
                    floorChangeStep.setSelfStatus(region2.self);
                    floorChangeStep.setSubtype(region2.subtype);
                } else {
                    region2 = thisSubGroup.get(thisSubGroupsSize - 2).BelongsRegion;
                    if (region2 != null) {
                        floorChangeStep.setSelfStatus(region2.self);
                        floorChangeStep.setSubtype(region2.subtype);
                    } else {
                        L.e(TAG, "last has pointer");
                    }
                }
            }

            if (lastGeoNode.floornumber > geoNodeDownLast.floornumber) {
                floorChangeStep.setNaviDirection(NavigationData.DIRECTION_DOWNSTAIRS);
                floorChangeStep.setToFloor(String.valueOf(geoNodeDownLast.floornumber));
                floorChangeStep.setChangeFloorMode(getRegionType(geoNodeDownLast));
                LocationRegion region2 = thisSubGroup.get(thisSubGroup.size()-1).BelongsRegion;
                if (region2 != null) {
                    floorChangeStep.setSelfStatus(region2.self);
                    floorChangeStep.setSubtype(region2.subtype);
                } else {
                    region2 = thisSubGroup.get(thisSubGroupsSize - 2).BelongsRegion;
                    if (region2 != null) {
                        floorChangeStep.setSelfStatus(region2.self);
                        floorChangeStep.setSubtype(region2.subtype);
                    } else {
                        L.e(TAG, "last has pointer");
                    }
                }
            }

            floorChangeStep.setGeoNode(lastGeoNode);
            // Added after this group's turn steps, so each floor's steps end with its floor-change
            // step.
            divides.add(floorChangeStep);

        }

        // add last floor turn steps
        if (floorGroups.size() > 0) {
            // floorGroups is empty after an empty list, or when the first build received a null
            // list, because groupByFloor returns before adding anything in that case.
            addTurnSteps(floorGroups.get(floorGroups.size() - 1), divides);
        }

        // Compares each step with the one before it; a step whose floor differs gets preFloor set
        // to the earlier floor. For floors 1,1,2,2 only the third step gets preFloor "1", marking
        // the first step after arriving on floor 2; the first step never gets one.
        for (int i = divides.size() - 1; i > 0; i--) {
            NavigationData temp = divides.get(i);
            NavigationData nTemp = divides.get(i - 1);

            if (temp.getGeoNode().floornumber != nTemp.getGeoNode().floornumber) {
                temp.setPreFloor(String.valueOf(nTemp.getGeoNode().floornumber));
            }
        }

        mergeSteps(divides);
    }

    // 0:stair, 1:elevator, 2:escalator
    private static int getRegionType(GeoNode geoNode) {
        // Defaults to 1 when the node, its region or the subtype is null, or when the subtype is
        // none of the three names.
        int changeFloorType = 1;
        if (geoNode != null) {
            LocationRegion locationRegion = geoNode.BelongsRegion;
            if (locationRegion != null && locationRegion.subtype != null) {
                switch (locationRegion.subtype) {
                    case "stair":
                        changeFloorType = 0;
                        break;
                    case "elevator":
                        changeFloorType = 1;
                        break;
                    case "escalator":
                        changeFloorType = 2;
                        break;
                }
            }
        }
        return changeFloorType;
    }

    /**
     * Keeps voice-prompt progress across rebuilds: each new step at the same latitude, longitude
     * and floor as a stored step takes that step's voice points and index, so a prompt already
     * pending or played is not reset. Coordinates are compared with ==, so only identical nodes
     * match, and when several stored steps match, the last one wins.
     */
    private synchronized void mergeSteps(List<NavigationData> steps) {
        // An empty new list leaves this.steps as it was, so a build from an empty route keeps the
        // previous steps.
        if (steps.size() > 0) {
            if (this.steps != null && this.steps.size() > 0) {
                for (int i = 0; i < steps.size(); i++) {
                    for (int j = 0; j < this.steps.size(); j++) {
                        GeoNode geoNode1 = this.steps.get(j).getGeoNode();
                        GeoNode geoNode2 = steps.get(i).getGeoNode();
                        if (geoNode1.latitude == geoNode2.latitude && geoNode1.longitude == geoNode2.longitude
                                && geoNode1.floornumber == geoNode2.floornumber) {
                            steps.get(i).setVoicePoints(this.steps.get(j).getVoicePoints());
                            steps.get(i).setVoicePointIndex(this.steps.get(j).getVoicePointIndex());
                        }
                    }
                }
            }
            // Cleared and refilled rather than reassigned, so the field keeps the same list
            // object.
            this.steps.clear();
            this.steps.addAll(steps);
        }
    }

    /**
     * Writes the given voice points onto the first stored step at exactly the same position and
     * floor, leaving its index, text and direction alone; no match changes nothing. Because
     * mergeSteps copies voice points forward, the change outlives the next rebuild.
     */
    public final void updateStep(NavigationData curNavigationData) {
        if (this.steps != null && this.steps.size() > 0) {
            for (int i = 0; i < this.steps.size(); i++) {
                GeoNode geoNode1 = this.steps.get(i).getGeoNode();
                GeoNode geoNode2 = curNavigationData.getGeoNode();
                if (geoNode1.latitude == geoNode2.latitude && geoNode1.longitude == geoNode2.longitude
                        && geoNode1.floornumber == geoNode2.floornumber) {
                    this.steps.get(i).setVoicePoints(curNavigationData.getVoicePoints());
                    return;
                }
            }
        }
    }

    /**
     * Lists arrival points on targetFloor: for each entry node of that floor, one entry per stored
     * step on that floor with a preFloor, carrying that step's preFloor. The entry needs both
     * points in the same labelled building, or either point outside any region; otherwise it is
     * skipped. Several qualifying steps repeat one node, and entries hold only node and preFloor.
     */
    public final List<NavigationData> getTransferSteps(SAILS sails, int targetFloor) {
        List<NavigationData> transferSteps = new ArrayList<>();
        List<GeoNode> geoNodes = getFloorNodes(targetFloor);
        for (int i = 0; i < geoNodes.size(); i++) {
            GeoNode preGeoNode = geoNodes.get(i);
            for (int j = 0; j < this.steps.size(); j++) {
                NavigationData navigationData = this.steps.get(j);
                if (preGeoNode != null && navigationData.getGeoNode().floornumber == targetFloor
                        && navigationData.getPreFloor() != null) {

                    // Building regions are looked up from the engine by coordinates, not taken
                    // from the nodes' BelongsRegion.
                    LocationRegion locationRegion1 = sails.getInBuildingName(preGeoNode.longitude, preGeoNode.latitude);
                    LocationRegion locationRegion2 = sails.getInBuildingName(navigationData.getGeoNode().longitude, navigationData.getGeoNode().latitude);
                    if (locationRegion1 != null && locationRegion2 != null && locationRegion1.label != null && locationRegion2.label != null && locationRegion1.label.equals(locationRegion2.label)) {

                        NavigationData divide = new NavigationData();
                        divide.setGeoNode(preGeoNode);
                        divide.setPreFloor(navigationData.getPreFloor());
                        transferSteps.add(divide);

                    }

                    if (locationRegion1 == null || locationRegion2 == null) {

                        NavigationData divide = new NavigationData();
                        divide.setGeoNode(preGeoNode);
                        divide.setPreFloor(navigationData.getPreFloor());

                        transferSteps.add(divide);
                    }

                }
            }
        }
        return transferSteps;
    }

    /**
     * Returns steps on floor that have a target floor; in buildSteps only floor-change steps set
     * one, so these are that floor's exits. The list is new but holds the stored step objects.
     */
    public final List<NavigationData> getStepsOnFloor(int floor) {
        List<NavigationData> steps = new ArrayList<>();
        for (int i = 0; i < this.steps.size(); i++) {
            NavigationData navigationData = this.steps.get(i);
            if (navigationData.getGeoNode().floornumber == floor && navigationData.getToFloor() != null) {
                steps.add(navigationData);
            }
        }
        return steps;
    }

    /**
     * Same turn classification as the loop in buildSteps, applied to the route's last group and
     * followed by a closing step.
     */
    private synchronized void addTurnSteps(List<GeoNode> geoNodes, List<NavigationData> divides) {
        if (geoNodes == null) {
            return;
        }
        int i;
        int size = geoNodes.size();
        for (i = 0; i < size - 2; i++) {
            double turnAngle = turnAngle(geoNodes.get(i), geoNodes.get(i + 1), geoNodes.get(i + 2));

            if (turnAngle >= (90 - ANGLE_TOLERANCE) && turnAngle <= (90 + ANGLE_TOLERANCE)) {
                NavigationData step = new NavigationData();
                step.setGeoNode(geoNodes.get(i + 1));
                step.setNaviDirection(NavigationData.DIRECTION_TURN_RIGHT);
                divides.add(step);
            } else if (turnAngle >= (270 - ANGLE_TOLERANCE) && turnAngle <= (270 + ANGLE_TOLERANCE)) {
                NavigationData step = new NavigationData();
                step.setGeoNode(geoNodes.get(i + 1));
                step.setNaviDirection(NavigationData.DIRECTION_TURN_LEFT);
                divides.add(step);
            } else if (turnAngle >= (45 - ANGLE_TOLERANCE) && turnAngle <= (45 + ANGLE_TOLERANCE)) {
                NavigationData step = new NavigationData();
                step.setGeoNode(geoNodes.get(i + 1));
                step.setNaviDirection(NavigationData.DIRECTION_STRAIGHT_RIGHT);
                divides.add(step);
            } else if (turnAngle >= (315 - ANGLE_TOLERANCE) && turnAngle <= (315 + ANGLE_TOLERANCE)) {
                NavigationData step = new NavigationData();
                step.setGeoNode(geoNodes.get(i + 1));
                step.setNaviDirection(NavigationData.DIRECTION_STRAIGHT_LEFT);
                divides.add(step);
            }
        }

        // Added even for a one-node group, so every non-empty route ends with this step and the
        // built list is never empty; direction 5 is the value computeNavStep also sets for its
        // straight-ahead text.
        NavigationData step = new NavigationData();
        step.setGeoNode(geoNodes.get(size - 1));
        step.setNaviDirection(5);
        divides.add(step);

        // Logs every step collected so far, earlier floors included, with its text and floor.
        for (i = 0; i < divides.size(); i++) {
            L.d(TAG, divides.get(i).getNavigationText() + "楼层 " + divides.get(i).getGeoNode().floornumber);
        }
    }

    /**
     * Get the next orientation
     */
    public final synchronized NavigationData computeNavStep(GeoNode userGeoNode, SAILS sails, List<GeoNode> tmpRouteNodes, Context context, int status) {

        // Rebuilds steps from the given route after pruning it in place; mergeSteps keeps
        // voice-point status, so a prompt does not repeat merely because the steps were rebuilt.
        removeRedundantNodes(sails,tmpRouteNodes);
        buildSteps(tmpRouteNodes);
        // Drops leading steps until one is on the user's floor, advancing only by removal; if no
        // step is on that floor the list ends up empty.
        for (int i = 0; i < steps.size(); ) {
            if (steps.get(i).getGeoNode().floornumber == userGeoNode.floornumber) {
                break;
            } else {
                steps.remove(i);
            }
        }
        NavigationData currentStep = new NavigationData();
        // The location check comes after the rebuild, so steps are refreshed even when the
        // position is unusable.
        if (isInvalid(userGeoNode.longitude) || isInvalid(userGeoNode.latitude)) {
            String text = context.getString(R.string.epath_navi_locate_failed);
            currentStep.setNavigationText(text);
            currentStep.setNavigationVoiceText(text);
            return currentStep;
        }
        // A null route still reaches here; buildSteps then reused the previous floorGroups, and
        // this check returns the blank step.
        if (steps.isEmpty() || tmpRouteNodes == null || tmpRouteNodes.isEmpty()) {
            // routeNodes 为空是不显示距离的
            return currentStep;
        }

        // 开始组装新的导航文本
        currentStep = steps.get(0);
        // nextGeoNode is the first remaining step on the user's floor and the target of the
        // distances below.
        GeoNode nextGeoNode = currentStep.getGeoNode();
        double firstDistance = distance(sails, userGeoNode, nextGeoNode);
        // Starts equal to firstDistance and then adds legs between consecutive steps while they
        // share a floor: 4 to the first step plus legs of 6 and 5 gives 15 when the step after is
        // on another floor.
        double currentFloorDistance = distance(sails, userGeoNode, steps.get(0).getGeoNode());
        for (int i = 0; i < steps.size() - 1; ) {
            GeoNode thisFloorNode = steps.get(i).getGeoNode();
            GeoNode nextFloorNode = steps.get(i + 1).getGeoNode();
            if (thisFloorNode.floornumber == nextFloorNode.floornumber) { // 和下一步是同一层的
                currentFloorDistance += distance(sails, thisFloorNode, nextFloorNode);
                i++;
            } else {
                break;
            }
        }

        // Voice points are indexed by direction constants; each holds a distance, lower and upper
        // tolerances and a playback status.
        List<NavigationData.VoicePoint> voicePoints = currentStep.getVoicePoints();

        // d1 is how far the user is from the first route node. d2 is how much farther the user is
        // from the next step than that node is: 18 against 10 gives 8. d2 is negative while the
        // user is the closer one.
        GeoNode firstRouteNode = tmpRouteNodes.get(0);
        double d1 = distance(sails, userGeoNode, firstRouteNode);
        double d2 = distance(sails, userGeoNode, nextGeoNode) - distance(sails, firstRouteNode, nextGeoNode);//移动距离

        // cee is the user's heading relative to the bearing from the route's first node to the
        // next step, with 360 added once when negative: heading 200 against bearing 10 gives 190.
        double bear = SAILS.GetBearDegree(firstRouteNode.longitude, firstRouteNode.latitude, nextGeoNode.longitude, nextGeoNode.latitude);
        double cee = sails.getUserHeading() - bear;
        cee = cee < 0 ? cee + 360 : cee;
        currentStep.setNavigationState((int) cee);

        currentStep.setCurrentDistance(currentFloorDistance);
        boolean reSet = false;
        // Anything between 45 and 315 exclusive counts as more than 45 degrees off; reSet is true
        // only when the previous call was off as well, so a single off reading cannot reach the
        // first branch.
        if (cee < 315 && cee >45) {

            if(inTurn){
                reSet =true;
            }
            inTurn = true;
        } else {
            inTurn = false;
        }

        VoicePoint tmpVoicePoint10 = voicePoints.get(NavigationData.DIRECTION_10);
        // Needs the user to be farther from the next step than the first route node is, by more
        // than the DIRECTION_10 slot distance, plus two off-heading calls in a row, a non-zero
        // status and enough floor distance left; it forces playback.
        if (d2 > tmpVoicePoint10.getDistance() && reSet && status != 0 && currentFloorDistance > tmpVoicePoint10.getDistance() + tmpVoicePoint10.getUpperTolerance()) {//转弯重算，加载距离
            String text = NavigationTexts.getNavText(0);
            String voiceText = NavigationTexts.getNavText(0);

            currentStep.setNavigationText(text);
            currentStep.setNavigationVoiceText(voiceText);
            currentStep.forcePlay();
            currentStep.setVoicePointIndex(NavigationData.DIRECTION_10);
            if (voicePoints.get(currentStep.getVoicePointIndex()).getStatus() == NavigationData.STATUS_IDLE) {
                voicePoints.get(NavigationData.DIRECTION_10).setStatus(NavigationData.STATUS_PENDING);
            }
            return currentStep;
        } else if (inTurn && status != 0 && currentFloorDistance > tmpVoicePoint10.getDistance() + tmpVoicePoint10.getUpperTolerance()) {
            currentStep.setNavigationText(NavigationTexts.getNavText(0));
            return currentStep;
        } else if (d1 > 3 && currentFloorDistance > voicePoints.get(NavigationData.DIRECTION_TURN_RIGHT).getDistance() + voicePoints.get(NavigationData.DIRECTION_TURN_RIGHT).getUpperTolerance()) {///直行
            String text = NavigationTexts.getNavText(3);
            String voiceText = NavigationTexts.getNavText(3);
            currentStep.setNavigationText(text);
            currentStep.setNavigationVoiceText(voiceText);
            currentStep.setVoicePointIndex(NavigationData.DIRECTION_TURN_LEFT);
            currentStep.setNaviDirection(5); //设置direction为直行
            if (voicePoints.get(currentStep.getVoicePointIndex()).getStatus() == NavigationData.STATUS_IDLE) {
                voicePoints.get(NavigationData.DIRECTION_TURN_LEFT).setStatus(NavigationData.STATUS_PENDING);
            }

            return currentStep;
        } else if (steps.size() == 1 && userGeoNode.floornumber == steps.get(steps.size() - 1).getGeoNode().floornumber
                && userGeoNode.floornumber == tmpRouteNodes.get(tmpRouteNodes.size() - 1).floornumber
                && currentFloorDistance <= 21.0) {

            // Only the closing step is left, on the route's final floor and within 21 of it: shows
            // the distance, at least 1, passing -1 as direction, and arms DIRECTION_11 with forced
            // playback.
            String text = NavigationTexts.buildNavigationText(floorAtLeastOne(currentFloorDistance), -1);
            currentStep.setNavigationText(text);
            currentStep.setNavigationVoiceText(text);
            currentStep.setNaviDirection(10);
            currentStep.forcePlay();
            currentStep.setVoicePointIndex(NavigationData.DIRECTION_11);
            voicePoints = currentStep.getVoicePoints();
            if (voicePoints.get(NavigationData.DIRECTION_11).getStatus() == NavigationData.STATUS_IDLE) {
                voicePoints.get(NavigationData.DIRECTION_11).setStatus(NavigationData.STATUS_PENDING);
            }
            return currentStep;
        } else if (steps.size() == 2 && userGeoNode.floornumber == steps.get(steps.size() - 1).getGeoNode().floornumber
                && userGeoNode.floornumber == tmpRouteNodes.get(tmpRouteNodes.size() - 1).floornumber
                && currentFloorDistance <= 21.0
                && distance(sails, nextGeoNode, steps.get(1).getGeoNode()) < voicePoints.get(NavigationData.DIRECTION_TURN_LEFT).getDistance()) {

            // With two steps left, the same message is used when the last leg is shorter than the
            // TURN_LEFT distance, and the closing step replaces the current one, so its own voice
            // points are the ones armed.
            String text = NavigationTexts.buildNavigationText(floorAtLeastOne(currentFloorDistance), -1);
            currentStep = steps.get(1);
            currentStep.setNavigationText(text);
            currentStep.setNavigationVoiceText(text);
            currentStep.setNaviDirection(10);
            currentStep.forcePlay();
            currentStep.setVoicePointIndex(NavigationData.DIRECTION_11);
            voicePoints = currentStep.getVoicePoints();
            if (voicePoints.get(NavigationData.DIRECTION_11).getStatus() == NavigationData.STATUS_IDLE) {
                voicePoints.get(NavigationData.DIRECTION_11).setStatus(NavigationData.STATUS_PENDING);
            }
            return currentStep;
        } else if (steps.size() > 1) {

            /*
             * userGeoNode 前一步  nextGeoNode 后一步   secondGeoNode 后两步
             */


            NavigationData nextStep = steps.get(1);
            // secondGeoNode is the step after next; distanceXTmp is the leg between the next two
            // steps, which the branches below compare with the TURN_LEFT distance.
            GeoNode secondGeoNode = nextStep.getGeoNode();


            double distanceXTmp = distance(sails, nextGeoNode, secondGeoNode);

            L.d("ddd", "currentGeoNode:" + userGeoNode.latitude + "," + userGeoNode.longitude + "," + userGeoNode.floornumber);
            L.d("ddd", "nextGeoNode:" + nextGeoNode.latitude + "," + nextGeoNode.longitude + "," + nextGeoNode.floornumber);
            L.d("ddd", "secondGeoNode:" + secondGeoNode.latitude + "," + secondGeoNode.longitude + "," + secondGeoNode.floornumber);
            L.d("ddd", "distanceX:" + firstDistance + ", distanceY:" + distanceXTmp);
            L.d("ddd", "currentFloorDistance:" + currentFloorDistance);

            // When the user's floor has an exit step and the floor distance lies within the
            // TURN_RIGHT slot's reach, the floor change takes priority and its step is returned
            // instead of the current one.
            NavigationData floorNavigationData = findFloorExit(userGeoNode.floornumber);
            if (floorNavigationData != null
                    && floorNavigationData.getToFloor() != null
                    && currentFloorDistance <= voicePoints.get(NavigationData.DIRECTION_TURN_RIGHT).getDistance() + voicePoints.get(NavigationData.DIRECTION_TURN_RIGHT).getUpperTolerance()) {
                List<VoicePoint> floorVoicePoints = floorNavigationData.getVoicePoints();
                // -1 builds the on-screen text without a mode; the voice text uses the mode number
                // matching the subtype, the same 0, 1, 2 numbering as getRegionType.
                String text = NavigationTexts.buildChangeFloorText(-1, floorNavigationData.getNaviDirection(), floorNavigationData.getToFloor());
                String voiceText = text;
                String subtype = floorNavigationData.getSubtype();

                if (subtype != null) {
                    switch (subtype) {
                        case "escalator":
                            voiceText = NavigationTexts.buildChangeFloorText(2, floorNavigationData.getNaviDirection(), floorNavigationData.getToFloor());
                            break;
                        case "elevator":
                            voiceText = NavigationTexts.buildChangeFloorText(1, floorNavigationData.getNaviDirection(), floorNavigationData.getToFloor());
                            break;
                        case "stair":
                            voiceText = NavigationTexts.buildChangeFloorText(0, floorNavigationData.getNaviDirection(), floorNavigationData.getToFloor());
                            break;
                    }
                }


                // toFloor was written with String.valueOf of an int in buildSteps, so parsing it
                // back succeeds.
                int floor = Integer.parseInt(floorNavigationData.getToFloor());
                // The first three steps on the target floor within the user's building, used to
                // describe what follows the floor change.
                NavigationData firstStepOnFloor = findNextStep(sails, userGeoNode, 0, floor);
                NavigationData secondStepOnFloor = findNextStep(sails, userGeoNode, 1, floor);
                NavigationData thirdStepOnFloor = findNextStep(sails, userGeoNode, 2, floor);

                if (firstStepOnFloor != null) {
                    GeoNode firstNodeOnFloor = firstStepOnFloor.getGeoNode();
                    // arrivalNode is where the route enters the target floor in that building;
                    // distance below is how far the first step there lies from it.
                    GeoNode arrivalNode = findNodeOnFloor(sails, userGeoNode, floor);
                    if (firstNodeOnFloor != null && arrivalNode != null) {
                        double distance = distance(sails, arrivalNode, firstNodeOnFloor);
                        // Distances between consecutive steps on the target floor.
                        double firstLeg = 0, secondLeg = 0;
                        // Within 1 of the arrival point nothing is appended. With a TURN_LEFT
                        // distance of 10: first step 8 away, legs 4 then 12, and the first two
                        // both left turns give BEHIND_LEFT, kept because 8 is not above 10; a
                        // first step 12 away would become DIRECTION_STRAIGHT.
                        if (distance > 1) {
                            int direction = firstStepOnFloor.getNaviDirection();
                            if (secondStepOnFloor != null && thirdStepOnFloor != null) {
                                GeoNode secondNodeOnFloor = secondStepOnFloor.getGeoNode();
                                GeoNode thirdNodeOnFloor = thirdStepOnFloor.getGeoNode();
                                firstLeg = distance(sails, firstNodeOnFloor, secondNodeOnFloor);
                                secondLeg = distance(sails, secondNodeOnFloor, thirdNodeOnFloor);

                                if (firstLeg < floorVoicePoints.get(NavigationData.DIRECTION_TURN_LEFT).getDistance()) {
                                    if (firstStepOnFloor.getNaviDirection() == secondStepOnFloor.getNaviDirection()
                                            && secondLeg >= floorVoicePoints.get(NavigationData.DIRECTION_TURN_LEFT).getDistance()) {
                                        if (firstStepOnFloor.getNaviDirection() == NavigationData.DIRECTION_TURN_LEFT) {
                                            direction = NavigationData.DIRECTION_BEHIND_LEFT;
                                        } else if (firstStepOnFloor.getNaviDirection() == NavigationData.DIRECTION_TURN_RIGHT) {
                                            direction = NavigationData.DIRECTION_BEHIND_RIGHT;
                                        }
                                    }
                                }
                            }

                            if (distance > floorVoicePoints.get(NavigationData.DIRECTION_TURN_LEFT).getDistance()) {
                                direction = NavigationData.DIRECTION_STRAIGHT;
                            }
                            L.d("ddd", "nextFloor:" + distance + "," + firstLeg + "," + secondLeg + "," + "direction:" + direction);
                            text += NavigationTexts.buildChangeFloorAfterText(direction);
                            voiceText += NavigationTexts.buildChangeFloorAfterVoiceText(direction);
                        }

                    }

                }
                // Forced playback uses the TURN_RIGHT slot of the exit step's own voice points,
                // not the current step's.
                floorNavigationData.setNavigationText(text);
                floorNavigationData.setNavigationVoiceText(voiceText);
                floorNavigationData.forcePlay();
                floorNavigationData.setVoicePointIndex(NavigationData.DIRECTION_TURN_RIGHT);
                voicePoints = floorNavigationData.getVoicePoints();
                if (voicePoints.get(floorNavigationData.getVoicePointIndex()).getStatus() == NavigationData.STATUS_IDLE) {
                    voicePoints.get(NavigationData.DIRECTION_TURN_RIGHT).setStatus(NavigationData.STATUS_PENDING);
                }
                return floorNavigationData;

            } else if (firstDistance >= 1 && firstDistance <= voicePoints.get(NavigationData.DIRECTION_TURN_LEFT).getDistance() - voicePoints.get(NavigationData.DIRECTION_TURN_LEFT).getLowerTolerance()
                    && distanceXTmp > voicePoints.get(NavigationData.DIRECTION_TURN_LEFT).getDistance()) {//直行
                // The next step is between 1 and the TURN_LEFT slot's lower edge away and the
                // following leg is longer than that distance; the text carries the distance and
                // direction, or the straight-ahead text for direction 5.
                int direction1 = currentStep.getNaviDirection();
                String text = NavigationTexts.buildNavigationText(floorAtLeastOne(firstDistance), direction1);
                if (direction1 == 5) {
                    text = NavigationTexts.getNavText(3);
                }
                currentStep.setNavigationText(text);

                // Voice is armed only inside the STRAIGHT slot's tolerance window, with that slot
                // idle and the TURN_LEFT prompt not playing; otherwise no voice text is set on
                // this path.
                if (firstDistance > (voicePoints.get(NavigationData.DIRECTION_STRAIGHT).getDistance() - voicePoints.get(NavigationData.DIRECTION_STRAIGHT).getLowerTolerance())
                        && firstDistance <= voicePoints.get(NavigationData.DIRECTION_STRAIGHT).getDistance() + voicePoints.get(NavigationData.DIRECTION_STRAIGHT).getUpperTolerance()
                        && (voicePoints.get(NavigationData.DIRECTION_STRAIGHT).getStatus() == NavigationData.STATUS_IDLE)
                        && voicePoints.get(NavigationData.DIRECTION_TURN_LEFT).getStatus() != NavigationData.STATUS_PLAYING) {
                    currentStep.setNavigationVoiceText(NavigationTexts.getTurnText(direction1));
                    currentStep.setVoicePointIndex(NavigationData.DIRECTION_STRAIGHT);
                    voicePoints.get(NavigationData.DIRECTION_STRAIGHT).setStatus(NavigationData.STATUS_PENDING);
                }

                return currentStep;
            } else if (firstDistance >= (voicePoints.get(NavigationData.DIRECTION_TURN_LEFT).getDistance() - voicePoints.get(NavigationData.DIRECTION_TURN_LEFT).getLowerTolerance())
                    && firstDistance <= (voicePoints.get(NavigationData.DIRECTION_TURN_LEFT).getDistance() + voicePoints.get(NavigationData.DIRECTION_TURN_LEFT).getUpperTolerance())
                    && distanceXTmp >= voicePoints.get(NavigationData.DIRECTION_TURN_LEFT).getDistance()) {
                // The next step is inside the TURN_LEFT window and the following leg is at least
                // that distance: the text gives distance and direction, and the voice gives the
                // turn, via getTurnText for the two 45-degree directions.
                String text = NavigationTexts.buildNavigationText(floorAtLeastOne(firstDistance), currentStep.getNaviDirection());
                String voiceText = NavigationTexts.buildNavigationText(0, currentStep.getNaviDirection());

                if (currentStep.getNaviDirection() == NavigationData.DIRECTION_STRAIGHT_LEFT || currentStep.getNaviDirection() == NavigationData.DIRECTION_STRAIGHT_RIGHT) {
                    voiceText = NavigationTexts.getTurnText(currentStep.getNaviDirection());
                }

                currentStep.setNavigationText(text);
                currentStep.setNavigationVoiceText(voiceText);
                currentStep.setVoicePointIndex(NavigationData.DIRECTION_TURN_LEFT);
                if (voicePoints.get(currentStep.getVoicePointIndex()).getStatus() == NavigationData.STATUS_IDLE) {
                    voicePoints.get(NavigationData.DIRECTION_TURN_LEFT).setStatus(NavigationData.STATUS_PENDING);
                }

                return currentStep;
            } else if (firstDistance >= 1 && firstDistance <= voicePoints.get(NavigationData.DIRECTION_TURN_LEFT).getDistance() - voicePoints.get(NavigationData.DIRECTION_TURN_LEFT).getLowerTolerance()
                    && distanceXTmp < voicePoints.get(NavigationData.DIRECTION_TURN_LEFT).getDistance()
                    && distanceXTmp > 0) {//转弯
                // Next step near and the following leg shorter than the TURN_LEFT distance: by
                // default the straight-ahead text with direction 5; two equal left or right turns
                // in a row, followed by a leg of at least that distance, become BEHIND_LEFT or
                // BEHIND_RIGHT with a distance text.
                String voiceText;
                String text = NavigationTexts.getNavText(3);
                int direction = 5;
                if (steps.size() > 2) {
                    GeoNode thirdGeoNode = steps.get(2).getGeoNode();
                    double distanceAfterNext =distance(sails, secondGeoNode, thirdGeoNode);
                    if (currentStep.getNaviDirection() == nextStep.getNaviDirection()
                            && currentStep.getNaviDirection() == NavigationData.DIRECTION_TURN_LEFT
                            && distanceAfterNext >= voicePoints.get(NavigationData.DIRECTION_TURN_LEFT).getDistance()) {
                        direction = NavigationData.DIRECTION_BEHIND_LEFT;
                        text = NavigationTexts.buildNavigationText(floorAtLeastOne(firstDistance), direction);
                    } else if (currentStep.getNaviDirection() == nextStep.getNaviDirection()
                            && currentStep.getNaviDirection() == NavigationData.DIRECTION_TURN_RIGHT
                            && distanceAfterNext >= voicePoints.get(NavigationData.DIRECTION_TURN_LEFT).getDistance()) {
                        direction = NavigationData.DIRECTION_BEHIND_RIGHT;
                        text = NavigationTexts.buildNavigationText(floorAtLeastOne(firstDistance), direction);
                    }
                }
                voiceText = text;
                currentStep.setNavigationText(text);
                currentStep.setNavigationVoiceText(voiceText);
                currentStep.setVoicePointIndex(NavigationData.DIRECTION_TURN_LEFT);
                // Overwrites the stored step's direction, but the next call rebuilds steps and
                // mergeSteps copies only voice points and index, so it lasts until then.
                currentStep.setNaviDirection(direction);
                if (voicePoints.get(currentStep.getVoicePointIndex()).getStatus() == NavigationData.STATUS_IDLE) {
                    voicePoints.get(NavigationData.DIRECTION_TURN_LEFT).setStatus(NavigationData.STATUS_PENDING);
                }
                return currentStep;
            }
        }

        // Reached when no branch above returned; the distance to the next step is matched against
        // voice-point bands.
        if (userGeoNode.floornumber == nextGeoNode.floornumber) {

            // At least the STRAIGHT_RIGHT slot's lower edge away, with that slot idle or already
            // played: shows the distance and speaks the straight prompt; accepting PLAYED lets
            // this slot be armed again on a later call.
            if ((voicePoints.get(NavigationData.DIRECTION_STRAIGHT_RIGHT).getStatus() == NavigationData.STATUS_IDLE
                    || voicePoints.get(NavigationData.DIRECTION_STRAIGHT_RIGHT).getStatus() == NavigationData.STATUS_PLAYED)
                    && firstDistance >= voicePoints.get(NavigationData.DIRECTION_STRAIGHT_RIGHT).getDistance() - voicePoints.get(NavigationData.DIRECTION_STRAIGHT_RIGHT).getLowerTolerance()) {
                currentStep.setNavigationText(NavigationTexts.buildDistanceText(floorAtLeastOne(firstDistance)));
                currentStep.setNavigationVoiceText(NavigationTexts.getTurnText(NavigationData.DIRECTION_STRAIGHT));
                currentStep.setNaviDirection(NavigationData.DIRECTION_STRAIGHT);
                currentStep.setVoicePointIndex(NavigationData.DIRECTION_STRAIGHT_RIGHT);
                if ((voicePoints.get(NavigationData.DIRECTION_STRAIGHT_RIGHT).getStatus() == NavigationData.STATUS_IDLE
                        || voicePoints.get(NavigationData.DIRECTION_STRAIGHT_RIGHT).getStatus() == NavigationData.STATUS_PLAYED)
                        && firstDistance >= voicePoints.get(NavigationData.DIRECTION_STRAIGHT_RIGHT).getDistance() - voicePoints.get(NavigationData.DIRECTION_STRAIGHT_RIGHT).getLowerTolerance()) {
                    voicePoints.get(NavigationData.DIRECTION_STRAIGHT_RIGHT).setStatus(NavigationData.STATUS_PENDING);
                }
                return currentStep;
            } else if ((firstDistance >= voicePoints.get(NavigationData.DIRECTION_BEHIND_LEFT).getDistance() + voicePoints.get(NavigationData.DIRECTION_BEHIND_LEFT).getUpperTolerance())
                    && firstDistance <= voicePoints.get(NavigationData.DIRECTION_BEHIND_RIGHT).getDistance() + voicePoints.get(NavigationData.DIRECTION_BEHIND_RIGHT).getUpperTolerance()) {
                // Each remaining band reaches from the next slot's upper edge up to its own slot's
                // upper edge, tested as BEHIND_RIGHT, BEHIND_LEFT, DOWNSTAIRS, DIRECTION_10,
                // DIRECTION_5; a distance on a shared edge goes to the band tested first.
                return applyStepState(firstDistance, currentStep, NavigationData.DIRECTION_BEHIND_RIGHT);
            } else if ((firstDistance >= voicePoints.get(NavigationData.DIRECTION_DOWNSTAIRS).getDistance() + voicePoints.get(NavigationData.DIRECTION_DOWNSTAIRS).getUpperTolerance())
                    && firstDistance <= voicePoints.get(NavigationData.DIRECTION_BEHIND_LEFT).getDistance() + voicePoints.get(NavigationData.DIRECTION_BEHIND_LEFT).getUpperTolerance()) {
                return applyStepState(firstDistance, currentStep, NavigationData.DIRECTION_BEHIND_LEFT);
            } else if (firstDistance >= voicePoints.get(NavigationData.DIRECTION_10).getDistance() + voicePoints.get(NavigationData.DIRECTION_10).getUpperTolerance()
                    && firstDistance <= voicePoints.get(NavigationData.DIRECTION_DOWNSTAIRS).getDistance() + voicePoints.get(NavigationData.DIRECTION_DOWNSTAIRS).getUpperTolerance()) {
                return applyStepState(firstDistance, currentStep, NavigationData.DIRECTION_DOWNSTAIRS);
            } else if (firstDistance >= voicePoints.get(NavigationData.DIRECTION_5).getDistance() + voicePoints.get(NavigationData.DIRECTION_5).getUpperTolerance()
                    && firstDistance <= voicePoints.get(NavigationData.DIRECTION_10).getDistance() + voicePoints.get(NavigationData.DIRECTION_10).getUpperTolerance()) {
                return applyStepState(firstDistance, currentStep, NavigationData.DIRECTION_10);
            } else if (firstDistance >= voicePoints.get(NavigationData.DIRECTION_TURN_LEFT).getDistance() + voicePoints.get(NavigationData.DIRECTION_TURN_LEFT).getUpperTolerance()
                    && firstDistance <= voicePoints.get(NavigationData.DIRECTION_5).getDistance() + voicePoints.get(NavigationData.DIRECTION_5).getUpperTolerance()) {
                return applyStepState(firstDistance, currentStep, NavigationData.DIRECTION_5);
            } else {
                // No band matched, so the step is returned without any text set here.
                return currentStep;
            }
        } else {
            return currentStep;
        }
    }

    /**
     * Shared by the distance bands: sets distance text, navText(4) as voice and direction
     * STRAIGHT; the given slot becomes the index even when it is not armed, and it is armed only
     * if idle and the distance reaches its lower edge.
     */
    private static NavigationData applyStepState(double distance, NavigationData currentStep, int desiredState) {
        List<VoicePoint> voicePoints = currentStep.getVoicePoints();
        currentStep.setNavigationText(NavigationTexts.buildDistanceText(floorAtLeastOne(distance)));
        String text = NavigationTexts.getNavText(4);
        currentStep.setNavigationVoiceText(text);
        currentStep.setNaviDirection(NavigationData.DIRECTION_STRAIGHT);
        currentStep.setVoicePointIndex(desiredState);

        if (voicePoints.get(currentStep.getVoicePointIndex()).getStatus() == NavigationData.STATUS_IDLE
                && distance >= voicePoints.get(desiredState).getDistance() - voicePoints.get(desiredState).getLowerTolerance()) {
            voicePoints.get(desiredState).setStatus(NavigationData.STATUS_PENDING);
        }
        return currentStep;
    }

    /**
     * Densifies each group: a one-node group is copied; each segment of a longer group gets rx =
     * (int)(distance × 10) evenly spaced points from its start to its end inclusive, so 0.35 apart
     * gives rx 3: start, midpoint and end.
     */
    public final List<GeoNode> interpolateNodes(SAILS engine) {
        List<GeoNode> newNodes = new ArrayList<>(); // Return the interpolated route nodes as a list

        for (int i = 0; i < floorGroups.size(); i++) {
            List<GeoNode> subGroup = floorGroups.get(i);
            if (subGroup == null) {
                // groupByFloor adds no null group, so this is not reached.
                return null;
            }
            int nodeSize = subGroup.size();
            if (nodeSize == 1) { // single node in subgroup
                // New GeoNode objects are built, carrying only position, floor number and floor
                // name, so the result holds none of the node objects in floorGroups.
                GeoNode tmp = new GeoNode(subGroup.get(0).longitude, subGroup.get(0).latitude);
                tmp.floornumber = subGroup.get(0).floornumber;
                tmp.floorname = subGroup.get(0).floorname;
                newNodes.add(tmp);
                continue;
            }

            // Interpolate points between each pair of consecutive nodes,
            // about ten points per unit of map distance
            int j;
            for (j = 0; j < nodeSize - 1; j++) {

                double p1X = subGroup.get(j).longitude;
                double p1Y = subGroup.get(j).latitude;
                double p2X = subGroup.get(j + 1).longitude;
                double p2Y = subGroup.get(j + 1).latitude;

                double r = engine.getMapDistanceByLngLat(p1X, p1Y, p2X, p2Y) * 10;

                // dx and dy are the step values for linear interpolation
                double dx, dy;

                // Truncation means a segment shorter than 0.1 adds no points, and one from 0.1 up
                // to 0.2 adds only its start.
                int rx = (int) r;
                for (int k = 0; k < rx; k++) {

                    if (rx == 1) { // there are no interpolated points to add ...
                        GeoNode tmp = new GeoNode(p1X, p1Y);
                        tmp.floornumber = subGroup.get(j).floornumber;
                        tmp.floorname = subGroup.get(j).floorname;
                        newNodes.add(tmp);
                        break;
                    }

                    // Dividing by rx - 1 puts the last point, k = rx - 1, exactly on the segment's
                    // end; that end is added again as the next segment's start.
                    dx = (p2X - p1X) / (rx - 1);
                    dy = (p2Y - p1Y) / (rx - 1);

                    GeoNode tmp = new GeoNode(p1X + (k * dx), p1Y + (k * dy));
                    // Points take the segment start's floor; within one group every node shares
                    // it.
                    tmp.floornumber = subGroup.get(j).floornumber;
                    tmp.floorname = subGroup.get(j).floorname;
                    newNodes.add(tmp);
                }
            }
        }

        return newNodes;
    }

    /**
     * Removes from the caller's list any node lying under 0.5 from the node before it on the same
     * floor, unless its region has a non-zero self value. For A, B, C with A to B 0.3, B is
     * dropped and A is then compared with C, so a close cluster collapses onto its first node.
     */
    private synchronized void removeRedundantNodes(SAILS navEngine, List<GeoNode> geoNodes) {
        if (geoNodes == null) {
            return;
        }
        for (int i = 0; i < geoNodes.size()-1; ) {
            GeoNode curGeoNode = geoNodes.get(i);
            GeoNode nextGeoNode = geoNodes.get(i+1);
            double distCheck = distance(navEngine, curGeoNode, nextGeoNode);

            if (distCheck < 0.5
                    && curGeoNode.floornumber == nextGeoNode.floornumber) {
                LocationRegion region = nextGeoNode.BelongsRegion;
                if (region == null || region.self == 0) {
                    geoNodes.remove(i+1);
                    // After a removal i becomes -1 and then 0 at the loop's i++, so the scan
                    // restarts from the start.
                    i=-1; // restart the scan from the beginning
                }
            }
            i++;
        }
    }

    /**
     * Change of bearing at atPos, from the incoming leg to the outgoing leg, with 360 added once
     * when negative: incoming 10 and outgoing 100 give 90, the right-turn band; outgoing 350 gives
     * -20, then 340, which falls in no band.
     */
    private static double turnAngle(GeoNode from, GeoNode atPos, GeoNode to) {
        double fromCorner = SAILS.GetBearDegree(from.longitude, from.latitude, atPos.longitude, atPos.latitude);
        double turnAngle = SAILS.GetBearDegree(atPos.longitude, atPos.latitude, to.longitude, to.latitude) - fromCorner;

        turnAngle = turnAngle < 0 ? turnAngle + 360 : turnAngle;
        return turnAngle;
    }
    /**
     * Returns the selfStatus of the first step on floor with a non-zero value and stores it; with
     * no match the value from an earlier call is returned, 0 before any match.
     */
    public final int findFloorValue(int floor) {

        for (int i = 0; i < steps.size(); ) {
            if (steps.get(i).getGeoNode().floornumber == floor && steps.get(i).getSelfStatus() != 0) {
                lastFloorValue = steps.get(i).getSelfStatus();
                break;
            }
            i++;
        }

        return lastFloorValue;
    }


    /**
     * Floors the value and never returns less than 1: 7.9 gives 7, while 0.4 and any negative
     * value give 1, and NaN casts to 0 and so gives 1.
     */
    private static int floorAtLeastOne(double value) {
        return (int) Math.floor(value) > 0 ? (int) Math.floor(value) : 1;
    }

    /**
     * If the engine throws, the previous successful result is returned (0.0 before the first), so
     * a failed lookup reads as a repeat of the last distance; the field is shared by every call on
     * this object.
     */
    private double distance(SAILS engine, GeoNode fromLocation, GeoNode toLocation) {
        try {
            lastDistance = engine.getMapDistanceByLngLat(fromLocation.longitude, fromLocation.latitude, toLocation.longitude, toLocation.latitude);
        } catch (Exception e) {
            return lastDistance;
        }
        return lastDistance;
    }

}
