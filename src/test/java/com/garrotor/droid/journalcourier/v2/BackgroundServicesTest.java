package com.garrotor.droid.journalcourier.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.garrotor.advert.adattribution.VerveSupportService;
import com.elnotec.sdk.ELNOTECEngine;

import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.AdvertService;
import standin.BeaconService;
import standin.StandInServer;
import testsupport.AndroidHost;
import testsupport.AppUser;
import testsupport.Await;

/** The ad SDK's background services from the app's start, Android running the services the app starts and binds. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AndroidHost.class, AndroidHost.WebEngine.class})
public class BackgroundServicesTest {

    private Application app;
    private AdvertService ads;
    private BeaconService beacons;
    private AppUser user;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ads = StandInServer.start().service(AdvertService.class);
        beacons = StandInServer.start().service(BeaconService.class);
        // the user allowed the location earlier; the device knows where it is
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(40.7127);
        here.setLongitude(-74.0061);
        here.setAccuracy(10);
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    @After
    public void tearDown() {
        if (ELNOTECEngine.isELNOTECEngineRunning()) {
            ELNOTECEngine.stop();
        }
        if (user != null) {
            user.leave();
        }
        AndroidHost.stopAll();
    }

    @Test
    public void theSupportServiceFetchesTheAppsConfigurationWhichStartsTheEngineAndAttribution() throws Exception {
        int hits = ads.hits().size();
        int events = ads.events().size();
        Set<String> registered = new HashSet<String>(beacons.registrations.keySet());
        user = AppUser.launch();

        Await.until("the configuration of the app's keyword", () -> ads.hits().subList(hits, ads.hits().size())
                .toString().contains("config?b=journalcourier"));
        Await.until("the engine registered", Duration.ofSeconds(1), () -> {
            Map<String, JSONObject> now = new HashMap<String, JSONObject>(beacons.registrations);
            now.keySet().removeAll(registered);
            return now.values().toString().contains("\"application_id\":\"standin-elnotec-key\"");
        });
        // the device stands in City Hall's geofence
        Await.until("City Hall entered, posted", Duration.ofSeconds(10), () -> ads.events().subList(events,
                ads.events().size()).toString().matches(".*\\{\"type\":\"enter\",[^}]*\"id\":\"wp-city-hall\".*"));
        // Android creates each service once, however often the app starts and binds it: one support service, whose
        // components watch the location providers
        int supportServices = 0;
        for (BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION))) {
            supportServices += receiver.getClass().getName().startsWith(VerveSupportService.class.getName()) ? 1 : 0;
        }
        assertEquals(1, supportServices);
    }
}
