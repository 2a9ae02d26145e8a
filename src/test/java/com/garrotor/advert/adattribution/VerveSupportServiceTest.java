package com.garrotor.advert.adattribution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.garrotor.advert.AdSdkLogger;
import com.garrotor.advert.VerveAdSDK;
import com.garrotor.advert.configuration.ConfigurationRequest;
import com.elnotec.sdk.ELNOTECEngine;
import com.elnotec.sdk.ELNOTECService;
import com.elnotec.sdk.ServiceBinder;

import java.time.Duration;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import standin.AdvertService;
import standin.StandInServer;
import testsupport.Await;

/** The support service as the SDK starts it and the app drives it (InvokeHelper.notifySupportService). */
@RunWith(RobolectricTestRunner.class)
public class VerveSupportServiceTest {

    private Application app;
    private AdvertService service;
    private ServiceController<VerveSupportService> controller;
    private ServiceController<ELNOTECService> elnotec;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        service = StandInServer.start().service(AdvertService.class);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // no Bluetooth radio on this device
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE, false);
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setState(android.bluetooth.BluetoothAdapter.STATE_OFF);
        // the app's launcher activity, which the proximity engine falls back to for notifications
        ComponentName launcher = new ComponentName(app, "com.garrotor.droid.journalcourier.v2.SplashActivity");
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, main);
        // Android's part for the proximity engine the configuration turns on: its service, created before it is
        // bound, as Android does
        elnotec = Robolectric.buildService(ELNOTECService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ELNOTECService.class),
                new ServiceBinder(elnotec.get()));
    }

    /** The SDK starts its support service with the device at the given place. */
    private void startAt(double latitude, double longitude) {
        startAt(latitude, longitude, "lakeshorepress");
    }

    private void startAt(double latitude, double longitude, String partnerKeyword) {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(latitude, longitude));
        // the SDK binds the service it starts; the binding hands over the partner keyword
        controller = Robolectric.buildService(VerveSupportService.class,
                new Intent(app, VerveSupportService.class).setAction(VerveSupportService.ACTION_START_SUPPORT_SERVICE));
        Intent bind = new Intent(app, VerveSupportService.class).putExtra("VerveAdSDK", true);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, VerveSupportService.class), controller.get().onBind(bind));
        VerveAdSDK.initialize(app, partnerKeyword, 1, null);
        controller.create().startCommand(0, 1);
    }

    @After
    public void tearDown() {
        controller.destroy();
        if (ELNOTECEngine.isELNOTECEngineRunning()) {
            ELNOTECEngine.stop();
        }
        elnotec.destroy();
    }

    private static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** Android's part when the applied configuration starts the proximity engine: its service is created. */
    private void engineStartedByTheConfiguration() throws Exception {
        final Intent[] started = new Intent[1];
        Await.until("engine started by the configuration", () -> (started[0] = nextStartedService(ELNOTECService.class)) != null);
        elnotec.withIntent(started[0]).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    private Intent nextStartedService(Class<?> type) {
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            if (type.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    private void notifySupportService(String action) {
        controller.withIntent(new Intent(app, VerveSupportService.class).setAction(action)).startCommand(0, 2);
    }

    private int configRequests() {
        int n = 0;
        for (String hit : service.hits()) {
            n += hit.startsWith("config?b=lakeshorepress") ? 1 : 0;
        }
        return n;
    }

    /**
     * The service's own configuration request has been answered: the last one its start makes (once the LAT check has
     * created its components, which then watch the location providers), or the one asked for since. (An earlier one
     * that it cancelled may still reach the server.)
     */
    private boolean configurationAnswered() {
        return shadowOf(app).hasReceiverForIntent(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION))
                && ReflectionHelpers.getField(controller.get(), "configRequest") == null;
    }

    @Test
    public void configurationRequestFetchesAndAppliesTheRemoteConfiguration() throws Exception {
        startAt(40.7127, -74.0061);
        Await.until("configuration applied at start", () -> configurationAnswered()
                && ConfigurationRequest.haveStoredConfiguration(app));
        assertEquals(4, VerveSupportService.getLocationAccuracyLimit());
        assertFalse(ELNOTECEngine.isELNOTECEngineRunning());
        assertTrue(VerveSupportService.isRunning());
        assertEquals("lakeshorepress", SupportServiceUtils.getPartnerKeyword(app));
        // log_config level=3: debug messages now logged
        assertTrue(AdSdkLogger.isDebugMode());

        int before = configRequests();
        notifySupportService(VerveSupportService.ACTION_REQUEST_CONFIGURATION);
        Await.until("configuration asked again", () -> configRequests() > before && configurationAnswered());
        assertEquals(4, VerveSupportService.getLocationAccuracyLimit());
    }

    @Test
    public void geofencesNearTheLocationAreMonitoredAndTheirEventsPosted() throws Exception {
        startAt(40.7127, -74.0061);
        GeofenceDatabase db = GeofenceDatabase.getInstance(app);
        Await.until("regions near the location monitored", () -> db.getMonitoredRegions().size() == 4);
        assertTrue(service.hits().toString(), service.hits().toString().contains("waypoints?lat=40.7127&lon=-74.0061"));
        assertFalse(db.getMonitoredRegions().toString(), idsOf(db).contains("wp-harbor"));

        // the geofencing stand-in sees a fix inside City Hall and sends the transition to the service
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix(40.7128, -74.0060));
        final Intent[] transition = new Intent[1];
        Await.until("the transition sent", () -> {
            for (Intent started : shadowOf(app).getAllStartedServices()) {
                if (GeofenceTransitionService.class.getName().equals(started.getComponent().getClassName())) {
                    transition[0] = started;
                }
            }
            return transition[0] != null;
        });
        int postedBefore = service.events().size();
        long since = new Date().getTime() / 1000; // the clock the app stamps its events with
        Robolectric.buildService(GeofenceTransitionService.class).create().get().onHandleIntent(transition[0]);
        // stored, or already posted by the attribution's dispatch task
        Await.until("enter event stored", () -> db.getEvents().toString().contains("\"type\":\"enter\"")
                || hasEnterEventSince(postedBefore, since));

        notifySupportService(VerveSupportService.ACTION_GEOFENCE_DISPATCH_EVENTS_REQUEST);
        Await.until("events posted", () -> hasEnterEventSince(postedBefore, since) && db.getEvents().isEmpty());
    }

    @Test
    public void elnotecEngineRunsWithTheConfiguredKeyAndItsPlaceEventsAreReported() throws Exception {
        // this partner's (the app's) configuration turns the proximity engine on
        startAt(46.0450, 14.5000, "journalcourier");
        engineStartedByTheConfiguration();
        standin.BeaconService beacons = StandInServer.start().service(standin.BeaconService.class);
        Await.until("engine registered with the configured key", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return beacons.registrations.values().toString().contains("\"application_id\":\"standin-elnotec-key\"");
        });
        assertTrue(ELNOTECEngine.isELNOTECEngineRunning());

        GeofenceDatabase db = GeofenceDatabase.getInstance(app);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        final boolean[] inside = new boolean[1];
        Await.until("newsroom entered", () -> {
            inside[0] = !inside[0];
            shadowOf(locationManager).simulateLocation(inside[0] ? fix(46.0500, 14.5000) : fix(46.0450, 14.5000));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            return newsroomEvents(db).contains("\"ext_name\":\"Newsroom\"");
        });
        // stored, or already posted by the attribution's dispatch task
        String events = newsroomEvents(db);
        assertTrue(events, events.contains("\"type\":\"enter\"") || events.contains("\"type\":\"exit\""));
        assertTrue(events.contains("\"ext_source\":\"ELNOTEC\""));
        assertTrue(events, events.contains("\"ext_id\":\"GF-NEWSROOM\""));
        // the place's action (a webhook) has its answer before the engine stops
        Await.until("webhook", () -> !beacons.webhooks.isEmpty());
        for (int i = 0; i < 10; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private String newsroomEvents(GeofenceDatabase db) {
        return db.getEvents().toString() + service.events().toString();
    }

    /** City Hall's enter event posted since the events counted, made at or after the time (in seconds). */
    private boolean hasEnterEventSince(int posted, long since) {
        List<JSONObject> events = service.events();
        for (JSONObject event : events.subList(posted, events.size())) {
            if ("enter".equals(event.optString("type")) && "wp-city-hall".equals(event.optString("id"))
                    && event.optLong("timestamp") >= since) {
                return true;
            }
        }
        return false;
    }

    private static String idsOf(GeofenceDatabase db) {
        StringBuilder ids = new StringBuilder();
        for (GeofenceRegion region : db.getMonitoredRegions()) {
            ids.append(region.getId()).append(' ');
        }
        return ids.toString();
    }
}
