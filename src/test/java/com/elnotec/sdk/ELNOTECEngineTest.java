package com.elnotec.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.elnotec.sdk.actions.ActionManager;
import com.elnotec.sdk.actions.ActionTriggerEvent;
import com.elnotec.sdk.engine.EngineConfig;
import com.elnotec.sdk.external.ROXConsts;
import com.elnotec.sdk.logging.EventLogger2;
import com.elnotec.sdk.messages.ROXEventInfo;
import com.elnotec.system.classes.ELNOTECStatusCallback;
import com.elnotec.system.regions.RangingManager;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.BeaconService;
import standin.StandInServer;
import testsupport.Await;

@RunWith(RobolectricTestRunner.class)
public class ELNOTECEngineTest {

    private static final String APP_ID = "jc-proximity";
    private static final String BEACON_UUID = "F7826DA6-4FA2-4E98-8024-BC5B71E0893E";

    private Application app;
    private BeaconService service;
    private final List<String> heard = new ArrayList<String>();
    private final List<ROXEventInfo> events = new ArrayList<ROXEventInfo>();

    private final ELNOTECEngineListener listener = new ELNOTECEngineListener() {
        @Override
        public void onELNOTECEngineStarted() {
            heard.add("started");
        }

        @Override
        public void onELNOTECEngineStopped() {
            heard.add("stopped");
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        service = StandInServer.start().service(BeaconService.class);
        service.refusedWebhooks.clear();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        // the app's launcher activity, which the engine falls back to for notifications
        ComponentName launcher = new ComponentName(app, "com.garrotor.droid.journalcourier.v2.SplashActivity");
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, main);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add((ROXEventInfo) intent.getSerializableExtra(ROXConsts.EXTRA_EVENT_DATA));
            }
        }, new IntentFilter(ROXConsts.ELNOTEC_EVENT_ACTION));
    }

    @After
    public void tearDown() {
        if (ELNOTECEngine.isELNOTECEngineRunning()) {
            ELNOTECEngine.stop();
        }
    }

    /** Starts the engine as the app does; Android's part (creating and binding the service) is done here. */
    private void startEngine(HashMap<String, Object> options) throws Exception {
        ServiceController<ELNOTECService> controller = Robolectric.buildService(ELNOTECService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ELNOTECService.class),
                new ServiceBinder(controller.get()));
        int registered = service.registrations.size();
        // the services the app started when it was created are not the engine's
        shadowOf(app).clearStartedServices();
        ELNOTECEngine.startEngineWithOptions(app, APP_ID, options, listener);
        controller.withIntent(shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        idle(Duration.ofSeconds(3));
        Await.until("registration", () -> service.registrations.size() > registered);
        idle(Duration.ofSeconds(1));
    }

    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** A GPS fix as the host's location manager reports it. */
    private void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10f);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the engine and lets a fix south of the newsroom bring the nearby signals. */
    private void startNearTheNewsroom() throws Exception {
        startEngine(new HashMap<String, Object>());
        int asked = service.nearbyRequests.size();
        fix(46.0450, 14.5000);
        Await.until("nearby", () -> service.nearbyRequests.size() > asked
                && RangingManager.getInstance().monitoredRegions.containsKey("GF-NEWSROOM"));
    }

    private List<ROXEventInfo> actionEvents(String actionId) {
        List<ROXEventInfo> found = new ArrayList<ROXEventInfo>();
        for (ROXEventInfo event : events) {
            if (actionId.equals(event.getELNOTECAction().getId())) {
                found.add(event);
            }
        }
        return found;
    }

    /** The front desk beacon in range: the Bluetooth LE scanner reports it from its next scan on. */
    private void readFrontDesk(int rssi) {
        byte[] data = ByteBuffer.allocate(23).put((byte) 0x02).put((byte) 0x15)
                .putLong(UUID.fromString(BEACON_UUID).getMostSignificantBits())
                .putLong(UUID.fromString(BEACON_UUID).getLeastSignificantBits())
                .putShort((short) 100).putShort((short) 1).put((byte) -59).array();
        byte[] record = ByteBuffer.allocate(27).put((byte) 26).put((byte) 0xFF).put((byte) 0x4C).put((byte) 0x00)
                .put(data).array();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(
                adapter.getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(record), rssi,
                SystemClock.elapsedRealtimeNanos()));
        idle(Duration.ofSeconds(10));
    }

    @Test
    public void startRegistersWithTheServiceAndStopEnds() throws Exception {
        HashSet<String> known = new HashSet<String>(service.registrations.keySet());
        startEngine(new HashMap<String, Object>());

        assertTrue(heard.contains("started"));
        assertTrue(ELNOTECEngine.isELNOTECEngineRunning());
        HashSet<String> registered = new HashSet<String>(service.registrations.keySet());
        registered.removeAll(known);
        JSONObject registration = service.registrations.get(registered.iterator().next());
        assertEquals(APP_ID, registration.getString("application_id"));
        assertEquals("15", registration.getJSONObject("device_info").getString("os_version"));
        assertTrue(registration.getJSONObject("device_state").has("battery_level"));
        assertTrue(registration.getBoolean("sdk_location_activated"));

        ELNOTECEngine.stop();
        assertEquals("stopped", heard.get(heard.size() - 1));
        assertFalse(ELNOTECEngine.isELNOTECEngineRunning());
    }

    @Test
    public void locationFixAsksForNearbySignalsAndMonitorsThem() throws Exception {
        startNearTheNewsroom();

        JSONObject request = service.nearbyRequests.get(service.nearbyRequests.size() - 1);
        assertEquals(46.045, request.getJSONObject("loc").getDouble("lat"), 1e-6);
        assertEquals(new HashSet<Object>(Arrays.asList(BEACON_UUID, "GF-NEWSROOM", "GF-PRESS", "BC-FRONT-DESK")),
                RangingManager.getInstance().monitoredRegions.keySet());
    }

    @Test
    public void enteringAndLeavingTheNewsroomFireTheirActions() throws Exception {
        startNearTheNewsroom();

        fix(46.0500, 14.5000);
        Await.until("entry webhook", () -> !hooks("newsroom-entry").isEmpty());
        JSONObject entry = hooks("newsroom-entry").get(0);
        assertEquals("GF-NEWSROOM", entry.getJSONObject("trigger").getString("trigger_id"));
        assertEquals(APP_ID, entry.getString("application_id"));
        ROXEventInfo entered = actionEvents("act-newsroom-entry").get(0);
        assertEquals(ActionTriggerEvent.ENTRY, entered.getELNOTECAction().getTriggerEvent());
        assertEquals("Newsroom", entered.getELNOTECSignal().getName());
        assertTrue(hooks("newsroom-exit").isEmpty());

        fix(46.0450, 14.5000);
        Await.until("exit webhook", () -> !hooks("newsroom-exit").isEmpty());
        assertEquals(ActionTriggerEvent.EXIT,
                actionEvents("act-newsroom-exit").get(0).getELNOTECAction().getTriggerEvent());
    }

    @Test
    public void dwellActionFiresOnlyAfterItsDwellTime() throws Exception {
        startNearTheNewsroom();
        fix(46.0500, 14.5000);
        Await.until("entry webhook", () -> !hooks("newsroom-entry").isEmpty());

        idle(Duration.ofSeconds(299));
        assertTrue(actionEvents("act-newsroom-dwell").isEmpty());
        idle(Duration.ofSeconds(2));
        Await.until("dwell webhook", () -> !hooks("newsroom-dwell").isEmpty());
        assertEquals(1, actionEvents("act-newsroom-dwell").size());
    }

    @Test
    public void beaconReadingFiresTheProximityActionOfItsProximity() throws Exception {
        startNearTheNewsroom();

        readFrontDesk(-62);
        Await.until("proximity webhook", () -> !hooks("desk-near").isEmpty());
        JSONObject near = hooks("desk-near").get(0);
        assertEquals("BC-FRONT-DESK", near.getJSONObject("trigger").getString("trigger_id"));
        assertEquals(ActionTriggerEvent.PROXIMITY,
                actionEvents("act-desk-near").get(0).getELNOTECAction().getTriggerEvent());
        assertTrue(hooks("desk-immediate").isEmpty());
    }

    @Test
    public void eventLogBatchIsUploadedAndThenCleared() throws Exception {
        startNearTheNewsroom();
        fix(46.0500, 14.5000);
        Await.until("entry webhook", () -> !hooks("newsroom-entry").isEmpty());

        // a wifi connection change flushes the log
        connectWifi("\"Newsroom\"", "02:00:00:00:00:02", NetworkInfo.DetailedState.CONNECTED);
        Await.until("log upload", () -> !logBatches("\"identifier\":\"GF-NEWSROOM\"").isEmpty());
        JSONObject batch = logBatches("\"identifier\":\"GF-NEWSROOM\"").get(0);
        assertEquals("enter", batch.getJSONArray("region_events").getJSONObject(0).getString("type"));
        assertTrue(batch.getJSONArray("action_events").toString().contains("act-newsroom-entry"));
        settle();
        int uploads = logBatches("\"identifier\":\"GF-NEWSROOM\"").size();

        connectWifi("\"Newsroom\"", "02:00:00:00:00:02", NetworkInfo.DetailedState.DISCONNECTED);
        Await.until("next log upload", () -> !logBatches("\"disconnected\"").isEmpty());
        settle();
        assertEquals(uploads, logBatches("\"identifier\":\"GF-NEWSROOM\"").size());
    }

    /** The posts this device made to a webhook of the stand-in. */
    private List<JSONObject> hooks(String name) {
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject post : service.webhooks(name)) {
            if (post.optString("device_id").equals(EngineConfig.deviceId)) {
                found.add(post);
            }
        }
        return found;
    }

    /** The uploaded log batches that hold the text. */
    private List<JSONObject> logBatches(String text) {
        List<JSONObject> found = new ArrayList<JSONObject>();
        synchronized (service.logBatches) {
            for (JSONObject batch : service.logBatches) {
                if (batch.optString("device_id").equals(EngineConfig.deviceId) && batch.toString().contains(text)) {
                    found.add(batch);
                }
            }
        }
        return found;
    }

    /** Lets the answers of the requests under way come back. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A wifi connection change as the system broadcasts it (each test its own network: the state is the process's). */
    private void connectWifi(String ssid, String bssid, NetworkInfo.DetailedState state) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        boolean connected = state == NetworkInfo.DetailedState.CONNECTED;
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(state, 1, 0, true, connected)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setAliasReachesTheServiceAndARefusedOneFails() throws Exception {
        startEngine(new HashMap<String, Object>());
        service.aliases.put("another-device", "taken@example.com");
        final List<String> results = new ArrayList<String>();
        ELNOTECStatusCallback callback = new ELNOTECStatusCallback() {
            @Override
            public void onSuccess(String message) {
                results.add("success");
            }

            @Override
            public void onFailure(String message) {
                results.add("failure");
            }
        };

        ELNOTECEngine.setAlias("reader@example.com", callback);
        Await.until("alias set", () -> results.size() == 1);
        assertEquals("success", results.get(0));
        assertEquals("reader@example.com", service.aliases.get(EngineConfig.deviceId));
        assertEquals("reader@example.com", ELNOTECEngine.getAlias());

        ELNOTECEngine.setAlias("taken@example.com", callback);
        Await.until("alias refused", () -> results.size() == 2);
        assertEquals("failure", results.get(1));
        assertEquals("reader@example.com", ELNOTECEngine.getAlias());

        ELNOTECEngine.removeAlias(callback);
        Await.until("alias removed", () -> results.size() == 3);
        assertEquals("success", results.get(2));
        assertFalse(service.aliases.containsKey(EngineConfig.deviceId));
        assertEquals(EngineConfig.deviceId, ELNOTECEngine.getAlias());
    }

    // the rules the jobs rest on

    @Test
    public void leavingBeforeTheDwellTimeCancelsTheDwellAction() throws Exception {
        startNearTheNewsroom();
        fix(46.0500, 14.5000);
        Await.until("entry webhook", () -> !hooks("newsroom-entry").isEmpty());
        idle(Duration.ofSeconds(100));
        fix(46.0450, 14.5000);
        Await.until("exit webhook", () -> !hooks("newsroom-exit").isEmpty());

        idle(Duration.ofSeconds(300));
        assertTrue(actionEvents("act-newsroom-dwell").isEmpty());
        assertTrue(hooks("newsroom-dwell").isEmpty());
    }

    @Test
    public void actionStaysMutedForItsFrequencyAfterFiring() throws Exception {
        startNearTheNewsroom();
        fix(46.0500, 14.5000);
        Await.until("entry webhook", () -> !hooks("newsroom-entry").isEmpty());
        fix(46.0450, 14.5000);
        Await.until("exit webhook", () -> !hooks("newsroom-exit").isEmpty());

        fix(46.0500, 14.5000);
        fix(46.0450, 14.5000);
        Await.until("second exit webhook", () -> hooks("newsroom-exit").size() == 2);
        assertEquals(1, hooks("newsroom-entry").size());
        assertEquals(1, actionEvents("act-newsroom-entry").size());
    }

    @Test
    public void locationDeactivatedAtStartAsksForNothingUntilActivated() throws Exception {
        HashMap<String, Object> options = new HashMap<String, Object>();
        options.put(ROXConsts.ENGINE_OPTIONS_START_LOCATION_DEACTIVATED, true);
        startEngine(options);
        int asked = service.nearbyRequests.size();
        assertFalse(ELNOTECEngine.isLocationActivated());

        fix(46.0450, 14.5000);
        idle(Duration.ofSeconds(5));
        assertEquals(asked, service.nearbyRequests.size());

        ELNOTECEngine.activateLocation();
        assertTrue(ELNOTECEngine.isLocationActivated());
        fix(46.0450, 14.5000);
        Await.until("nearby", () -> service.nearbyRequests.size() > asked
                && RangingManager.getInstance().monitoredRegions.containsKey("GF-NEWSROOM"));
    }

    @Test
    public void refusedWebhookIsRetriedThenLoggedAsFailed() throws Exception {
        service.refusedWebhooks.add("newsroom-entry");
        startNearTheNewsroom();
        fix(46.0500, 14.5000);
        Await.until("three webhook posts", () -> hooks("newsroom-entry").size() >= 3);
        settle();
        assertEquals(3, hooks("newsroom-entry").size());

        connectWifi("\"Newsroom\"", "02:00:00:00:00:01", NetworkInfo.DetailedState.CONNECTED);
        Await.until("log upload", () -> !logBatches("\"action_id\":\"act-newsroom-entry\"").isEmpty());
        JSONArray actions = logBatches("\"action_id\":\"act-newsroom-entry\"").get(0).getJSONArray("action_events");
        List<String> types = new ArrayList<String>();
        for (int i = 0; i < actions.length(); i++) {
            types.add(actions.getJSONObject(i).getString("type"));
        }
        assertEquals(Arrays.asList("fired", "failed"), types);
    }

    @Test
    public void actionWithoutMetaPrereqsOrValidTimesIsStillCreated() throws Exception {
        startEngine(new HashMap<String, Object>());

        ActionManager.getInstance().updateActions(new JSONArray().put(new JSONObject(
                "{\"id\":\"act-plain\",\"event\":\"entry\",\"action\":\"webhook\",\"signal_ids\":[\"gf-newsroom\"]}")));
        assertNotNull(ActionManager.getInstance().getActionById("act-plain"));
    }

    @Test
    public void laterStartStillReadsTheUsersAdTrackingLimit() throws Exception {
        Context before = ELNOTECService.appContext;
        ELNOTECService.appContext = app;
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("device_id", "stored-device")
                .putString("ELNOTEC_APPLICATION_ID", APP_ID).commit();
        app.getSharedPreferences("gms_advertising_id", Context.MODE_PRIVATE).edit()
                .putBoolean("limit_ad_tracking", true).commit();
        try {
            EngineConfig.reset();
            EngineConfig.getInstance();
            Await.until("the ad-tracking limit read", () -> EngineConfig.limitAdTracking);
        } finally {
            EngineConfig.limitAdTracking = false;
            EngineConfig.reset();
            ELNOTECService.appContext = before;
        }
    }

    @Test
    public void visitMetadataIsUploadedWithItsKey() throws Exception {
        startEngine(new HashMap<String, Object>());
        ELNOTECEngine.addVisitMetadata("section", "sports");

        EventLogger2.getInstance().flushLogs();
        Await.until("log upload", () -> !logBatches("\"sports\"").isEmpty());
        JSONObject point = logBatches("\"sports\"").get(0).getJSONArray("visit_metadata").getJSONObject(0);
        assertEquals("section", point.optString("name"));
    }
}
