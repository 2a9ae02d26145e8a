/*
 * Registers the device with GCM on an AsyncTask background thread, using the client shared in
 * GcmRegistrar. It then saves the registration id together with the current version code, so that
 * GcmRegistrar.getRegistrationId can reject the id after an app update. The task result is a
 * status string.
 */
package com.elnotec.sdk.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.elnotec.system.logging.Log2;

import java.io.IOException;

/**
 * Registers the device with GCM in the background and stores the registration id.
 */
final public class GcmRegisterTask extends AsyncTask {

	final Context context;

	public GcmRegisterTask(Context context) {
		super();
		this.context = context;
	}

	@Override
	protected final @NonNull
	Object doInBackground(Object[] params) {

		return this.registerDevice();
	}

	private @NonNull String registerDevice() {

		String retVal;

		try {
			// Register our device with gcm for a unique identifier for us.
			if (null == GcmRegistrar.gcmClient) {
				// Created on first use and kept in GcmRegistrar, so later tasks reuse one client.
				GcmRegistrar.gcmClient = GoogleCloudMessaging.getInstance(this.context);
			}
			// On IOException nothing is stored and the static registration id keeps its previous
			// value.
			GcmRegistrar.registrationId = GcmRegistrar.gcmClient.register("YOUR_GCM_SENDER_ID");
			retVal = "Device registered, registration ID=" + GcmRegistrar.registrationId;
			this.storeRegistrationId(GcmRegistrar.registrationId);
		} catch (IOException ex) {
			retVal = "Error :" + ex.getMessage();
		}
		return retVal;
	}

	private void storeRegistrationId(String registrationId) {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
		int appVersion = GcmRegistrar.getAppVersion(this.context);
		Log2.debug("Saving gcm registration on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("registration_id", registrationId);
		// Stored with the id; getRegistrationId treats a mismatch with the running version code as
		// no registration.
		editor.putInt("appVersion", appVersion);
		editor.commit();
	}

}
