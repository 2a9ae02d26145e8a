/*
 * Runs as an Android background service that, while the ad SDK reports it is switched on, builds
 * and coordinates a location proxy, a payload manager, an ad-attribution handler, a Swirl manager
 * and an Elnotec handler. Creation checks Limited Ad Tracking (LAT) asynchronously, then creates
 * the components and requests a configuration; each configuration result reconfigures them and
 * schedules the next request. Start intents are routed by action, but only after one carrying
 * ACTION_START_SUPPORT_SERVICE has marked the service as running. Whether the ad-attribution
 * handler exists at all is decided from the shared LAT flag, the location-enabled flag and
 * location permission. Foreground and background switches from a bound client change session ids,
 * periodic LAT checks and permission prompts.
 */
package com.garrotor.advert.adattribution;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.elnotec.sdk.ELNOTECEngine;
import com.garrotor.advert.AdSdkLogger;
import com.garrotor.advert.VerveAdSDK;
import com.garrotor.advert.VerveHandler;
import com.garrotor.advert.configuration.Configuration;
import com.garrotor.advert.configuration.ConfigurationRequest;
import com.garrotor.advert.configuration.ConfigurationResult;
import com.garrotor.advert.configuration.ElnotecConfig;
import com.garrotor.advert.configuration.SwirlConfig;
import com.garrotor.advert.internal.DeviceIdUtils;
import com.garrotor.advert.internal.Logger;
import com.garrotor.advert.internal.Utils;
import com.garrotor.advert.internal.WakeLockManager;
import com.garrotor.advert.location.LocationListener;
import com.garrotor.advert.location.LocationProxy;
import com.garrotor.advert.payload.LatInfo;
import com.garrotor.advert.payload.PayloadManager;
import com.garrotor.advert.permissions.Permission;
import com.garrotor.advert.permissions.PermissionHelper;
import com.garrotor.advert.elnotec.ElnotecHandler;

import java.lang.reflect.Method;

/**
 * Background service that collects device location info.
 * It also runs {@link SwirlManager}, {@link AdvAttributionHandler} and {@link ElnotecHandler}.
 */
public final class VerveSupportService extends Service {
    /**
     * Result code of the location permission request; the permission receiver compares against it
     * to tell location results from storage results, and only the DEVICEUTILS storage code
     * triggers further work here.
     */
    private static final int REQUEST_LOCATION_PERMISSION_CODE = 60000;
    public static final int REQUEST_STORAGE_PERMISSIONS_DEVICEUTILS_CODE = 60001;
    public static final int REQUEST_STORAGE_PERMISSIONS_MRAID_CODE = 60002;
    public static final int REQUEST_STORAGE_PERMISSIONS_SHARE_CODE = 60003;

    /**
     * A new location permission prompt is only issued once more than this many milliseconds have
     * passed since the last location permission result.
     */
    private static final int PERMISSION_REQUEST_DEBOUNCE_MS = 1000;
    /**
     * Action strings read by handleIntent; apart from ACTION_START_SUPPORT_SERVICE, every action
     * is ignored until that one has set serviceRunning.
     */
    public static final String ACTION_START_SUPPORT_SERVICE = "start_support_service";

    public static final String ACTION_START_COLLECT = "start_collect";

    public static final String ACTION_START_DELIVER = "start_deliver";

    public static final String ACTION_STOP_SERVICE = "stop_service";

    public static final String ACTION_GEOFENCE_QUERY_REQUEST = "geofence_query_request";

    public static final String ACTION_GEOFENCE_SORT_REQUEST = "geofence_sort_request";

    public static final String ACTION_GEOFENCE_DISPATCH_EVENTS_REQUEST = "geofence_dispatch_events_request";

    public static final String ACTION_REQUEST_CONFIGURATION = "request_configuration";

    public static final String ACTION_START_SWIRL = "start_swirl";

    public static final String ACTION_START_LOCATION_REQUEST = "start_location_request";

    public static final String ACTION_REINIT_ADV_ATTRIBUTION = "reinit_adv_attribution";

    /**
     * Intent extra holding the collect name, passed to PayloadManager.startCollect for
     * ACTION_START_COLLECT.
     */
    public static final String COLLECT_NAME = "collect_name";

    public static final String PARTNER_KEYWORD = "verve_sdk_partner_keyword";

    static final String GEOFENCE_MONITORING_KEY = "verve_sdk_geofence_monitoring";

    static final String IBEACON_MONITORING_KEY = "verve_sdk_ibeacon_monitoring";

    /**
     * Name of an integer resource read in initializeComponents as the fallback location accuracy
     * limit.
     */
    static final String LOCATION_ACCURACY_LIMIT_KEY = "verve_sdk_location_accuracy_limit";

    /**
     * While the app is in background, a LAT check repeats every 1,800,000 ms.
     */
    private static final int BACKGROUND_REPEAT_DELAY_MS = 30 * 60 * 1000; // 30 minutes
    /**
     * Wait before handing a deferred delivery to the payload manager after the app goes to
     * background.
     */
    private static final int DELIVER_DELAY_MS = 30 * 1000; // 30 seconds

    /**
     * Static, so isRunning answers for the whole process; set to true only by handleIntent on the
     * start action and reset to false by initializeComponents and onDestroy.
     */
    private static boolean serviceRunning = false;

    /**
     * -1 means no limit is known; configAccuracyLimit comes from the loaded configuration,
     * resAccuracyLimit from the app resource.
     */
    private static int configAccuracyLimit = -1;
    private static int resAccuracyLimit = -1;

    /**
     * Only created and registered on API 23 or higher, and at most once while set.
     */
    private BroadcastReceiver permissionReceiver;

    /**
     * Returned by ScheduleHelper and passed back on each scheduling call together with the same
     * request code.
     */
    private PendingIntent pendingConfigIntent;
    private ProvidersChangedReceiver providersReceiver;
    /**
     * Non-null while a 2 second debounce of a providers-changed broadcast is pending.
     */
    private VerveHandler providersHandler;

    private PayloadManager payloadManager;
    private LocationProxy locationProxy;
    private SwirlManager swirlHandler;
    private ElnotecHandler elnotecHandler;
    private AdvAttributionHandler adAttributionManager;

    // is the app in background
    private boolean inBackground = true;

    /**
     * toString() of the last LatInfo seen; onLatInfoChanged compares against it to skip unchanged
     * results.
     */
    private String lastLatInfoText;

    /**
     * Non-null only while the app is in background, driving the periodic LAT checks.
     */
    private LatCheckHandler repeatHandler;
    /**
     * Time of the last location permission result, 0 until one arrives, so the first prompt passes
     * the debounce.
     */
    private long lastPermissionRequestTime;
    /**
     * True from issuing a location permission prompt until its result broadcast arrives, blocking
     * duplicate prompts.
     */
    private boolean permissionRequestPending;

    // latest location enabled state
    private boolean locationsEnabled;

    // previously discovered LAT enabled state
    private boolean latEnabled;

    // partner keyword should be overridden. In debug mode
    private boolean partnerKeywordOverridden;
    /**
     * Seconds since the epoch while in foreground, "0" after going to background, null before
     * either switch.
     */
    private String sessionId;

    /**
     * Read from SupportServiceUtils at init and replaced by overridePartnerKeyword; Swirl and
     * Elnotec are not started while it is empty.
     */
    private String partnerKeyword;

    // the URL to read SDK config from (optional)
    private String diagnosticsEndpoint;

    // used in debug mode
    private boolean debugMode;

    // true while no stored configuration exists
    private boolean configNeedsRefresh;
    /**
     * Set when a deliver command arrives while the app is in foreground; deliverPendingCollect
     * clears it once delivery actually runs.
     */
    private boolean deliverPending;
    /**
     * Keeps checkLatInfo from starting a second LAT check before the first has answered.
     */
    private boolean latCheckInProgress;

    /**
     * The in-flight configuration request, or null when none is running.
     */
    private ConfigurationRequest configRequest;

    public static boolean isRunning(){
        return serviceRunning;
    }

    /**
     * The configuration limit wins over the resource limit whenever it is 0 or more; e.g. config
     * -1 and resource 50 returns 50, config 0 and resource 50 returns 0, both -1 returns -1.
     */
    public static int getLocationAccuracyLimit(){
        if (configAccuracyLimit >= 0 || resAccuracyLimit >= 0){
            if (configAccuracyLimit > -1){
                return configAccuracyLimit;
            }
            else if (resAccuracyLimit > -1) {
                return resAccuracyLimit;
            }
        }
        return -1;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Clients binding with the "VerveAdSDK" extra get an AppStateBinder, "debugmode" clients
        // get a debug binder and switch the service into debug mode, and any other client gets
        // null so the bind yields no interface.
        IBinder result = null;
        if (intent.getBooleanExtra("VerveAdSDK", false)) {
            result = new AppStateBinder(this);
        }
        else if (intent.getBooleanExtra("debugmode", false)){
            partnerKeywordOverridden = true;
            debugMode = true;
            result = new VerveSupportServiceBinder(this);
        }
        return result;
    }

    /**
     * Starts or stops monitoring with lock id 0; does nothing while no ad-attribution handler
     * exists.
     */
    void startAdAttribution(){
        if(adAttributionManager != null){
            adAttributionManager.startMonitoring(0);
        }
    }

    void stopAdAttribution(){
        if(adAttributionManager != null){
            adAttributionManager.stopMonitoring(0);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        AdSdkLogger.logDebug("VerveSupportService: onCreate");
        // Location state is captured before any component is built, because isLocationUsable
        // relies on it.
        locationsEnabled = Utils.isLocationsEnabled(this);
        try {
            // If instance() throws, no component is built unless isInitialized reports true, in
            // which case the SDK is initialized again with the stored partner keyword and on/off
            // state, and the components are built from its callback.
            VerveAdSDK.instance();
            initializeComponents();
        } catch (Exception e) {
            if (VerveAdSDK.isInitialized(this)) {
                AdSdkLogger.logWarning("VerveSupportService - performing auto initialization...");
                VerveAdSDK.initialize(getApplication(), SupportServiceUtils.getPartnerKeyword(this),
                        VerveAdSDK.isOn(this) ? 1 : 0,
                        new VerveAdSDK.InitializationListener() {
                            @Override
                            public void onInitialized(VerveAdSDK verveAdSDK) {
                                initializeComponents();
                            }
                        });
            }
        }
    }

    /**
     * Builds nothing and stops the service when the SDK is off; otherwise prepares receivers and
     * settings and defers component creation until the asynchronous LAT check answers.
     */
    private void initializeComponents() {
        if (VerveAdSDK.isOn(this)) {
            boolean googlePlayServiceNeedsUpdate = SupportServiceUtils.googlePlayServicesNeedsUpdate(this);
            if (googlePlayServiceNeedsUpdate) {
                // Toast must be shown from a thread with a Looper, so it is posted to the main
                // looper.
                new Handler(getApplicationContext().getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(VerveSupportService.this, "Please update your google play services!", Toast.LENGTH_SHORT).show();
                    }
                });
            }
            registerPermissionReceiver();
            diagnosticsEndpoint = getDiagnosticsConfigEndpoint();
            // Cleared so that only a following ACTION_START_SUPPORT_SERVICE intent makes
            // handleIntent accept other actions.
            serviceRunning = false;
            resAccuracyLimit = Utils.getResInteger(this, LOCATION_ACCURACY_LIMIT_KEY, -1);
            partnerKeyword = SupportServiceUtils.getPartnerKeyword(this);
            AdSdkLogger.logDebug("VerveSupportService - Partner keyword: " + partnerKeyword);
            new LatChecker().check(this, new LatChecker.LatCheckerListener() {

                @Override
                public void onLatInfoReceived(LatInfo latInfo) {
                    lastLatInfoText = latInfo.toString();
                    // Components are created before the first configuration request, so
                    // handleConfigurationResult finds them to reinit.
                    createComponents(latInfo);
                    requestConfigNow();
                }
            });
        }
        else{
            stopSelf();
        }
    }

    /**
     * Location counts as usable only when location providers are enabled and location permission
     * is held.
     */
    private boolean isLocationUsable(){
        return locationsEnabled && PermissionHelper.hasLocationPermission(this);
    }

    private void registerPermissionReceiver() {
        if (Build.VERSION.SDK_INT >= 23 && permissionReceiver == null) {
            permissionReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Missing extras give code 0 and false, which is handled as a denied storage
                    // request.
                    int requestCode = intent.getIntExtra("RequestPermissionActivity.BroadCast.RequestCode", 0);
                    boolean granted = intent.getBooleanExtra("RequestPermissionActivity.BroadCast.Result", false);
                    boolean isLocationRequest = requestCode == REQUEST_LOCATION_PERMISSION_CODE;
                    AdSdkLogger.logInfo("VerveSupportService - " + (isLocationRequest ? "location permission request " : "storage permission request ") + (granted ? "granted." : "denied."));
                    if (isLocationRequest) {
                        // Location state and stored LAT info are re-read because the grant or
                        // denial may have changed what is usable.
                        locationsEnabled = Utils.isLocationsEnabled(context);
                        LatInfo latInfo = LatChecker.readLatInfo(context);
                        if (granted) {
                            Configuration configuration = loadConfiguration(context);
                            if (locationProxy != null) {
                                locationProxy.reInit(configuration.getLocationConfig(), configuration.getBatteryConfig().getLowThresholdPercentage());
                            }
                            // Elnotec gets location only with fine permission; a running engine is
                            // told to activate location, otherwise it is started fresh.
                            if (elnotecHandler != null && PermissionHelper.hasFINEPermission(context)) {
                                if (ELNOTECEngine.isELNOTECEngineRunning()) {
                                    elnotecHandler.activateLocation();
                                } else {
                                    startElnotec(configuration.getElnotecConfig(), latInfo != null ? latInfo.deviceId : null);
                                }
                            }
                        }
                        // Runs on denial too, so a denied request tears down an existing
                        // ad-attribution handler.
                        updateAdAttribution(latInfo, isLocationUsable());
                        // Recording the time and clearing the pending flag re-enables the prompt
                        // in setAppInBackground after the debounce.
                        lastPermissionRequestTime = System.currentTimeMillis();
                        permissionRequestPending = false;

                    } else {
                        if (requestCode == REQUEST_STORAGE_PERMISSIONS_DEVICEUTILS_CODE && granted) {
                            // A granted DEVICEUTILS storage request loads or creates the
                            // advertising id stored in the "verveapi" preferences.
                            new DeviceIdUtils().loadOrCreateVerveAdvertisingId(context, context.getSharedPreferences("verveapi", Context.MODE_PRIVATE), true);
                        }
                    }
                }
            };
            LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(permissionReceiver, new IntentFilter("RequestPermissionActivity.Broadcast"));
        }
    }


    /**
     * Calls a private static method of VerveAdSDK, looked up by name through reflection, to get
     * the current configuration; any exception is logged and null is returned.
     */
    static Configuration loadConfiguration(Context context) {
        Configuration result = null;
        try {
            Method getConfigMethod = VerveAdSDK.class.getDeclaredMethod("gopzzs", Context.class);
            getConfigMethod.setAccessible(true);
            result = (Configuration) getConfigMethod.invoke(null, context);
        } catch (Exception e) {
            AdSdkLogger.logDebug("VerveSupportService - error: " + e.getMessage());
        }
        return result;
    }

    /**
     * Hands a newly received configuration to a private static method of VerveAdSDK through
     * reflection; failures are only logged.
     */
    private void applyConfiguration(Configuration configuration) {
        try{
            Method setConfigMethod = VerveAdSDK.class.getDeclaredMethod("sjoisd", Configuration.class);
            setConfigMethod.setAccessible(true);
            setConfigMethod.invoke(null, configuration);
        }catch (Exception e) {
            AdSdkLogger.logDebug("VerveSupportService - error: " + e.getMessage());
        }
    }

    private void unregisterPermissionReceiver(){
        if (Build.VERSION.SDK_INT >= 23 && permissionReceiver != null) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(permissionReceiver);
            permissionReceiver = null;
        }
    }

    /**
     * Builds every component from the stored configuration; the ad-attribution handler only when
     * LAT is off and location is usable, Swirl only when supported.
     */
    private void createComponents(LatInfo latInfo) {
        boolean latEnabled = latInfo != null && latInfo.latEnabled;
        AdSdkLogger.logInfo("VerveSupportService - create components. Is LAT enabled: " + latEnabled);
        Context context = getApplicationContext();
        Configuration configuration = loadConfiguration(this);
        configAccuracyLimit = configuration.getLocationConfig().getAccuracyLimit();

        if (!latEnabled && isLocationUsable()) {
            adAttributionManager = new AdvAttributionHandler(context, configuration.getAdvAttributionConfig().isGeofenceRegionEnabled(),
                    configuration.getAdvAttributionConfig().isIBeaconRegionEnabled(), configuration.getAdvAttributionConfig(), inBackground);
        }
        // The proxy must exist before the payload manager is attached as its location listener
        // below.
        locationProxy = new LocationProxy(getApplicationContext(), configuration.getLocationConfig(), configuration.getBatteryConfig().getLowThresholdPercentage());
        locationProxy.init(inBackground);
        if (adAttributionManager != null) {
            // A newly created handler is started here with lock id 0.
            adAttributionManager.handleAction(ACTION_START_SUPPORT_SERVICE, 0);
        }
        payloadManager = new PayloadManager(context, latInfo, configuration, inBackground);
        // sessionId is still null here unless the app has already switched between foreground and
        // background.
        payloadManager.setSessionId(sessionId);
        locationProxy.setLocationListener(payloadManager);

        // make sure Swirl instance exists; further init happens below, inside updateLatState
        if (SwirlManager.isSwirlSupported(this)) {
            swirlHandler = new SwirlManager(this, latInfo, partnerKeyword);
        }

        // Skipped inside startElnotec when Elnotec is disabled or the partner keyword is empty.
        startElnotec(configuration.getElnotecConfig(), latInfo != null ? latInfo.deviceId : null);
        // make sure correct LAT state is set
        updateLatState(latInfo, true);

        // Registered last, so provider changes only act on components that already exist.
        registerProvidersReceiver();
    }

    /**
     * A system-wide receiver, unlike the local permission receiver; each call replaces the stored
     * instance, and only createComponents calls it.
     */
    private void registerProvidersReceiver(){
        providersReceiver = new ProvidersChangedReceiver();
        registerReceiver(providersReceiver, new IntentFilter("android.location.PROVIDERS_CHANGED"));
    }

    private void unregisterProvidersReceiver(){
        if (providersReceiver != null){
            unregisterReceiver(providersReceiver);
            providersReceiver = null;
        }
    }

    /**
     * Lock id 0 means no wake lock from a start intent is tied to this request.
     */
    private void requestConfigNow() {
        refreshConfiguration(0);
    }

    /**
     * In debug mode no request is made and the wake lock is just released, so no next request is
     * scheduled either; otherwise any running request is cancelled first so only one callback
     * arrives.
     */
    private void refreshConfiguration(final int lockId) {
        if (debugMode) {
            WakeLockManager.instance().releaseLock(lockId);
        } else {
            cancelConfigRequest();
            configRequest = new ConfigurationRequest(partnerKeyword, diagnosticsEndpoint);
            configRequest.requestConfiguration(getApplicationContext(), new ConfigurationRequest.ConfigurationCallback() {
                @Override
                public void onConfigurationRequestFinished(ConfigurationResult result) {
                    // Cleared before handling so the result handling sees no request in flight.
                    configRequest = null;
                    handleConfigurationResult(result, lockId);
                }
            }, lockId);
        }
    }

    private void cancelConfigRequest(){
        AdSdkLogger.logDebug("VerveSupportService - cancel configuration request.");
        if (configRequest != null){
            configRequest.cancel();
            configRequest = null;
        }
    }

    /**
     * The next request interval defaults to the stored configuration's refresh interval and is
     * only replaced by the new configuration's on success; e.g. a stored interval of 3,600,000 ms
     * and an error result schedule the next try one hour later.
     */
    private void handleConfigurationResult(ConfigurationResult result, int lockId){
        long interval = loadConfiguration(this).getRefreshConfig().getIntervalMs();
        switch (result.getCode()){
            case -1:
                AdSdkLogger.logInfo("VerveSupportService - configuration response: error");
                // The server message is only logged when an HTTP status code came back.
                if (result.getStatusCode() > 0){
                    AdSdkLogger.logWarning("VerveSupportService - Configuration response Error: " + result.getStatusMessage());
                }
                break;
            case 0:
                AdSdkLogger.logInfo("VerveSupportService - configuration response: success");
                // Once a configuration is received, updateAdAttribution stops using locally stored
                // geofence and iBeacon settings.
                configNeedsRefresh = false;
                Configuration configuration = result.getConfiguration();
                // The configuration is handed over before components are reconfigured with it.
                applyConfiguration(configuration);
                interval = configuration.getRefreshConfig().getIntervalMs();
                reinitComponents(configuration, lockId);
                break;
            case 1:
                AdSdkLogger.logInfo("VerveSupportService - configuration response: Configuration has not changed since the last request.");
                break;
            default:
                break;
        }

        // make sure the next config request is going to be scheduled
        scheduleConfigRequest(interval);
    }

    /**
     * Update config of all components.
     *
     * @param configuration - the newly refreshed and retrieved configuration
     */
    private void reinitComponents(@NonNull Configuration configuration, int lockId) {
        AdSdkLogger.logDebug("VerveSupportService - Reinitializing Configuration");
        if (configuration.getLogConfig() != null) {
            int logLevel = configuration.getLogConfig().getLogLevel();
            if (logLevel >= 2) {
                try {
                    VerveAdSDK.instance().setLogLevel(logLevel);
                } catch (Exception e) {
                    AdSdkLogger.logWarning("Cannot set log level: AdSdk is not initialized! ");
                }
            }
        }

        if (payloadManager != null) {
            payloadManager.reInit(configuration);
        }

        // Refreshed so getLocationAccuracyLimit reports the new configuration's value.
        configAccuracyLimit = configuration.getLocationConfig().getAccuracyLimit();
        if (locationProxy != null) {
            locationProxy.reInit(configuration.getLocationConfig(), configuration.getBatteryConfig().getLowThresholdPercentage());
        }
        // LAT state comes from stored info, not from a new check.
        LatInfo latInfo = LatChecker.readLatInfo(getApplicationContext());
        boolean latEnabled = latInfo != null && latInfo.latEnabled;
        boolean locationUsable = isLocationUsable();

        // An existing handler is destroyed once LAT is on or location is unusable and otherwise
        // updated with this lock id; a missing one is created and started only when LAT is off and
        // location is usable.
        if (adAttributionManager != null) {
            if (latEnabled || !locationUsable) {
                adAttributionManager.destroy(true);
                adAttributionManager = null;
            } else {
                adAttributionManager.updateConfig(configuration.getAdvAttributionConfig(), lockId);
            }
        } else if (!latEnabled && locationUsable) {
            adAttributionManager = new AdvAttributionHandler(getApplicationContext(),
                    configuration.getAdvAttributionConfig().isGeofenceRegionEnabled(),
                    configuration.getAdvAttributionConfig().isIBeaconRegionEnabled(),
                    configuration.getAdvAttributionConfig(),
                    inBackground);
            adAttributionManager.handleAction(ACTION_START_SUPPORT_SERVICE,0);
        }
        updateSwirl(configuration.getSwirlConfig(), latInfo, locationUsable);
        updateElnotec(configuration.getElnotecConfig(), latInfo != null ? latInfo.deviceId : null);
    }

    /**
     * Without usable location Swirl is started without user id data; nothing happens while there
     * is no Swirl manager or no partner keyword.
     */
    private void updateSwirl(SwirlConfig swirlConfig, LatInfo latInfo, boolean locationUsable) {
        if (swirlHandler != null && !TextUtils.isEmpty(partnerKeyword)) {
            if (locationUsable) {
                swirlHandler.startWithUserId(getApplication(), swirlConfig, latInfo, partnerKeyword);
            } else {
                swirlHandler.start(getApplication(), swirlConfig);
            }
        }
    }

    /**
     * Creates the handler lazily and reuses it on later starts; a disabled config or empty partner
     * keyword leaves everything unchanged.
     */
    private void startElnotec(ElnotecConfig config, String deviceId) {
        if (config.isEnabled() && !TextUtils.isEmpty(partnerKeyword)){
            if (elnotecHandler == null) elnotecHandler = new ElnotecHandler(getApplicationContext());
            elnotecHandler.start(getApplication(), partnerKeyword, deviceId, config);
        }
    }

    /**
     * A running engine is reinitialized, a stopped one is started, and a disabled config or empty
     * keyword destroys the handler.
     */
    private void updateElnotec(ElnotecConfig config, String deviceId) {
        if (config.isEnabled() && !TextUtils.isEmpty(partnerKeyword)) {
            if (elnotecHandler != null && ELNOTECEngine.isELNOTECEngineRunning()) {
                elnotecHandler.reinit(getApplication(), partnerKeyword, deviceId, config);
            } else {
                startElnotec(config, deviceId);
            }
        } else if (elnotecHandler != null) {
            elnotecHandler.destroy();
            elnotecHandler = null;
        }
    }

    /**
     * Acts only when the LatInfo text differs from the last one; the new device id is then pushed
     * to the payload manager and Elnotec.
     */
    private void onLatInfoChanged(LatInfo latInfo) {
        String str = latInfo.toString();
        if (!str.equals(lastLatInfoText)) {
            AdSdkLogger.logInfo("VerveSupportService - Limited Ad Tracking changed. Is LAT enabled: " + latInfo.latEnabled);
            lastLatInfoText = str;
            if (payloadManager != null) {
                payloadManager.setLatInfo(latInfo);
            }
            updateLatState(latInfo, false);
            if (elnotecHandler != null) {
                elnotecHandler.reinit(getApplication(), partnerKeyword, latInfo.deviceId, loadConfiguration(this).getElnotecConfig());
            }
        }
    }

    /**
     * Updates only on a change of the LAT flag, unless forced.
     */
    private void updateLatState(LatInfo latInfo, boolean forced) {
        boolean latEnabled = latInfo != null && latInfo.latEnabled;
        if (forced || this.latEnabled != latEnabled) {
            this.latEnabled = latEnabled;
            updateAdAttribution(latInfo, isLocationUsable());
        }
    }

    /**
     * The decision uses the latEnabled field set by updateLatState, not latInfo, which is only
     * passed on to Swirl.
     */
    private void updateAdAttribution(LatInfo latInfo, boolean locationUsable) {
        Context context = getApplicationContext();
        Configuration configuration = loadConfiguration(this);

        if (latEnabled || !locationUsable) {
            if (adAttributionManager != null) {
                adAttributionManager.destroy(true);
                adAttributionManager = null;
            }
        } else {
            // In debug override with no stored configuration yet, geofence and iBeacon switches
            // come from the locally stored settings instead of the configuration.
            boolean useStoredValues = partnerKeywordOverridden && configNeedsRefresh;
            if (adAttributionManager == null){
                boolean geofenceEnabled = useStoredValues ? AdvAttributionSettings.isGeofenceEnabled(context) : configuration.getAdvAttributionConfig().isGeofenceRegionEnabled();
                boolean iBeaconEnabled = useStoredValues ? AdvAttributionSettings.isIBeaconEnabled(context) : configuration.getAdvAttributionConfig().isIBeaconRegionEnabled();
                adAttributionManager = new AdvAttributionHandler(context, geofenceEnabled, iBeaconEnabled, configuration.getAdvAttributionConfig(), inBackground);
                adAttributionManager.handleAction(ACTION_START_SUPPORT_SERVICE, 0);
            }
        }
        // Swirl is updated in both branches, so it follows changes of location usability.
        updateSwirl(loadConfiguration(this).getSwirlConfig(), latInfo, locationUsable);
    }

    /**
     * A null intent, as on a START_STICKY restart, is handled like a start request.
     */
    private void handleIntent(Intent intent) {
        if(intent == null) {
            intent = new Intent(ACTION_START_SUPPORT_SERVICE);
        }
        final String action = intent.getAction();

        // Stops on an explicit stop action and also whenever the SDK is switched off.
        if (ACTION_STOP_SERVICE.equals(action) || !VerveAdSDK.isOn(this)) {
            stopSelf();
            return;
        }

        if (!serviceRunning){
            if (ACTION_START_SUPPORT_SERVICE.equals(action)){
                serviceRunning = true;
                AdSdkLogger.logInfo("VerveSupportService - started");
            }
            else{
                return;
            }
        }

        // The wake lock id carried by the intent is handed to whichever component does the work so
        // it can release it.
        final int lockId = WakeLockManager.instance().getLockId(intent);

        if (ACTION_REINIT_ADV_ATTRIBUTION.equals(action)){
            refreshAdvAttribution();
        }
        else {
            // A fresh LAT check runs first so the payload manager has current LAT info before
            // collecting or delivering.
            if (ACTION_START_COLLECT.equals(action) || ACTION_START_DELIVER.equals(action)) {
                final boolean collect = ACTION_START_COLLECT.equals(action);
                final String collectName = intent.getStringExtra(COLLECT_NAME);
                new LatChecker().check(getApplicationContext(), new LatChecker.LatCheckerListener() {

                    @Override
                    public void onLatInfoReceived(LatInfo latInfo) {
                        onLatInfoChanged(latInfo);
                        if (payloadManager != null) {
                            if (collect) {
                                payloadManager.startCollect(collectName, lockId);
                            } else {
                                if (inBackground) {
                                    payloadManager.onDeliverCommand(lockId);
                                } else {
                                    // Delivery is deferred while the app is in foreground;
                                    // deliverPendingCollect runs it after the next switch to
                                    // background.
                                    deliverPending = true;
                                }
                            }
                        }
                    }
                });
            }
            else if (ACTION_START_LOCATION_REQUEST.equals(action)) {
                if (locationProxy != null) {
                    locationProxy.onLocationRequestCommand(lockId);
                }
            }
            else if (ACTION_REQUEST_CONFIGURATION.equals(action)) {
                    refreshConfiguration(lockId);
            }
            else if (ACTION_START_SWIRL.equals(action)){
                if (swirlHandler != null && !TextUtils.isEmpty(partnerKeyword)){
                    Configuration configuration = loadConfiguration(this);
                    swirlHandler.startWithLatInfo(getApplication(), configuration.getSwirlConfig(), LatChecker.readLatInfo(getApplicationContext()));
                }
            }
            else {
                // All remaining actions, including the start and geofence actions, go to the
                // ad-attribution handler.
                if (adAttributionManager != null) {
                    adAttributionManager.handleAction(action, lockId);
                }
            }
        }
    }

    /**
     * Runs 30 seconds after going to background; if the app is back in foreground by then, the
     * flag stays set for the next background switch.
     */
    private void deliverPendingCollect(){
        if (deliverPending){
            new VerveHandler() {
                @Override
                public void execute() {
                    if (inBackground && payloadManager != null) {
                        deliverPending = false;
                        payloadManager.onDeliverCommand(0);
                    }
                }
            }.single(DELIVER_DELAY_MS);
        }
    }

    /**
     * With no stored configuration, a debug override with LAT off and usable location configures
     * the ad-attribution handler from locally stored geofence and iBeacon settings.
     */
    private void refreshAdvAttribution(){
        if (ConfigurationRequest.haveStoredConfiguration(getApplicationContext())){
            configNeedsRefresh = false;
        }
        else{
            configNeedsRefresh = true;
            if (!latEnabled && partnerKeywordOverridden && isLocationUsable()){
                Context context = getApplicationContext();
                boolean geofenceEnabled = AdvAttributionSettings.isGeofenceEnabled(context);
                boolean iBeaconEnabled = AdvAttributionSettings.isIBeaconEnabled(context);
                Configuration configuration = loadConfiguration(this);
                if (adAttributionManager == null){
                    adAttributionManager = new AdvAttributionHandler(context, geofenceEnabled, iBeaconEnabled, configuration.getAdvAttributionConfig(), inBackground);
                    adAttributionManager.handleAction(ACTION_START_SUPPORT_SERVICE, 0);
                }
                else{
                    adAttributionManager.applyConfig(geofenceEnabled, iBeaconEnabled, configuration.getAdvAttributionConfig(), 0);
                }
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleIntent(intent);
        // START_STICKY gets the service restarted with a null intent, which handleIntent treats as
        // a start request.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AdSdkLogger.logDebug("VerveSupportService - destroyed");
        // Cleared first so isRunning reports false while teardown proceeds.
        serviceRunning = false;
        unregisterProvidersReceiver();
        unregisterPermissionReceiver();
        stopRepeatHandler();

        if (configRequest != null){
            configRequest.cancel();
            configRequest = null;
        }
        if (locationProxy != null){
            locationProxy.clear();
            locationProxy = null;
        }
        if (payloadManager != null){
            payloadManager.clear();
            payloadManager = null;
        }
        if (adAttributionManager != null){
            adAttributionManager.destroy(false);
            adAttributionManager = null;
        }
        if (swirlHandler != null){
            swirlHandler.stop(getApplication());
            swirlHandler = null;
        }
        if (elnotecHandler != null) {
            elnotecHandler.destroy();
            elnotecHandler = null;
        }
        // notify that the service is stopping
        SupportServiceUtils.broadcastAction(getApplicationContext(), "ADV_ATTRIBUTION_DISABLED");
    }

    /**
     * Only acts on a real change of state; afterwards the new mode is pushed to the ad-attribution
     * handler, location proxy and payload manager.
     */
    public void setAppInBackground(boolean inBackground){
        if (this.inBackground != inBackground){
            AdSdkLogger.logDebug("VerveSupportService - app in background: " + inBackground);
            this.inBackground = inBackground;
            if (this.inBackground) {
                // Going to background releases any deferred delivery, ends the session and starts
                // periodic LAT checks.
                deliverPendingCollect();
                clearSessionId();
                stopRepeatHandler();
                repeatHandler = new LatCheckHandler();
                repeatHandler.repeatDelayed(BACKGROUND_REPEAT_DELAY_MS);
            }
            else{
                stopRepeatHandler();
                // Coming to foreground starts a new session and checks LAT at once.
                newSessionId();
                // app came into foreground, check LAT status immediately
                checkLatInfo();
                boolean needsPermission;
                boolean includeGPS = PermissionHelper.manifestIncludesFineLocation(this);
                if (includeGPS){
                    needsPermission = !PermissionHelper.hasFINEPermission(this);
                }
                else{
                    needsPermission = !PermissionHelper.hasCOARSEPermission(this);
                }
                // Permission prompts default to API 23 or higher; the SDK setting overrides that
                // when the SDK instance is available.
                boolean permissionHandling = Build.VERSION.SDK_INT >= 23;
                try{
                    permissionHandling = VerveAdSDK.instance().handleLocationPermission();
                }
                catch (Exception e){
                   // AdSdk not initialized?
                }
                needsPermission = needsPermission && permissionHandling;
                // Example with last result at 10,000 ms: at 10,500 the check is 9,500 > 10,000,
                // false, so no prompt; at 11,200 it is 10,200 > 10,000 and the prompt is issued.
                if (needsPermission && !permissionRequestPending && System.currentTimeMillis() - PERMISSION_REQUEST_DEBOUNCE_MS > lastPermissionRequestTime) {
                    permissionRequestPending = true;
                    // Fine location is requested when the manifest declares it, otherwise coarse
                    // location.
                    PermissionHelper.requestPermission(getApplicationContext(), includeGPS ? Permission.FINE_LOCATION : Permission.COARSE_LOCATION, REQUEST_LOCATION_PERMISSION_CODE);
                }
            }
            if (adAttributionManager != null) {
                adAttributionManager.setInBackground(inBackground);
            }
            if (locationProxy != null){
                locationProxy.setBackgroundMode(inBackground);
            }
            if (payloadManager != null){
                payloadManager.setBackgroundMode(inBackground);
            }
        }
    }

    /**
     * Session id is whole seconds; e.g. 12,345,678 ms gives "12345".
     */
    private void newSessionId(){
        sessionId = String.valueOf(System.currentTimeMillis() / 1000);
        if (payloadManager != null){
            payloadManager.setSessionId(sessionId);
        }
    }

    private void clearSessionId(){
        sessionId = "0";
        if (payloadManager != null){
            payloadManager.setSessionId(sessionId);
        }
    }

    public String getSessionId(){
        return sessionId;
    }

    /**
     * An empty keyword is rejected; a changed keyword is stored, Swirl and Elnotec are updated and
     * a configuration is requested, while an unchanged keyword only triggers a request when no
     * configuration is stored.
     */
    void overridePartnerKeyword(String partnerKeyword, boolean overridden){
        if (TextUtils.isEmpty(partnerKeyword)){
            AdSdkLogger.logError("VerveSupportService - cannot override empty Partner keyword!");
        }
        else{
            AdSdkLogger.logInfo("VerveSupportService - Partner keyword overridden: " + partnerKeyword);
            partnerKeywordOverridden = overridden;
            // A null current keyword counts as changed.
            boolean partnerKeywordChanged = this.partnerKeyword == null || !this.partnerKeyword.equals(partnerKeyword);
            if (partnerKeywordChanged){
                this.partnerKeyword = partnerKeyword;
                SupportServiceUtils.storePartnerKeyword(this, partnerKeyword);
                Configuration configuration = loadConfiguration(this);
                updateSwirl(configuration.getSwirlConfig(), LatChecker.readLatInfo(getApplicationContext()), isLocationUsable());
                LatInfo latInfo = LatChecker.readLatInfo(getApplicationContext());
                updateElnotec(configuration.getElnotecConfig(), latInfo != null ? latInfo.deviceId : null);
                requestConfigNow();
            }
            else if (!ConfigurationRequest.haveStoredConfiguration(getApplicationContext())){
                requestConfigNow();
            }
        }
    }

    void setDiagnosticsEndpoint(String diagnosticsEndpoint){
        this.diagnosticsEndpoint = diagnosticsEndpoint;
    }

    /**
     * Reads the optional diagnostics endpoint from the "Admin" preferences; null when absent.
     */
    public String getDiagnosticsConfigEndpoint() {
        SharedPreferences prefs = getSharedPreferences("Admin", Context.MODE_PRIVATE);
        return prefs.getString("Admin_AdminDiagnosticsEndpoint", null);
    }

    /**
     * The returned PendingIntent is kept so the next call reuses the same scheduled request code.
     */
    private void scheduleConfigRequest(long interval){
        pendingConfigIntent = ScheduleHelper.scheduleEvent(getApplicationContext(), pendingConfigIntent, interval, ACTION_REQUEST_CONFIGURATION,
                ScheduleHelper.DEF_CONFIGURATION_REQUEST_CODE);
    }

    /**
     * Works only after createComponents has built the proxy; the listener is set by reflection on
     * the proxy's own class, and any failure is only logged.
     */
    void setLocationListener(LocationListener locationListener){
        if (locationProxy == null){
            Logger.logDebug("setLocationListener - Service not ready yet, please try again later.");
        }
        else{
            try{
                Method m = locationProxy.getClass().getDeclaredMethod("setLocationListener", LocationListener.class);
                m.setAccessible(true);
                m.invoke(locationProxy, locationListener);
                Logger.logDebug("setLocationListener - location listener set.");
            }catch (Exception e) {
                Logger.logDebug("setLocationListener: " + e.getMessage());
            }
        }
    }

    /**
     * LAT result goes through onLatInfoChanged, so unchanged info has no effect.
     */
    private void checkLatInfo(){
        if (!latCheckInProgress){
            latCheckInProgress = true;
            new LatChecker().check(getApplicationContext(), new LatChecker.LatCheckerListener() {
                @Override
                public void onLatInfoReceived(LatInfo latInfo) {
                    latCheckInProgress = false;
                    onLatInfoChanged(latInfo);
                }
            });
        }
    }

    private void stopRepeatHandler(){
        if (repeatHandler != null){
            repeatHandler.stopRepeat();
            repeatHandler = null;
        }
    }

    /**
     * Debounces bursts of provider change broadcasts: each broadcast restarts a 2 second timer,
     * and only after it fires is location state compared and ad attribution updated when it
     * changed.
     */
    private class ProvidersChangedReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(final Context context, Intent intent) {
            if (intent.getAction().equals("android.location.PROVIDERS_CHANGED")){
                if (providersHandler == null){
                    providersHandler = new VerveHandler() {

                        @Override
                        public void execute() {
                            boolean locStatus = Utils.isLocationsEnabled(context);
                            if (locationsEnabled != locStatus){
                                locationsEnabled = locStatus;
                                updateAdAttribution(LatChecker.readLatInfo(getApplicationContext()), isLocationUsable());
                            }
                            providersHandler = null;
                        }
                    };
                }
                else{
                    // Stops the pending run so the timer below starts over.
                    providersHandler.stopRepeat();
                }
                providersHandler.single(2000);
            }
        }
    }

    /**
     * Scheduled every BACKGROUND_REPEAT_DELAY_MS while the app is in background; each run starts a
     * LAT check unless one is still running.
     */
    private class LatCheckHandler extends VerveHandler {

        @Override
        public void execute() {
            checkLatInfo();
        }
    }
}
