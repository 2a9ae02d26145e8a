package com.garrotor.advert.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.text.TextUtils;

import com.garrotor.advert.AdRequest;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * The device ids the SDK sends: Google's advertising id with its limit-ad-tracking flag where Play Services has one,
 * else the SDK's own id, made once and kept in the preferences (and, with the storage permission, in a file on
 * external storage, so that it outlives a reinstall).
 */
public class DeviceIdUtils {

    private static final String VERVE_ID_KEY = "verve_advertising_id";
    private static final String VERVE_ID_FILE = ".verve_advertising_id";

    public DeviceIdUtils() {
    }

    /** Sets the request's device id and limit-ad-tracking flag. Call off the main thread. */
    public void setRequestUID(AdRequest request, Context context, SharedPreferences preferences) {
        AdvertisingIdClient.Info info = getGoogleAdvertisingIdInfo(context);
        if (info != null && !TextUtils.isEmpty(info.getId())) {
            request.setDguid(info.getId());
            request.setLimitUserTrackingEnabled(info.isLimitAdTrackingEnabled());
        } else {
            request.setDguid(loadOrCreateVerveAdvertisingId(context, preferences, false));
        }
    }

    /** Google's advertising id info, or null where Play Services can't give it. */
    public AdvertisingIdClient.Info getGoogleAdvertisingIdInfo(Context context) {
        try {
            return AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (Exception e) {
            Logger.logDebug("Google advertising id not available: " + e.getMessage());
            return null;
        }
    }

    /**
     * The SDK's own advertising id.
     *
     * @param useExternalStorage also read and keep the id in external storage (needs the storage permission)
     */
    public String loadOrCreateVerveAdvertisingId(Context context, SharedPreferences preferences, boolean useExternalStorage) {
        String id = preferences.getString(VERVE_ID_KEY, null);
        File file = new File(Environment.getExternalStorageDirectory(), VERVE_ID_FILE);
        boolean storage = useExternalStorage && Utils.checkWriteExternalStoragePermission(context);
        if (TextUtils.isEmpty(id) && storage && file.isFile()) {
            id = readFile(file);
        }
        if (TextUtils.isEmpty(id)) {
            id = UUID.randomUUID().toString();
        }
        preferences.edit().putString(VERVE_ID_KEY, id).apply();
        if (storage && !file.isFile()) {
            Utils.saveByteArrayToFile(id.getBytes(), file.getPath());
        }
        return id;
    }

    private static String readFile(File file) {
        try {
            FileInputStream in = new FileInputStream(file);
            try {
                return Utils.convertStreamToString(in).trim();
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Logger.logDebug("Cannot read the advertising id file: " + e.getMessage());
            return null;
        }
    }
}
