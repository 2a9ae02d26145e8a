package si.garratia.tumivut.beans;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import java.util.UUID;

/**
 * The device a report comes from.
 */
public final class DeviceInfo {

	private static final String PREFS = "tumivut";
	private static final String PREF_DEVICE_ID = "deviceId";

	private final String deviceId;
	private final String model;
	private final String manufacturer;
	private final int height;
	private final int width;
	private final int dpi;
	private final String firmware;

	public DeviceInfo(Context context) {
		this.deviceId = readDeviceId(context);
		this.model = Build.MODEL;
		this.manufacturer = Build.MANUFACTURER;
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		this.height = metrics.heightPixels;
		this.width = metrics.widthPixels;
		this.dpi = metrics.densityDpi;
		this.firmware = Build.VERSION.RELEASE;
	}

	/**
	 * The device's Android id; where the device has none, an id made once and kept in the library's preferences.
	 */
	private static String readDeviceId(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (id != null) {
			return id;
		}
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		id = prefs.getString(PREF_DEVICE_ID, null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString(PREF_DEVICE_ID, id).apply();
		}
		return id;
	}

	public final String getDeviceId() {
		return deviceId;
	}

	public final String getModel() {
		return model;
	}

	public final String getManufacturer() {
		return manufacturer;
	}

	public final int getHeight() {
		return height;
	}

	public final int getWidth() {
		return width;
	}

	public final int getDpi() {
		return dpi;
	}

	public final String getFirmware() {
		return firmware;
	}
}
