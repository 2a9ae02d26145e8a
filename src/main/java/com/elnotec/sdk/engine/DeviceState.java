package com.elnotec.sdk.engine;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.support.annotation.NonNull;

import com.elnotec.sdk.ELNOTECService;
import com.elnotec.system.bluetooth.BluetoothMonitor;
import com.elnotec.system.logging.Log2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class holds the device state
 */
public final class DeviceState {

	/**
	 * Creates a JSON object holding the current device state
	 *
	 * @return a JSON object holding the current device state
	 */
	public @NonNull static JSONObject getDeviceState() {
		JSONObject ret = new JSONObject();
		try {
			boolean tempStatus;
			Intent batteryStatus = ELNOTECService.appContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			// No sticky battery broadcast gives 0, while a broadcast without the level extra gives
			// -1. The raw EXTRA_LEVEL is sent without scaling by EXTRA_SCALE.
			int level = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : 0;
			ret.putOpt("battery_level", level);
			try {
				BluetoothMonitor.isBluetoothLEPresent();
				tempStatus = BluetoothMonitor.isBluetoothLEEnabled();
				ret.putOpt("bluetooth_on", tempStatus ? 1 : 0);
			} catch (Exception ex) {
				// Any failure while querying Bluetooth reports it as off (0) rather than dropping
				// the key.
				tempStatus = false;
				ret.putOpt("bluetooth_on", tempStatus ? 1 : 0);
			}
			// Sends the inverse of the ad id flag. Until DeviceIdThread updates it, the default
			// false makes this true.
			ret.putOpt("tracking_enabled", !EngineConfig.limitAdTracking);
		} catch (JSONException e) {
			Log2.error("Couldn't assemble device state JSON", e);
		}
		return ret;
	}

	/**
	 * Creates a JSON object holding the app state
	 *
	 * @return a JSON object holding the app state
	 */
	public @NonNull static JSONObject getAppState() {
		JSONObject ret = new JSONObject();
		try {
			// These two values are fixed and are not read from the system.
			ret.putOpt("location_authorized", 3);
			ret.putOpt("local_notifications_enabled", true);
			ret.putOpt("ranging", BluetoothMonitor.ranging);
			ret.putOpt("bundle_id", EngineConfig.bundleId);
			ret.putOpt("bundle_version", EngineConfig.appVersion);
		} catch (JSONException e) {
			Log2.error("Couldn't assemble application state JSON", e);
		}
		return ret;
	}

}
