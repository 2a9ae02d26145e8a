/*
 * Acts as the process-wide application object: it sets up logging, crash capture, content API,
 * ads, casting, configuration, push and UI handlers when the main app process starts, and exposes
 * them through a static instance. Only the main process gets the full setup; other processes get
 * just the event logger and exception handler. Foreground and background changes arrive through
 * onAppBackgroundStateChanged, which starts a self-rescheduling location refresh, toggles CSS
 * diagnostics refresh and may request a splash ad. Going to the background, or the root activity
 * finishing, runs onStopState to cancel that refresh.
 */
package com.garrotor.droid.journalcourier.v2;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.Location;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.support.v4.app.FragmentActivity;

import com.garrotor.advert.AppBackgroundListener;
import com.garrotor.advert.SplashAd;
import com.garrotor.advert.VerveAdSDK;
import com.garrotor.droid.journalcourier.Configuration;
import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.ads.VerveAdUtils;
import com.garrotor.droid.journalcourier.common.EventLogger;
import com.garrotor.droid.journalcourier.common.Logger;
import com.garrotor.droid.journalcourier.managers.ContentApiManager;
import com.garrotor.droid.journalcourier.managers.SettingsManager;
import com.garrotor.droid.journalcourier.pushnotifications.VervePushUtils;
import com.garrotor.droid.journalcourier.v2.facebook.FacebookEventHelper;
import com.garrotor.droid.journalcourier.v2.flexibleui.FlexibleUiHandler;
import com.garrotor.droid.journalcourier.v2.rateapp.RateApp;
import com.garrotor.droid.journalcourier.v2.videoplayer.cast.CastManager;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import si.garratia.tumivut.Tumivut;

public class VerveApplication extends MultiDexApplication implements AppBackgroundListener {

    /**
     * Delay between location refreshes: 1000 * 60 * 15 = 900000 ms, i.e. 15 minutes.
     */
    private static final long LOCATION_MIN_TIME = 1000 * 60 * 15;
    private static VerveApplication instance;
    private ContentApiManager capi;
    private EventLogger eventLogger;
    private UrbanAirshipTakeOffListener takeOffListener;

    private boolean uaTakeOffSuccess;
    private Configuration configuration;
    private boolean isPausedForInterstitialAd = false;
    private boolean isInForeground;
    /**
     * -1 means no activity hash has been recorded yet.
     */
    private int lastActivityInForegroundHash = -1;
    private boolean isBackgroundForExternalActivity;
    private Handler locationPageViewHandler;
    private LocationPageViewRunnable locationPageViewRunnable;
    private FlexibleUiHandler flexibleUiHandler;
    /**
     * Set to true whenever getLastLocation obtains a fresh location from the ad API; nothing here
     * resets it.
     */
    boolean isWeatherRefreshNeeded;
    private Thread.UncaughtExceptionHandler defaultExceptionHandler;

    /**
     * Replaces the default crash handler so the error is logged and flushed to storage before the
     * process dies.
     */
    private Thread.UncaughtExceptionHandler exceptionHandler =
            new Thread.UncaughtExceptionHandler() {

                @Override
                public void uncaughtException(Thread thread, Throwable ex) {
                    try {
                        eventLogger.logErrorOther("VerveApplication-exceptionHandler", ex.getMessage());
                        // Forces the log to disk now, because the process is about to end and
                        // buffered entries would be lost.
                        eventLogger.forceWrite();
                    } catch (Exception e) {
                        Logger.logDebug(e.getMessage());
                    } finally {
                        //try to call system handler (in this case, just die - depending on handler if any)
                        defaultExceptionHandler.uncaughtException(thread, ex);
                    }
                }
            };

    public static VerveApplication getInstance() {
        return instance;
    }

    public ContentApiManager getCAPI() {
        return capi;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public EventLogger getEventLogger() {return eventLogger;}

    @Override
    public void onCreate() {
        // Assigned before super.onCreate and before any init call, because helpers such as
        // initAnvato read getInstance during setup.
        instance = this;
        super.onCreate();

        initLeakCannary();

        ActivityManager.RunningAppProcessInfo process = getProcessInfo();

        // If no running process matched our PID, processName is null, this comparison is false,
        // and the process is treated as secondary.
        boolean isAppProcess = getPackageName().equals(process.processName);
        eventLogger = new EventLogger(this);
        // Installed right after the logger exists so later failures in onCreate, such as the
        // configuration error below, are logged before the crash.
        initExceptionHandler();

        eventLogger.logDebugOther("VerveApplication-OnCreate",
                String.format("Process: %s, PID: %s", process.processName, Integer.valueOf(process.pid)));

        // Tumivut is initialized only for builds whose package name starts with the QA prefix.
        if (getPackageName().startsWith("com.garrotor.droid.qa")) {
            eventLogger.logDebugOther("VerveApplication-OnCreate", "Initializing Tumivut.");
            Map<String, Object> attr = new HashMap<String, Object>();
            attr.put("logging.mode.enabled", true);
            attr.put("crash.reporting.enabled", true);
            attr.put("service.url", getString(R.string.tumivut_service_url));
            Tumivut.init(getApplicationContext(), "YOUR_TUMIVUT_APP_ID", attr);
        }

        // Everything below runs only in the main app process, so capi, configuration and
        // flexibleUiHandler stay null in other processes.
        if (isAppProcess) {
            Logger.logDebug(VerveUtils.isTablet() ? "device is TABLET" : "device is PHONE");

            capi = new ContentApiManager(this);

            VerveAdSDK.initialize(this);
            initAnvato();
            CastManager.init(this);

            configuration = new Configuration();
            try {
                // Handlers need the loaded configuration, so they are set up only after load
                // succeeds; an IOException aborts startup with an IllegalStateException.
                configuration.load();
                capi.initPageviewHandlers(configuration);
                capi.initVideoPlayHandlers(configuration);
            } catch (IOException e) {
                throw new IllegalStateException("Invalid configuration");
            }

            // Must run after capi is created, since getLastLocation reads the ad API from it.
            Location lastLocation = getLastLocation();
            if (lastLocation!= null) {
                capi.setLocation(lastLocation);
            }

            FacebookEventHelper.initializeSdk(getApplicationContext());

            // Chooses one push provider: a valid UA config wins and turns Parse components off;
            // otherwise a valid Parse config turns UA off and Parse on; with neither, both are
            // disabled.
            if (VervePushUtils.isPushConfigured()) {
                if (VervePushUtils.isUAPushConfigValid()) {
                    VervePushUtils.setParsePushComponentsEnabled(this, false);
                    takeOffUAirship();
                } else if (VervePushUtils.isParsePushConfigValid()) {
                    VervePushUtils.setUAComponentsEnabled(this, false);
                    VervePushUtils.setParsePushComponentsEnabled(this, true);
                    VervePushUtils.initParsePush(this);
                } else {
                    VervePushUtils.setUAComponentsEnabled(this, false);
                    VervePushUtils.setParsePushComponentsEnabled(this, false);
                }
            } else {
                eventLogger.logWarningConfig("VerveApplication - onCreate", "Push Notifications Not Configured");
                VervePushUtils.setUAComponentsEnabled(this, false);
                VervePushUtils.setParsePushComponentsEnabled(this, false);
            }
            VerveFragmentActivity.handleDefaultLocale(getApplicationContext());
            flexibleUiHandler = new FlexibleUiHandler(getApplicationContext(), false);

            // Listen for app foreground/background state changes
            InvokeHelper.addBackgroundStateListener(this, 1000);
        }
    }

    /**
     * Installs LeakCanary through reflection, so it runs only when that class is on the classpath;
     * any lookup or invoke failure is logged and startup continues.
     */
    private void initLeakCannary() {
        try {
            Class<?> exampleClass = Class.forName("com.squareup.leakcanary.LeakCanary");
            Method method = exampleClass.getDeclaredMethod("install", Application.class);
            method.invoke(null, this);
        } catch (Exception e) {
            Logger.logError("Init Crashlytics: " + e.getMessage());
        }
    }

    private void initAnvato() {
        Resources res = getResources();
        int identifier = res.getIdentifier("app_id","string",VerveApplication.getInstance().getPackageName());
        if (identifier>0) {
            getResources().getString(identifier);
        }
    }

    /**
     * Finds the running process whose PID matches this one; when none matches, returns an empty
     * info object whose processName is null.
     */
    private ActivityManager.RunningAppProcessInfo getProcessInfo() {
        ActivityManager.RunningAppProcessInfo process;
        ActivityManager actMgr = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appList = actMgr.getRunningAppProcesses();

        for (ActivityManager.RunningAppProcessInfo appProcess : appList) {
            if (appProcess.pid == android.os.Process.myPid()) {
                process = appProcess;
                return process;
            }
        }
        process = new ActivityManager.RunningAppProcessInfo();

        return process;
    }

    public boolean isInForeground() {
        return isInForeground;
    }

    public boolean isPausedForSplashAd() {
        // Stored in default shared preferences rather than a field, so the flag survives across
        // activities and process restarts.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        return preferences.getBoolean("SplashAdActivity.PausedForSplashAd", false);
    }

    public void setPausedForSplashAd(boolean pausedForSplashAd) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // apply writes asynchronously; an immediate read through isPausedForSplashAd still sees
        // the new value from the in-memory preferences.
        preferences.edit().putBoolean("SplashAdActivity.PausedForSplashAd", pausedForSplashAd).apply();
    }

    public boolean isPausedForInterstitialAd() {
        return isPausedForInterstitialAd;
    }

    public void setPausedForInterstitialAd(boolean pausedForInterstitialAd) {
        isPausedForInterstitialAd = pausedForInterstitialAd;
    }

    public int getLastActivityInForegroundHash() {
        return lastActivityInForegroundHash;
    }

    public void setLastActivityInForegroundHash(int hash) {
        lastActivityInForegroundHash = hash;
    }

    /**
     * Checked and cleared on the next return to a VerveFragmentActivity, so the splash ad is
     * skipped once after an external activity.
     */
    public void setBackgroundForExternalActivity() {
        isBackgroundForExternalActivity = true;
    }

    public void onFinishing() {
        Logger.logDebug("Root activity is finishing!");
        onStopState();
    }

    public void takeOffUAirship() {}

    public boolean isUAirshipTakeOffSuccess(UrbanAirshipTakeOffListener takeOffListener) {
        // While take-off has not succeeded, keeps the given listener, replacing any earlier one;
        // after success the listener is ignored.
        if (!uaTakeOffSuccess) this.takeOffListener = takeOffListener;
        return uaTakeOffSuccess;
    }

    /**
     * Asks the ad API for a current location; when one exists it is saved to settings, pushed to
     * capi and marks weather for refresh. The return value always comes from settings, so with no
     * fresh fix the last saved location, possibly null, is returned.
     */
    public Location getLastLocation() {
        Location location =  capi.getAdApi().getLocation();
        if (location != null) {
            SettingsManager.getInstance().setLastLocation(location);
            capi.setLocation(location);
            isWeatherRefreshNeeded = true;
        }
        return SettingsManager.getInstance().getLastLocation();
    }

    private void startLocationUpdateForVervePageViewHandler() {
        getLastLocation();
        startPeriodicalRequest();
    }

    /**
     * Cancels any pending runnable first so only one refresh chain is ever scheduled, then posts a
     * new one 15 minutes out.
     */
    private void startPeriodicalRequest() {
        cancelLocationPageViewHandlers();
        locationPageViewHandler = new Handler();
        locationPageViewRunnable = new LocationPageViewRunnable();
        locationPageViewHandler.postDelayed(locationPageViewRunnable, LOCATION_MIN_TIME);
    }

    private void stopLocationUpdateForVervePageViewHandler() {

        cancelLocationPageViewHandlers();

    }

    private void cancelLocationPageViewHandlers() {
        if ( locationPageViewHandler!=null ) {
            if ( locationPageViewRunnable != null ) {
                // Setting the flag as well as removing callbacks keeps a runnable that is already
                // executing from restarting the chain.
                locationPageViewRunnable.cancel();
                locationPageViewHandler.removeCallbacks(locationPageViewRunnable);
                locationPageViewRunnable = null;
            }
            locationPageViewHandler = null;
        }
    }

    public boolean isWeatherRefreshNeeded() {
        return isWeatherRefreshNeeded;
    }

    /**
     * Created lazily when onCreate did not build it, such as in a secondary process, using CSS
     * mode from settings; onCreate's instance is built with false.
     */
    public FlexibleUiHandler getFlexibleUiHandler() {
        if (flexibleUiHandler != null) {
            return flexibleUiHandler;
        } else {
            flexibleUiHandler = new FlexibleUiHandler(getApplicationContext(),
                    SettingsManager.getInstance().getCategoryLayoutMode() == SettingsManager.CategoryLayoutMode.CSS);
            return flexibleUiHandler;
        }
    }

    /**
     * Stops location refresh and, if remote CSS with auto-refresh is on, stops diagnostics
     * refresh; the restart flag is cleared so the next foreground restarts it.
     */
    private void onStopState() {
        SettingsManager settings = SettingsManager.getInstance();
        stopLocationUpdateForVervePageViewHandler();
        if (settings.isRemoteCssActivated() && settings.isCSSAutoRefreshEnabled()) {
            flexibleUiHandler.stopDiagnosticsAutoRefresh();

        }
        settings.setCSSAutoRefreshRestart(false);
    }

    @Override
    public void onAppBackgroundStateChanged(final Activity activity) {
        Logger.logDebug("onAppBackgroundStateChanged: " + activity);
        //Update the state
        isInForeground = activity != null;

        //Check the activity
        if ((activity != null) && (!activity.isFinishing())) {
            RateApp.incrementSessionCounter();
            startLocationUpdateForVervePageViewHandler();
            SettingsManager settings = SettingsManager.getInstance();
            // Diagnostics refresh is started only when it is not already flagged for restart,
            // avoiding a second start.
            if (settings.isRemoteCssActivated() && settings.isCSSAutoRefreshEnabled() &&
                    !settings.isCSSAutoRefreshRestart()) {
                flexibleUiHandler.diagnosticsAutoRefresh();
            }
            if (activity instanceof VerveFragmentActivity) {
                if (RateApp.shouldShowRateDialog()) {
                    RateApp.showRateDialogFragment((FragmentActivity) activity);
                }
                if (!isBackgroundForExternalActivity) {
                    boolean isHierarchyObsolete = capi.isHierarchyObsolete();
                    //Show splash ad only while the menu hierarchy is up to date
                    if ( !isHierarchyObsolete ) {
                        // Request the splash ad
                        long interval = System.currentTimeMillis() - settings.getSplashAdLast();
                        if (capi.isSplashAdActive() && interval > capi.getSplashAdInterval()) {
                            SplashAd splashAd = new SplashAd(activity, capi.getAdApi());
                            splashAd.setTimeout(capi.getSplashAdTimeout());
                            splashAd.setDuration(capi.getSplashAdDuration());
                            VerveAdUtils.requestSplashAd(splashAd, capi.getMenuHierarchy());
                        }

                    }
                }
                // Cleared on every return to a VerveFragmentActivity, so the skip applies only to
                // the first return.
                isBackgroundForExternalActivity = false;
            }
        } else if (activity == null) {
            onStopState();
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Loads secondary dex files before onCreate runs, so classes stored in them can be
        // resolved during startup.
        MultiDex.install(this);
    }

    private void initExceptionHandler() {
        // Keeps the previous handler so the custom one can pass the crash on after logging.
        defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
    }

    /**
     * Each run refreshes the location and, through startPeriodicalRequest, cancels itself and
     * posts a fresh instance, forming a chain that repeats every 15 minutes until cancelled.
     */
    private class LocationPageViewRunnable implements Runnable {

        /**
         * Volatile so a cancel from one thread is seen by a run on the handler thread.
         */
        private volatile boolean running = true;

        @Override
        public void run() {

            if ( running )
                startLocationUpdateForVervePageViewHandler();

        }

        public void cancel() {
            running = false;
        }

    }

}
