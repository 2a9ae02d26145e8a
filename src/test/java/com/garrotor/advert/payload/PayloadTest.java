package com.garrotor.advert.payload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.garrotor.advert.adattribution.LatChecker;
import com.garrotor.advert.configuration.Configuration;
import com.garrotor.advert.configuration.ConfigurationRequest;
import com.garrotor.advert.location.LocationProxy;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.File;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AdvertService;
import standin.StandInServer;
import testsupport.Await;

@RunWith(RobolectricTestRunner.class)
public class PayloadTest {

    private Application app;
    private AdvertService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        service = StandInServer.start().service(AdvertService.class);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private LatInfo checkLat() throws Exception {
        final LatInfo[] heard = new LatInfo[1];
        new LatChecker().check(app, latInfo -> heard[0] = latInfo);
        Await.until("LAT checked", () -> heard[0] != null);
        return heard[0];
    }

    @Test
    public void latCheckReadsTheAdvertisingIdAndItsTrackingLimit() throws Exception {
        LatInfo open = checkLat();
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(app).getId(), open.deviceId);
        assertEquals("g", open.source);
        assertFalse(open.latEnabled);

        app.getSharedPreferences("gms_advertising_id", Context.MODE_PRIVATE).edit().putBoolean("limit_ad_tracking", true).commit();
        LatInfo limited = checkLat();
        assertTrue(limited.latEnabled);
        assertEquals("gr", limited.source);
        assertEquals(limited.toString(), LatChecker.readLatInfo(app).toString());
    }

    @Test
    public void payloadHandlersCollectAndTheManagerDeliversTheirItems() throws Exception {
        LatInfo latInfo = checkLat();
        Configuration configuration = ConfigurationRequest.loadStoredConfiguration(app);
        PayloadManager manager = new PayloadManager(app, latInfo, configuration, false);
        manager.setSessionId("1700000000");

        // the service's location proxy gets a fix and hands it to the manager
        LocationProxy proxy = new LocationProxy(app, configuration.getLocationConfig(), 0.2f);
        proxy.setLocationListener(manager);
        proxy.init(true);
        proxy.setBackgroundMode(false);
        shadowOf(Looper.getMainLooper()).idle();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(46.05);
        fix.setLongitude(14.5);
        fix.setAccuracy(12);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));

        manager.startCollect("battery", 0);
        manager.startCollect("device", 0);
        manager.startCollect("settings", 0);
        File files = app.getFilesDir();
        Await.until("items collected", () -> new File(files, "payload_battery_data").isFile()
                && new File(files, "payload_device_data").isFile() && new File(files, "payload_settings_data").isFile()
                && new File(files, "payload_location_data").isFile());

        manager.onDeliverCommand(0);
        Await.until("payload delivered", () -> !service.payloads().isEmpty());
        JSONObject payload = service.payloads().get(service.payloads().size() - 1);
        assertEquals(latInfo.deviceId, payload.getJSONObject("deviceId").getString("id"));
        assertEquals("1700000000", payload.getJSONArray("battery").getJSONObject(0).getString("sessionID"));
        assertEquals("46.05", payload.getJSONArray("location").getJSONObject(0).getString("latitude"));
        assertEquals("f", payload.getJSONArray("location").getJSONObject(0).getString("permission"));
        assertTrue(payload.getJSONArray("device").length() > 0);
        assertTrue(payload.getJSONArray("settings").length() > 0);
        Await.until("delivered files removed", () -> !new File(files, "payload_battery_data").exists());
        manager.clear();
        proxy.clear();
    }
}
