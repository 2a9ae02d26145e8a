package com.garrotor.advert.permissions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import com.garrotor.advert.VerveAdSDK;
import com.garrotor.advert.location.LocationDialogHandler;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PermissionFlowTest {

    private Application app;
    private final List<Intent> results = new ArrayList<Intent>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        VerveAdSDK.initialize(app);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, new IntentFilter(RequestPermissionActivity.BROADCAST_PERMISSION_CHANGED));
    }

    private RequestPermissionActivity requestFineLocation() {
        PermissionHelper.requestPermission(app, Permission.FINE_LOCATION, 60000);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(RequestPermissionActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        return Robolectric.buildActivity(RequestPermissionActivity.class, started).setup().get();
    }

    @Test
    public void grantedPermissionIsBroadcastWithItsRequestCode() {
        RequestPermissionActivity activity = requestFineLocation();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(123, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, results.size());
        assertTrue(results.get(0).getBooleanExtra(RequestPermissionActivity.BROADCAST_EXTRA_RESULT, false));
        assertEquals(60000, results.get(0).getIntExtra(RequestPermissionActivity.BROADCAST_EXTRA_REQUEST_CODE, 0));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(PermissionHelper.hasLocationPermission(app));
    }

    @Test
    public void deniedOrDismissedRequestIsBroadcastAsRefused() {
        RequestPermissionActivity activity = requestFineLocation();
        activity.onRequestPermissionsResult(123, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(results.get(0).getBooleanExtra(RequestPermissionActivity.BROADCAST_EXTRA_RESULT, true));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        assertFalse(PermissionHelper.hasLocationPermission(app));
    }

    @Test
    public void interruptedRequestIsBroadcastAsRefused() {
        RequestPermissionActivity activity = requestFineLocation();
        activity.onRequestPermissionsResult(123, new String[0], new int[0]);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results.size());
        assertFalse(results.get(0).getBooleanExtra(RequestPermissionActivity.BROADCAST_EXTRA_RESULT, true));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void locationDialogAsksForTheLocationSettingsOnlyWhenTheyAreOff() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        final List<LocationDialogHandler.LocationDialogResult> heard = new ArrayList<LocationDialogHandler.LocationDialogResult>();
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        VerveAdSDK.instance().showLocationDialog(activity, heard::add);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(heard.isEmpty());
        assertNull(shadowOf(activity).getNextStartedActivity());

        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        VerveAdSDK.instance().showLocationDialog(activity, heard::add);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LocationDialogHandler.LocationDialogResult.SETTINGS_REQUEST_MADE, heard.get(0));
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }
}
