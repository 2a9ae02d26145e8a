/*
 * Wraps the Elnotec engine for the ad SDK. start launches the engine with an API key and an
 * options map built from the config. reinit compares the new partner keyword, device id, API key
 * and flag summary with the stored ones, then restarts the engine, pushes new options, or does
 * nothing. Once the engine reports it has started, the handler reports a start event, sets the
 * device id as alias and registers a broadcast receiver. That receiver turns entry and exit
 * signals into reports through ElnotecEventHandler. destroy stops the engine and unregisters the
 * receiver.
 */
package com.garrotor.advert.elnotec;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.elnotec.sdk.ELNOTECEngine;
import com.elnotec.sdk.ELNOTECEngineListener;
import com.elnotec.sdk.actions.ActionTriggerEvent;
import com.elnotec.sdk.external.ROXConsts;
import com.elnotec.sdk.messages.ROXEventInfo;
import com.elnotec.sdk.messages.ELNOTECSignal;
import com.elnotec.sdk.regions.SignalOriginType;
import com.elnotec.system.classes.ELNOTECStatusCallback;
import com.elnotec.system.exceptions.GooglePlayServicesMissingException;
import com.elnotec.system.exceptions.IncorrectContextException;
import com.elnotec.system.exceptions.MissingApplicationIdException;
import com.garrotor.advert.AdSdkLogger;
import com.garrotor.advert.adattribution.MonitoredType;
import com.garrotor.advert.adattribution.ElnotecEventHandler;
import com.garrotor.advert.configuration.ElnotecConfig;
import com.garrotor.advert.permissions.PermissionHelper;

import java.util.HashMap;

public class ElnotecHandler implements ELNOTECEngineListener {

    private static final String TAG = "ElnotecHandler";
    private final Context context;
    private String partnerKeyword;
    private String deviceId;
    /**
     * Starts as "N/A", the same marker start reads as "no key configured". A first reinit whose
     * config also returns "N/A" therefore does not count as a key change. Only reinit updates this
     * field.
     */
    private String apiKey = "N/A";
    private SignalReceiver signalReceiver;
    /**
     * Holds the two config flags as one string, so reinit can tell a flag change apart from an
     * identity change.
     */
    private String configSummary;

    public ElnotecHandler(Context context) {
        this.context = context;
    }

    public void reinit(Application application, String partnerKeyword, String deviceId, @NonNull ElnotecConfig elnotecConfig) {

        boolean deviceIdChanged = false;
        boolean partnerChanged = false;
        boolean apiKeyChanged = false;
        boolean configChanged = false;

        // A null-aware comparison: both null counts as unchanged, while null to "x", or "x" to
        // null, counts as changed.
        if ((this.partnerKeyword == null && partnerKeyword != null) ||
                (this.partnerKeyword != null && !this.partnerKeyword.equals(partnerKeyword))) {
            partnerChanged = true;
        }

        if ((this.deviceId == null && deviceId != null) ||
                (this.deviceId != null && !this.deviceId.equals(deviceId))) {
            deviceIdChanged = true;
            AdSdkLogger.logDebug(TAG + " - deviceIdChanged: " + deviceId);
        }

        String newApiKey = elnotecConfig.getApiKey();
        if (!newApiKey.equals(this.apiKey)) {
            this.apiKey = newApiKey;
            apiKeyChanged = true;
            AdSdkLogger.logDebug(TAG + " - apiKeyChanged: " + apiKey);
        }

        String newConfigSummary = buildConfigSummary(elnotecConfig);
        if (this.configSummary == null || !this.configSummary.equals(newConfigSummary)) {
            this.configSummary = newConfigSummary;
            configChanged = true;
            AdSdkLogger.logDebug(TAG + " - configChanged: " + configSummary);
        }

        // A key, partner or device change needs a full stop and start, because the key is only
        // passed to startEngineWithOptions. start also stores the new values. The return skips
        // updateEngineOptions, since the fresh start already used the current options.
        if (apiKeyChanged || partnerChanged || deviceIdChanged) {
            stopEngine();
            start(application, partnerKeyword, deviceId, elnotecConfig);
            AdSdkLogger.logDebug(TAG + " - Reinit Elnotec on partner keyword change.");
            return;
        }

        if (configChanged) {
            // Only the flags differ, so the running engine gets new options without a restart.
            // This also re-reads the fine location permission for the location option.
            ELNOTECEngine.updateEngineOptions(buildEngineOptions(elnotecConfig));
            AdSdkLogger.logDebug(TAG + " - Update Elnotec options on config changed.");
            return;
        }

        AdSdkLogger.logDebug(TAG + " - Reinit of Elnotec not needed.");
    }

    /**
     * The location option is left out because buildEngineOptions derives it from the permission,
     * not from the config.
     */
    private String buildConfigSummary(@NonNull ElnotecConfig config) {
        return "targetingLimited: " + config.isTargetingLimited() +
                ", muteBLA: " + config.isMuteBluetoothAlert();
    }

    public void start(Application application, String partnerKeyword, String deviceId, @NonNull ElnotecConfig elnotecConfig) {
        this.partnerKeyword = partnerKeyword;
        this.deviceId = deviceId;
        // Storing these values here gives the next reinit its baseline for comparison.
        this.configSummary = buildConfigSummary(elnotecConfig);
        AdSdkLogger.logDebug(TAG + " - start with - partnerKeyword: " + this.partnerKeyword + ", deviceId: " + this.deviceId + ", config: " + this.configSummary);

        String keyElnotec = elnotecConfig.getApiKey();
        // Without a configured key, derive one from the partner keyword and the package name
        if ("N/A".equals(keyElnotec)) {
            // With partner keyword "shop" and package "com.example.app" the key becomes
            // "shop-com.example.app". A null keyword gives "-com.example.app".
            keyElnotec = (this.partnerKeyword == null ? "" : this.partnerKeyword) + "-" + application.getPackageName();
        }
        AdSdkLogger.logDebug(TAG + " - API Key: " + keyElnotec);

        // Each failure is logged and not rethrown, so start returns normally even when the engine
        // did not start.
        try {
            ELNOTECEngine.startEngineWithOptions(application, keyElnotec, buildEngineOptions(elnotecConfig), this);
        } catch (MissingApplicationIdException e) {
            AdSdkLogger.logError(TAG + " - Missing Application ID!");
        } catch (IncorrectContextException e) {
            AdSdkLogger.logError(TAG + " - Incorrect context passed!");
        } catch (GooglePlayServicesMissingException e) {
            AdSdkLogger.logError(TAG + " - Google Play services missing!");
        } catch (Exception e) {
            AdSdkLogger.logError(TAG + " - e: " + e.getMessage());
        }
    }

    private void stopEngine() {
        // The running check keeps stop from being called on an engine that is not running, for
        // example on destroy before any successful start.
        if (ELNOTECEngine.isELNOTECEngineRunning()) {
            ELNOTECEngine.stop();
        }

        AdSdkLogger.logDebug("Elnotec stop!");
    }

    public void activateLocation() {
        // Pairs with the START_LOCATION_DEACTIVATED option, which is set when fine location
        // permission was missing when options were built.
        if (ELNOTECEngine.isELNOTECEngineRunning() && !ELNOTECEngine.isLocationActivated()) {
            AdSdkLogger.logDebug(TAG + " - activate location");
            ELNOTECEngine.activateLocation();
        }
    }

    public void destroy() {
        stopEngine();

        // The receiver exists only after the engine has reported starting, so it may still be null
        // here. Clearing the field lets a later start register a new one.
        if (signalReceiver != null) {
            context.unregisterReceiver(signalReceiver);
            signalReceiver = null;
        }
    }

    private HashMap<String, Object> buildEngineOptions(ElnotecConfig config) {
        final HashMap<String, Object> options = new HashMap<String, Object>();
        options.put(ROXConsts.ENGINE_OPTIONS_MUTE_BLUETOOTH_OFF_ALERT, config.isMuteBluetoothAlert());
        options.put(ROXConsts.ENGINE_OPTIONS_START_LIMIT_AD_TARGETING, config.isTargetingLimited());
        // Location starts deactivated whenever the app lacks fine location permission at this
        // moment.
        options.put(ROXConsts.ENGINE_OPTIONS_START_LOCATION_DEACTIVATED, !PermissionHelper.hasFINEPermission(context));
        return options;
    }

    private void registerSignalReceiver(Context context) {
        // A restart through reinit does not unregister the receiver, so this guard stops a second
        // registration when the started callback fires again.
        if (signalReceiver != null) {
            return;
        }
        signalReceiver = new SignalReceiver();
        IntentFilter intentFilter = new IntentFilter(
                "com.elnotec.sdk.elnotec_event");
        context.registerReceiver(signalReceiver, intentFilter);
    }

    @Override
    public void onELNOTECEngineStarted() {
        AdSdkLogger.logInfo("Elnotec engine started!");
        // A start event is reported on every engine start, including restarts caused by reinit.
        ElnotecEventHandler.reportStartEvent(context);
        try {
            // A null device id is sent as an empty alias. Both an alias failure reported to the
            // callback and a thrown exception only produce log entries.
            ELNOTECEngine.setAlias(deviceId != null ? deviceId : "", new ELNOTECStatusCallback() {
                @Override
                public void onSuccess(String s) {
                    AdSdkLogger.logDebug(TAG + " - set alias success: " + s);
                }

                @Override
                public void onFailure(String s) {
                    AdSdkLogger.logWarning(TAG + " - set alias failure!");
                    AdSdkLogger.logDebug(TAG + " - set alias failure: " + s);
                }
            });
        } catch (Exception e) {
            AdSdkLogger.logWarning(TAG + " - set alias failure: " + e.getMessage());
        }
        registerSignalReceiver(context);
    }

    @Override
    public void onELNOTECEngineStopped() {
        AdSdkLogger.logInfo("Elnotec engine stopped!");
        // Restarts from reinit also pass through here, so each one reports an end event before the
        // new start event.
        ElnotecEventHandler.reportEndEvent(context);
    }

    /**
     * Reads the event from the "rox_event_data" extra. A missing extra or null parts raise
     * exceptions, which the catch below only logs.
     */
    private class SignalReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                ROXEventInfo roxieEventInfo = (ROXEventInfo) intent
                        .getSerializableExtra("rox_event_data");

                ELNOTECSignal signal = roxieEventInfo.getELNOTECSignal();
                ActionTriggerEvent triggerEvent = roxieEventInfo
                        .getELNOTECAction().getTriggerEvent();

                // Signals without a name are logged but not reported. Trigger events other than
                // ENTRY and EXIT are ignored without a log entry.
                boolean nameExists = !TextUtils.isEmpty(signal.getName());
                if (triggerEvent == ActionTriggerEvent.ENTRY) {
                    AdSdkLogger.logDebug(TAG + " - enter, name: " + signal.getName() + ", type: " + signal.getType());
                    if (nameExists) {
                        ElnotecEventHandler.reportEnterEvent(context, signal.getId(), signal.getName(),
                                roxieEventInfo.getEventLocation(), toMonitoredType(signal.getType()));
                    } else {
                        AdSdkLogger.logDebug(TAG + " - event not reported, signal name is empty!");
                    }
                } else if (triggerEvent == ActionTriggerEvent.EXIT) {
                    AdSdkLogger.logDebug(TAG + " - exit, name: " + signal.getName() + ", type: " + signal.getType());
                    if (nameExists) {
                        ElnotecEventHandler.reportExitEvent(context, signal.getId(), signal.getName(),
                                roxieEventInfo.getEventLocation(), toMonitoredType(signal.getType()));
                    } else {
                        AdSdkLogger.logDebug(TAG + " - event not reported, signal name is empty!");
                    }
                }
            } catch (Exception e) {
                AdSdkLogger.logError("Elnotec Receiver: " + e.getMessage());
            }

        }
    }

    /**
     * GEOFENCE is reported as REGION. Any origin without its own case maps to UNKNOWN.
     */
    private MonitoredType toMonitoredType(SignalOriginType signalOrigin) {
        switch (signalOrigin) {
            case BEACON:
                return MonitoredType.BEACON;
            case PLACE:
                return MonitoredType.PLACE;
            case GEOFENCE:
                return MonitoredType.REGION;
            case WIFI:
                return MonitoredType.WIFI;
            default:
                return MonitoredType.UNKNOWN;
        }
    }
}
