/*
 * Controls a BLE beacon scan run by SwirlPing and an alarm that retries it later. Each start path
 * first stops any running scan and cancels the pending alarm. It then either starts SwirlPing with
 * a userId and label, or schedules a wakeup after the config's wakeup interval. alarmIntent is the
 * state shared by scheduleWakeup and cancelWakeup, while userId, label and lastConfig keep the
 * values from the previous start. isSwirlSupported combines the API level, manifest Bluetooth
 * permissions and BLE hardware into one yes/no check.
 */
package com.garrotor.advert.adattribution;

import android.annotation.TargetApi;
import android.app.Application;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;

import com.briveto.ping.SwirlPing;
import com.garrotor.advert.AdSdkLogger;
import com.garrotor.advert.configuration.SwirlConfig;
import com.garrotor.advert.payload.LatInfo;
import com.garrotor.advert.permissions.PermissionHelper;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
/**
 * This class is responsible for starting Swirl's beacon search and for the alarm that restarts it later.
 */
class SwirlManager {
	/**
	 * Built as "urn:<source>:<deviceId>" from LatInfo. Stays null when the constructor gets no
	 * LatInfo or one with latEnabled true.
	 */
	private String userId;
	private String label;
	private String lastConfig;
	/**
	 * PendingIntent returned by the last scheduleWakeup. It is handed back to ScheduleHelper when
	 * rescheduling and is cleared by cancelWakeup.
	 */
	private PendingIntent alarmIntent;

	public SwirlManager(Context context, LatInfo latInfo, String appName) {
		label = buildLabel(context, appName);
		// userId is only built under the same LatInfo condition that later allows scanning to
		// start.
		if (latInfo != null && !latInfo.latEnabled) {
			userId = buildUserId(latInfo);
		}
	}

	// Returns true if all required software and hardware requirements are met
	static boolean isSwirlSupported(Context context) {
		// Requires API 21 (Lollipop) or later, the level the class targets.
		boolean apiLevel = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? true : false;
		boolean manifest = PermissionHelper.manifestIncludesBluetoothAndAdmin(context);
		boolean bluetooth = BluetoothUtils.isBLESupported(context);
		// All three must hold. For example, API 23 with BLE support but without the Bluetooth
		// permissions in the manifest gives false.
		boolean canCreate = apiLevel && manifest && bluetooth;

		AdSdkLogger.logDebug("Swirl - can create: " + canCreate + ", api level: " + Build.VERSION.SDK_INT + ", manifestOK: " + manifest + ", BLE: " + bluetooth);

		return canCreate;
	}

	void stop(Application app) {
		cancelWakeup(app);
		// The alarm is cancelled in every case, and SwirlPing is stopped only if it reports
		// running.
		if (SwirlPing.isRunning()) SwirlPing.stop(app);
	}

	/**
	 * Stops any running search and schedules a wakeup to try again later.
	 */
	public void start(Application application, @NonNull SwirlConfig swirlConfig) {
		// Starts no scan: it only stops everything and schedules a retry, which is why the other
		// start paths use it as their fallback.
		stop(application);

		scheduleWakeup(application, swirlConfig.getWakeupInterval());
	}

	/**
	 * Start searching for beacons using Swirl's SDK.
	 */
	void startWithUserId(Application application, @NonNull SwirlConfig swirlConfig, LatInfo latInfo, String appName) {
		boolean bluetoothOn = isBluetoothEnabled(application);
		boolean lat = latInfo != null && latInfo.latEnabled;

		AdSdkLogger.logDebug("Swirl - LAT: " + lat + ", bluetooth enabled: " + bluetoothOn + ", pixel: " + swirlConfig.isPixel() + 
			", App Key: " + swirlConfig.getAppkey() +
			", wakeup interval: " + swirlConfig.getWakeupInterval() + 
			", scan interval: " + swirlConfig.getScanInterval() + 
			", ping rate: " + swirlConfig.getPingRate() +
			", ping threshold" + swirlConfig.getPingThreshold());

		// Falls back to stop-and-reschedule when latInfo is missing, latEnabled is true, or the
		// config is not pixel.
		if (latInfo == null || latInfo.latEnabled || !swirlConfig.isPixel()) {
			start(application, swirlConfig);
		} else {
			String currentUserId = buildUserId(latInfo);
			String currentLabel = buildLabel(application, appName);
			String currentConfig = swirlConfig.toString();

			// Update the userId and label variables if anything changed
			if (!currentUserId.equals(userId) || !currentLabel.equals(label) || !currentConfig.equals(lastConfig)) {
				userId = currentUserId;
				label = currentLabel;
			}

			AdSdkLogger.logDebug("Swirl - UserId: " + userId + ", label: " + label);

			// Stops any running scan and pending alarm before restarting, so an old scan or alarm
			// never overlaps the new start.
			stop(application);

			// With Bluetooth off, no scan starts; the wakeup retries after getWakeupInterval.
			if (bluetoothOn) SwirlPing.start(application, swirlConfig, userId, label);
			else scheduleWakeup(application, swirlConfig.getWakeupInterval());
		}

		// Recorded on every path, including the fallback, so the next call compares against this
		// config.
		lastConfig = swirlConfig.toString();
	}

	/**
	 * Start searching for beacons using Swirl's SDK.
	 */
	public void startWithLatInfo(Application application, @NonNull SwirlConfig swirlConfig, LatInfo latInfo) {
		stop(application);

		// Unlike startWithUserId, this also requires location permission. Any unmet condition only
		// schedules a retry.
		if (!PermissionHelper.hasLocationPermission(application) || latInfo == null || latInfo.latEnabled || !swirlConfig.isPixel()) {
			scheduleWakeup(application, swirlConfig.getWakeupInterval());
			return;
		}

		// userId is rebuilt on each call, while label keeps the value set in the constructor.
		userId = buildUserId(latInfo);

		if (isBluetoothEnabled(application)) {
			SwirlPing.start(application, swirlConfig, userId, label);
		} else {
			scheduleWakeup(application, swirlConfig.getWakeupInterval());
		}
	}

	private boolean isBluetoothEnabled(Context context) {
		// A missing BluetoothManager or any exception is logged and reported as disabled.
		try {
			final BluetoothManager bluetoothManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
			final BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

			if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) return true;
		} catch (Exception e) {
			AdSdkLogger.logError("Swirl - " + e.getMessage());
		}

		return false;
	}

	// Sets a wakeup alarm to start the search after a given interval
    private void scheduleWakeup(Context context, long interval) {
        // Passes the previous alarmIntent to ScheduleHelper and keeps the returned one so
        // cancelWakeup can cancel it.
        alarmIntent = ScheduleHelper.scheduleEvent(context, alarmIntent, interval, "start_swirl", ScheduleHelper.DEF_SWIRL_REQUEST_CODE);
	}

	// Cancels the wakeup alarm
	private void cancelWakeup(Context context) {
		ScheduleHelper.cancelEvent(context, alarmIntent);
		// Cleared so the next scheduleWakeup passes null instead of a cancelled intent.
		alarmIntent = null;
	}

	private String buildUserId(@NonNull LatInfo latInfo) {
		// Example: source "ifa" and deviceId "abc123" give "urn:ifa:abc123".
		return "urn:" + latInfo.source + ":" + latInfo.deviceId;
	}
	private String buildLabel(Context context, String appName) {
		// Example: appName "Foo" with package org.sample.app gives "Foo-org.sample.app"; a null
		// appName gives "-org.sample.app".
		return appName == null ? "-" + context.getPackageName() : appName + "-" + context.getPackageName();
	}
}
