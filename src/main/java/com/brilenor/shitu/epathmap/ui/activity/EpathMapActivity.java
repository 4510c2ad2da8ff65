/*
 * Main map screen. onCreate wires the views and dialogs, then loads the Project named by map_id
 * from Parse; its buildingId gives the SAILS building. Loading the building fills the region list,
 * publishes it to DataHolder for search, applies zoom and angle, and starts locating. Search
 * results return through onActivityResult and set the start or the target, which opens the route
 * preview. From the preview, navigation, AR navigation or simulation runs, and updateNavStatus
 * switches the dialogs for each state. Parking, group location sharing, compass calibration and
 * recording playback sit beside navigation and share the static main-thread handler, which
 * onDestroy clears.
 */
package com.brilenor.shitu.epathmap.ui.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brilenor.shitu.epathmap.EpathMapSDK;
import com.brilenor.shitu.epathmap.R;
import com.brilenor.shitu.epathmap.model.parse.CarCheck;
import com.brilenor.shitu.epathmap.model.parse.Project;
import com.brilenor.shitu.epathmap.service.NavigationData;
import com.brilenor.shitu.epathmap.service.RouteGuide;
import com.brilenor.shitu.epathmap.service.VoiceManager;
import com.brilenor.shitu.epathmap.ui.dialog.FileSelectDialog;
import com.brilenor.shitu.epathmap.ui.widget.CompassVerifyWindow;
import com.brilenor.shitu.epathmap.ui.widget.ConfirmCenterDialog;
import com.brilenor.shitu.epathmap.ui.widget.ConfirmDialog;
import com.brilenor.shitu.epathmap.ui.widget.FindCarDialog;
import com.brilenor.shitu.epathmap.ui.widget.LocationBottomSheet;
import com.brilenor.shitu.epathmap.ui.widget.LocationShareWindow;
import com.brilenor.shitu.epathmap.ui.widget.NavBottomPopup;
import com.brilenor.shitu.epathmap.ui.widget.NavFinishBottomDialog;
import com.brilenor.shitu.epathmap.ui.widget.NavFinishTopPopup;
import com.brilenor.shitu.epathmap.ui.widget.NavPreBottomDialog;
import com.brilenor.shitu.epathmap.ui.widget.NavPreTopDialog;
import com.brilenor.shitu.epathmap.ui.widget.NavTopDialog;
import com.brilenor.shitu.epathmap.ui.widget.ProgressDialogHelper;
import com.brilenor.shitu.epathmap.ui.widget.ShareJoinDialog;
import com.brilenor.shitu.epathmap.ui.widget.ShareMenu;
import com.brilenor.shitu.epathmap.ui.widget.ShareNameDialog;
import com.brilenor.shitu.epathmap.ui.widget.StopCarDialog;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.sails.engine.LocationRegion;
import com.sails.engine.LocationSignalPlayer;
import com.sails.engine.PathRoutingManager;
import com.sails.engine.SAILS;
import com.sails.engine.SAILSMapView;
import com.shitu.location.epathmap.model.bean.DataHolder;
import com.shitu.location.epathmap.model.bean.LocationRegionData;
import com.shitu.location.epathmap.utils.EpUtils;
import com.shitu.location.epathmap.utils.T;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * 地图主界面：加载 map_id 指定的 Project 和它的建筑，搜索、路线预览、导航、到达评价。
 * navStatus 0 空闲，3 路线预览，4 导航中，5 暂停，6 到达。
 */
public class EpathMapActivity extends AppCompatActivity implements NavPreBottomDialog.NavActionListener,
        NavPreBottomDialog.VerticalTransportListener, SensorEventListener {
    /**
     * Static and on the main looper so the listener classes in this package can post to it.
     * Because it is static, clearing it in onDestroy removes posts from every instance of this
     * screen.
     */
    static final Handler mHandler = new Handler(Looper.getMainLooper());
    private static final int REQUEST_SEARCH = 1;
    private static final int REQUEST_POI = 2;
    /**
     * Seconds that a paused navigation waits before it ends on its own.
     */
    private static final int PAUSE_SECONDS = 10;
    /**
     * Milliseconds that BleRestartTimeout waits for Bluetooth to come on.
     */
    private static final long BLE_RESTART_TIMEOUT = 10000L;
    /**
     * Milliseconds between refreshes of the shared location list.
     */
    private static final long SHARE_REFRESH = 5000L;

    Context context;
    SAILS sails;
    SAILSMapView sailsMapView;
    PathRoutingManager pathRoutingManager;
    Project project;
    String mapId;
    /**
     * A region's index in this list is the objectId given to its LocationRegionData, and
     * chooseRegion parses it back. The list must keep its order while search results are out.
     */
    List<LocationRegion> regions = new ArrayList<>();
    /**
     * Null until a search, the car or a group member sets it; cleared when navigation ends.
     */
    LocationRegion targetRegion;
    /**
     * Either a region or PathRoutingManager.MY_LOCATION, which is always compared by identity.
     */
    LocationRegion startRegion;
    /**
     * Cleared at status 0; loadSwitchMarker does nothing while it is null.
     */
    RouteGuide navigationHandler;
    VoiceManager voiceManager;
    /**
     * Each method here that changes this field calls updateNavStatus right after.
     */
    int navStatus;
    /** 0 simulation, 1 walking. */
    int navMode = 1;
    boolean isVolumeOn = true;
    /** AR navigation: the camera view with the direction hint. */
    boolean isPreview;
    /**
     * startGuidance does nothing until this is true.
     */
    boolean isRouteSuccess;
    boolean isFirstGotoNextFloor = true;
    /**
     * Metres shown on the arrival dialog, followed by the meter string.
     */
    int totalDistance;
    String totalTime;
    int currentDistance;
    double userNavigatingZoom;
    float arNavigationZoomLevel = 20F;
    /**
     * Seconds left before a paused navigation ends, counted down once a second.
     */
    int pauseSeconds;
    /**
     * A single runnable field lets pauseNavigation cancel an earlier countdown with
     * removeCallbacks.
     */
    private final Runnable countDownTask = this::countDown;

    View rootView;
    View rlBottom;
    View cameraView;
    ImageView ivDirectionHint;
    View accessibilityLayout;
    TextView accessibilityText;
    NavPreTopDialog navPreTopDialog;
    NavPreBottomDialog navPreBottomDialog;
    NavTopDialog navTopDialog;
    NavBottomPopup navBottomNewDialog;
    NavFinishTopPopup navFinishTopPopup;
    NavFinishBottomDialog navFinishBottomDialog;
    LocationBottomSheet myLocationDialog;
    ConfirmDialog confirmDialog;
    ConfirmCenterDialog confirmCenterDialog;
    ProgressDialogHelper progressDialogRestartBle;
    CompassVerifyWindow compassVerifyWindow;
    /** The 30-degree sectors that the phone has been turned through since the compass opened. */
    final List<Integer> coveredAngles = new ArrayList<>();
    StopCarDialog stopCarDialog;
    FindCarDialog findCarDialog;
    /**
     * The parking record being shown or written; parkHere, goToCar and stopParking all need it
     * set.
     */
    CarCheck carCheck;
    ShareMenu shareMenu;
    LocationShareWindow locationShareWindow;
    /**
     * This device's row in the current group. refreshGroup re-saves it, and leaveGroup marks it
     * inactive.
     */
    ParseObject myShare;
    /**
     * Code of the joined group; showGroup does nothing while it is null.
     */
    String groupId;

    View llPlayback;
    View llSetParam;
    View swipeLayout;
    TextView tvSelectContent;
    SeekBar sbPlayProgress;
    TextView tvUsedTime;
    TextView tvOther;
    LocationSignalPlayer player;

    /**
     * When Bluetooth reports it is on while the restart progress is showing, the receiver ends the
     * wait early and starts locating. BleRestartTimeout then finds the progress gone and does
     * nothing.
     */
    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON
                    && progressDialogRestartBle != null && progressDialogRestartBle.isShowing()) {
                progressDialogRestartBle.dismiss();
                sails.startLocatingEngine();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // Parse must be set up before the queries below; later calls skip the one-time set-up.
        EpathMapSDK.init(this);
        setContentView(R.layout.activity_epath_map);
        rootView = findViewById(R.id.rl_root);
        rlBottom = findViewById(R.id.rl_bottom);
        cameraView = findViewById(R.id.v_camera);
        ivDirectionHint = findViewById(R.id.iv_direction_hint);
        accessibilityLayout = findViewById(R.id.ll_accessibility);
        accessibilityText = findViewById(R.id.tv_accessibility_text);
        findViewById(R.id.tv_accessibility_close).setOnClickListener(new AccessibilityCloseListener(this));
        // The search button picks the target; the preview's own buttons can pick either end.
        findViewById(R.id.tv_search).setOnClickListener(v -> openSearch("target"));
        findViewById(R.id.tv_park).setOnClickListener(v -> parkOrFindCar());
        findViewById(R.id.tv_footprint).setOnClickListener(v -> EpFootprintActivity.start(this, mapId));
        findViewById(R.id.tv_compass).setOnClickListener(v -> showCompass());
        // The join dialog's result goes to askName with a code, so joining never creates a new
        // group.
        findViewById(R.id.tv_join).setOnClickListener(v -> new ShareJoinDialog(this, this::askName, null).show());
        // The playback panel shows before a recording is chosen; RecordingSelectListener handles
        // the choice.
        findViewById(R.id.tv_playback).setOnClickListener(v -> {
            llPlayback.setVisibility(View.VISIBLE);
            new FileSelectDialog(this, new RecordingSelectListener(this)).show();
        });
        llPlayback = findViewById(R.id.ll_playback);
        llSetParam = findViewById(R.id.ll_set_param);
        swipeLayout = findViewById(R.id.swipe_layout);
        tvSelectContent = findViewById(R.id.tv_select_content);
        sbPlayProgress = findViewById(R.id.sb_play_progress);
        tvUsedTime = findViewById(R.id.tv_used_time);
        tvOther = findViewById(R.id.tv_other);
        // Registered here and unregistered in onDestroy.
        registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        sails = new SAILS(this);
        sailsMapView = new SAILSMapView(this, sails);
        ((FrameLayout) findViewById(R.id.fl_map)).addView(sailsMapView);
        pathRoutingManager = sailsMapView.getRoutingManager();
        // Route updates and location changes are handled by listener classes in this package,
        // which call back into this activity's package-private members.
        pathRoutingManager.setOnRoutingUpdateListener(new RouteUpdateListener(this));
        sails.setOnLocationChangeListener(new LocationChangeListener(this));
        voiceManager = new VoiceManager(this);

        navPreTopDialog = new NavPreTopDialog(this, v -> openSearch("start"), v -> openSearch("target"),
                v -> endNavigation(), v -> exchangeRegions());
        navPreBottomDialog = new NavPreBottomDialog(this, this, this);
        navTopDialog = new NavTopDialog(this);
        // Signal status goes straight to the navigation top bar, even while the bar is hidden.
        sails.setOnSignalStatusListener(navTopDialog::updateSignalStatus);
        navBottomNewDialog = new NavBottomPopup(this, v -> pauseNavigation(), v -> continueNavigation());
        navFinishTopPopup = new NavFinishTopPopup(this);
        navFinishBottomDialog = new NavFinishBottomDialog(this, v -> endNavigation(), v -> {
            updateFeedBack(true);
            endNavigation();
        });
        // The sheet starts with the locating text. Its buttons share the position or start a new
        // group, because askName(null) creates one.
        myLocationDialog = new LocationBottomSheet(this, findViewById(R.id.ll_location_sheet),
                getString(R.string.epath_locating), v -> shareMyLocation(), v -> askName(null));

        mapId = getIntent().getStringExtra("map_id");
        // The Project loads in the background, and the regions, zoom and locating wait for it. A
        // failed load shows a toast and leaves the map empty.
        ParseQuery.getQuery(Project.class).getInBackground(mapId, (p, e) -> {
            if (e != null) {
                T.showShort(R.string.epath_map_load_failed);
                return;
            }
            project = p;
            loadBuilding(p.getString("buildingId"));
        });
    }

    /** Loads the SAILS building that the Project names and starts locating. */
    void loadBuilding(String buildingId) {
        // If the building fails to load, the method stops here and locating never starts.
        if (!sails.loadBuilding(buildingId)) {
            T.showShort(R.string.epath_map_load_failed);
            return;
        }
        regions = sails.getLocationRegionList(null);
        ArrayList<LocationRegionData> data = new ArrayList<>();
        for (int i = 0; i < regions.size(); i++) {
            LocationRegion r = regions.get(i);
            // The index i is stored as the objectId, so a chosen result maps back to the same
            // LocationRegion.
            data.add(new LocationRegionData(r.label, String.valueOf(i), r.getFloorNumber(), r.getFloorName(),
                    r.getCenterLongitude(), r.getCenterLatitude(), r.subtype, true));
        }
        // Search screens read the regions from this shared holder.
        DataHolder.getInstance().setLocationRegions(data);
        // The project's navigation zoom is also the zoom the map starts at.
        userNavigatingZoom = project.getNavigationZoom();
        sailsMapView.setAnimationToZoom((float) userNavigatingZoom);
        sailsMapView.setAnimatingToRotationAngle((float) project.getAngle());
        // Fits the map around every region's centre, using the map view's current width.
        sailsMapView.autoSetMapZoomAndView(allNodes(), sailsMapView.getWidth());
        startLocating();
        myLocationDialog.show();
    }

    /** Locating needs Bluetooth: when it is off, it is restarted first, with a BleRestartTimeout. */
    void startLocating() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With no adapter, or with one that is already on, locating starts at once.
        if (adapter == null || adapter.isEnabled()) {
            sails.startLocatingEngine();
            return;
        }
        // Otherwise Bluetooth is switched on and locating waits. Whichever comes first, the
        // receiver seeing STATE_ON or the 10-second timeout, dismisses the progress and starts
        // locating.
        progressDialogRestartBle = new ProgressDialogHelper(this, getString(R.string.epath_restarting_ble), false);
        progressDialogRestartBle.show();
        adapter.enable();
        mHandler.postDelayed(new BleRestartTimeout(this), BLE_RESTART_TIMEOUT);
    }

    private List<SAILS.GeoNode> allNodes() {
        List<SAILS.GeoNode> nodes = new ArrayList<>();
        for (LocationRegion r : regions) {
            nodes.add(new SAILS.GeoNode(r.getCenterLongitude(), r.getCenterLatitude()));
        }
        return nodes;
    }

    void openSearch(String type) {
        startActivityForResult(EpSearchActivity.createIntent(this, mapId, type), REQUEST_SEARCH);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or empty result is ignored, and start and target stay as they were.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        // "start" or "target". It is carried through search and the POI list, so the choice lands
        // on the right end.
        String type = data.getStringExtra("type");
        if (requestCode == REQUEST_SEARCH) {
            ArrayList<LocationRegionData> hits = data.getParcelableArrayListExtra("result_search_result");
            // One hit is used directly. Zero or several go to the POI list to choose from, along
            // with the searched text.
            if (hits.size() == 1) {
                chooseRegion(type, hits.get(0));
            } else {
                startActivityForResult(new Intent(this, EpPoiMoreActivity.class)
                        .putExtra("search_type", type)
                        .putExtra("floor_name", data.getStringExtra("result_search_content"))
                        .putParcelableArrayListExtra("list_str", hits), REQUEST_POI);
            }
        } else if (requestCode == REQUEST_POI) {
            chooseRegion(type, data.getParcelableExtra("result_select_region"));
        }
    }

    /** The chosen region becomes the start or the target, and the route preview starts. */
    void chooseRegion(String type, LocationRegionData data) {
        // objectId holds the index set in loadBuilding, so "12" picks regions.get(12).
        LocationRegion region = regions.get(Integer.parseInt(data.getObjectId()));
        if ("start".equals(type)) {
            startRegion = region;
        } else {
            targetRegion = region;
        }
        // If no start has been chosen, the route begins at the user's position.
        if (startRegion == null) {
            startRegion = PathRoutingManager.MY_LOCATION;
        }
        // Picking only a start waits for a target before the preview opens.
        if (targetRegion != null) {
            startPreview();
        }
    }

    void startPreview() {
        // Status 3 is shown first; then both ends go to the routing manager and its handler is
        // enabled.
        navStatus = 3;
        updateNavStatus();
        pathRoutingManager.setStartRegion(startRegion);
        pathRoutingManager.setTargetRegion(targetRegion);
        pathRoutingManager.enableHandler();
        if (startRegion == PathRoutingManager.MY_LOCATION && !isLocationFix()) {
            // Without a position the user picks the start by hand.
            confirmCenterDialog = new ConfirmCenterDialog(this, null, targetRegion.label, getString(R.string.epath_no_location));
            confirmCenterDialog.setStartRegionListener(v -> {
                confirmCenterDialog.dismiss();
                openSearch("start");
            });
            confirmCenterDialog.setTargetRegionListener(v -> {
                confirmCenterDialog.dismiss();
                openSearch("target");
            });
            confirmCenterDialog.show();
        }
    }

    void exchangeRegions() {
        // When the start is the user's position, nothing is swapped and the preview stays as it
        // is.
        if (startRegion == PathRoutingManager.MY_LOCATION) {
            return;
        }
        LocationRegion start = startRegion;
        startRegion = targetRegion;
        targetRegion = start;
        startPreview();
    }

    void endNavigation() {
        // Status 0 makes updateNavStatus clear markers, both ends and the navigation handler.
        navStatus = 0;
        updateNavStatus();
    }

    @Override
    public void onNavigationClick() {
        // Walking mode without the camera. The AR click differs only by turning on the camera;
        // simulation differs only in its mode.
        startGuidance(1, false);
    }

    @Override
    public void onArNavigationClick() {
        startGuidance(1, true);
    }

    @Override
    public void onSimulationClick() {
        startGuidance(0, false);
    }

    @Override
    public void onEscalatorSelected() {
        // The handler is enabled again after the mode changes, so the new vertical transport takes
        // effect.
        pathRoutingManager.setRouteMode(PathRoutingManager.ROUTE_MODE_ESCALATOR);
        pathRoutingManager.enableHandler();
    }

    @Override
    public void onElevatorSelected() {
        pathRoutingManager.setRouteMode(PathRoutingManager.ROUTE_MODE_ELEVATOR);
        pathRoutingManager.enableHandler();
    }

    void startGuidance(int mode, boolean ar) {
        // Without a route nothing starts and the preview stays.
        if (!isRouteSuccess) {
            return;
        }
        navMode = mode;
        isPreview = ar;
        // Reset so that the first floor change of this trip is treated as the first again.
        isFirstGotoNextFloor = true;
        navStatus = 4;
        updateNavStatus();
        // Only simulation is started here; walking mode needs nothing more.
        if (navMode == 0) {
            pathRoutingManager.startSimulation();
        }
    }

    void pauseNavigation() {
        navStatus = 5;
        // Starts at 10 seconds. Any earlier countdown is cancelled before the first tick, so
        // pressing pause twice does not tick twice as fast.
        pauseSeconds = PAUSE_SECONDS;
        updateNavStatus();
        mHandler.removeCallbacks(countDownTask);
        mHandler.postDelayed(countDownTask, 1000);
    }

    private void countDown() {
        // Resuming or ending navigation stops the ticks, because the status is then no longer 5.
        if (navStatus != 5) {
            return;
        }
        pauseSeconds--;
        // Ten one-second ticks: the counts 9 down to 1 are shown, and the tenth tick ends the
        // navigation.
        if (pauseSeconds <= 0) {
            endNavigation();
        } else {
            navBottomNewDialog.showContinueWithCountdown(String.valueOf(pauseSeconds));
            mHandler.postDelayed(countDownTask, 1000);
        }
    }

    void continueNavigation() {
        // A pending countdown tick still runs once, but it exits because the status is 4.
        navStatus = 4;
        updateNavStatus();
    }

    /** Shows the dialogs of the current navStatus and hides the others. */
    void updateNavStatus() {
        // Each state first hides what belongs to the others, so any change leaves only one set of
        // dialogs visible.
        if (navStatus != 3) {
            navPreTopDialog.dismiss();
            navPreBottomDialog.reset();
        }
        // States 4 and 5 share the navigation bars. Leaving both also turns off AR and hides the
        // accessibility panel.
        if (navStatus != 4 && navStatus != 5) {
            navTopDialog.dismiss();
            navTopDialog.setElevatorVisible(false);
            navBottomNewDialog.dismiss();
            hideAccessbilityNavigation();
            isPreview = false;
            cameraView.setVisibility(View.GONE);
            ivDirectionHint.setVisibility(View.GONE);
        }
        if (navStatus != 6) {
            navFinishTopPopup.dismiss();
            navFinishBottomDialog.dismiss();
        }
        switch (navStatus) {
            case 0:
                // Back to idle: routing stops, both ends clear, the bottom bar moves back into
                // place and the map stops following the phone.
                pathRoutingManager.disableHandler();
                sailsMapView.clearMarkers();
                navigationHandler = null;
                startRegion = null;
                targetRegion = null;
                rlBottom.setTranslationY(0);
                sailsMapView.setMode(SAILSMapView.GENERAL);
                myLocationDialog.show();
                break;
            case 3:
                myLocationDialog.hide();
                navPreTopDialog.showAt(rootView);
                // The user's position shows its floor only when there is a fix; otherwise the
                // floor text is empty.
                if (startRegion == PathRoutingManager.MY_LOCATION) {
                    navPreTopDialog.setStartRegionName(getString(R.string.epath_my_location));
                    navPreTopDialog.setStartFloorText(isLocationFix() ? sails.getFloorDescription(sails.getFloor()) : "");
                } else {
                    navPreTopDialog.setStartRegion(startRegion);
                }
                navPreTopDialog.setTargetRegion(targetRegion);
                navPreBottomDialog.setBournText(targetRegion.label);
                // The hint shows unless the start is the user's position and there is no fix.
                navPreBottomDialog.setHintVisible(startRegion != PathRoutingManager.MY_LOCATION || isLocationFix());
                navPreBottomDialog.showAt(rootView);
                break;
            case 4:
                navTopDialog.showAt(rootView);
                navBottomNewDialog.show(rootView);
                navBottomNewDialog.showFinishButton();
                navBottomNewDialog.setDestination(targetRegion.label, targetRegion.getFloorDescription());
                // The map centres on the position and turns with the phone's heading.
                sailsMapView.setMode(SAILSMapView.LOCATION_CENTER_LOCK | SAILSMapView.FOLLOW_PHONE_HEADING);
                cameraView.setVisibility(isPreview ? View.VISIBLE : View.GONE);
                ivDirectionHint.setVisibility(isPreview ? View.VISIBLE : View.GONE);
                break;
            case 5:
                // Pausing keeps the navigation dialogs and shows the countdown at once from
                // pauseSeconds, before the first tick.
                navBottomNewDialog.showContinueWithCountdown(String.valueOf(pauseSeconds));
                break;
            case 6:
                // Arrival stops routing but keeps start and target, so the dialog can name them
                // until status 0 clears them.
                pathRoutingManager.disableHandler();
                navFinishTopPopup.show(rootView);
                navFinishBottomDialog.setStartLocation(startRegion == PathRoutingManager.MY_LOCATION
                        ? getString(R.string.epath_my_location) : startRegion.label);
                navFinishBottomDialog.setEndLocation(targetRegion.label);
                navFinishBottomDialog.setDistanceAndMinutes(totalDistance + getString(R.string.epath_meter), totalTime);
                navFinishBottomDialog.show();
                break;
        }
    }

    boolean isLocationFix() {
        return sails.isLocationFix();
    }

    int getRegionFloorNumber(LocationRegion region) {
        // For MY_LOCATION the located floor number is used; any other region gives its own floor.
        return region == PathRoutingManager.MY_LOCATION ? sails.getFloorNumber() : region.getFloorNumber();
    }

    double getZoomLevel() {
        return sailsMapView.getZoomLevel();
    }

    /** Whether the route changes floor; the preview shows the matching hint. */
    boolean isMultiBuildingFloor() {
        // Besides the comparison, every call also shows the preview hint and sets its floor text
        // and multi-floor flag.
        boolean multiFloor = getRegionFloorNumber(startRegion) != targetRegion.getFloorNumber();
        navPreBottomDialog.setHintVisible(true);
        navPreBottomDialog.setFloorText(targetRegion.getFloorDescription());
        navPreBottomDialog.setMultiFloor(multiFloor);
        return multiFloor;
    }

    /** Markers where the route leaves a floor and where it arrives on one. */
    void loadSwitchMarker() {
        // Old markers are cleared first, so markers of an earlier route never remain.
        sailsMapView.clearMarkers();
        if (navigationHandler == null) {
            return;
        }
        // Walks every floor, adding markers for that floor's steps and for the steps that transfer
        // to another floor.
        for (String floorName : sails.getFloorNameList()) {
            int floor = sails.getFloorNumber(floorName);
            for (NavigationData step : navigationHandler.getStepsOnFloor(floor)) {
                sailsMapView.addMarker(step.getGeoNode());
            }
            for (NavigationData step : navigationHandler.getTransferSteps(sails, floor)) {
                sailsMapView.addMarker(step.getGeoNode());
            }
        }
    }

    /** The AR direction hint follows the step's direction. */
    void setIvDerectionHint(NavigationData data) {
        int icon;
        // Code 5, and any code not listed, shows the straight icon.
        switch (data.getNaviDirection()) {
            case 1:
                icon = R.drawable.ico_direction_left;
                break;
            case 2:
                icon = R.drawable.ico_direction_right;
                break;
            case 3:
                icon = R.drawable.ico_direction_straight_left;
                break;
            case 4:
                icon = R.drawable.ico_direction_straight_right;
                break;
            case 6:
                icon = R.drawable.ic_pt_ft_arrows_up;
                break;
            case 7:
                icon = R.drawable.ic_pt_ft_arrows_down;
                break;
            case 8:
                icon = R.drawable.ico_direction_left_behind;
                break;
            case 9:
                icon = R.drawable.ico_direction_right_behind;
                break;
            default:
                icon = R.drawable.ico_direction_straight;
        }
        ivDirectionHint.setImageResource(icon);
        // The hint is made visible on every call, whatever the AR state.
        ivDirectionHint.setVisibility(View.VISIBLE);
    }

    /** In AR navigation the camera gives way to the map at a floor change. */
    void doArMapExpand(NavigationData data) {
        if (isPreview) {
            // A step with a target floor counts as a floor change; the camera returns on the next
            // step that has none.
            boolean floorChange = data.getToFloor() != null;
            cameraView.setVisibility(floorChange ? View.GONE : View.VISIBLE);
        }
    }

    /** With accessibility on, the instruction is also shown as text in its own panel. */
    void showAccessbilityText(NavigationData data) {
        AccessibilityManager manager = (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);
        // Shown only when an accessibility service is on and the step has text; otherwise the
        // panel keeps its last state.
        if (manager.isEnabled() && data.getNavigationText() != null) {
            accessibilityText.setText(data.getNavigationText());
            accessibilityLayout.setVisibility(View.VISIBLE);
            // Also announced, so a screen reader speaks it without focus moving to the panel.
            accessibilityText.announceForAccessibility(data.getNavigationText());
        }
    }

    void hideAccessbilityNavigation() {
        accessibilityLayout.setVisibility(View.GONE);
    }

    /** The floor-change panel for a step that changes floor. */
    void showFloorPhoto(NavigationData data) {
        // Only a step that goes up or down to a named floor shows the panel; any other step hides
        // the elevator part.
        if (data.getToFloor() == null || (data.getNaviDirection() != NavigationData.DIRECTION_UPSTAIRS && data.getNaviDirection() != NavigationData.DIRECTION_DOWNSTAIRS)) {
            navTopDialog.setElevatorVisible(false);
            return;
        }
        // toFloor holds a floor number as text. It is turned into a floor name, then into the
        // short label.
        navTopDialog.setArrowInfo(null, data.getNaviDirection() == NavigationData.DIRECTION_UPSTAIRS,
                convertFloorName(sails.getFloorName(Integer.parseInt(data.getToFloor()))));
    }

    /** A floor name as people read it, e.g. "2F" gives "2". */
    String convertFloorName(String floorName) {
        // Only a trailing f or F is removed, so "B1" stays "B1"; null gives an empty string.
        return floorName == null ? "" : floorName.replaceAll("(?i)f$", "");
    }

    void vibrate() {
        ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(400);
    }

    /** The region nearest the position on its floor, or null without a fix. */
    String getNearestLocationRegion() {
        if (!sails.isLocationFix()) {
            return null;
        }
        // Only regions on the current floor are compared.
        LocationRegion nearest = nearestRegion(sails.getLongitude(), sails.getLatitude(), sails.getFloor());
        return nearest == null ? null : nearest.label;
    }

    /** Saves the navigation's rating; without a rating only the trip is recorded. */
    void updateFeedBack(boolean rated) {
        // Each call saves a new Feedback row.
        ParseObject feedback = new ParseObject("Feedback");
        feedback.put("deviceId", EpUtils.getDeviceID());
        feedback.put("project", project);
        // Start and end come from the arrival dialog; each is empty text when the dialog has none.
        feedback.put("start", navFinishBottomDialog.getStartLocation() == null ? "" : navFinishBottomDialog.getStartLocation());
        feedback.put("end", navFinishBottomDialog.getEndLocation() == null ? "" : navFinishBottomDialog.getEndLocation());
        if (rated) {
            feedback.put("score", navFinishBottomDialog.getScore());
            // Copied into a plain list before it is stored.
            feedback.put("comments", new ArrayList<Object>(navFinishBottomDialog.getSelectedComments()));
            feedback.put("content", navFinishBottomDialog.getContent());
        }
        feedback.saveInBackground(e -> {
            // Only a successful save is reported; a failed one shows nothing.
            if (e == null) {
                T.showShort(R.string.epath_feedback_thanks);
            }
        });
    }

    /** The region nearest a point on a floor. */
    LocationRegion nearestRegion(double lon, double lat, String floorName) {
        LocationRegion nearest = null;
        // Compares the map distance between the point and each region's centre. The first region
        // wins a tie, and a floor with no regions gives null.
        double best = Double.MAX_VALUE;
        for (LocationRegion r : sails.getLocationRegionList(floorName)) {
            double d = sails.getMapDistanceByLngLat(lon, lat, r.getCenterLongitude(), r.getCenterLatitude());
            if (d < best) {
                best = d;
                nearest = r;
            }
        }
        return nearest;
    }

    private ParseQuery<CarCheck> openCarCheckQuery() {
        // An open record is one for this device and this project that is not finished.
        return ParseQuery.getQuery(CarCheck.class)
                .whereEqualTo(CarCheck.deviceId, EpUtils.getDeviceID())
                .whereEqualTo(CarCheck.project, project)
                .whereEqualTo(CarCheck.isFinish, false);
    }

    /** An open parking record shows where the car is; without one, the car is parked here. */
    void parkOrFindCar() {
        openCarCheckQuery().getFirstInBackground((record, e) -> {
            // The first matching open record is used. A null record leads to the branches below.
            if (record != null) {
                carCheck = record;
                findCarDialog = new FindCarDialog(this, record, v -> goToCar(), v -> stopParking());
                findCarDialog.show();
            } else if (!isLocationFix()) {
                T.showShort(R.string.epath_no_position);
            } else {
                // The new record gets the keys that openCarCheckQuery matches, so this car is
                // found on the next press.
                carCheck = new CarCheck();
                carCheck.put(CarCheck.deviceId, EpUtils.getDeviceID());
                carCheck.put(CarCheck.project, project);
                carCheck.put(CarCheck.isFinish, false);
                parkHere();
            }
        });
    }

    /** Saves the position in the parking record and shows it. */
    void parkHere() {
        // Checked again because the parking dialog's button calls this later as well.
        if (!isLocationFix()) {
            T.showShort(R.string.epath_no_position);
            return;
        }
        String region = getNearestLocationRegion();
        // ParseGeoPoint takes the latitude first, unlike the map calls, which take the longitude
        // first.
        carCheck.put(CarCheck.location, new ParseGeoPoint(sails.getLatitude(), sails.getLongitude()));
        // goToCar later passes this floor name back to nearestRegion.
        carCheck.put(CarCheck.floor, sails.getFloor());
        carCheck.put(CarCheck.regionName, region);
        carCheck.saveInBackground(e -> {
            if (e != null) {
                T.showShort(e.getMessage());
            } else if (stopCarDialog == null) {
                stopCarDialog = new StopCarDialog(this, region, sails.getFloor(), "0", v -> parkHere());
                stopCarDialog.showParkingSuccess();
                stopCarDialog.show();
            } else {
                stopCarDialog.setFloor(sails.getFloor());
                stopCarDialog.setRegion(region);
                stopCarDialog.refreshTime();
                stopCarDialog.show();
            }
        });
    }

    /** The region by the car becomes the target. */
    void goToCar() {
        findCarDialog.dismiss();
        ParseGeoPoint car = carCheck.getLocation();
        // The target is the region nearest the parked point on the parked floor, and the trip
        // starts from the user's position.
        targetRegion = nearestRegion(car.getLongitude(), car.getLatitude(), carCheck.getFloor());
        startRegion = PathRoutingManager.MY_LOCATION;
        startPreview();
    }

    void stopParking() {
        findCarDialog.dismiss();
        // A finished record no longer matches openCarCheckQuery, so the next press of the park
        // button parks again.
        carCheck.put(CarCheck.isFinish, true);
        carCheck.saveInBackground(e -> T.showShort(e == null ? R.string.epath_parking_stopped : R.string.epath_network_error));
    }

    void shareMyLocation() {
        if (!isLocationFix()) {
            T.showShort(R.string.epath_no_position);
            return;
        }
        String nearest = getNearestLocationRegion();
        // Falls back to the locating text when no region is found on the floor.
        String title = getString(R.string.epath_my_location_share, nearest == null ? getString(R.string.epath_locating) : nearest);
        shareMenu = new ShareMenu(this, title, title, "", "myLocation", v -> { });
        shareMenu.show(rootView);
    }

    /** Asks the name shown to the group, then joins it; a null code starts a new group. */
    void askName(String code) {
        // The device model is offered as the default name.
        new ShareNameDialog(this, android.os.Build.MODEL, new ShareNameDialog.NameDialogListener() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onConfirm(String name) {
                // A new group gets a random code from 1000 to 9999, always four digits. A joined
                // group keeps the code it was given.
                joinGroup(code == null ? String.valueOf(1000 + new Random().nextInt(9000)) : code, name, code == null);
            }
        }).show();
    }

    /** Saves this device's row in the group and lists the group; a new group is shared first. */
    void joinGroup(String code, String name, boolean created) {
        groupId = code;
        // Each join saves a new row for this device.
        myShare = new ParseObject("LocationShare");
        myShare.put("groupId", code);
        myShare.put("deviceId", EpUtils.getDeviceID());
        myShare.put("name", name);
        myShare.put("active", true);
        // Position is added only with a fix, so a row may have no location.
        putMyPosition();
        myShare.saveInBackground(e -> {
            if (e != null) {
                T.showShort(R.string.epath_network_error);
                return;
            }
            // A new group shares its code first; the share menu's callback then opens showGroup.
            if (created) {
                shareGroupCode();
            } else {
                showGroup();
            }
        });
    }

    private void shareGroupCode() {
        // The code goes into the share title so others can enter it.
        String title = getString(R.string.epath_loc_share_title, groupId);
        shareMenu = new ShareMenu(this, title, title, "", "locShare", v -> showGroup());
        shareMenu.show(rootView);
    }

    private void putMyPosition() {
        if (isLocationFix()) {
            myShare.put("location", new ParseGeoPoint(sails.getLatitude(), sails.getLongitude()));
            myShare.put("floor", sails.getFloor());
        }
    }

    void showGroup() {
        // Opens at most one window, and only once a group exists.
        if (locationShareWindow != null || groupId == null) {
            return;
        }
        locationShareWindow = new LocationShareWindow(this, new ArrayList<>(), v -> leaveGroup(),
                v -> shareGroupCode(), data -> {
                    // Tapping a member routes from the user's position to the region nearest that
                    // member.
                    targetRegion = nearestRegion(data.getLongitude(), data.getLatitude(), data.getFloorName());
                    startRegion = PathRoutingManager.MY_LOCATION;
                    startPreview();
                });
        locationShareWindow.show(rootView);
        refreshGroup();
    }

    /** Lists the group's rows while the window is open, every few seconds. */
    void refreshGroup() {
        // leaveGroup sets the window to null, which ends this chain on its next run.
        if (locationShareWindow == null) {
            return;
        }
        putMyPosition();
        // This device's row is saved again each round so the others see its latest position.
        myShare.saveInBackground();
        ParseQuery.getQuery("LocationShare").whereEqualTo("groupId", groupId).findInBackground((rows, e) -> {
            // A reply that arrives after the window has closed is dropped.
            if (e != null || locationShareWindow == null) {
                return;
            }
            ArrayList<LocationRegionData> people = new ArrayList<>();
            for (ParseObject row : rows) {
                ParseGeoPoint at = row.getParseGeoPoint("location");
                String floor = row.getString("floor");
                // A row without a location is placed at 0, 0. The active flag separates members
                // who left.
                people.add(new LocationRegionData(row.getString("name"), row.getObjectId(), sails.getFloorNumber(floor), floor,
                        at == null ? 0 : at.getLongitude(), at == null ? 0 : at.getLatitude(), null, row.getBoolean("active")));
            }
            locationShareWindow.updateLocations(people);
        });
        // Posts itself again every 5 seconds; onDestroy removes the post.
        mHandler.postDelayed(this::refreshGroup, SHARE_REFRESH);
    }

    void leaveGroup() {
        locationShareWindow.dismiss();
        locationShareWindow = null;
        // The row stays, marked inactive for the others.
        myShare.put("active", false);
        myShare.saveInBackground();
    }

    void showCompass() {
        // The sensor listener is registered once, with the first window, and stays until
        // onDestroy.
        if (compassVerifyWindow == null) {
            compassVerifyWindow = new CompassVerifyWindow(this);
            SensorManager sensors = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            sensors.registerListener(this, sensors.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_UI);
        }
        // Each opening starts with no sectors covered.
        coveredAngles.clear();
        compassVerifyWindow.show(rootView, 0);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float heading = event.values[0];
        // Truncation and integer division give the sector start, so 47.9 becomes 47 and then 30.
        // Headings from 0 to 359 fall into 12 sectors, 0 to 330.
        int sector = (int) heading / 30 * 30;
        // Each sector is listed once, in the order it was first reached.
        if (!coveredAngles.contains(sector)) {
            coveredAngles.add(sector);
        }
        // The dial is north-up, so south is always at the bottom and the heading line turns.
        compassVerifyWindow.updateCompass(180, heading, coveredAngles);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /** Plays a downloaded recording: it moves the position; PlaybackProgressListener shows progress. */
    void initPlayerEngine(byte[] recording) {
        // An earlier recording is stopped so that two recordings never move the position at once.
        if (player != null) {
            player.stop();
        }
        player = new LocationSignalPlayer(sails, recording, new PlaybackProgressListener(this));
        player.play();
    }

    @Override
    public void onBackPressed() {
        // While navigating or paused, back builds a ConfirmDialog whose positive button ends
        // navigation. In preview or on arrival, it ends navigation directly. Only when idle does
        // it leave the screen.
        if (navStatus == 4 || navStatus == 5) {
            confirmDialog = new ConfirmDialog(this, getString(R.string.epath_end_navigation_confirm),
                    (d, w) -> endNavigation(), (d, w) -> d.dismiss());
        } else if (navStatus != 0) {
            endNavigation();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Undoes what onCreate and later calls started: the receiver, sensor, playback, routing,
        // locating and speech.
        unregisterReceiver(bluetoothReceiver);
        ((SensorManager) getSystemService(Context.SENSOR_SERVICE)).unregisterListener(this);
        if (player != null) {
            player.stop();
        }
        pathRoutingManager.disableHandler();
        sails.stopLocatingEngine();
        voiceManager.shutdown();
        // Clears every pending post on the shared handler, including the countdown, the group
        // refresh and the Bluetooth timeout.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
