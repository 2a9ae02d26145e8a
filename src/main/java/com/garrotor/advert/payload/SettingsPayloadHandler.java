/*
 * Builds a settings snapshot for the payload handler base class, which supplies context, config
 * and sessionId. createDataItem checks each config flag and fills a SettingsItem with the time
 * zone, Bluetooth state, location switch, display language, region and input-method languages. A
 * flag that is off gives "N/A" or "0".
 */
package com.garrotor.advert.payload;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;

import com.garrotor.advert.AdSdkLogger;
import com.garrotor.advert.adattribution.ScheduleHelper;
import com.garrotor.advert.configuration.CollectSettingsConfig;

import java.util.Locale;
import java.util.TimeZone;

public class SettingsPayloadHandler extends PayloadHandler<CollectSettingsConfig> {


    /**
     * @param context            Application context object
     * @param intervalBetweenReports    time interval between reports
     * @param config             settings collection configuration
     */
    public SettingsPayloadHandler(Context context, long intervalBetweenReports, CollectSettingsConfig config) {
        super(context, intervalBetweenReports, config);
    }

    @Override
    protected String getJsonObjectName() {
        return "settings";
    }

    @Override
    protected DataItem createDataItem() {
        SettingsItem res = new SettingsItem(sessionId);
        res.timeZone = config.isTimeZone() ? getTimeZoneId() : "N/A";
        // "1" only when the config allows it and disableLatPref returns true; a disabled flag, a
        // missing or switched-off adapter, or a caught exception all give "0".
        res.bluetooth = String.valueOf((config.isBluetooth() && disableLatPref()) ? 1 : 0);

        // The && short-circuits, so the system location setting is read only when the config
        // enables it.
        res.locationGlobal = String.valueOf((config.isLocationsEnabledGlobal() && isLocationEnabled(context)) ? 1 : 0);
        res.language = config.isLanguage() ? Locale.getDefault().getDisplayLanguage() : "N/A";
        res.region = "N/A";
        if (config.isRegion()) {
            try {
                // getISO3Country throws when the country has no three-letter code; the catch logs
                // it and falls back to the two-letter code from getCountry.
                res.region = Locale.getDefault().getISO3Country();
            } catch (Exception e) {
                AdSdkLogger.logError("Setting Payload: " + e.getMessage());
                res.region = Locale.getDefault().getCountry();
            }
        }

        // Collect languages of all enabled input method subtypes
        InputMethodManager imeManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Passing true also lists subtypes the system selected implicitly; blank language codes
        // are skipped, and a failure on one subtype is logged without ending the loop.
        for (InputMethodInfo ime : imeManager.getEnabledInputMethodList()) {
            for (InputMethodSubtype subtype : imeManager.getEnabledInputMethodSubtypeList(ime, true)) {
                // Declared outside the try so the catch can log it; stays null if the Locale step
                // throws.
                String langCodeStr = null;
                try {
                    langCodeStr = new Locale(subtype.getLocale()).getLanguage();
                    if (!TextUtils.isEmpty(langCodeStr))
                        res.preferredLanguages.add(langCodeStr);
                } catch (Exception e) {
                    AdSdkLogger.logError("Settings payload - lang: " + langCodeStr + ", " + e.getMessage());
                }
            }
        }
        return res;
    }

    @Override
    protected int getRequestCode() {
        return ScheduleHelper.DEF_SETTINGS_REQUEST_CODE;
    }

    private String getTimeZoneId() {
        return TimeZone.getDefault().getID();
    }

    // Returns whether Bluetooth is available and turned on
    private boolean disableLatPref () {
        // Stays false when there is no adapter, it is off, or any exception is caught.
        boolean res = false;

        try {
            BluetoothAdapter mBluetoothAdapter =
                    BluetoothAdapter.getDefaultAdapter();
            res = mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
        } catch (Exception e) {
            String strMessage = "Missing BLUETOOTH permission! Please add permission in your Manifest.xml.";
            AdSdkLogger.logError(strMessage);
        }
        return res;
    }

    private boolean isLocationEnabled(Context context) {
        boolean res = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int locationMode = 0;
            try {
                // If the read throws, locationMode stays 0, which equals LOCATION_MODE_OFF, so
                // location is reported as disabled.
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Exception e) {
                AdSdkLogger.logError("isLocationTurnedOn: " + e.getMessage());
            }

            res = locationMode != Settings.Secure.LOCATION_MODE_OFF;
        } else {
            // Before KitKat, any non-empty list of allowed providers counts as enabled.
            String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            res = !TextUtils.isEmpty(locationProviders);
        }
        return res;
    }
}
