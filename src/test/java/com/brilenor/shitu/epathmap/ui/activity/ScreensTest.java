/*
 * Robolectric tests for the search, region grid and footprint screens, each driving a real
 * activity through its views and reading back the result intent, toasts or adapter counts. Every
 * test starts from setUp, which initialises the SDK and puts three regions into the shared
 * DataHolder singleton: two with subtype "shop" and one with "toilet". The search tests and the
 * grid test read from that data. Background work is awaited with waitFor, which keeps draining the
 * main looper so that posted callbacks can land.
 */
package com.brilenor.shitu.epathmap.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.speech.SpeechRecognizer;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.brilenor.shitu.epathmap.EpathMapSDK;
import com.brilenor.shitu.epathmap.R;
import com.brilenor.shitu.epathmap.model.parse.CarCheck;
import com.brilenor.shitu.epathmap.model.parse.Project;
import com.brilenor.shitu.epathmap.ui.decoration.DividerItemDecoration;
import com.parse.ParseGeoPoint;
import com.shitu.location.epathmap.model.bean.DataHolder;
import com.shitu.location.epathmap.model.bean.LocationRegionData;
import com.shitu.location.epathmap.utils.EpUtils;
import com.shitu.location.epathmap.utils.SpUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Before
    public void setUp() {
        EpathMapSDK.init(RuntimeEnvironment.getApplication());
        // The search tests rely on these exact names and subtypes. For example, "store" should
        // find only "Book Store", and the two "shop" entries make a genre tap return two hits.
        DataHolder.getInstance().setLocationRegions(new ArrayList<>(Arrays.asList(
                new LocationRegionData("Coffee Shop", "r1", 1, "1F", 121.5651, 25.0334, "shop", true),
                new LocationRegionData("Book Store", "r2", 1, "1F", 121.5654, 25.0334, "shop", true),
                new LocationRegionData("Toilet", "r3", 1, "1F", 121.5654, 25.0330, "toilet", true))));
    }

    /**
     * Polls done until it returns true, for at most 30 seconds. Each pass runs the tasks queued on
     * the paused main looper before checking the deadline, so at least one idle always happens
     * before a timeout. The 20 ms sleep gives background threads time to finish and post their
     * results.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /**
     * setup() runs the activity through create, start and resume. The "target" argument is what
     * the activity later echoes back as the "type" extra of its result.
     */
    private static EpSearchActivity openSearch() {
        return Robolectric.buildActivity(EpSearchActivity.class,
                EpSearchActivity.createIntent(RuntimeEnvironment.getApplication(), "map", "target")).setup().get();
    }

    /**
     * Firing IME_ACTION_SEARCH on the field stands in for pressing the keyboard's search key,
     * which is what starts a search.
     */
    private static void type(EpSearchActivity activity, String text) {
        EditText input = activity.findViewById(R.id.et_search);
        input.setText(text);
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    @Test
    public void searchReturnsHitsAndRemembersTheKeyword() {
        // Clears any saved history so that the later JSON comparison sees only this test's
        // keywords.
        SpUtils.setSearchHistory(RuntimeEnvironment.getApplication(), "");
        EpSearchActivity activity = openSearch();
        // Lower-case "store" is expected to match "Book Store", so this assertion depends on the
        // match ignoring case.
        type(activity, "store");
        assertTrue(activity.isFinishing());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("store", result.getStringExtra("result_search_content"));
        assertEquals("target", result.getStringExtra("type"));
        ArrayList<LocationRegionData> hits = result.getParcelableArrayListExtra("result_search_result");
        assertEquals(1, hits.size());
        assertEquals("Book Store", hits.get(0).getName());

        EpSearchActivity again = openSearch();
        // "store" is searched again here and the history still holds it once, so repeating a
        // keyword does not add a second entry.
        type(again, "store");
        type(again, "Toilet");
        assertEquals("[\"store\",\"Toilet\"]", SpUtils.getSearchHistoryJson(again));
        ListView history = (ListView) again.getSupportFragmentManager().findFragmentByTag("history").getView();
        assertEquals(2, history.getAdapter().getCount());
        // The history fragment lists the newest keyword first, while the stored JSON keeps the
        // order in which the keywords were added.
        assertEquals("Toilet", history.getAdapter().getItem(0));
    }

    @Test
    public void blankOrUnknownKeywordsStayWithAMessage() {
        EpSearchActivity activity = openSearch();
        // A keyword of only spaces counts as empty. Like an unknown keyword, it leaves the
        // activity open and only shows a toast.
        type(activity, "   ");
        assertEquals(activity.getString(R.string.epath_empty_search_content), ShadowToast.getTextOfLatestToast());
        type(activity, "Cinema");
        assertEquals("Nothing found for Cinema", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aGenreTapSearchesThatSubtype() {
        EpSearchActivity activity = openSearch();
        ListView genres = (ListView) activity.getSupportFragmentManager().findFragmentByTag("genre").getView();
        assertEquals(2, genres.getAdapter().getCount());
        // Tapping the first genre row is expected to act like a search for that subtype and return
        // both "shop" regions.
        genres.performItemClick(genres, 0, 0);
        ArrayList<LocationRegionData> hits = shadowOf(activity).getResultIntent().getParcelableArrayListExtra("result_search_result");
        assertEquals(2, hits.size());
    }

    @Test
    public void voiceSearchAsksForThePermissionsFirst() {
        EpSearchActivity activity = openSearch();
        // The microphone tap must first ask for storage and audio permissions with request code 2.
        // The recognizer is started only after the callback below reports that both were granted.
        activity.findViewById(R.id.iv_search).performClick();
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO}, new int[]{0, 0});
        // Lets the recognizer start on the main looper, so that getLatestSpeechRecognizer returns
        // the instance the activity created.
        shadowOf(Looper.getMainLooper()).idle();
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("Coffee")));
        ((ShadowSpeechRecognizer) shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())).triggerOnResults(results);
        ArrayList<LocationRegionData> hits = shadowOf(activity).getResultIntent().getParcelableArrayListExtra("result_search_result");
        assertEquals("Coffee Shop", hits.get(0).getName());
    }

    @Test
    public void theGridReturnsTheTappedRegion() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EpPoiMoreActivity.class)
                .putExtra("search_type", "start").putExtra("floor_name", "1F")
                .putParcelableArrayListExtra("list_str", DataHolder.getInstance().getLocationRegions());
        EpPoiMoreActivity activity = Robolectric.buildActivity(EpPoiMoreActivity.class, intent).setup().get();
        RecyclerView grid = activity.findViewById(R.id.recyclerView);
        // Robolectric does not lay out views by itself. Measuring and laying out the grid by hand
        // makes the RecyclerView bind one child per region, three in all.
        assertEquals(4, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 800);
        assertEquals(3, grid.getChildCount());
        // The child at index 1 is "Book Store", so the grid keeps the order of the list_str extra.
        grid.getChildAt(1).performClick();
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("Book Store", ((LocationRegionData) result.getParcelableExtra("result_select_region")).getName());
        assertEquals("start", result.getStringExtra("type"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void footprintsLoadTenAPageUntilNoneIsLeft() throws Exception {
        // Each run writes a fresh random ANDROID_ID before the twelve records are stamped with
        // EpUtils.getDeviceID().
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, UUID.randomUUID().toString());
        Project project = new Project();
        project.save();
        // Twelve finished records make the second page hold only two, which is fewer than a full
        // page of ten and so ends paging.
        for (int i = 0; i < 12; i++) {
            CarCheck record = new CarCheck();
            record.put(CarCheck.deviceId, EpUtils.getDeviceID());
            record.put(CarCheck.project, project);
            record.put(CarCheck.floor, "1");
            record.put(CarCheck.regionName, "Spot " + i);
            record.put(CarCheck.location, new ParseGeoPoint(25.0330, 121.5650));
            record.put(CarCheck.isFinish, true);
            record.save();
        }

        ActivityController<EpFootprintActivity> controller = Robolectric.buildActivity(EpFootprintActivity.class,
                new Intent().putExtra("map_id", project.getObjectId())).setup();
        EpFootprintActivity activity = controller.get();
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_layout);
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        waitFor(() -> !swipe.isRefreshing());
        // Ten records fill the first page. The list also holds one extra leading row and a footer
        // row after the records.
        assertEquals(1 + 10 + 1, list.getAdapter().getItemCount());

        // laying out the footer row loads the next page
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        // The 20000 px height gives room for every row, the footer included, so the footer gets
        // bound and asks for the next page.
        list.layout(0, 0, 480, 20000);
        // 1 + 12 means the footer has gone once the last, short page arrives.
        waitFor(() -> list.getAdapter().getItemCount() == 1 + 12);
        // each divider fills the gap that the decoration reserves below its row
        List<Float> heights = new ArrayList<>();
        // A Canvas subclass records the height of each drawRect call instead of drawing. This
        // checks that the decoration built with 10 draws one 10 px strip for every laid-out child.
        new DividerItemDecoration(activity, 1, 10, Color.RED).onDraw(new Canvas(Bitmap.createBitmap(480, 200, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawRect(float left, float top, float right, float bottom, Paint paint) {
                heights.add(bottom - top);
            }
        }, list, null);
        assertEquals(Collections.nCopies(list.getChildCount(), 10f), heights);

        // A pull-to-refresh starts again from the first page, so the count returns to ten records
        // plus the two extra rows.
        activity.onRefresh();
        waitFor(() -> !swipe.isRefreshing());
        assertEquals(1 + 10 + 1, list.getAdapter().getItemCount());
    }
}
