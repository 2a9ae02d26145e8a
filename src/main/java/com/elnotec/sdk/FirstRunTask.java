/*
 * Runs once after the service starts. It gathers device details into DeviceInfo, makes sure a GCM
 * registration exists, and connects nearby location updates to LocationManager. It then schedules
 * RegistrationTask two seconds later on this thread's looper and initialises location with the
 * current enabled flag, so the registration carries the device info gathered here.
 */
package com.elnotec.sdk;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.elnotec.sdk.engine.DeviceInfo;
import com.elnotec.sdk.engine.EngineConfig;
import com.elnotec.sdk.push.GcmRegisterTask;
import com.elnotec.sdk.push.GcmRegistrar;
import com.elnotec.sdk.location.LocationManager;
import com.elnotec.sdk.nearby.NearbyLocationListener;
import com.elnotec.sdk.nearby.NearbyManager;
import com.elnotec.system.logging.Log2;

final class FirstRunTask implements Runnable {
    /**
     * Kept to pass into GcmRegistrar and RegistrationTask; appContext itself is static.
     */
    final ELNOTECService service;

    FirstRunTask(ELNOTECService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        ELNOTECService service = this.service;

        Log2.debug("Calling first run actions");

        DeviceInfo.osVersion = Build.VERSION.RELEASE;
        DeviceInfo.deviceModel = Build.MODEL;
        DeviceInfo.deviceType = Build.PRODUCT;
        DeviceInfo.systemName = "Android OS";

        //Get device carrier name
        TelephonyManager manager = (TelephonyManager) service.appContext.getSystemService(Context.TELEPHONY_SERVICE);
        // getNetworkOperatorName returns an empty string when the device is not registered on a
        // network, for example on a Wi-Fi-only tablet.
        DeviceInfo.carrierName = manager.getNetworkOperatorName();

        //Get mac address
        WifiManager wifiManager = (WifiManager) service.appContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // The Wi-Fi MAC address is stored in the manufacturer field and logged as such below.
        DeviceInfo.manufacturer = wifiInfo.getMacAddress();

        Log2.debug("Device: " + DeviceInfo.deviceType);
        Log2.debug("Model: " + DeviceInfo.deviceModel);
        Log2.debug("Carrier: " + DeviceInfo.carrierName);
        Log2.debug("Wifi mac address: " + DeviceInfo.manufacturer);
        Log2.debug("System name: " + DeviceInfo.systemName);
        Log2.debug("System version: " + DeviceInfo.osVersion);
        Log2.debug("Device info dictionary: " + DeviceInfo.toJson().toString());

        // Without the GCM permission, no token lookup or registration happens.
        if (GcmRegistrar.hasGcmPermission(service)) {
            try {
                Context context = ELNOTECService.appContext;
                String gcmToken = null;
                try {
                    gcmToken = GcmRegistrar.getRegistrationId(ELNOTECService.appContext);
                    // Registration starts only when no stored id exists; the task runs
                    // asynchronously, so the token logged below is still empty in that case.
                    if (TextUtils.isEmpty(gcmToken)) {
                        GcmRegisterTask task = new GcmRegisterTask(context);
                        task.execute();
                    }
                } catch (Exception e) {
                    Log2.info("GcmRegistration: Cannot get GCM registration id!");
                }
                Log2.debug("GCM token: "+gcmToken);
            } catch (Exception e) {
                Log2.info("Cannot register GCM!");
            }
        }

        NearbyManager nearbyManager = NearbyManager.getInstance();
        NearbyLocationListener nearbyLocationListener = new NearbyLocationListener(nearbyManager);

        LocationManager.getInstance().addOpportunisticLocationReceiver(nearbyLocationListener);
        Log2.debug("Calling ELNOTEC Engine Actions");
        (new Handler()).postDelayed(new RegistrationTask(service), 2000);
        LocationManager.getInstance().initLocation(EngineConfig.locationEnabled);
    }
}
