/*
 * Drives the map screen's core navigation: locating, searching, previewing a route, voice guidance
 * with the turn-round prompt and replanning, simulated walking, floor changes, the AR and
 * accessibility views, pausing, arrival feedback, and the dialogs each navigation status shows.
 * Tests place the user with stand or raw setLocation calls, pick regions through the faked search
 * screen, and read the status number, spoken text and visible views. Status values follow the
 * table in eachStatusShowsItsOwnDialogs: 3 preview, 4 guidance, 5 paused, 6 finished, 0 no
 * navigation.
 */
package com.brilenor.shitu.epathmap.ui.activity;

import static com.brilenor.shitu.epathmap.ui.activity.ScreensTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.brilenor.shitu.epathmap.R;
import com.brilenor.shitu.epathmap.service.NavigationTexts;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.sails.engine.LocationRegion;
import com.sails.engine.PathRoutingManager;
import com.shitu.location.epathmap.model.bean.LocationRegionData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MapScreenTest extends MapScreenBase {

    @Test
    public void startsOnTheDemoBuildingAndShowsTheNearestRegion() throws Exception {
        // The demo building is expected to hold 11 regions; until a position arrives, the location
        // line reads the locating text.
        assertEquals(11, activity.regions.size());
        assertEquals(activity.getString(R.string.epath_locating), text(R.id.tv_loc));
        stand(region("Book Store", "1F"), 0);
        waitFor(() -> "Book Store".equals(((TextView) activity.findViewById(R.id.tv_loc)).getText().toString()));
    }

    @Test
    public void searchHitsBecomeTheTargetOrOpenTheGrid() {
        activity.findViewById(R.id.tv_search).performClick();
        // Two hits open the EpPoiMoreActivity grid with both of them instead of choosing one.
        pick("target", region("Coffee Shop", "1F"), region("Book Store", "1F"));
        Intent grid = shadowOf(activity).getNextStartedActivity();
        assertEquals(EpPoiMoreActivity.class.getName(), grid.getComponent().getClassName());
        assertEquals(2, grid.getParcelableArrayListExtra("list_str").size());
        LocationRegionData chosen = grid.<LocationRegionData>getParcelableArrayListExtra("list_str").get(1);
        // Returning the second grid item makes it the target and opens the preview in status 3.
        shadowOf(activity).receiveResult(grid, Activity.RESULT_OK, new Intent().putExtra("type", "target").putExtra("result_select_region", chosen));
        advance(200);
        assertEquals(3, activity.navStatus);
        assertEquals("Book Store", activity.targetRegion.label);
        assertEquals("Book Store", text(R.id.tv_target_region));
    }

    @Test
    public void previewShowsTheRouteAndItsTransportChoice() {
        stand(region("Coffee Shop", "1F"), 90);
        previewTo(region("Restaurant", "2F"));
        assertTrue(activity.navPreBottomDialog.isShowing());
        // With a fix, the start defaults to my location and navigation is enabled; the multi-floor
        // hint shows for this 1F to 2F route.
        assertEquals(activity.getString(R.string.epath_my_location), text(R.id.tv_start_region));
        assertTrue(find(R.id.tv_navigation).isEnabled());
        assertNotNull(find(R.id.ll_nav_hint_multi));
        assertEquals(activity.totalDistance + "m", text(R.id.tv_hint_distance));
        // Under the default route mode, the steps on floor index 1 begin with an escalator.
        assertEquals("escalator", activity.navigationHandler.getStepsOnFloor(1).get(0).getSubtype());
        int viaEscalator = activity.totalDistance;

        // Choosing the elevator reroutes with ROUTE_MODE_ELEVATOR, and the new route must be
        // longer than the escalator one.
        find(R.id.tv_elevator).performClick();
        advance(200);
        assertEquals(PathRoutingManager.ROUTE_MODE_ELEVATOR, activity.pathRoutingManager.getRouteMode());
        assertEquals("elevator", activity.navigationHandler.getStepsOnFloor(1).get(0).getSubtype());
        assertTrue(activity.totalDistance > viaEscalator);

        // start and target swap only between two regions
        find(R.id.rl_start_region).performClick();
        pick("start", region("Toilet", "1F"));
        // With both a chosen start and a target, exchange swaps them, so Toilet becomes the target
        // and Restaurant the start.
        find(R.id.iv_exchange).performClick();
        advance(200);
        assertEquals("Toilet", activity.targetRegion.label);
        assertEquals("Restaurant", text(R.id.tv_start_region));
        // Back from the preview returns to status 0 and hides the preview dialog.
        find(R.id.iv_back).performClick();
        assertEquals(0, activity.navStatus);
        assertFalse(activity.navPreBottomDialog.isShowing());
    }

    @Test
    public void guidanceSpeaksEachStepAndReplansOffCourse() {
        stand(region("Coffee Shop", "1F"), 90);
        route(region("Coffee Shop", "1F"), region("Book Store", "1F"));
        find(R.id.tv_navigation).performClick();
        assertEquals(4, activity.navStatus);
        assertTrue(activity.navBottomNewDialog.isShowing());
        // A second position report during guidance updates the distance and hint; both 29 m and 30
        // m are accepted.
        stand(region("Coffee Shop", "1F"), 90);
        assertTrue(text(R.id.tv_hint_distance).matches("(29|30) m left"));
        assertTrue(text(R.id.tv_hint).matches("Go straight (29|30) m"));
        assertEquals("Go straight", spoken().get(spoken().size() - 1));

        // heading back twice while moving away: vibration and the turn-round prompt
        LocationRegion coffee = region("Coffee Shop", "1F");
        // Two westward steps of 0.00002 degrees, each facing 270, take the user away from the
        // route; after both, the last spoken text must be getNavText(0) and the vibrator must be
        // running.
        activity.sails.setLocation(coffee.getCenterLongitude() - 0.00002, coffee.getCenterLatitude(), "1F", 270);
        idle();
        activity.sails.setLocation(coffee.getCenterLongitude() - 0.00004, coffee.getCenterLatitude(), "1F", 270);
        idle();
        assertEquals(NavigationTexts.getNavText(0), spoken().get(spoken().size() - 1));
        assertTrue(shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

        // far off the route: a new route, announced
        LocationRegion toilet = region("Toilet", "1F");
        // The toilet lies off the route to the book store, so this jump must show and speak the
        // replanning text.
        activity.sails.setLocation(toilet.getCenterLongitude(), toilet.getCenterLatitude(), "1F", 0);
        idle();
        assertEquals(activity.getString(R.string.epath_route_replanning), ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.epath_route_replanning), spoken().get(spoken().size() - 1));
        // the new route starts from the position, not from the chosen start, so it is planned once
        stand(toilet, 0);
        // Counting over the whole spoken list proves that standing at the same spot does not
        // replan again; the first path node must now be at the toilet, within 1e-6.
        assertEquals(1, spoken().stream().filter(activity.getString(R.string.epath_route_replanning)::equals).count());
        assertEquals(toilet.getCenterLongitude(), activity.pathRoutingManager.getCurrentAllPathNodes().get(0).longitude, 1e-6);
    }

    @Test
    public void simulationWalksToTheTargetAndAnnouncesArrival() {
        route(region("Coffee Shop", "1F"), region("Restaurant", "2F"));
        // Simulation walks the route by itself; the looper is advanced 80 s in total across the
        // two steps.
        find(R.id.iv_simulation).performClick();
        advance(20000);
        // the floor change is shown with its picture and arrow while walking to the escalator
        assertTrue(activity.sailsMapView.getMarkers().size() >= 2);
        advance(60000);
        // Arrival sets status 6 and speaks getNavText(2) exactly once; the result panel names the
        // start and the end.
        assertEquals(6, activity.navStatus);
        assertEquals(NavigationTexts.getNavText(2), spoken().get(spoken().size() - 1));
        assertEquals(1, spoken().stream().filter(NavigationTexts.getNavText(2)::equals).count());
        assertEquals("Coffee Shop", text(R.id.tv_start));
        assertEquals("Restaurant", text(R.id.tv_end));
    }

    @Test
    public void floorChangeShowsThePanelUntilTheNewFloorAndNotInTheNextGuidance() {
        LocationRegion escalator = region("Escalator", "1F"), restaurant = region("Restaurant", "2F");
        // The same route is guided twice; before the second run, endNavigation ends the first, and
        // the panel must not carry over into the new guidance.
        for (int guidance = 1; guidance <= 2; guidance++) {
            if (guidance == 2) {
                activity.endNavigation();
            }
            route(region("Coffee Shop", "1F"), restaurant);
            find(R.id.tv_navigation).performClick();
            assertNull("panel when guidance " + guidance + " starts", find(R.id.fl_elevator));
            // The user stands 0.00003 degrees north of the escalator facing 180, toward it, and
            // the panel and hint must announce going up to floor 2.
            activity.sails.setLocation(escalator.getCenterLongitude(), escalator.getCenterLatitude() + 0.00003, "1F", 180);
            idle();
            assertEquals("go up\n2\nFloor", text(R.id.tv_arrow_tip));
            assertNotNull(find(R.id.fl_elevator));
            assertTrue(text(R.id.tv_hint).startsWith("go up to floor 2"));
        }
        // on the new floor, walking to the restaurant
        activity.sails.setLocation(restaurant.getCenterLongitude(), restaurant.getCenterLatitude() + 0.00008, "2F", 180);
        // After arriving on 2F near the restaurant, guidance continues in status 4 and the floor
        // panel is gone.
        idle();
        assertEquals(4, activity.navStatus);
        assertNull(find(R.id.fl_elevator));
    }

    @Test
    public void arNavigationShowsTheDirectionHint() {
        stand(region("Coffee Shop", "1F"), 90);
        previewTo(region("Book Store", "1F"));
        // AR navigation starts from the preview; once a position arrives, the camera view and a
        // straight-arrow hint must show.
        find(R.id.tv_ar_navigation).performClick();
        stand(region("Coffee Shop", "1F"), 90);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.v_camera).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_direction_hint).getVisibility());
        assertEquals(R.drawable.ico_direction_straight,
                shadowOf(((android.widget.ImageView) activity.findViewById(R.id.iv_direction_hint)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void accessibilityPanelShowsTheTextAndItsCloseEndsGuidance() {
        // With accessibility on, the accessibility panel must repeat the hint text.
        shadowOf((AccessibilityManager) activity.getSystemService(Context.ACCESSIBILITY_SERVICE)).setEnabled(true);
        stand(region("Coffee Shop", "1F"), 90);
        previewTo(region("Book Store", "1F"));
        find(R.id.tv_navigation).performClick();
        stand(region("Coffee Shop", "1F"), 90);
        assertEquals(text(R.id.tv_hint), text(R.id.tv_accessibility_text));
        // Closing the panel hides it at once, and after 600 ms of looper time the confirm dialog
        // asks to end guidance.
        find(R.id.tv_accessibility_close).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.ll_accessibility).getVisibility());
        advance(600);
        assertTrue(activity.confirmDialog.isShowing());
    }

    @Test
    public void pauseCountsDownAndContinueResumes() {
        stand(region("Coffee Shop", "1F"), 90);
        previewTo(region("Book Store", "1F"));
        find(R.id.tv_navigation).performClick();
        // Pausing sets status 5 and starts a countdown; 3.1 s in, the button reads 7 s, so the
        // count starts from 10.
        find(R.id.btn_finish).performClick();
        assertEquals(5, activity.navStatus);
        advance(3100);
        assertEquals("Continue 7s", text(R.id.btn_continue));
        // Continue returns to status 4; a new pause restarts the count, which reads 5 s after 5 s
        // and ends navigation with status 0 once 11 s have passed.
        find(R.id.btn_continue).performClick();
        assertEquals(4, activity.navStatus);
        assertNotNull(find(R.id.btn_finish));
        find(R.id.btn_finish).performClick();
        advance(5000);
        assertEquals(5, activity.navStatus);
        assertEquals("Continue 5s", text(R.id.btn_continue));
        advance(6000);
        assertEquals(0, activity.navStatus);
        assertFalse(activity.navBottomNewDialog.isShowing());
    }

    @Test
    public void arrivalRatesAndUploadsTheFeedback() throws Exception {
        stand(region("Coffee Shop", "1F"), 90);
        previewTo(region("Book Store", "1F"));
        find(R.id.tv_navigation).performClick();
        // Reaching the book store finishes guidance: status 6, getNavText(1) spoken, and the route
        // length shown.
        stand(region("Book Store", "1F"), 90);
        assertEquals(6, activity.navStatus);
        assertEquals(NavigationTexts.getNavText(1), spoken().get(spoken().size() - 1));
        assertEquals(activity.totalDistance + "m", text(R.id.tv_result_distance));
        ((android.view.ViewGroup) find(R.id.rc_rate)).getChildAt(3).performClick();
        ((CheckBox) find(R.id.cv_checkBox2)).setChecked(true);
        find(R.id.tv_upload).performClick();
        waitFor(() -> activity.getString(R.string.epath_feedback_thanks).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, activity.navStatus);
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Feedback");
        // The row is looked up by the ANDROID_ID that setUp randomized, so it is the one this test
        // uploaded.
        query.whereEqualTo("deviceId", Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID));
        ParseObject saved = query.getFirst();
        assertEquals(4, saved.getInt("score"));
        assertEquals(Arrays.asList("Clear prompts"), saved.getList("comments"));
        assertEquals("Book Store", saved.getString("end"));
        assertEquals(mapId, saved.getParseObject("project").getObjectId());
    }

    @Test
    public void eachStatusShowsItsOwnDialogs() {
        stand(region("Coffee Shop", "1F"), 90);
        previewTo(region("Book Store", "1F"));
        // Each row is status, preview shown, guidance shown; the location sheet must show only in
        // status 0, and the upload button only in 6.
        int[][] expected = {{3, 1, 0}, {4, 0, 1}, {5, 0, 1}, {6, 0, 0}, {0, 0, 0}};
        for (int[] e : expected) {
            // The status is set directly and updateNavStatus redraws the dialogs for it, without
            // walking the user there.
            activity.navStatus = e[0];
            activity.updateNavStatus();
            assertEquals("preview in " + e[0], e[1] == 1, activity.navPreBottomDialog.isShowing());
            assertEquals("guidance in " + e[0], e[2] == 1, activity.navBottomNewDialog.isShowing());
            assertEquals("sheet in " + e[0], e[0] == 0, activity.myLocationDialog.isShown());
            assertEquals("finish in " + e[0], e[0] == 6, find(R.id.tv_upload) != null);
        }
    }

    @Test
    public void distanceArrivalNeedsTwoMetresInSimulationAndSixWalking() {
        // For each mode the test routes, forces guidance, stands 0.00004 degrees west of the store
        // (taken as 4 m in the inline comment), then resets the status to 0.
        for (int mode : new int[]{1, 0}) {
            route(region("Coffee Shop", "1F"), region("Book Store", "1F"));
            activity.navMode = mode;
            activity.navStatus = 4;
            activity.updateNavStatus();
            LocationRegion store = region("Book Store", "1F");
            // 4 m short of the target, on the route
            activity.sails.setLocation(store.getCenterLongitude() - 0.00004, store.getCenterLatitude(), "1F", 90);
            idle();
            // Mode 1 must arrive at that distance and mode 0 must not; 4 m is inside a 6 m radius
            // but outside a 2 m one.
            assertEquals("mode " + mode, mode == 1 ? 6 : 4, activity.navStatus);
            activity.navStatus = 0;
            activity.updateNavStatus();
        }
    }
}
