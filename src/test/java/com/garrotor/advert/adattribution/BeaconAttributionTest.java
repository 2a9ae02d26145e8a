package com.garrotor.advert.adattribution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.briveto.ping.SwirlPing;
import com.garrotor.advert.beacon.BeaconService;
import com.garrotor.advert.beacon.BeaconWrapper;
import com.garrotor.advert.configuration.Configuration;
import com.garrotor.advert.configuration.ConfigurationRequest;
import com.garrotor.advert.payload.LatInfo;

import java.util.Collections;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.Region;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import standin.AdvertService;
import standin.StandInServer;
import testsupport.Await;

/** Ad attribution by iBeacon and by Swirl; the host has no radio, so the sightings come from here. */
@RunWith(RobolectricTestRunner.class)
public class BeaconAttributionTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @Test
    public void beaconRegionsAreMonitoredAndEnteringOneIsStored() throws Exception {
        assertTrue(BeaconWrapper.canCreate(app));
        ServiceController<BeaconService> service = Robolectric.buildService(BeaconService.class);
        Intent bind = new Intent(app, BeaconService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, BeaconService.class),
                service.get().onBind(bind));
        BeaconWrapper wrapper = new BeaconWrapper(app, false);
        BeaconRegion lobby = new BeaconRegion("bc-lobby", "Lobby beacon", "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6", 1, 7,
                "-70", 40.7130, -74.0058, 20, 13, 6);
        wrapper.addNewMonitoringRegions(app, BeaconService.convert(Collections.<Object>singletonList(lobby)));
        service.create();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(wrapper.isServiceRunning());

        // the beacon library has connected its scanner: the SDK hears the region sightings
        service.get().onBeaconServiceConnect();
        MonitorNotifier notifier = BeaconManager.getInstanceForApplication(app).getMonitoringNotifiers().iterator().next();
        Region region = BeaconService.convert(Collections.<Object>singletonList(lobby)).get(0);
        notifier.didEnterRegion(region);
        GeofenceDatabase db = GeofenceDatabase.getInstance(app);
        Await.until("beacon event stored", () -> db.getEvents().toString().contains("\"type\":\"enter\""));
        String event = db.getEvents().values().iterator().next().toString();
        assertTrue(event, event.contains("\"id\":\"2f234454-cf6d-4a0f-adf2-f4911ba9ffa6\""));
        assertTrue(event.contains("\"monitored\":\"beacon\""));
        wrapper.destroy(app);
        service.destroy();
    }

    @Test
    public void swirlSightingSendsThePingAndStoresTheEvent() throws Exception {
        AdvertService advert = StandInServer.start().service(AdvertService.class);
        final Configuration[] fetched = new Configuration[1];
        new ConfigurationRequest("journalcourier", null).requestConfiguration(app, result -> fetched[0] = result.getConfiguration(), 0);
        Await.until("configuration", () -> fetched[0] != null);
        LatInfo latInfo = new LatInfo();
        latInfo.deviceId = "device-1";
        latInfo.source = "g";
        assertTrue(SwirlManager.isSwirlSupported(app));
        // the services the app started when it was created are not Swirl's
        shadowOf(app).clearStartedServices();
        new SwirlManager(app, latInfo, "journalcourier").startWithUserId(app, fetched[0].getSwirlConfig(), latInfo, "journalcourier");

        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(SwirlPing.class.getName(), start.getComponent().getClassName());
        ServiceController<SwirlPing> ping = Robolectric.buildService(SwirlPing.class, start).create().startCommand(0, 1);
        BluetoothManager bluetooth = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        ScanCallback scanning = shadowOf(bluetooth.getAdapter().getBluetoothLeScanner()).getScanCallbacks().iterator().next();

        byte[] advertisement = new byte[] {
                0x02, 0x01, 0x06,
                0x03, 0x03, (byte) 0xEB, (byte) 0xFE,
                0x17, (byte) 0xFF, (byte) 0xB5, 0x00, 0x2A, 0x00, 0x00, 0x00,
                1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
        scanning.onScanResult(ScanSettingsCallbackType.ALL_MATCHES, new ScanResult(
                bluetooth.getAdapter().getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(advertisement), -60, 0));
        Await.until("ping sent", () -> advert.hits().toString().contains("swirl/beacon?app=standin-swirl"));
        String hit = advert.hits().toString();
        assertTrue(hit, hit.contains("user=urn%3Ag%3Adevice-1"));
        assertTrue(hit.contains("beacon=urn%3Asecurecast%3A181%3B42%3BAQIDBAUGBwgJCgsMDQ4PEA%3D%3D"));
        GeofenceDatabase db = GeofenceDatabase.getInstance(app);
        Await.until("swirl event stored", () -> db.getEvents().toString().contains("swirl"));
        ping.destroy();
    }

    /** ScanSettings.CALLBACK_TYPE_ALL_MATCHES. */
    private static final class ScanSettingsCallbackType {
        static final int ALL_MATCHES = 1;
    }
}
