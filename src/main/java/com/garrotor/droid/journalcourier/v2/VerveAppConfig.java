/*
 * Reads app settings from Android resources by name at run time and falls back to given defaults
 * when a resource is missing. Resolves the registration key, using a tablet-specific identifier on
 * tablets when one is set.
 */
package com.garrotor.droid.journalcourier.v2;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

public class VerveAppConfig {

	public static String getString(String id, String defaultValue) {
		Context appContext = VerveApplication.getInstance().getApplicationContext();

		String value;
		try {
			Resources res = appContext.getResources();
			// getIdentifier returns 0 for an unknown name, and getString(0) then throws. The catch
			// turns that into the default, and an empty value also becomes the default.
			int resId = res.getIdentifier(id, "string", appContext.getPackageName());
			value = res.getString(resId);
			if (TextUtils.isEmpty(value)) {
				value = defaultValue;
			}
		} catch (Exception ex) {
			value = defaultValue;
		}
		return value;
	}

	public static boolean getBoolean(String id, boolean defaultValue) {
		Context appContext = VerveApplication.getInstance().getApplicationContext();

		boolean value;
		try {
			Resources res = appContext.getResources();
			// There is no empty check here, so a missing bool resource gives the default only
			// through the exception path.
			int resId = res.getIdentifier(id, "bool", appContext.getPackageName());
			value = res.getBoolean(resId);
		} catch (Exception ex) {
			value = defaultValue;
		}
		return value;
	}

	public static String[] getStringArray(String id) {
		Context context = VerveApplication.getInstance().getApplicationContext();
		Resources res = context.getResources();
		int resId = res.getIdentifier(id, "array", context.getPackageName());
		// A missing array returns null instead of throwing, so callers must check for null.
		return (resId == 0) ? null : res.getStringArray(resId);
	}

	public static String getAppRegKey() {
		String appRegKey = VerveAppConfig.getString("app_reg_key", "");
		// On a tablet, a non-empty tablet_hierarchy_identifier wins. If it is missing, the value
		// read from app_reg_key is kept. On a phone, app_reg_key is always read again and
		// returned.
		appRegKey = VerveAppConfig.getString("tablet_hierarchy_identifier", appRegKey);

		if (!VerveUtils.isTablet() || appRegKey.length() <= 0) {
			appRegKey = VerveAppConfig.getString("app_reg_key", "");
		}

		return appRegKey;
	}

	public static String getAppRegVersion() {
		return VerveAppConfig.getString("app_reg_version", "");
	}
}
