/*
 * Robolectric tests for RouteGuide against the demo building. Routes are built from points placed
 * in metres around a fixed origin. Each test checks the steps grouped per floor, the guidance text
 * and voice points computeNavStep gives for a position, or the constructor's pruning of nearby
 * nodes. Distances are chosen so the truncated metres in the texts can be traced by hand.
 */
package com.brilenor.shitu.epathmap.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.brilenor.shitu.epathmap.EpathMapSDK;
import com.sails.engine.LocationRegion;
import com.sails.engine.PathRoutingManager;
import com.sails.engine.SAILS;
import com.sails.engine.SAILS.GeoNode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RouteGuideTest {
    private Context context;
    private SAILS sails;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        EpathMapSDK.init(context);
        sails = new SAILS(context);
        // Fails setUp at once if the demo building can't be loaded, so later failures aren't
        // blamed on routing.
        assertTrue(sails.loadBuilding("demo"));
        sails.startLocatingEngine();
    }

    /** A node x metres east and y metres north of the demo building's origin. */
    private static GeoNode node(double x, double y, int floor) {
        // Flat-earth offset around the origin: y metres become y / 6371000 radians of latitude,
        // and x is also divided by the cosine of the latitude because meridians converge; 10 m
        // north adds about 0.0000899 degrees.
        GeoNode n = new GeoNode(121.5650 + Math.toDegrees(x / (6371000d * Math.cos(Math.toRadians(25.0330)))),
                25.0330 + Math.toDegrees(y / 6371000d));
        n.floornumber = floor;
        n.floorname = floor + "F";
        return n;
    }

    /**
     * Every elevator sits 0 m east and 20 m north on its floor; it takes the last region with
     * subtype elevator listed for that floor, or none if the floor has none.
     */
    private GeoNode elevator(int floor) {
        GeoNode n = node(0, 20, floor);
        for (LocationRegion r : sails.getLocationRegionList(floor + "F")) {
            if ("elevator".equals(r.subtype)) {
                n.BelongsRegion = r;
            }
        }
        return n;
    }

    private NavigationData step(RouteGuide guide, GeoNode user, float heading, List<GeoNode> route) {
        // The engine gets the same point and heading, in degrees with 0 north and 180 south as
        // these routes use them, before the guide is asked.
        sails.setLocation(user.longitude, user.latitude, user.floorname, heading);
        return guide.computeNavStep(user, sails, route, context, 4);
    }

    /** Coffee shop on 1F, south, right to the elevator, up to 2F, south, left to the restaurant. */
    private List<GeoNode> route(GeoNode start) {
        // From the start it runs south to (10, 20), west to the 1F elevator at (0, 20), up to 2F,
        // south to (0, 5), then 45 m east; facing south, west is right and east is left.
        return new ArrayList<>(Arrays.asList(start, node(10, 20, 1), elevator(1), elevator(2),
                node(0, 5, 2), node(45, 5, 2)));
    }

    @Test
    public void guidesAlongATwoFloorRoute() {
        RouteGuide guide = new RouteGuide(sails, route(node(10, 40, 1)));
        List<NavigationData> exits = guide.getStepsOnFloor(1);
        assertEquals(1, exits.size());
        assertEquals(6, exits.get(0).getNaviDirection());
        assertEquals("2", exits.get(0).getToFloor());
        assertEquals("elevator", exits.get(0).getSubtype());

        // At (10, 40) facing south, the first turn is 40 - 20 = 20 m ahead.
        NavigationData far = step(guide, node(10, 40, 1), 180, route(node(10, 40, 1)));
        assertEquals("Go straight 20 m", far.getNavigationText());
        assertEquals(NavigationData.DIRECTION_STRAIGHT_RIGHT, far.getVoicePointIndex());

        // 3.7 m before the turn the text says 3 m, so metres are cut down, not rounded; the
        // straight voice point is queued rather than played.
        NavigationData turn = step(guide, node(10, 23.7, 1), 180, route(node(10, 23.7, 1)));
        assertEquals("In 3 m, turn right", turn.getNavigationText());
        assertEquals("turn right", turn.getNavigationVoiceText());
        assertEquals(NavigationData.STATUS_PENDING,
                turn.getVoicePoints().get(NavigationData.DIRECTION_STRAIGHT).getStatus());

        List<GeoNode> rest = new ArrayList<>(Arrays.asList(node(4, 20, 1), elevator(1), elevator(2),
                node(0, 5, 2), node(45, 5, 2)));
        // Heading 270 faces west toward the elevator 4 m away; the floor change is announced and
        // forced to play.
        NavigationData floor = step(guide, node(4, 20, 1), 270, rest);
        assertEquals("go up to floor 2, then Go straight", floor.getNavigationText());
        assertEquals("Take the elevator and go up to floor 2, after that Go straight",
                floor.getNavigationVoiceText());
        assertTrue(floor.isForcePlay());
        assertEquals(NavigationData.DIRECTION_TURN_RIGHT, floor.getVoicePointIndex());

        // On 2F, 45 - 29.7 = 15.3 m from the end, shown as 15 m; direction 10 marks the closing
        // step.
        List<GeoNode> last = new ArrayList<>(Arrays.asList(node(29.7, 5, 2), node(45, 5, 2)));
        NavigationData arriving = step(guide, node(29.7, 5, 2), 90, last);
        assertEquals("In 15 m, you will soon arrive", arriving.getNavigationText());
        assertEquals(10, arriving.getNaviDirection());
        assertEquals(NavigationData.DIRECTION_11, arriving.getVoicePointIndex());
    }

    private LocationRegion region(String label, String floor) {
        for (LocationRegion r : sails.getLocationRegionList(floor)) {
            if (r.label.equals(label)) {
                return r;
            }
        }
        throw new AssertionError(label);
    }

    @Test
    public void changesFloorWhereTheEngineRouteDoes() {
        // Uses the engine's own routing between two labelled regions instead of hand-placed nodes.
        PathRoutingManager routing = new PathRoutingManager(sails);
        routing.setStartRegion(region("Coffee Shop", "1F"));
        routing.setTargetRegion(region("Restaurant", "2F"));
        for (int mode : new int[]{PathRoutingManager.ROUTE_MODE_ESCALATOR, PathRoutingManager.ROUTE_MODE_ELEVATOR}) {
            routing.setRouteMode(mode);
            // The handler is enabled after each mode change and before the path nodes are read for
            // that mode.
            routing.enableHandler();
            RouteGuide guide = new RouteGuide(sails, routing.getCurrentAllPathNodes());
            NavigationData exit = guide.getStepsOnFloor(1).get(0);
            assertEquals(mode == 8 ? "escalator" : "elevator", exit.getSubtype());
            assertEquals(6, exit.getNaviDirection());
            assertEquals("2", exit.getToFloor());
        }
    }

    @Test
    public void offCourseTwiceInARowAsksToTurnRound() {
        // Two separate lists: the constructor can remove nodes from the list it receives (see the
        // pruning test), so each guide and call gets its own.
        List<GeoNode> route = route(node(10, 30, 1));
        RouteGuide guide = new RouteGuide(sails, route(node(10, 30, 1)));
        // Facing north at the start of a route that runs south: the first time gives text only, no
        // voice.
        NavigationData first = step(guide, node(10, 30, 1), 0, route(node(10, 30, 1)));
        assertEquals("You are off the route, please turn round", first.getNavigationText());
        assertNull(first.getNavigationVoiceText());

        // A second off-course call in a row, 5 m further north, adds voice, forces playback and
        // queues the DIRECTION_10 point.
        NavigationData second = step(guide, node(10, 35, 1), 0, route);
        assertEquals("You are off the route, please turn round", second.getNavigationVoiceText());
        assertTrue(second.isForcePlay());
        assertEquals(NavigationData.STATUS_PENDING,
                second.getVoicePoints().get(NavigationData.DIRECTION_10).getStatus());

        // back on course: the next call is not counted as a second off-course one
        NavigationData back = step(guide, node(10, 35.3, 1), 180, route(node(10, 35.3, 1)));
        assertEquals("Go straight 15 m", back.getNavigationText());
    }

    @Test
    public void awayFromTheRouteStartSaysFollowTheRoute() {
        RouteGuide guide = new RouteGuide(sails, route(node(10, 40, 1)));
        // 4 m east of the route start, on its floor, the guide asks the user to rejoin; direction
        // 5 marks that case.
        NavigationData data = step(guide, node(14, 40, 1), 180, route(node(10, 40, 1)));
        assertEquals("Follow the route", data.getNavigationText());
        assertEquals(5, data.getNaviDirection());
    }

    @Test
    public void turnsFollowTheAngleWindows() {
        // 90 right, 270 left, 45 bear right, 315 bear left; 10 degrees makes no step
        int[][] cases = {{90, 2}, {270, 1}, {45, 4}, {315, 3}, {10, -1}};
        for (int[] c : cases) {
            double rad = Math.toRadians(c[0]);
            // The second leg runs 10 m at the case angle from (0, 10): 90 degrees gives (10, 10),
            // due east, a right turn when walking north.
            List<GeoNode> nodes = new ArrayList<>(Arrays.asList(node(0, 0, 1), node(0, 10, 1),
                    node(10 * Math.sin(rad), 10 + 10 * Math.cos(rad), 1)));
            RouteGuide guide = new RouteGuide(sails, nodes);
            // The user stands on the first leg, 10 - 5.7 = 4.3 m before the bend.
            List<GeoNode> on = new ArrayList<>(Arrays.asList(node(0, 5.7, 1), nodes.get(1), nodes.get(2)));
            NavigationData data = guide.computeNavStep(node(0, 5.7, 1), sails, on, context, 4);
            if (c[1] < 0) {
                assertEquals("no turn step, only the closing one", 10, data.getNaviDirection());
            } else {
                // The expected text is built by NavigationTexts from the distance 4 and the case's
                // code, so a wrongly chosen code gives different text.
                assertEquals("angle " + c[0], NavigationTexts.buildNavigationText(4, c[1]), data.getNavigationText());
            }
        }
    }

    @Test
    public void floorsVisitedAgainMakeNewGroups() {
        // 1F -> 2F -> 1F: two exits on 1F would be wrong; one exit on each floor, one transfer per arrival
        List<GeoNode> nodes = new ArrayList<>(Arrays.asList(node(10, 40, 1), elevator(1), elevator(2),
                node(0, 5, 2), node(0, 2, 2), node(0, 2, 1), node(20, 2, 1)));
        RouteGuide guide = new RouteGuide(sails, nodes);
        // Only the first visit to 1F ends in an exit to 2F; the return visit to 1F is where the
        // route ends.
        assertEquals(1, guide.getStepsOnFloor(1).size());
        assertEquals("2", guide.getStepsOnFloor(1).get(0).getToFloor());
        assertEquals(7, guide.getStepsOnFloor(2).get(0).getNaviDirection());
        // 2F has one arrival, from 1F, while 1F gets two transfer steps across its two visits.
        List<NavigationData> arrivals = guide.getTransferSteps(sails, 2);
        assertEquals(1, arrivals.size());
        assertEquals("1", arrivals.get(0).getPreFloor());
        assertEquals(2, guide.getTransferSteps(sails, 1).size());
        // an empty route makes no group, so nothing arrives on a floor
        assertTrue(new RouteGuide(sails, new ArrayList<>()).getTransferSteps(sails, 1).isEmpty());
    }

    @Test
    public void closeNodesArePrunedUnlessTheirRegionIsMarked() {
        // The second node is 0.2 m from the first, close enough to be dropped from the caller's
        // own list.
        List<GeoNode> nodes = new ArrayList<>(Arrays.asList(node(0, 0, 1), node(0, 0.2, 1), node(0, 10, 1)));
        new RouteGuide(sails, nodes);
        assertEquals(2, nodes.size());

        GeoNode marked = node(0, 0.2, 1);
        // A region whose self is non-zero keeps the node even at 0.2 m.
        marked.BelongsRegion = new LocationRegion();
        marked.BelongsRegion.self = 3;
        nodes = new ArrayList<>(Arrays.asList(node(0, 0, 1), marked, node(0, 10, 1)));
        RouteGuide guide = new RouteGuide(sails, nodes);
        assertEquals(3, nodes.size());
        // The marked node's self of 3 is not taken as the floor value for 1F, which stays 0.
        assertEquals(0, guide.findFloorValue(1));
    }

    @Test
    public void floorValueKeepsTheLastFound() {
        GeoNode exit = elevator(1);
        // A fresh region with subtype elevator and self 7 replaces the one elevator() found.
        exit.BelongsRegion = new LocationRegion();
        exit.BelongsRegion.subtype = "elevator";
        exit.BelongsRegion.self = 7;
        RouteGuide guide = new RouteGuide(sails, new ArrayList<>(Arrays.asList(node(10, 20, 1), exit,
                elevator(2), node(0, 5, 2))));
        // Both floors report 7, though only the 1F exit carries it.
        assertEquals(7, guide.findFloorValue(1));
        assertEquals(7, guide.findFloorValue(2));
        guide.clear();
        assertTrue(guide.getStepsOnFloor(1).isEmpty());
    }

    @Test
    public void distanceBandsQueueVoiceOncePerBand() {
        // far from the only step: the 10 m point takes every distance above it while idle or played
        List<GeoNode> nodes = new ArrayList<>(Arrays.asList(node(0, 0, 1), node(0, 90.5, 1)));
        RouteGuide guide = new RouteGuide(sails, nodes);
        // At the start, 90.5 m from the end, the text says 90 m.
        NavigationData data = guide.computeNavStep(node(0, 0, 1), sails, new ArrayList<>(nodes), context, 4);
        assertEquals("Go straight 90 m", data.getNavigationText());
        assertEquals(NavigationData.DIRECTION_STRAIGHT_RIGHT, data.getVoicePointIndex());
        // Marks the queued point as playing and hands the step back, so the guide sees that it is
        // under way.
        data.getVoicePoints().get(data.getVoicePointIndex()).setStatus(NavigationData.STATUS_PLAYING);
        guide.updateStep(data);

        // while it plays, the band from 15 to 61 m (the 60 m point) takes over; it queues from 55 m
        NavigationData next = guide.computeNavStep(node(0, 32, 1), sails,
                new ArrayList<>(Arrays.asList(node(0, 32, 1), node(0, 90.5, 1))), context, 4);
        assertEquals(NavigationData.DIRECTION_DOWNSTAIRS, next.getVoicePointIndex());
        assertEquals("Keep going straight", next.getNavigationVoiceText());
        assertEquals(NavigationData.STATUS_PENDING,
                next.getVoicePoints().get(NavigationData.DIRECTION_DOWNSTAIRS).getStatus());
    }

    @Test
    public void interpolatesAboutTenPointsAMetre() {
        List<GeoNode> nodes = new ArrayList<>(Arrays.asList(node(0, 0, 1), node(0, 2, 1)));
        RouteGuide guide = new RouteGuide(sails, nodes);
        List<GeoNode> points = guide.interpolateNodes(sails);
        // About ten points a metre over 2 m gives 19 or 20, depending on how the ends are counted.
        assertTrue(points.size() >= 19 && points.size() <= 20);
        assertEquals(nodes.get(0).latitude, points.get(0).latitude, 1e-12);
        assertEquals(nodes.get(1).latitude, points.get(points.size() - 1).latitude, 1e-9);
    }
}
