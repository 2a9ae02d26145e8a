package com.elnotec.sdk.engine;

import android.preference.PreferenceManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.elnotec.sdk.ELNOTECService;
import com.elnotec.system.logging.Log2;

/**
 * Class is facade on top of the AdvertisingIdClient in a thread
 */
final class DeviceIdThread extends Thread {

	// variable declaration
	final long startTime;

	// constructor
	DeviceIdThread(long startTime) {
		this.startTime = startTime;
	}

	// runs the thread
	@Override
	public final void run() {
		boolean fetched = false;
		try {

			AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(ELNOTECService.appContext);
			EngineConfig.deviceId = adInfo.getId();
			EngineConfig.limitAdTracking = adInfo.isLimitAdTrackingEnabled();
			fetched = true;
		} catch (Exception ex) {
			Log2.error("Unable to get device id ad info",ex);
		} finally {

			// Set in finally so code waiting on this flag sees the lookup as ended even after a
			// failure; deviceId then keeps the backup id set before the thread started.
			EngineConfig.deviceIdReady = true;
		}
		Log2.error("Took " + (System.currentTimeMillis() - startTime) + "ms to create device id");

		//Stash the device id for the next start
		if (fetched) {
			// Only a fetched id is stored, so a failed lookup leaves the next start on the backup
			// id path.
			PreferenceManager.getDefaultSharedPreferences( ELNOTECService.appContext ).edit()
							 .putString( "device_id", EngineConfig.deviceId ).commit();
		}
	}

}
