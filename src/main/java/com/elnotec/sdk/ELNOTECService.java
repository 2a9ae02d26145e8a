/*
 * Runs as a started and bound Android service that holds the engine's shared static state and
 * gives the engine facade static entry points to call. onStartCommand reloads the saved
 * configuration when the OS restarts the service with no intent or with a BOOT extra. Otherwise it
 * stores the application id and options from the start intent. In both cases it then posts a
 * FirstRunTask on the main looper. The static methods send alias, metadata, location and option
 * changes to singletons such as Registration, EventLogger2 and LocationManager. handleGcmMessage
 * turns push payloads into a notification and option bits, and resetState tears the singletons
 * down and unregisters receivers.
 */
package com.elnotec.sdk;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.elnotec.sdk.actions.ActionManager;
import com.elnotec.sdk.engine.EngineConfig;
import com.elnotec.sdk.engine.FeatureSet;
import com.elnotec.sdk.gcm.ApplicationController;
import com.elnotec.sdk.push.OptionBits;
import com.elnotec.sdk.location.LocationManager;
import com.elnotec.sdk.logging.DataPoint;
import com.elnotec.sdk.logging.EventLogger2;
import com.elnotec.sdk.nearby.ApiClient;
import com.elnotec.sdk.nearby.NearbyManager;
import com.elnotec.sdk.nearby.Registration;
import com.elnotec.sdk.nearby.RemoveAliasHandler;
import com.elnotec.sdk.nearby.SetAliasHandler;
import com.elnotec.sdk.signals.ConnectivityReceiver;
import com.elnotec.sdk.signals.ReceiverRegistry;
import com.elnotec.sdk.regions.ExitLoopCancelTask;
import com.elnotec.sdk.regions.RegionManager;
import com.elnotec.sdk.regions.beacon.BeaconRegionListener;
import com.elnotec.sdk.regions.geofence.GeofenceRegionListener;
import com.elnotec.sdk.regions.wifi.RegionReceivers;
import com.elnotec.system.classes.ELNOTECStatusCallback;
import com.elnotec.system.cleanup.SystemCleanup;
import com.elnotec.system.exceptions.MissingApplicationIdException;
import com.elnotec.system.logging.Log2;
import com.elnotec.system.scheduler.TaskScheduler;

import cz.msebera.android.httpclient.entity.StringEntity;

import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The static methods that use appContext (setAlias, removeAlias, handleGcmMessage, resetState) and
 * FirstRunTask rely on onCreate having run at least once in this process.
 */
public class ELNOTECService extends Service {
    /**
     * Static so that the tasks and static helpers can reach the application context without
     * holding a service reference.
     */
    public static Context appContext;
    /**
     * True when the last onStartCommand had no intent or a BOOT extra; set back to false on a
     * normal start from an intent.
     */
    public static boolean restartedByOs = false;
    /**
     * Assigned here only on an OS restart; on a normal start EngineServiceConnection assigns it
     * when the bind completes.
     */
    @Nullable public static ELNOTECService instance = null;

    /**
     * EngineServiceConnection unwraps this binder to get the instance back, which only works
     * because the client and the service share a process.
     */
    private final IBinder binder = new ServiceBinder(this);

    @Override
    public void onCreate() {
        super.onCreate();
        // Android calls onCreate before onStartCommand, so appContext is set before any start
        // handling reads it.
        appContext = getApplicationContext();
    }

    public static void setNotificationActivity(FragmentActivity activity) {
        // Only forwards to EngineConfig; unregisterNotificationActivity passes null through here.
        EngineConfig.setActivity(activity);
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        Log2.info("ELNOTEC Service Started");
        try {
            // Android passes a null intent when it recreates a START_STICKY service after killing
            // it. A BOOT extra is treated the same way, so both paths reload the persisted
            // configuration instead of reading extras.
            if (intent == null || intent.getBooleanExtra("BOOT", false)) {
                Log2.info("Service has been restarted by OS");
                restartedByOs = true;
                instance = this;

                Log2.debug("Loading last engine configuration since no intent was passed");
                // A MissingApplicationIdException from these calls, or from setOptions below,
                // jumps to the catch at the end, so FirstRunTask is not posted.
                EngineConfig.getInstance();
                EngineConfig.loadOptions();
            }

            else {

                // The application id is kept in the default shared preferences so that it outlives
                // the process.
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.appContext);

                String appId = intent.getStringExtra("application_id_extra");

                if(appId != null) {
                    Log2.info("ELNOTEC will use dynamically set app ID");

                    // commit writes synchronously, so the id is on disk before the service can be
                    // restarted without this intent.
                    sharedPref.edit()
                            .putString("ELNOTEC_APPLICATION_ID", appId)
                            .commit();
                    EngineConfig.appId = appId;
                }

                else {
                    Log2.info("ELNOTEC will use app ID provided in manifest");
                    // With no id extra, any id saved by an earlier start is removed, so the
                    // manifest value applies as the log says.
                    sharedPref.edit().remove("ELNOTEC_APPLICATION_ID").commit();
                }

                restartedByOs = false;
                // Can be null when the caller passed no options; setOptions receives it unchanged.
                HashMap options = (HashMap)intent.getSerializableExtra("options_extra");
                int notificationDrawableId = intent.getIntExtra("notification_drawable", -1);

                EngineConfig.setOptions(options);
                String defaultActivityName = intent.getStringExtra("default_activity_class_name_extra");

                if (defaultActivityName != null) {
                    Log2.debug("Default package name for notifications set to: "+defaultActivityName);
                }
                else {
                    // Fall back to the launch activity's class name
                    Intent packageIntent = getPackageManager()
                            .getLaunchIntentForPackage(getPackageName());
                    // Requires the package to declare a launcher activity, because
                    // getLaunchIntentForPackage returns null otherwise.
                    defaultActivityName = packageIntent.getComponent().getClassName();
                    Log2.debug("Default package name for notifications: "+defaultActivityName);
                }

            }

            // The delay is 1000 ms while the device id is still the literal UNKNOWN and 0
            // otherwise; for example, a device with no known id waits one second before
            // FirstRunTask runs.
            int timeout = 1000;
            if (!"UNKNOWN".equals(EngineConfig.deviceId))
                timeout = 0;
            (new Handler()).postDelayed(new FirstRunTask(this), timeout);
        } catch (MissingApplicationIdException e) {
            Log2.info("Missing application id. Please view documentation about adding application id and retry.");
        }

        // START_STICKY asks Android to recreate the service after it is killed, and that restart
        // is what delivers the null intent handled above.
        return Service.START_STICKY;
    }

    /**
     * Only updates EngineConfig; unlike onStartCommand it does not touch the stored application
     * id.
     */
    public static void updateEngineOptions(HashMap options) throws MissingApplicationIdException {
        EngineConfig.setOptions(options);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets the same binder, so all clients reach this single instance.
        return binder;
    }

    @Override
    public void onDestroy() {
        Log2.warn("ELNOTEC Service has been destroyed");
        // Lets RegionManager persist its regions before the service goes away.
        RegionManager.getInstance().persistRegions();
    }

    public static void activateLocation() {
        Log2.info("Location activate called");
        // The flag is set before updates start, so isLocationActivated and the registration
        // payload reflect it at once.
        EngineConfig.locationEnabled = true;
        LocationManager.getInstance().startUpdatingLocation();
        // A failure starting the scheduler is only logged; location updates have already started
        // and the flag stays true.
        try {
            TaskScheduler.getInstance().start();
        } catch(Exception e) {
            Log2.error("activateLocation", e);
        }
    }

    public static void deactivateLocation() {
        Log2.info("Location deactivate called");
        // Unlike activateLocation, this leaves the task scheduler untouched.
        EngineConfig.locationEnabled = false;
        LocationManager.getInstance().stopUpdatingLocation();
    }

    public static void addVisitMetadata(String key, Object value) {
        // Visit metadata is recorded as a custom event on the current event logger.
        EventLogger2.getInstance().logCustomEvent(key, value);
    }

    public static void addVisitMetadataHashmap(@NonNull HashMap hashmap) {
        // Each key is cast to String, so a non-String key throws ClassCastException partway
        // through, after the earlier keys have already been logged.
        Set<Object> keys = hashmap.keySet();
        for (Object key : keys) {
            EventLogger2.getInstance().logCustomEvent((String)key, hashmap.get(key));
        }
    }

    public static void addRegistrationMetadata(String key, Object value) {
        // Entries gather on the Registration singleton and go out through entriesToJson in the
        // next RegistrationTask payload.
        Registration.getInstance().entries.add(new DataPoint(key, value));
    }

    public static void setAlias(String alias, @NonNull ELNOTECStatusCallback statusCallback) {
        Log2.info("Call to set alias made with: "+alias);
        Registration registration = Registration.getInstance();
        // putOpt skips a null alias, so setAlias(null, cb) posts an empty JSON object.
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.putOpt("alias", alias);
        } catch (JSONException e) {
            // After this failure the request is still sent with whatever the object holds.
            Log2.error("Couldn't create set alias parameters, json exception", e);
        }

        try {
            ApiClient client = ApiClient.create();
            SetAliasHandler handler = new SetAliasHandler(registration, alias, statusCallback);
            // Explicit UTF-8 so that non-ASCII aliases are encoded correctly; the charset lookup
            // here is what can raise UnsupportedCharsetException.
            StringEntity entity = new StringEntity(jsonObj.toString(), "UTF-8");
            entity.setContentType("application/json");
            // ApiClient.resolvePath expands the angle-bracket placeholders; setting and removing
            // an alias use the same endpoint with POST and DELETE.
            String path = ApiClient.resolvePath("<api_root>/devices/<device_id>/alias/<application_id>");
            Log2.debug("Alias path: "+path);
            Log2.debug("Alias POST json: "+jsonObj.toString());
            // The post is asynchronous, and SetAliasHandler is handed statusCallback for the
            // result, so this method returns before the outcome is known.
            client.client.post(appContext, path, entity, "application/json", handler);
        } catch (UnsupportedCharsetException e) {
            // On this path the request is not sent and statusCallback is not called from here.
            e.printStackTrace();
        }
    }

    public static void removeAlias(@NonNull ELNOTECStatusCallback statusCallback) {
        Log2.info("Call to remove alias");
        Registration registration = Registration.getInstance();

        ApiClient client = ApiClient.create();
        RemoveAliasHandler handler = new RemoveAliasHandler(registration, statusCallback);
        String path = ApiClient.resolvePath("<api_root>/devices/<device_id>/alias/<application_id>");
        Log2.debug("Removing alias");
        // DELETE carries no body; RemoveAliasHandler is handed statusCallback for the result.
        client.client.delete(appContext, path, handler);
    }

    @Nullable
    public static String getAlias() {
        // Read from the Registration singleton; no network request is made.
        return Registration.getInstance().getAlias();
    }

    @Nullable
    public static ELNOTECService getInstance() {
        return instance;
    }


    public static void handleGcmMessage(@NonNull Intent intent) {
        // The returned instance is discarded; only the getInstance call itself happens here.
        ApplicationController.getInstance();
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(appContext);
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            // Filter messages based on message type; unrecognized types are ignored.
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                Log2.warn("Send error: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                Log2.debug("Deleted messages on server: " + extras.toString());
                // If it's a regular GCM message, do some work.
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                Log2.debug("Received gcm message: " + extras.toString());

                // Only payloads under this key are acted on; other message-type pushes are logged
                // and dropped.
                String message = extras.getString("com.elnotec.remote");
                if (message != null) {
                    try {
                        JSONObject remoteNotif = new JSONObject(message);
                        // optString returns an empty string when the field is absent, which is why
                        // the checks below compare with the empty string rather than null.
                        String notifString = remoteNotif.optString("message");

                        if (!notifString.equals("")) {
                            // Uses the app's own icon and puts the same text in both the title and
                            // the body.
                            NotificationCompat.Builder mBuilder =
                                    new NotificationCompat.Builder(appContext)
                                            .setSmallIcon(appContext.getApplicationInfo().icon)
                                            .setContentTitle(notifString)
                                            .setContentText(notifString)
                                            .setAutoCancel(true);

                            NotificationManager mNotificationManager =
                                    (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
                            // The fixed id means each new push notification replaces the previous
                            // one instead of stacking.
                            mNotificationManager.notify(25828181, mBuilder.build());
                        }

                        // The o field holds an integer as a string; for example, "5" is parsed to
                        // 5 before OptionBits.applyOptions. A non-numeric value throws
                        // NumberFormatException, which propagates out of this method.
                        String option = remoteNotif.optString("o");
                        if (!option.equals("")) {
                            OptionBits.applyOptions(Integer.parseInt(option));
                        }
                    } catch (JSONException e) {
                        Log2.error("Couldn't parse remote notif, json exception", e);
                    }
                }
            }
        }
    }

    public static void resetState() {
        // Reset static state of the engine's components
        LocationManager.getInstance().reset();
        // Each getInstance call makes sure an instance exists before its static instance field is
        // nulled or reset.
        NearbyManager.getInstance();
        NearbyManager.instance = null;
        Registration.getInstance();
        Registration.reset();
        ReceiverRegistry.getInstance();
        ReceiverRegistry.reset();
        EventLogger2.getInstance();
        EventLogger2.resetInstance();
        BeaconRegionListener.getInstance();
        BeaconRegionListener.resetInstance();
        GeofenceRegionListener.getInstance();
        GeofenceRegionListener.resetInstance();
        // The region manager's maps and exit-check task are replaced before its instance is
        // dropped, so any holder of the old reference sees empty state.
        RegionManager regionManager = RegionManager.getInstance();
        regionManager.exitCheckTask = new ExitLoopCancelTask(regionManager);
        regionManager.regionsByName = new HashMap<>();
        regionManager.persistedStates = new HashMap<>();
        RegionManager.instance = null;
        FeatureSet.getInstance();
        FeatureSet.instance = null;
        try {
            EngineConfig.getInstance();
            EngineConfig.reset();
        } catch (MissingApplicationIdException e) {
            Log2.debug("resetting Config throws missing application");
        }
        TaskScheduler.getInstance().reset();
        SystemCleanup.clearAll();
        SystemCleanup.clearState();
        ConnectivityReceiver connectivityReceiver = ConnectivityReceiver.getInstance();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so this expects startup to have registered these receivers.
        appContext.unregisterReceiver(connectivityReceiver.receiver);
        ConnectivityReceiver.instance = null;
        // The region receivers are reached through the ActionManager singleton; their maps and
        // list are emptied, and the ActionManager instance is dropped last.
        RegionReceivers regionReceivers = ActionManager.getInstance().regionManager;
        appContext.unregisterReceiver(regionReceivers.primaryReceiver);
        appContext.unregisterReceiver(regionReceivers.secondaryReceiver);
        regionReceivers.actionMap = new HashMap<>();
        regionReceivers.triggerMap = new HashMap<>();
        regionReceivers.actionList = new ArrayList<>();
        regionReceivers.timestampMap = new HashMap<>();
        ActionManager.instance = null;
    }
}
