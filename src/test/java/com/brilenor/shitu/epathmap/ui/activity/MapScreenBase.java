/*
 * Launches EpathMapActivity on a demo Project before each test and gives subclasses helpers that
 * act as the user and the device would. setUp saves the Project once, sets a random ANDROID_ID,
 * sets Bluetooth from bluetoothOn, waits until the activity has loaded its project and marks
 * text-to-speech ready. The helpers find shown views across all windows, place the user in a
 * region, answer the search screen with chosen regions, and run the main looper either until idle
 * or for a given span of time.
 */
package com.brilenor.shitu.epathmap.ui.activity;

import static com.brilenor.shitu.epathmap.ui.activity.ScreensTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.brilenor.shitu.epathmap.EpathMapSDK;
import com.brilenor.shitu.epathmap.R;
import com.brilenor.shitu.epathmap.model.parse.Project;
import com.sails.engine.LocationRegion;
import com.shitu.location.epathmap.model.bean.LocationRegionData;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** The map screen opened on the demo Project, with helpers to drive it as a user does. */
public abstract class MapScreenBase {
    /**
     * Saved once, then reused by every later setUp that finds it non-null.
     */
    static String mapId;
    EpathMapActivity activity;

    @Before
    public void setUp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        EpathMapSDK.init(app);
        // A fresh random ANDROID_ID per test keeps rows keyed by this ID apart from those of
        // earlier tests.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, UUID.randomUUID().toString());
        if (mapId == null) {
            Project project = new Project();
            project.put("buildingId", "demo");
            project.put("navigationZoom", 19);
            project.put("angle", 0);
            project.save();
            mapId = project.getObjectId();
        }
        // Bluetooth is set before launch, so an override of bluetoothOn decides the adapter state
        // the activity starts with.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn());
        activity = Robolectric.buildActivity(EpathMapActivity.class, new Intent().putExtra("map_id", mapId)).setup()
                .windowFocusChanged(true).get();
        // The project arrives asynchronously; region and status checks need it loaded before the
        // test body runs.
        waitFor(() -> activity.project != null);
        idle();
        // The last TextToSpeech instance is told it initialised successfully, so the activity can
        // speak and spoken() has text to return.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    /**
     * Subclasses can override this to start the screen with Bluetooth off.
     */
    boolean bluetoothOn() {
        return true;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void advance(int millis) {
        // Runs main-looper tasks due within this many milliseconds of fake time, which drives
        // delayed posts and timers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A shown view with this id in any window (the dialogs and popups included). */
    static View find(int id) {
        // Searches every window root, so views inside dialogs and popups are found too; returns
        // the first match that is shown, or null when none is, which tests use to assert that a
        // panel is gone.
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            View v = root.findViewById(id);
            if (v != null && v.isShown()) {
                return v;
            }
        }
        return null;
    }

    static String text(int id) {
        // Throws NullPointerException when no shown view has this id.
        return ((TextView) find(id)).getText().toString();
    }

    LocationRegion region(String label, String floor) {
        for (LocationRegion r : activity.regions) {
            if (r.label.equals(label) && r.getFloorName().equals(floor)) {
                return r;
            }
        }
        // A missing region fails the test, with the region's label as the message.
        throw new AssertionError(label);
    }

    void stand(LocationRegion r, float heading) {
        // Longitude comes first, then latitude, floor name and heading; idle lets the location
        // callbacks run before the caller asserts.
        activity.sails.setLocation(r.getCenterLongitude(), r.getCenterLatitude(), r.getFloorName(), heading);
        idle();
    }

    /** The search screen answers with these regions, as the user picks them. */
    void pick(String type, LocationRegion... picked) {
        ArrayList<LocationRegionData> hits = new ArrayList<>();
        for (LocationRegion r : picked) {
            // The second field is the region's index in activity.regions as text, so it is -1 for
            // a region not in that list.
            hits.add(new LocationRegionData(r.label, String.valueOf(activity.regions.indexOf(r)), r.getFloorNumber(),
                    r.getFloorName(), r.getCenterLongitude(), r.getCenterLatitude(), r.subtype, true));
        }
        // The search screen must already have been started with this type; getNextStartedActivity
        // consumes that intent.
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(EpSearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals(type, search.getStringExtra("type"));
        shadowOf(activity).receiveResult(search, Activity.RESULT_OK, new Intent().putExtra("type", type)
                .putExtra("result_search_content", "x").putParcelableArrayListExtra("result_search_result", hits));
        // 200 ms of looper time lets work posted with a delay after the result run.
        advance(200);
    }

    void previewTo(LocationRegion target) {
        activity.findViewById(R.id.tv_search).performClick();
        pick("target", target);
    }

    void route(LocationRegion start, LocationRegion target) {
        previewTo(target);
        // The start row is tapped in the preview that previewTo opened, and its search result sets
        // the start.
        find(R.id.rl_start_region).performClick();
        pick("start", start);
    }

    List<String> spoken() {
        return ((ShadowTextToSpeech) shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())).getSpokenTextList();
    }
}
