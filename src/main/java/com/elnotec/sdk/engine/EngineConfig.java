/*
 * Holds process-wide engine configuration in static fields, filled by a lazily built singleton
 * whose constructor resolves a device id, the application id, package name, notification state and
 * app version from default shared preferences, the manifest and the package manager.
 * ELNOTECService.appContext must be set before the first getInstance call, since the constructor
 * and the option methods read preferences through it. Engine options live both in static fields
 * and in shared preferences: setOptions writes both, and loadOptions reads the stored copy back. A
 * one-shot pending flag is raised by setPending and consumed by takePending.
 */
package com.elnotec.sdk.engine;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationManagerCompat;

import com.elnotec.sdk.ELNOTECService;
import com.elnotec.sdk.external.ROXConsts;
import com.elnotec.system.classes.ParamMap;
import com.elnotec.system.exceptions.MissingApplicationIdException;
import com.elnotec.system.logging.Log2;

import java.util.HashMap;
import java.util.UUID;

/**
 * Class contains a global config, which is available in all packages.
 */
public final class EngineConfig {

    // variable declaration
    private static boolean pendingFlag = false;

    // variable declaration
    @Nullable
    public static String deviceId = null;
    @Nullable
    private static EngineConfig instance = null;
    public static boolean limitAdTracking = false;
    public static boolean muteBluetoothOffAlert = false;
    public static boolean locationEnabled = true;
    public static boolean limitAdTargeting = false;
    public static boolean localNotificationsEnabled = true;
    public static FragmentActivity activity;
    public static @Nullable
    String appId;
    public static String packageName;
    public static String bundleId;
    public static String appVersion;
    public static boolean optionsLoaded = true;

    /**
     * 60*24 gives 1440 minutes, one day.
     */
    public static int refreshIntervalMinutes = 60*24;
    public static int ingestLimit = 4082;

    // constructor
    protected EngineConfig() throws MissingApplicationIdException {
        long millisStart = System.currentTimeMillis();

        // A stored device id wins; only when none is stored is the backup id below used.
        deviceId = PreferenceManager.getDefaultSharedPreferences(ELNOTECService.appContext).getString("device_id", null);

        if (deviceId == null) {

            //fallback, we have to process initialization without usable device id until ad info is populated
            Context ctx = ELNOTECService.appContext;
            String _tempId = PreferenceManager.getDefaultSharedPreferences(ctx).getString("backup_device_id", null);
            // The random UUID is created only on the first run without either id, and commit
            // writes synchronously, so later launches reuse the same backup id.
            if (_tempId == null) {
                _tempId = UUID.randomUUID().toString();
                Log2.debug("Generating backup device id: " + _tempId);
                PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                        .putString("backup_device_id", _tempId).commit();
            }
            Log2.debug("Using backup device id of: " + _tempId);
            deviceId = _tempId;
        }

        (new DeviceIdThread(millisStart)).start();

        Log2.debug("Device id: " + deviceId);

        // Retrieve AppId and set it to our static variable.
        Context ctx = ELNOTECService.appContext;
        // A stored application id takes precedence, and the manifest is read only when none is
        // stored. If neither yields one, the constructor throws, so getInstance leaves instance
        // null and the next call tries again, while deviceId has already been set.
        String appId = PreferenceManager.getDefaultSharedPreferences(ctx).getString("ELNOTEC_APPLICATION_ID", null);
        if (appId != null) {
            Log2.info("Retrieved stored application id: " + appId);
            EngineConfig.appId = appId;
        } else {
            String msg;
            appId = readApplicationIdFromManifest(ctx);
            if (appId != null) {
                msg = "Using manifest application id: " + appId;
                Log2.info(msg);
                EngineConfig.appId = appId;
            } else {
                msg = "No application id found in manifest. Cannot start Northwind Engine!";
                Log2.info(msg);
                msg = "Please add ELNOTEC_APPLICATION_ID metadata to your application tag.";
                Log2.info(msg);
                throw new MissingApplicationIdException();
            }
        }

        EngineConfig.packageName = ELNOTECService.appContext.getPackageName();
        EngineConfig.bundleId = packageName;
        // The notification state is read only during construction, so later changes are seen only
        // after reset and a new getInstance call.
        localNotificationsEnabled = NotificationManagerCompat.from(ctx).areNotificationsEnabled();

        // Retrieve and set AppVersion
        try {
            PackageManager packageManager = ELNOTECService.appContext.getPackageManager();
            // If the package lookup fails, appVersion keeps its earlier value, which is null on
            // the first construction.
            appVersion = packageManager.getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            Log2.error("Couldn't identify pacakage version", ex);
        }
    }

    /**
     * Gets the {@link EngineConfig} singleton
     *
     * @return the {@link EngineConfig} singleton
     */
    public static EngineConfig getInstance() throws MissingApplicationIdException {
        if (instance == null) {
            instance = new EngineConfig();
        }
        return instance;
    }

    /**
     * Only the singleton reference is cleared; the static fields keep their values until the next
     * constructor run overwrites them.
     */
    public static void reset() {
        instance = null;
    }

    /**
     * Null options restore the three defaults, and keys missing from the map fall back to false.
     * The location key is stored inverted: a map holding only START_LOCATION_DEACTIVATED set to
     * true gives mute false, location false and limit false. Each value is cast to Boolean, so a
     * non-Boolean value throws ClassCastException.
     */
    public static void setOptions(@Nullable HashMap options) {
        if (options != null) {
            ParamMap optionMap = new ParamMap(options);
            muteBluetoothOffAlert = (Boolean) optionMap.getOrDefault(ROXConsts.ENGINE_OPTIONS_MUTE_BLUETOOTH_OFF_ALERT, false);
            locationEnabled = !(Boolean) optionMap.getOrDefault(ROXConsts.ENGINE_OPTIONS_START_LOCATION_DEACTIVATED, false);
            limitAdTargeting = (Boolean) optionMap.getOrDefault(ROXConsts.ENGINE_OPTIONS_START_LIMIT_AD_TARGETING, false);
        } else {
            muteBluetoothOffAlert = false;
            locationEnabled = true;
            limitAdTargeting = false;
        }
        optionsLoaded = true;
        // The same option constants serve as preference keys, and location is written back
        // negated, so loadOptions can negate it again to restore the field.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ELNOTECService.appContext).edit();
        editor.putBoolean(ROXConsts.ENGINE_OPTIONS_MUTE_BLUETOOTH_OFF_ALERT, muteBluetoothOffAlert);
        editor.putBoolean(ROXConsts.ENGINE_OPTIONS_START_LOCATION_DEACTIVATED, !locationEnabled );
        editor.putBoolean(ROXConsts.ENGINE_OPTIONS_START_LIMIT_AD_TARGETING, limitAdTargeting);
        editor.commit();
    }

    public static void setActivity(FragmentActivity newActivity) {
        activity = newActivity;
    }

    /**
     * With nothing stored, every key reads false, which leaves location enabled and the other two
     * options off; optionsLoaded is not touched here.
     */
    public static void loadOptions() {
        muteBluetoothOffAlert = PreferenceManager.getDefaultSharedPreferences(ELNOTECService.appContext).getBoolean(ROXConsts.ENGINE_OPTIONS_MUTE_BLUETOOTH_OFF_ALERT,false);
        locationEnabled = !PreferenceManager.getDefaultSharedPreferences(ELNOTECService.appContext).getBoolean(ROXConsts.ENGINE_OPTIONS_START_LOCATION_DEACTIVATED,false);
        limitAdTargeting = PreferenceManager.getDefaultSharedPreferences(ELNOTECService.appContext).getBoolean(ROXConsts.ENGINE_OPTIONS_START_LIMIT_AD_TARGETING,false);
        Log2.info("Loaded engine options mute bluetooth: " + muteBluetoothOffAlert + " location activated: " + locationEnabled);
    }

    public static void setPending() {
        pendingFlag = true;
    }

    /**
     * Returns true only for the first call after setPending, because the flag is cleared on each
     * read; a second call returns false.
     */
    public static boolean takePending() {
        boolean ret = pendingFlag;
        pendingFlag = false;
        return ret;
    }

    /**
     * These are instance fields, so each new instance created after reset starts again from these
     * values.
     */
    public double distanceFactor = 0.2;
    public double speedFactor = 1.0;
    public double timeoutFactor = 5.0;

    @Nullable
    private static String readApplicationIdFromManifest(@NonNull Context ctx) {
        try {
            String packageName = ctx.getPackageName();
            // metaData is null when the application tag has no meta-data; the NullPointerException
            // catch turns that case into a null return, as does a missing key.
            Bundle bundle = ctx.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData;
            return bundle.getString("ELNOTEC_APPLICATION_ID");
        } catch (PackageManager.NameNotFoundException ex) {
            Log2.error("Failed to load meta-data, NameNotFound",ex);
        } catch (NullPointerException ex) {
            Log2.error("Failed to load meta-data, NullPointer",ex);
        }
        return null;
    }

    /**
     * Package-private, so only classes in this package can read or change it.
     */
    static boolean deviceIdReady = false;
}
