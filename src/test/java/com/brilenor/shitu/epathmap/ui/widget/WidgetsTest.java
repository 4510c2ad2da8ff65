/*
 * Robolectric tests for the SDK's popups, dialogs and bottom sheet, each shown over a plain
 * AppCompatActivity. setUp inflates the location sheet into a CoordinatorLayout, which is used
 * both as the sheet's parent and as the anchor view for popups. The share callback is static SDK
 * state, so it is cleared before and after every test to keep one test from changing another's
 * share icon. Popups are found through the shadow application's latest PopupWindow and dialogs
 * through ShadowDialog, and their content views are then queried by id.
 */
package com.brilenor.shitu.epathmap.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brilenor.shitu.epathmap.EpathMapSDK;
import com.brilenor.shitu.epathmap.R;
import com.brilenor.shitu.epathmap.model.parse.CarCheck;
import com.brilenor.shitu.epathmap.service.NavigationData;
import com.brilenor.shitu.epathmap.service.NavigationTexts;
import com.parse.ParseObjects;
import com.sails.engine.SAILS;
import com.shitu.location.epathmap.model.bean.LocationRegionData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.text.SimpleDateFormat;

import org.json.JSONObject;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private AppCompatActivity activity;
    private View root;

    @Before
    public void setUp() {
        // Gives the window focus before anything is shown, so the popups are shown over a focused
        // activity window.
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().windowFocusChanged(true).get();
        EpathMapSDK.init(activity);
        // With no share callback, the share window is expected to hide its share icon; one test
        // later sets a callback to check the opposite.
        EpathMapSDK.setShareCallback(null);
        CoordinatorLayout coordinator = new CoordinatorLayout(activity);
        // BottomSheetBehavior only works on a direct child of a CoordinatorLayout, so the sheet
        // layout is inflated into one before BottomSheetBehavior.from is used.
        LayoutInflater.from(activity).inflate(R.layout.layout_location_sheet, coordinator, true);
        activity.setContentView(coordinator);
        root = coordinator;
        idle();
    }

    @After
    public void tearDown() {
        // Clears the static callback again after tests that set one, such as the share menu test.
        EpathMapSDK.setShareCallback(null);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void settle() {
        // Unlike idle, this also moves the looper clock forward two seconds, so the bottom sheet's
        // settle animation can finish and report its final state.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
    }

    private static View contentOf(PopupWindow popup) {
        return popup.getContentView();
    }

    private static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void compassWindowShowsFullScreenAndExitCloses() {
        CompassVerifyWindow window = new CompassVerifyWindow(activity);
        // updateCompass is called once before show and once while showing; neither call should
        // fail.
        window.updateCompass(180, 90, Arrays.asList(10, 20));
        window.show(root, 0);
        PopupWindow popup = latestPopup();
        assertTrue(popup.isShowing());
        // The popup is expected to span the full display width.
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, popup.getWidth());
        // The status bar is tinted tvBlack2 while the window is up, and the exit button must
        // restore colorPrimaryDark.
        assertEquals(activity.getResources().getColor(R.color.tvBlack2), activity.getWindow().getStatusBarColor());
        window.updateCompass(180, 90, Arrays.asList(10, 20));
        contentOf(popup).findViewById(R.id.bt_exit).performClick();
        assertFalse(popup.isShowing());
        assertEquals(activity.getResources().getColor(R.color.colorPrimaryDark), activity.getWindow().getStatusBarColor());
    }

    @Test
    public void confirmationsAskAndAnswer() {
        boolean[] confirmed = {false};
        // ConfirmDialog shows itself in its constructor, with no separate show() call.
        ConfirmDialog confirm = new ConfirmDialog(activity, "End the navigation?", (d, w) -> confirmed[0] = true, (d, w) -> { });
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the positive-button handler and the dismiss finish before they are checked.
        idle();
        assertTrue(confirmed[0]);
        assertFalse(confirm.isShowing());

        ConfirmCenterDialog center = new ConfirmCenterDialog(activity, "Coffee Shop", "", null);
        int[] clicked = {0};
        center.setStartRegionListener(v -> clicked[0] = 1);
        center.show();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Coffee Shop", text(dialog.getWindow().getDecorView(), R.id.tv_start_region));
        // With an empty target name, the target field falls back to the epath_end string.
        assertEquals(activity.getString(R.string.epath_end), text(dialog.getWindow().getDecorView(), R.id.tv_target_region));
        dialog.findViewById(R.id.tv_start_region).performClick();
        assertEquals(1, clicked[0]);
        dialog.findViewById(R.id.btn_close).performClick();
        assertFalse(dialog.isShowing());
    }

    /**
     * Builds a CarCheck as if it came from the server, with an ISO-8601 UTC updatedAt set the
     * given number of minutes plus one second in the past. The extra second puts the elapsed time
     * just past a whole minute; for example, 45 gives 45 min 1 s. The objectId varies with minutes
     * so that every record is distinct.
     */
    private static CarCheck parkedMinutesAgo(long minutes) throws Exception {
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        return ParseObjects.fromServer("CarCheck2", new JSONObject()
                .put("objectId", "car" + minutes).put("floor", "2").put("regionName", "Book Store")
                .put("updatedAt", iso.format(new Date(System.currentTimeMillis() - minutes * 60000 - 1000))));
    }

    @Test
    public void findCarShowsTheElapsedTimeAndAsksBeforeStopping() throws Exception {
        // Expected title prefixes. Zero minutes still shows "1min". 75 becomes "1h15min". 1500
        // minutes is 25 hours, so it shows as "1d1h" and the minutes are dropped at the day level.
        String[][] cases = {{"0", "1min"}, {"45", "45min"}, {"75", "1h15min"}, {"1500", "1d1h"}};
        for (String[] c : cases) {
            FindCarDialog dialog = new FindCarDialog(activity, parkedMinutesAgo(Long.parseLong(c[0])), v -> { }, v -> { });
            dialog.show();
            Dialog shown = ShadowDialog.getLatestDialog();
            assertTrue(text(shown.getWindow().getDecorView(), R.id.tv_title).startsWith(c[1] + " ( parked )"));
            // Each case is dismissed so that the next getLatestDialog returns the new dialog.
            dialog.dismiss();
        }
        boolean[] stopped = {false};
        FindCarDialog dialog = new FindCarDialog(activity, parkedMinutesAgo(5), v -> { }, v -> stopped[0] = true);
        dialog.show();
        View view = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("2Floor", text(view, R.id.tv_car_floor));
        assertEquals(" (Book Store nearby)", text(view, R.id.tv_car_resgion));
        // The first stop tap only swaps the title for a confirmation and shows the confirm row.
        // Cancel brings back the elapsed-time title and the stop button. Only stop followed by
        // confirm calls the second listener.
        view.findViewById(R.id.tv_stop).performClick();
        assertEquals(activity.getString(R.string.epath_exit_the_serve), text(view, R.id.tv_title));
        assertEquals(View.VISIBLE, view.findViewById(R.id.ll_finsh_find_car).getVisibility());
        view.findViewById(R.id.tv_cancle).performClick();
        assertTrue(text(view, R.id.tv_title).startsWith("5min"));
        assertEquals(View.VISIBLE, view.findViewById(R.id.tv_stop).getVisibility());
        view.findViewById(R.id.tv_stop).performClick();
        view.findViewById(R.id.tv_confirm).performClick();
        assertTrue(stopped[0]);
    }

    @Test
    public void locationSheetExpandsCollapsesAndReportsItsHeight() {
        View sheet = root.findViewById(R.id.ll_location_sheet);
        LocationBottomSheet bottomSheet = new LocationBottomSheet(activity, sheet, "Coffee Shop", v -> { }, v -> { });
        List<Integer> states = new ArrayList<>();
        bottomSheet.setStateListener(states::add);
        // Showing the sheet starts it expanded.
        bottomSheet.show();
        idle();
        BottomSheetBehavior behavior = BottomSheetBehavior.from(sheet);
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, behavior.getState());
        // Tapping the handle row toggles between collapsed and expanded, and the state listener is
        // told of each change.
        sheet.findViewById(R.id.ll_line).performClick();
        settle();
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, behavior.getState());
        assertTrue(states.contains(BottomSheetBehavior.STATE_COLLAPSED));
        // The peek height is 25 dp rounded to pixels with +0.5; for example, density 1.5 gives
        // 37.5 + 0.5 = 38 px.
        assertEquals((int) (25 * activity.getResources().getDisplayMetrics().density + 0.5f), bottomSheet.getPeekHeight());
        sheet.findViewById(R.id.ll_line).performClick();
        settle();
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, behavior.getState());
        bottomSheet.setLocationName("Book Store");
        assertEquals("Book Store", text(sheet, R.id.tv_loc));
        bottomSheet.hide();
        // Hiding the sheet sets the peek height to 0 and makes it invisible.
        assertEquals(0, bottomSheet.getPeekHeight());
        assertFalse(bottomSheet.isShown());
    }

    private static LocationRegionData person(String name, String id, boolean active) {
        // Helper for a shared member with no subtype; the active flag decides whether the member
        // is counted as sharing.
        return new LocationRegionData(name, id, 1, "1F", 121.5, 25.0, null, active);
    }

    @Test
    public void shareWindowCountsActiveMembersAndKeepsTheSelection() {
        List<LocationRegionData> picked = new ArrayList<>();
        List<LocationRegionData> people = new ArrayList<>(Arrays.asList(person("Ann", "a", true), person("Bob", "b", false), person("Cy", "c", true)));
        LocationShareWindow window = new LocationShareWindow(activity, people, v -> { }, v -> { }, picked::add);
        window.show(root);
        PopupWindow popup = latestPopup();
        View content = contentOf(popup);
        // Only active members are counted: Ann and Cy give 2, and the inactive Bob is left out.
        assertEquals("2 people sharing", text(content, R.id.tv_people));
        assertEquals(View.GONE, content.findViewById(R.id.iv_share).getVisibility());

        RecyclerView list = content.findViewById(R.id.recyclerView);
        // The list is laid out by hand so that its three rows exist as children and can be
        // clicked.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 200);
        list.getChildAt(2).performClick();
        assertEquals("Cy", picked.get(0).getName());
        // Picking a row passes that member to the listener and marks only that entry selected,
        // clearing Ann.
        assertFalse(people.get(0).isSelected());
        assertTrue(people.get(2).isSelected());

        // the new list arrives with nobody selected; "a" was selected at the start and stays remembered
        window.updateLocations(new ArrayList<>(Arrays.asList(person("Bob", "b", true), person("Ann", "a", true), person("Cy", "c", false))));
        // The count uses the new list: Bob and Ann are active there, so it is still 2.
        assertEquals("2 people sharing", text(content, R.id.tv_people));
        assertTrue(people.get(1).isSelected());
        assertFalse(people.get(0).isSelected());
        // This list contains only an id that was not there before.
        window.updateLocations(new ArrayList<>(Arrays.asList(person("Dee", "d", true))));
        assertTrue(people.get(0).isSelected());
        window.dismiss();
        assertFalse(popup.isShowing());

        EpathMapSDK.setShareCallback((title, content1, url, bitmap) -> { });
        // With a share callback set, even a window with no members shows the share icon.
        new LocationShareWindow(activity, new ArrayList<>(), v -> { }, v -> { }, picked::add).show(root);
        assertEquals(View.VISIBLE, contentOf(latestPopup()).findViewById(R.id.iv_share).getVisibility());
    }

    @Test
    public void navBottomPopupSwitchesFinishAndContinue() {
        int[] clicks = {0, 0};
        NavBottomPopup popup = new NavBottomPopup(activity, v -> clicks[0]++, v -> clicks[1]++);
        popup.show(root);
        View content = contentOf(latestPopup());
        // The distance and location setters are followed by refresh(), after which the
        // current-location label is checked.
        popup.setDistance("120 m left");
        popup.setCurrentLocation("Floor 1", "Epath Mall");
        popup.refresh();
        assertEquals("(Current location：Floor 1)", text(content, R.id.tv_start_1));
        // The finish tap is expected to reach the first listener only once in this test.
        content.findViewById(R.id.btn_finish).performClick();
        // The countdown mode hides the finish button and adds the seconds to the continue label,
        // so "5" gives "Continue 5s".
        popup.showContinueWithCountdown("5");
        assertEquals("Continue 5s", text(content, R.id.btn_continue));
        assertEquals(View.GONE, content.findViewById(R.id.btn_finish).getVisibility());
        content.findViewById(R.id.btn_continue).performClick();
        // Going back to the finish button resets the continue label to plain "Continue" and hides
        // that button.
        popup.showFinishButton();
        assertEquals("Continue", text(content, R.id.btn_continue));
        assertEquals(View.GONE, content.findViewById(R.id.btn_continue).getVisibility());
        assertEquals(1, clicks[0]);
        assertEquals(1, clicks[1]);
        popup.dismiss();
        // Dismissing clears the distance hint text as well as closing the popup.
        assertEquals("", text(content, R.id.tv_hint_distance));
        assertFalse(popup.isShowing());
    }

    @Test
    public void finishDialogRatesCollectsCommentsAndResets() {
        NavFinishBottomDialog dialog = new NavFinishBottomDialog(activity, v -> { }, v -> { });
        dialog.show();
        View view = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        EpathRatingBar bar = view.findViewById(R.id.rc_rate);
        // The dialog starts at a score of 5, matching the five stars shown.
        assertEquals("the five stars shown at first", 5, dialog.getScore());
        String[] labels = {"Unbearable", "Just passable", "Could be better", "Satisfied", "Highly recommended"};
        for (int i = 0; i < 5; i++) {
            // Tapping star i sets the score to i + 1 and shows the label for that score, from
            // "Unbearable" at 1 to "Highly recommended" at 5.
            bar.getChildAt(i).performClick();
            assertEquals(labels[i], text(view, R.id.tv_rate_value));
            assertEquals(i + 1, dialog.getScore());
        }
        ((CheckBox) view.findViewById(R.id.cv_checkBox3)).setChecked(true);
        ((CheckBox) view.findViewById(R.id.cv_checkBox1)).setChecked(true);
        ((CheckBox) view.findViewById(R.id.cv_checkBox2)).setChecked(true);
        ((CheckBox) view.findViewById(R.id.cv_checkBox2)).setChecked(false);
        // Of the three boxes checked, cv_checkBox2 was unchecked again, so only two comments
        // remain.
        assertEquals(Arrays.asList("Good route", "Accurate location"), dialog.getSelectedComments());
        ((EditText) view.findViewById(R.id.tv_content)).setText("nice");
        assertEquals("nice", dialog.getContent());
        dialog.dismiss();
        // Dismissing resets the comments and the text, and sets the score to 0 rather than back to
        // 5.
        assertTrue(dialog.getSelectedComments().isEmpty());
        assertEquals("", dialog.getContent());
        assertEquals("no stars after a dismiss", 0, dialog.getScore());
    }

    @Test
    public void finishTopPopupTintsTheStatusBar() {
        NavFinishTopPopup popup = new NavFinishTopPopup(activity);
        popup.show(root);
        // The status bar is tinted tvBlack9 while the popup shows, and colorPrimaryDark is
        // restored on dismiss.
        assertEquals(activity.getResources().getColor(R.color.tvBlack9), activity.getWindow().getStatusBarColor());
        popup.dismiss();
        assertEquals(activity.getResources().getColor(R.color.colorPrimaryDark), activity.getWindow().getStatusBarColor());
    }

    @Test
    public void preBottomDialogTogglesTheTransportAndEnablesNavigation() {
        List<String> heard = new ArrayList<>();
        NavPreBottomDialog dialog = new NavPreBottomDialog(activity, new NavPreBottomDialog.NavActionListener() {
            @Override
            public void onNavigationClick() {
                heard.add("nav");
            }

            @Override
            public void onArNavigationClick() {
                heard.add("ar");
            }

            @Override
            public void onSimulationClick() {
                heard.add("sim");
            }
        }, new NavPreBottomDialog.VerticalTransportListener() {
            @Override
            public void onEscalatorSelected() {
                heard.add("escalator");
            }

            @Override
            public void onElevatorSelected() {
                heard.add("elevator");
            }
        });
        dialog.showAt(root);
        View content = contentOf(latestPopup());
        TextView elevator = content.findViewById(R.id.tv_elevator);
        TextView escalator = content.findViewById(R.id.tv_escalator);
        // The escalator starts as the selected transport, shown in white. Tapping the elevator
        // swaps the colours and reports onElevatorSelected.
        assertEquals(activity.getResources().getColor(R.color.white), escalator.getCurrentTextColor());
        elevator.performClick();
        assertEquals(activity.getResources().getColor(R.color.white), elevator.getCurrentTextColor());
        assertEquals(activity.getResources().getColor(R.color.colorPrimary), escalator.getCurrentTextColor());

        // Navigation stays disabled until setNavigationEnabled(true), and the AR button is visible
        // by then.
        assertFalse(content.findViewById(R.id.tv_navigation).isEnabled());
        dialog.setNavigationEnabled(true);
        assertTrue(content.findViewById(R.id.tv_navigation).isEnabled());
        assertEquals(View.VISIBLE, content.findViewById(R.id.tv_ar_navigation).getVisibility());
        content.findViewById(R.id.tv_navigation).performClick();
        content.findViewById(R.id.tv_ar_navigation).performClick();
        content.findViewById(R.id.iv_simulation).performClick();
        // The listener calls come in the order of the taps, after the earlier transport change.
        assertEquals(Arrays.asList("elevator", "nav", "ar", "sim"), heard);

        // The hint and multi-floor flags hide the empty-location frame, show the multi-floor hint
        // and hide the single-floor hint.
        dialog.setHintVisible(true);
        dialog.setMultiFloor(true);
        assertEquals(View.GONE, content.findViewById(R.id.fl_location_empty).getVisibility());
        assertEquals(View.VISIBLE, content.findViewById(R.id.ll_nav_hint_multi).getVisibility());
        assertEquals(View.GONE, content.findViewById(R.id.tv_hint_floor).getVisibility());
        // reset() dismisses the dialog and returns the views to their starting state: the empty
        // frame is shown and navigation is disabled.
        dialog.reset();
        assertFalse(dialog.isShowing());
        assertEquals(View.VISIBLE, content.findViewById(R.id.fl_location_empty).getVisibility());
        assertFalse(content.findViewById(R.id.tv_navigation).isEnabled());
    }

    @Test
    public void preTopDialogHidesExchangeFromMyLocation() {
        NavPreTopDialog dialog = new NavPreTopDialog(activity, v -> { }, v -> { }, v -> { }, v -> { });
        dialog.showAt(root);
        View content = contentOf(latestPopup());
        // When the start is the "my location" string, the exchange button becomes INVISIBLE, which
        // keeps its space in the layout.
        dialog.setStartRegionName(activity.getString(R.string.epath_my_location));
        assertEquals(View.INVISIBLE, content.findViewById(R.id.iv_exchange).getVisibility());
        dialog.setStartRegionName("Coffee Shop");
        assertEquals(View.VISIBLE, content.findViewById(R.id.iv_exchange).getVisibility());
        assertEquals("Coffee Shop", dialog.getStartRegionName());
        dialog.dismiss();
        // Dismissing clears the stored start name.
        assertEquals("", dialog.getStartRegionName());
    }

    private static NavigationData step(String text, String subtype) {
        NavigationData data = new NavigationData();
        data.setNavigationText(text);
        data.setSubtype(subtype);
        return data;
    }

    /**
     * Returns the resource id the drawable was created from, or 0 when the view has no drawable.
     */
    private static int iconOf(ImageView view) {
        Drawable d = view.getDrawable();
        return d == null ? 0 : shadowOf(d).getCreatedFromResId();
    }

    @Test
    public void navTopDialogPicksIconsPicturesAndWarnings() {
        NavTopDialog dialog = new NavTopDialog(activity);
        dialog.showAt(root);
        View content = contentOf(latestPopup());
        ImageView icon = content.findViewById(R.id.iv_hint);
        // Each case pairs a NavigationTexts string with the arrow drawable the dialog is expected
        // to choose for it.
        Object[][] cases = {
                {NavigationTexts.buildNavigationText(4, 1), R.drawable.ico_direction_left},
                {NavigationTexts.buildNavigationText(4, 2), R.drawable.ico_direction_right},
                {NavigationTexts.buildNavigationText(4, 3), R.drawable.ico_direction_straight_left},
                {NavigationTexts.buildNavigationText(4, 9), R.drawable.ico_direction_right_behind},
                {NavigationTexts.buildDistanceText(20), R.drawable.ico_direction_straight}};
        for (Object[] c : cases) {
            dialog.updateNavInfo(step((String) c[0], null));
            // The hint text is shown exactly as given.
            assertEquals(c[0], text(content, R.id.tv_hint));
            assertEquals(View.VISIBLE, icon.getVisibility());
            assertEquals(c[0].toString(), c[1], iconOf(icon));
        }
        // This text has no arrow, so the icon is hidden instead of keeping the previous one.
        dialog.updateNavInfo(step(NavigationTexts.getNavText(3), null));
        assertEquals(View.GONE, icon.getVisibility());

        // floor change: no arrow icon; the subtype, or the previous one, picks the picture
        dialog.updateNavInfo(step(NavigationTexts.buildChangeFloorText(2, 6, "2"), "escalator"));
        assertEquals(View.GONE, icon.getVisibility());
        // With subtype "escalator" and the true flag, the dialog shows the escalator-up picture,
        // the up arrows and a three-line tip naming floor "2".
        dialog.setArrowInfo(null, true, "2");
        assertEquals(R.drawable.im_updown_escalator_up, iconOf(content.findViewById(R.id.iv_elevator)));
        assertEquals(R.drawable.ic_pt_ft_arrows_up, iconOf(content.findViewById(R.id.iv_arrows)));
        assertEquals("go up\n2\nFloor", text(content, R.id.tv_arrow_tip));
        assertEquals(View.VISIBLE, content.findViewById(R.id.fl_elevator).getVisibility());
        dialog.updateNavInfo(step(NavigationTexts.buildChangeFloorText(-1, 7, "1"), null));
        // This step has no subtype, yet the picture is escalator-down: the escalator subtype is
        // kept from the step before, and the false flag turns it downward.
        dialog.setArrowInfo("", false, "1");
        assertEquals(R.drawable.im_updown_escalator_down, iconOf(content.findViewById(R.id.iv_elevator)));
        dialog.updateNavInfo(step(NavigationTexts.buildChangeFloorText(0, 7, "1"), "stair"));
        dialog.setArrowInfo(null, false, "1");
        assertEquals(R.drawable.im_updown_stairs_down, iconOf(content.findViewById(R.id.iv_elevator)));
        // A step with empty text keeps the previous hint on screen.
        dialog.updateNavInfo(step("", null));
        assertEquals(NavigationTexts.buildChangeFloorText(0, 7, "1"), text(content, R.id.tv_hint));

        View warning = content.findViewById(R.id.ll_signal_no_pic);
        // A weak or unavailable signal shows the warning with a matching message. A strong signal
        // hides it again.
        dialog.updateSignalStatus(SAILS.SignalStatus.WEAK_BEACON_SIGNAL);
        assertEquals(View.VISIBLE, warning.getVisibility());
        assertEquals(activity.getString(R.string.epath_navi_signal_week), text(content, R.id.tv_signal_contain));
        dialog.updateSignalStatus(SAILS.SignalStatus.STATUS_UNAVAILABLE);
        assertEquals(activity.getString(R.string.epath_navi_no_signal), text(content, R.id.tv_signal_contain));
        dialog.updateSignalStatus(SAILS.SignalStatus.STRONG_BEACON_SIGNAL);
        assertEquals(View.GONE, warning.getVisibility());
    }

    @Test
    public void progressDialogShowsAndHides() {
        ProgressDialogHelper progress = new ProgressDialogHelper(activity, "Restarting Bluetooth", false);
        progress.show();
        assertTrue(progress.isShowing());
        progress.dismiss();
        assertFalse(progress.isShowing());
    }

    @Test
    public void joinDialogTakesOnlyAFourCharacterCode() {
        List<String> codes = new ArrayList<>();
        int[] closed = {0};
        ShareJoinDialog dialog = new ShareJoinDialog(activity, codes::add, d -> closed[0]++);
        dialog.show();
        Dialog shown = ShadowDialog.getLatestDialog();
        Pinview pin = shown.findViewById(R.id.pinview);
        // Three digits are too short: next shows the invalid-group toast and passes nothing on.
        pin.setText("123");
        shown.findViewById(R.id.btn_next).performClick();
        assertTrue(codes.isEmpty());
        assertEquals(activity.getString(R.string.epath_invalid_groupId), ShadowToast.getTextOfLatestToast());
        // Input past four characters is cut, so "123456" reads back as "1234".
        pin.setText("123456");
        assertEquals("1234", pin.getValue());
        shown.findViewById(R.id.btn_next).performClick();
        // After a valid code is passed on, the dialog closes, the pin is cleared and the dismiss
        // listener runs once.
        idle();
        assertEquals(Arrays.asList("1234"), codes);
        assertFalse(shown.isShowing());
        assertEquals("", pin.getValue());
        assertEquals(1, closed[0]);
    }

    @Test
    public void shareMenuSharesThroughEachChannel() {
        List<Object[]> wechat = new ArrayList<>();
        int[] cancels = {0};
        // The callback records the title and bitmap it is given, to check what the WeChat entry
        // passes to the SDK share hook.
        EpathMapSDK.setShareCallback((title, content, url, bitmap) -> wechat.add(new Object[]{title, bitmap}));
        ShareMenu menu = new ShareMenu(activity, "Group 1234", "Join me", "http://127.0.0.1/share", "locShare", v -> cancels[0]++);
        menu.show(root);
        contentOf(latestPopup()).findViewById(R.id.ll_wechat).performClick();
        assertEquals("Group 1234", wechat.get(0)[0]);
        Bitmap expected = ((BitmapDrawable) activity.getResources().getDrawable(R.drawable.ic_share_loc_share)).getBitmap();
        // The shared bitmap is compared with the ic_share_loc_share drawable by width only.
        assertEquals(expected.getWidth(), ((Bitmap) wechat.get(0)[1]).getWidth());
        // Choosing a channel also closes the menu and calls the cancel listener.
        assertFalse(menu.isShowing());
        assertEquals(1, cancels[0]);

        menu.show(root);
        contentOf(latestPopup()).findViewById(R.id.ll_msg).performClick();
        // The SMS entry starts an ACTION_SENDTO intent whose sms_body is the title.
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("Group 1234", sms.getStringExtra("sms_body"));
        menu.show(root);
        contentOf(latestPopup()).findViewById(R.id.ll_qq).performClick();
        menu.show(root);
        contentOf(latestPopup()).findViewById(R.id.tv_cancel).performClick();
        // The cancel listener runs on every close: WeChat, SMS, QQ and the cancel button give 4.
        // The QQ tap neither calls the share callback nor starts an activity.
        assertEquals(4, cancels[0]);
        assertEquals(1, wechat.size());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void nameDialogRejectsBlank() {
        List<String> names = new ArrayList<>();
        ShareNameDialog dialog = new ShareNameDialog(activity, "Ann", new ShareNameDialog.NameDialogListener() {
            @Override
            public void onCancel() {
                names.add("cancel");
            }

            @Override
            public void onConfirm(String name) {
                names.add(name);
            }
        });
        dialog.show();
        Dialog shown = ShadowDialog.getLatestDialog();
        EditText edit = shown.findViewById(R.id.et_name);
        assertEquals("Ann", edit.getText().toString());
        // A name of only spaces is rejected and the dialog stays open.
        edit.setText("   ");
        shown.findViewById(R.id.tv_finish).performClick();
        assertTrue(names.isEmpty());
        assertTrue(shown.isShowing());
        edit.setText("Bob ");
        shown.findViewById(R.id.tv_finish).performClick();
        // An accepted name is passed on exactly as typed, trailing space included, and the dialog
        // closes.
        assertEquals(Arrays.asList("Bob "), names);
        assertFalse(shown.isShowing());
    }

    @Test
    public void stopCarDialogShowsTheRecord() {
        int[] repark = {0};
        StopCarDialog dialog = new StopCarDialog(activity, "Book Store", "2", null, v -> repark[0]++);
        dialog.show();
        View view = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("2层", text(view, R.id.tv_car_floor));
        assertEquals("Book Store(附近)", text(view, R.id.tv_car_resgion));
        // With null as the fourth argument, the price shows "0 yuan".
        assertEquals("0 yuan", text(view, R.id.tv_price));
        dialog.showParkingSuccess();
        assertEquals(activity.getString(R.string.epath_parking_record_successful), text(view, R.id.tv_title));
        ((TextView) view.findViewById(R.id.tv_stop_car_time)).setText("");
        dialog.refreshTime();
        assertEquals(16, text(view, R.id.tv_stop_car_time).length());
        dialog.setFloor("3");
        dialog.setRegion("Toilet");
        // setFloor and setRegion reformat the fields the same way the constructor did.
        assertEquals("3层", text(view, R.id.tv_car_floor));
        assertEquals("Toilet(附近)", text(view, R.id.tv_car_resgion));
        view.findViewById(R.id.tv_re_stop_car).performClick();
        assertEquals(1, repark[0]);
        assertNotNull(view);
        // The decor view is the same as before, so none of these calls replaced the dialog with a
        // new one.
        assertSame(view, ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }
}
