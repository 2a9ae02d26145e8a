package com.elnotec.sdk.engine;

import android.support.annotation.NonNull;

import com.elnotec.system.logging.Log2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class holds the information about the device
 */
public final class DeviceInfo {

    public static String systemName;
    public static String osVersion;
    public static String deviceType;
    public static String deviceModel;
    public static String manufacturer;
    public static String carrierName;

    /**
     * Transforms the device information to a JSON Object
     *
     * @return the device information as a JSON Object
     */
    @NonNull
    public static JSONObject toJson() {
        // putOpt skips null values, so unset fields are left out instead of being written as null.
        JSONObject deviceInfo = new JSONObject();
        try {
            deviceInfo.putOpt("system_name", systemName);
            deviceInfo.putOpt("os_version", osVersion);
            deviceInfo.putOpt("device_type", deviceType);
            deviceInfo.putOpt("device_model", deviceModel);
            deviceInfo.putOpt("carrier_name", DeviceInfo.carrierName);
        } catch (JSONException ex) {
            // On a JSONException the keys added so far are kept and the partial object is still
            // returned.
            Log2.error("Couldn't create device info dictionary, json exception", ex);
        }
        return deviceInfo;
    }
}
