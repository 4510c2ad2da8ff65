/*
 * Drives the map screen's side features end to end through its views: parking and finding the car,
 * sharing a position or footprints, location-sharing groups, the compass, the back prompt during
 * guidance, the start prompt without a fix, and playback of a recorded walk. Each test gets a
 * freshly launched activity from MapScreenBase, places the user with stand, taps views found in
 * any window, then checks the screen, toasts, started intents or rows saved through the Parse SDK.
 * Asynchronous work is awaited with waitFor or by advancing the main looper's clock.
 */
package com.brilenor.shitu.epathmap.ui.activity;

import static com.brilenor.shitu.epathmap.ui.activity.ScreensTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brilenor.shitu.epathmap.EpathMapSDK;
import com.brilenor.shitu.epathmap.R;
import com.brilenor.shitu.epathmap.model.parse.CarCheck;
import com.brilenor.shitu.epathmap.ui.widget.CompassView;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.sails.engine.LocationRegion;
import com.shitu.location.epathmap.model.bean.AndroidLSRData;
import com.shitu.location.epathmap.utils.EpUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MapJobsTest extends MapScreenBase {

    @After
    public void tearDown() {
        // The share callback is static on EpathMapSDK, so it is cleared after every test;
        // otherwise the lambda set in footprintsAndMyLocationAreShared would stay in place for
        // later tests.
        EpathMapSDK.setShareCallback(null);
    }

    /**
     * Returns the open (isFinish false) CarCheck row for this device; ParseQuery.getFirst throws
     * when no row matches, which fails the calling test.
     */
    private CarCheck openRecord() throws Exception {
        return ParseQuery.getQuery(CarCheck.class).whereEqualTo(CarCheck.deviceId, EpUtils.getDeviceID())
                .whereEqualTo(CarCheck.isFinish, false).getFirst();
    }

    @Test
    public void parksTheCarAndParksAgain() throws Exception {
        // With no position yet, parking is refused with the no-position toast and no record panel
        // appears.
        activity.findViewById(R.id.tv_park).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.epath_no_position), ShadowToast.getTextOfLatestToast());

        stand(region("Book Store", "1F"), 0);
        activity.findViewById(R.id.tv_park).performClick();
        // Once a position is set, parking saves a record and shows the result panel; the region
        // text is the label followed by the suffix the assertion expects.
        waitFor(() -> find(R.id.tv_re_stop_car) != null);
        assertEquals(activity.getString(R.string.epath_parking_record_successful), text(R.id.tv_title));
        assertEquals("Book Store(附近)", text(R.id.tv_car_resgion));
        assertEquals("Book Store", openRecord().getRegionName());

        stand(region("Toilet", "1F"), 0);
        // Re-parking from the panel at a new place must update the open record, since openRecord
        // still finds one open row, now carrying the new region, floor and project.
        find(R.id.tv_re_stop_car).performClick();
        waitFor(() -> "Toilet(附近)".equals(text(R.id.tv_car_resgion)));
        CarCheck record = openRecord();
        assertEquals("Toilet", record.getRegionName());
        assertEquals("1F", record.getFloor());
        assertEquals(mapId, record.getProject().getObjectId());
    }

    @Test
    public void findsTheParkedCarAndStopsParking() throws Exception {
        // An open record saved up front makes the park button show the find-car panel instead of
        // parking again.
        CarCheck car = new CarCheck();
        car.put(CarCheck.deviceId, EpUtils.getDeviceID());
        car.put(CarCheck.project, activity.project);
        car.put(CarCheck.isFinish, false);
        car.put(CarCheck.floor, "2F");
        car.put(CarCheck.regionName, "Shoe Shop");
        LocationRegion shoes = region("Shoe Shop", "2F");
        car.put(CarCheck.location, new ParseGeoPoint(shoes.getCenterLatitude(), shoes.getCenterLongitude()));
        car.save();

        activity.findViewById(R.id.tv_park).performClick();
        waitFor(() -> find(R.id.tv_tofindcar) != null);
        // The floor text is the stored floor joined to the word Floor with no space.
        assertEquals("2FFloor", text(R.id.tv_car_floor));
        find(R.id.tv_tofindcar).performClick();
        advance(200);
        // Finding the car opens a route preview to the parking region; status 3 is the preview
        // status, as eachStatusShowsItsOwnDialogs shows.
        assertEquals(3, activity.navStatus);
        assertEquals(shoes, activity.targetRegion);

        // After leaving the preview, the park button shows the panel again, and its stop action
        // needs a confirmation before the record is closed.
        find(R.id.iv_back).performClick();
        activity.findViewById(R.id.tv_park).performClick();
        waitFor(() -> find(R.id.tv_stop) != null);
        find(R.id.tv_stop).performClick();
        find(R.id.tv_confirm).performClick();
        waitFor(() -> activity.getString(R.string.epath_parking_stopped).equals(ShadowToast.getTextOfLatestToast()));
        // fetch reloads the row from the server, so getFinish reflects what the stop action saved.
        car.fetch();
        assertTrue(car.getFinish());
    }

    @Test
    public void footprintsAndMyLocationAreShared() {
        // Footprints open EpFootprintActivity for the same map; getNextStartedActivity also
        // removes that intent, so later checks see only newer starts.
        activity.findViewById(R.id.tv_footprint).performClick();
        Intent footprints = shadowOf(activity).getNextStartedActivity();
        assertEquals(EpFootprintActivity.class.getName(), footprints.getComponent().getClassName());
        assertEquals(mapId, footprints.getStringExtra("map_id"));

        List<String> wechat = new ArrayList<>();
        EpathMapSDK.setShareCallback((title, content, url, bitmap) -> wechat.add(title));
        // Sharing without a position shows the no-position toast and no share sheet, so find is
        // expected to return null here.
        activity.findViewById(R.id.tv_send_my_loc).performClick();
        assertEquals(activity.getString(R.string.epath_no_position), ShadowToast.getTextOfLatestToast());
        assertNull(find(R.id.ll_wechat));
        stand(region("Book Store", "1F"), 0);
        activity.findViewById(R.id.tv_send_my_loc).performClick();
        // The WeChat entry hands the title to the SDK callback, while the message entry starts an
        // activity carrying the same text as sms_body.
        find(R.id.ll_wechat).performClick();
        assertEquals("I am near Book Store", wechat.get(0));
        activity.findViewById(R.id.tv_send_my_loc).performClick();
        find(R.id.ll_msg).performClick();
        assertEquals("I am near Book Store", shadowOf(activity).getNextStartedActivity().getStringExtra("sms_body"));
    }

    /**
     * Returns this device's LocationShare row in the given group; getFirst throws when there is
     * none.
     */
    private ParseObject myRow(String group) throws Exception {
        return ParseQuery.getQuery("LocationShare").whereEqualTo("groupId", group)
                .whereEqualTo("deviceId", EpUtils.getDeviceID()).getFirst();
    }

    @Test
    public void aSharingGroupListsItsMembersUntilLeft() throws Exception {
        stand(region("Coffee Shop", "1F"), 0);
        // Starting a share asks for a name and then creates a group whose code must be exactly
        // four digits.
        activity.findViewById(R.id.tv_loc_share).performClick();
        ((EditText) find(R.id.et_name)).setText("Ann");
        find(R.id.tv_finish).performClick();
        waitFor(() -> find(R.id.ll_wechat) != null);
        String group = activity.groupId;
        assertTrue(group.matches("\\d{4}"));
        assertEquals("Ann", myRow(group).getString("name"));

        // A second member is saved straight to the server, so the screen must pick it up by its
        // own reading of the group.
        ParseObject friend = new ParseObject("LocationShare");
        friend.put("groupId", group);
        friend.put("deviceId", "friend");
        friend.put("name", "Bob");
        friend.put("active", true);
        friend.put("floor", "2F");
        LocationRegion restaurant = region("Restaurant", "2F");
        friend.put("location", new ParseGeoPoint(restaurant.getCenterLatitude(), restaurant.getCenterLongitude()));
        friend.save();

        find(R.id.tv_cancel).performClick();
        // Cancelling the share sheet shows the member panel; after 5 s more of looper time the
        // count must still be 2, so repeated refreshes neither drop nor duplicate members.
        waitFor(() -> text(R.id.tv_people).equals("2 people sharing"));
        advance(5000);
        waitFor(() -> text(R.id.tv_people).equals("2 people sharing"));
        android.support.v7.widget.RecyclerView members = (android.support.v7.widget.RecyclerView) find(R.id.recyclerView);
        // The list is measured and laid out at 480 by 200 so its item views exist, because
        // getChildCount only counts views that layout has created.
        members.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        members.layout(0, 0, 480, 200);
        for (int i = 0; i < members.getChildCount(); i++) {
            // Each item is taken to be a TextView holding a member name; tapping Bob's item sets
            // his region as the target.
            if (((TextView) members.getChildAt(i)).getText().toString().equals("Bob")) {
                members.getChildAt(i).performClick();
            }
        }
        assertEquals(restaurant, activity.targetRegion);

        find(R.id.iv_close).performClick();
        // Closing the panel must mark this device's row inactive; a failed query counts as not
        // done yet, so the wait keeps polling instead of failing.
        waitFor(() -> {
            try {
                return !myRow(group).getBoolean("active");
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void joiningTakesAFourCharacterCode() throws Exception {
        // A join code shorter than four characters is refused with the invalid-group toast; 4321
        // is accepted and leads to the name step.
        activity.findViewById(R.id.tv_join).performClick();
        EditText pin = (EditText) find(R.id.pinview);
        pin.setText("12");
        find(R.id.btn_next).performClick();
        assertEquals(activity.getString(R.string.epath_invalid_groupId), ShadowToast.getTextOfLatestToast());
        pin.setText("4321");
        find(R.id.btn_next).performClick();
        idle();
        ((EditText) find(R.id.et_name)).setText("Cy");
        find(R.id.tv_finish).performClick();
        waitFor(() -> find(R.id.tv_people) != null);
        assertEquals("Cy", myRow("4321").getString("name"));
        // A member who joins sees the member panel but no share sheet, unlike the creator in
        // aSharingGroupListsItsMembersUntilLeft.
        assertNull(find(R.id.ll_wechat));
    }

    @Test
    public void compassFollowsTheSensorAndExitCloses() {
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // An orientation sensor is added to the shadow sensor manager so that the compass has a
        // sensor to register for when it opens.
        Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        shadowOf(sensors).addSensor(orientation);
        activity.findViewById(R.id.tv_compass).performClick();
        assertNotNull(find(R.id.compas_view));
        assertTrue(shadowOf(sensors).hasListener(activity, orientation));
        // While the compass is shown the status bar takes tvBlack2; exit restores
        // colorPrimaryDark.
        assertEquals(activity.getResources().getColor(R.color.tvBlack2), activity.getWindow().getStatusBarColor());
        CompassView compass = (CompassView) find(R.id.compas_view);
        // Laid out at 200 by 200, the dial's centre is at 100,100.
        compass.layout(0, 0, 200, 200);
        for (float azimuth : new float[]{0, 90, 200}) {
            // Each event's first value is the azimuth; 0, 90 and 200 are sent in that order, so
            // the last heading is 200.
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(orientation, new float[]{azimuth, 0, 0}).build());
        }
        // dial north-up: the dial, the covered sectors, south at the bottom, the heading line at 200 degrees
        List<String> drawn = new ArrayList<>();
        // The canvas records only circles and lines, each as colour@x,y with rounded coordinates
        // (for a line, its end point); all other drawing is ignored.
        compass.draw(new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawCircle(float x, float y, float radius, Paint paint) {
                drawn.add(paint.getColor() + "@" + Math.round(x) + "," + Math.round(y));
            }

            @Override
            public void drawLine(float x0, float y0, float x, float y, Paint paint) {
                drawn.add(paint.getColor() + "@" + Math.round(x) + "," + Math.round(y));
            }
        });
        // The green marks sit at radius 90 to the north, east and south; the heading line ends at
        // 75,168, which is 100 + 72·sin 200° ≈ 75.4 and 100 − 72·cos 200° ≈ 167.7.
        assertEquals(Arrays.asList(Color.WHITE + "@100,100", Color.GREEN + "@100,10", Color.GREEN + "@190,100",
                Color.GREEN + "@100,190", Color.RED + "@100,190", Color.YELLOW + "@75,168"), drawn);
        find(R.id.bt_exit).performClick();
        assertNull(find(R.id.compas_view));
        assertEquals(activity.getResources().getColor(R.color.colorPrimaryDark), activity.getWindow().getStatusBarColor());
    }

    @Test
    public void backDuringGuidanceAsksFirst() {
        // Facing 90 at the coffee shop, then previewing and starting guidance, puts the screen in
        // status 4.
        stand(region("Coffee Shop", "1F"), 90);
        previewTo(region("Book Store", "1F"));
        find(R.id.tv_navigation).performClick();
        // Back during guidance only opens the confirm dialog; the status stays 4 until its
        // positive button ends guidance with status 0.
        activity.onBackPressed();
        assertTrue(activity.confirmDialog.isShowing());
        assertEquals(4, activity.navStatus);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, activity.navStatus);
    }

    @Test
    public void withoutAFixThePreviewAsksForTheStart() {
        // stand is never called, so there is no fix; the preview shows the target plus a dialog
        // asking for the start.
        previewTo(region("Book Store", "1F"));
        assertEquals("Book Store", text(R.id.tv_target_region));
        android.app.Dialog center = ShadowDialog.getLatestDialog();
        assertEquals("Book Store", ((TextView) center.findViewById(R.id.tv_target_region)).getText().toString());
        // Choosing a start from that dialog opens the search with type start and dismisses the
        // dialog.
        center.findViewById(R.id.tv_start_region).performClick();
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals("start", search.getStringExtra("type"));
        assertFalse(center.isShowing());
    }

    @Test
    public void aRecordingPlaysBackAndMovesThePosition() throws Exception {
        LocationRegion coffee = region("Coffee Shop", "1F"), store = region("Book Store", "1F");
        StringBuilder recording = new StringBuilder();
        for (int s = 0; s <= 10; s++) {
            double lon = coffee.getCenterLongitude() + (store.getCenterLongitude() - coffee.getCenterLongitude()) * s / 10;
            recording.append(s).append(',').append(lon).append(',').append(coffee.getCenterLatitude()).append(",1F,90\n");
        }
        ParseFile file = new ParseFile("walk.txt", recording.toString().getBytes(StandardCharsets.UTF_8));
        file.save();
        AndroidLSRData data = new AndroidLSRData();
        // nanoTime makes the name unique, so the list click hits this row and not one saved
        // earlier.
        data.put("name", "Walk " + System.nanoTime());
        data.put("myFile", file);
        data.save();

        activity.findViewById(R.id.tv_playback).performClick();
        waitFor(() -> listOf().getCount() > 0);
        ListView list = listOf();
        for (int i = 0; i < list.getCount(); i++) {
            // List items are compared to the name as strings, so the adapter is expected to hold
            // names.
            if (data.getName().equals(list.getItemAtPosition(i))) {
                list.performItemClick(list, i, i);
            }
        }
        waitFor(() -> data.getName().equals(((TextView) activity.findViewById(R.id.tv_select_content)).getText().toString()));
        // While a recording is selected, the parameter panel shows and the swipe layout is hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_set_param).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.swipe_layout).getVisibility());
        // 5 s into a 10 s recording the seek bar reads 50, so progress is elapsed time over total
        // time times 100.
        advance(5000);
        assertEquals(50, ((SeekBar) activity.findViewById(R.id.sb_play_progress)).getProgress());
        assertEquals("Played 5s", ((TextView) activity.findViewById(R.id.tv_used_time)).getText().toString());
        assertEquals("Total 10s", ((TextView) activity.findViewById(R.id.tv_other)).getText().toString());
        // Another 5.1 s passes the last line at 10 s, so the position must be the store's
        // longitude within 1e-9.
        advance(5100);
        assertEquals(store.getCenterLongitude(), activity.sails.getLongitude(), 1e-9);
    }

    /**
     * The playback picker is the latest dialog, and its list is the first child of that dialog's
     * content view.
     */
    private static ListView listOf() {
        return (ListView) ((android.view.ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
    }
}
