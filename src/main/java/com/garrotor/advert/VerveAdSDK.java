package com.garrotor.advert;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import com.garrotor.advert.adattribution.AppStateBinder;
import com.garrotor.advert.adattribution.SupportServiceUtils;
import com.garrotor.advert.adattribution.VerveSupportService;
import com.garrotor.advert.configuration.Configuration;
import com.garrotor.advert.configuration.ConfigurationRequest;
import com.garrotor.advert.internal.Utils;
import com.garrotor.advert.location.LocationDialogCallback;
import com.garrotor.advert.location.LocationDialogHandler;

/**
 * The ad SDK's entry point: the app initializes it once from its {@link Application}. It follows the app between
 * foreground and background, hands that to the listeners and to the support service (bound with the extra
 * "VerveAdSDK"), and keeps the remote configuration the support service fetched.
 */
public final class VerveAdSDK {

    /** Hears that the SDK is ready. */
    public interface InitializationListener {
        void onInitialized(VerveAdSDK verveAdSDK);
    }

    private static final String SDK_VERSION = "3.2.3";
    private static final String SETTINGS = "VerveAdSDK.Settings";
    private static final String INITIALIZED_KEY = "initialized";
    private static final String ON_KEY = "on";
    private static final String HANDLE_STORAGE_PERMISSION_KEY = "verve_sdk_handle_storage_permission";
    private static final String HANDLE_LOCATION_PERMISSION_KEY = "verve_sdk_handle_location_permission";

    private static VerveAdSDK instance;
    private static Configuration configuration;

    private final Application application;
    private final AppBackgroundDispatcher backgroundDispatcher = new AppBackgroundDispatcher();
    private final AppBackgroundListener serviceStateListener = new AppBackgroundListener() {
        @Override
        public void onAppBackgroundStateChanged(Activity activity) {
            inBackground = activity == null;
            if (binder != null) {
                binder.setAppInBackground(inBackground);
            }
        }
    };
    private AppStateBinder binder;
    private boolean inBackground = true;
    private boolean permissionRequestInProgress;
    private int startedActivities;
    private String pendingPartnerKeyword;
    private boolean pendingPartnerKeywordOverridden;
    private String pendingDiagnosticEndpoint;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (service instanceof AppStateBinder) {
                binder = (AppStateBinder) service;
                binder.setAppInBackground(inBackground);
                if (pendingDiagnosticEndpoint != null) {
                    binder.setDiagnosticsEndpoint(pendingDiagnosticEndpoint);
                }
                if (pendingPartnerKeyword != null) {
                    binder.overridePartnerKeyword(pendingPartnerKeyword, pendingPartnerKeywordOverridden);
                    pendingPartnerKeyword = null;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            binder = null;
        }
    };

    private VerveAdSDK(Application application) {
        this.application = application;
        application.registerActivityLifecycleCallbacks(new ActivityTracker());
        backgroundDispatcher.addListener(serviceStateListener, 0, true);
    }

    /** Initializes the SDK with its services on and the partner keyword from the resources. */
    public static void initialize(Application application) {
        initialize(application, SupportServiceUtils.getPartnerKeyword(application), 1, null);
    }

    /**
     * Initializes the SDK.
     *
     * @param on 1 to run the SDK's services (support service, ad attribution), 0 to leave them off
     */
    public static synchronized void initialize(Application application, String partnerKeyword, int on,
                                               final InitializationListener listener) {
        settings(application).edit().putBoolean(INITIALIZED_KEY, true).putBoolean(ON_KEY, on == 1).apply();
        if (instance == null || instance.application != application) {
            instance = new VerveAdSDK(application);
            configuration = null;
        }
        final VerveAdSDK sdk = instance;
        if (on == 1) {
            if (!TextUtils.isEmpty(partnerKeyword)) {
                sdk.setPartnerKeywordInternal(partnerKeyword, false);
            }
            sdk.bindSupportService();
        }
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onInitialized(sdk);
                }
            });
        }
    }

    /** The initialized SDK; throws when {@link #initialize} has not run in this process. */
    public static VerveAdSDK instance() {
        if (instance == null) {
            throw new IllegalStateException("VerveAdSDK is not initialized");
        }
        return instance;
    }

    /** Whether the SDK was ever initialized on this device. */
    public static boolean isInitialized(Context context) {
        return settings(context).getBoolean(INITIALIZED_KEY, false);
    }

    /** Whether the SDK was initialized with its services on. */
    public static boolean isOn(Context context) {
        return settings(context).getBoolean(ON_KEY, false);
    }

    public static String sdkVersion() {
        return SDK_VERSION;
    }

    /** Whether the SDK asks for the storage permission itself (resource bool, default true). */
    public boolean handleStoragePermission() {
        return Utils.getResBoolean(application, HANDLE_STORAGE_PERMISSION_KEY, true);
    }

    /** Whether the SDK asks for the location permission itself (resource bool, default true). */
    public boolean handleLocationPermission() {
        return Utils.getResBoolean(application, HANDLE_LOCATION_PERMISSION_KEY, true);
    }

    /** Sets the level (an Android log priority) from which the SDK logs. */
    public void setLogLevel(int logLevel) {
        AdSdkLogger.setLogLevel(logLevel);
    }

    /** Asks the user to turn on the location settings the SDK needs. */
    public void showLocationDialog(Context context, LocationDialogCallback callback) {
        new LocationDialogHandler().showLocationDialog(context, callback);
    }

    private static SharedPreferences settings(Context context) {
        return context.getApplicationContext().getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
    }

    private void bindSupportService() {
        if (binder == null) {
            Intent intent = new Intent(application, VerveSupportService.class);
            intent.putExtra("VerveAdSDK", true);
            application.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        SupportServiceUtils.startSupportService(application);
    }

    /** The configuration in force: the last one fetched, else the stored one, else the defaults. */
    private static Configuration gopzzs(Context context) {
        if (configuration == null) {
            configuration = ConfigurationRequest.loadStoredConfiguration(context);
        }
        return configuration;
    }

    private static void sjoisd(Configuration newConfiguration) {
        configuration = newConfiguration;
    }

    private void setPartnerKeywordInternal(String partnerKeyword, boolean overridden) {
        if (binder != null) {
            binder.overridePartnerKeyword(partnerKeyword, overridden);
        } else {
            pendingPartnerKeyword = partnerKeyword;
            pendingPartnerKeywordOverridden = overridden;
        }
    }

    private void setDiagnosticConfigEndpoint(String endpoint) {
        pendingDiagnosticEndpoint = endpoint;
        if (binder != null) {
            binder.setDiagnosticsEndpoint(endpoint);
        }
    }

    private void addBackgroundStateListener(AppBackgroundListener listener, int delayMs) {
        backgroundDispatcher.addListener(listener, delayMs, inBackground);
    }

    private void removeBackgroundStateListener(AppBackgroundListener listener) {
        backgroundDispatcher.removeListener(listener);
    }

    private void setPermissionRequestInProgress(boolean inProgress) {
        permissionRequestInProgress = inProgress;
    }

    /** Counts the started activities: the first one brings the app to the foreground, the last one stopped sends it back. */
    private class ActivityTracker implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityStarted(Activity activity) {
            startedActivities++;
        }

        @Override
        public void onActivityResumed(Activity activity) {
            backgroundDispatcher.dispatchForeground(activity);
        }

        @Override
        public void onActivityStopped(Activity activity) {
            startedActivities--;
            if (startedActivities <= 0 && !permissionRequestInProgress) {
                startedActivities = 0;
                backgroundDispatcher.dispatchBackground();
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
