package com.elnotec.sdk.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.elnotec.system.logging.Log2;

/**
 * Reads the stored GCM registration and checks the GCM permission.
 */
final public class GcmRegistrar {

	@Nullable
	static String registrationId = null;
	@Nullable
	static GoogleCloudMessaging gcmClient;

	/**
	 * Returns the stored GCM registration id, if it was saved for the current app version.
	 *
	 * @param context The context for registration.
	 */
	@Nullable
	public static String getRegistrationId(@NonNull Context context) {
		// Without the receive permission this returns null even if an id is stored.
		if (GcmRegistrar.hasGcmPermission(context)) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			// A missing key reads as "", so one isEmpty check covers both missing and empty ids.
			String registeredId = prefs.getString("registration_id", "");
			if (registeredId.isEmpty()) {
				Log2.debug("GCM Registration not found.");
			}
			else if (prefs.getInt("appVersion", Integer.MIN_VALUE) != GcmRegistrar.getAppVersion(context)) {
				// An id saved under another versionCode is treated as absent and null is returned.
				Log2.debug("App version changed. GCM Registration invalid.");
			} else {
				return registeredId;
			}
		}
		return null;
	}

	/**
	 * Returns the version code of the app.
	 *
	 * @param context The context for registration.
	 */
	static int getAppVersion(@NonNull Context context) {
		int versionCode;
		try {
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			versionCode = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {

			// Rethrown unchecked, so it passes through getRegistrationId and storeRegistrationId
			// to their callers.
			throw new RuntimeException("Could not get package name: " + e);
		}
		return versionCode;
	}

	/**
	 * Checks whether the host app holds the GCM receive permission.
	 *
	 * @param context The context for registration.
	 */
	public static boolean hasGcmPermission(Context context) {
		boolean ret = false;
		try {
			int p = context.checkCallingOrSelfPermission("com.google.android.c2dm.permission.RECEIVE");
			// 0 is PackageManager.PERMISSION_GRANTED.
			ret = p == 0;
		} catch (Throwable t) {
			// Any throwable is reported as no permission.
			Log2.debug("No GCM permissions!");
		}
		return ret;
	}
}
