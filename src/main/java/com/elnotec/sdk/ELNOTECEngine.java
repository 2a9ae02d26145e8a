package com.elnotec.sdk;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.elnotec.sdk.actions.ActionTrigger;
import com.elnotec.sdk.engine.EngineConfig;
import com.elnotec.sdk.logging.EventLogger2;
import com.elnotec.sdk.messages.ROXEventInfo;
import com.elnotec.sdk.messages.ELNOTECAction;
import com.elnotec.sdk.messages.ELNOTECSignal;
import com.elnotec.system.classes.ELNOTECStatusCallback;
import com.elnotec.system.exceptions.GooglePlayServicesMissingException;
import com.elnotec.system.exceptions.IncorrectContextException;
import com.elnotec.system.exceptions.MissingApplicationIdException;
import com.elnotec.system.exceptions.ELNOTECEngineNotRunningException;
import com.elnotec.system.logging.Log2;

import java.util.HashMap;

/**
 * Static facade over ELNOTECService. All state lives in class fields, so there is one engine per
 * process. service is non-null only between onServiceConnected and a disconnect or stop().
 */
public class ELNOTECEngine {

    private static GoogleApiAvailability googleApi = GoogleApiAvailability.getInstance();
    @NonNull private static ServiceConnection serviceConnection = new EngineServiceConnection();
    private static Context context;

    /**
     * Written only by EngineServiceConnection and stop(). Every running check in this class reads
     * it.
     */
    @Nullable static ELNOTECService service;
    static ELNOTECEngineListener listener;
    /**
     * Holds an activity registered before the service connected. EngineServiceConnection hands it
     * to the service and then clears it.
     */
    @Nullable
    static FragmentActivity notificationActivity;

    public static void startEngineWithOptions(Context context, String applicationId, HashMap options, ELNOTECEngineListener listener)
            throws MissingApplicationIdException, IncorrectContextException, GooglePlayServicesMissingException {
        Log2.debug("ELNOTECEngine start called, if you're seeing this, we're in debug mode");
        // The context is kept in a static field and later used for unbindService. Requiring an
        // Application keeps a finished Activity from being held here.
        if (!(context instanceof Application)) {
            throw new IncorrectContextException();
        }
        // Throws before any field is set, so a failed start leaves listener and context unchanged.
        servicesAvailable(context);
        ELNOTECEngine.listener = listener;
        Intent intent = new Intent(context, ELNOTECService.class);
        intent.putExtra("options_extra", options);
        intent.putExtra("application_id_extra", applicationId);
        // The service is started as well as bound, so it outlives the binding and its START_STICKY
        // return applies. Starting it is also what delivers these extras to onStartCommand.
        context.startService(intent);
        ELNOTECEngine.context = context;

        // The service arrives asynchronously in EngineServiceConnection. Until then every method
        // that calls ensureRunning throws. The result is only logged.
        boolean bound = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        Log2.debug("SERVICE DID BIND: " + bound);
    }

    /**
     * Returns true if the ELNOTEC service is connected.
     */
    public static boolean isELNOTECEngineRunning() {
        // False in the window between startEngineWithOptions and onServiceConnected, even though
        // the service may already be running.
        boolean running = service != null;
        Log2.info("ELNOTEC running: " + running);
        return running;
    }

    /**
     * Instructs ELNOTEC to locate nearby devices and places.
     */
    public static void activateLocation() {
        if (service != null) {
            ELNOTECService.activateLocation();
        } else {
            Log2.info("Activate location called, but ELNOTEC Service does not exist");
        }
    }

    /**
     * Instructs ELNOTEC to stop locating nearby devices and places.
     */
    public static void deactivateLocation() {
        if (service != null) {
            ELNOTECService.deactivateLocation();
        } else {
            Log2.info("Activate location called, but ELNOTEC Service does not exist");
        }
    }

    /**
     * Returns true if ELNOTEC is currently attempting to locate nearby devices and places.
     */
    public static boolean isLocationActivated() {
        // Reads the config flag directly and does not check that the service is connected.
        boolean locationEnabled = EngineConfig.locationEnabled;
        Log2.info("Location is activated: " + locationEnabled);
        return locationEnabled;
    }

    /**
     * Sets an alias for your user.
     * @param alias Alias for your user, can be a display name or a user id.
     * @param statusCallback Callback receiving the result of the request.
     */
    public static void setAlias(String alias, ELNOTECStatusCallback statusCallback) throws ELNOTECEngineNotRunningException {
        ensureRunning();
        ELNOTECService.setAlias(alias, statusCallback);
    }

    /**
     * Removes an alias which was previously associated with this device.
     * @param statusCallback Callback receiving the result of the request.
     */
    public static void removeAlias(ELNOTECStatusCallback statusCallback) throws ELNOTECEngineNotRunningException {
        ensureRunning();
        ELNOTECService.removeAlias(statusCallback);
    }

    /**
     * Registers the activity used for notifications. If the engine isn't running yet,
     * the activity is kept until the service connects.
     */
    public static void registerNotificationActivity(FragmentActivity activity) {
        // When not running, the activity is stored instead and applied on connect.
        try {
            ensureRunning();
            ELNOTECService.setNotificationActivity(activity);
        }
        catch (ELNOTECEngineNotRunningException e) {
            notificationActivity = activity;
        }
    }

    /**
     * Clears whichever place registerNotificationActivity used: the live setting or the pending
     * one.
     */
    public static void unregisterNotificationActivity() {
        try {
            ensureRunning();
            ELNOTECService.setNotificationActivity(null);
        }
        catch (ELNOTECEngineNotRunningException e) {
            notificationActivity = null;
        }
    }

    /**
     * Returns the alias previously set for this device.
     * @return Alias as set by the setAlias call.
     */
    public static String getAlias() throws ELNOTECEngineNotRunningException {
        ensureRunning();
        return service != null ? ELNOTECService.getAlias() : null;
    }

    /**
     * Adds visit metadata including a key and a value. Does nothing if the engine isn't running.
     * @param key Metadata key.
     * @param value Metadata value.
     */
    public static void addVisitMetadata(String key, Object value) throws ELNOTECEngineNotRunningException {
        // Ignored, without throwing, when not connected. Metadata added before connect is not
        // kept.
        if (service != null) {
            ELNOTECService.addVisitMetadata(key, value);
        }
    }

    /**
     * Adds multiple visit metadata key/values. Does nothing if the engine isn't running.
     * @param hashmap HashMap containing visit metadata where the key is the key and the value is the value.
     */
    public static void addVisitMetadataHashmap(HashMap hashmap) throws ELNOTECEngineNotRunningException {
        if (service != null) {
            ELNOTECService.addVisitMetadataHashmap(hashmap);
        }
    }

    /**
     * Adds registration metadata including a key and a value. This metadata is sent with the device registration.
     * @param key Metadata key.
     * @param value Metadata value.
     */
    public static void addRegistrationMetadata(String key, Object value) throws ELNOTECEngineNotRunningException {
        // Ignored when not connected. Entries added here go into the next registration post.
        if (service != null) {
            ELNOTECService.addRegistrationMetadata(key, value);
        }
    }

    /**
     * Updates the ELNOTEC engine to use the desired options.
     * @param options Key-values containing the changes that must be pushed to ELNOTEC.
     */
    public static void updateEngineOptions(HashMap options) {
        // Ignored when not connected. Options passed before connect are not queued.
        if (service != null) {
            try {
                ELNOTECService.updateEngineOptions(options);
            } catch (MissingApplicationIdException e) {
                Log2.error("You've tried to update engine options but the ELNOTECEngine is not running, please use startEngine", e);
            }
        }
    }

    private static void ensureRunning() throws ELNOTECEngineNotRunningException {
        if(service == null) {
            throw new ELNOTECEngineNotRunningException();
        }
    }

    /**
     * Registers an action result with the action's id and correlation id, as well as the signal that triggered it.
     * @param eventId Developer-specified id of the event you would like to record.
     * @param eventInfo Specifies information about the action that you are registering.
     * @return false if the event info has no action.
     */
    public static boolean registerActionResultWithEventInfo(String eventId, ROXEventInfo eventInfo) {
        // eventInfo must be non-null, and it must carry a signal whenever it carries an action.
        ELNOTECAction action;

        if ((action = eventInfo.getELNOTECAction()) == null) {
            return false;
        } else {
            ELNOTECSignal signal = eventInfo.getELNOTECSignal();
            ActionTrigger actionTrigger = new ActionTrigger(signal.getId(), signal.getTypeDescription());
            EventLogger2.getInstance()
                    .getCurrentLog()
                    .addActionEvent(eventId, action.getId(), action.getCorrelationId(), actionTrigger, true);
            return true;
        }
    }

    /**
     * context is set only by startEngineWithOptions, so stop() needs a prior start. resetState
     * runs first because it unregisters receivers through ELNOTECService.appContext. The listener
     * is called here directly because a normal unbind does not trigger onServiceDisconnected.
     */
    public static void stop() {
        Log2.debug("FULL STOP OF ELNOTEC");
        ELNOTECService.resetState();
        context.unbindService(serviceConnection);
        if (service != null) {
            service.stopSelf();
        }
        service = null;

        if (listener != null) {
            listener.onELNOTECEngineStopped();
        }
    }

    /**
     * Any result other than SUCCESS throws, including states the user could resolve by updating.
     */
    public static void servicesAvailable(Context context) throws GooglePlayServicesMissingException {
        int result = googleApi.isGooglePlayServicesAvailable(context);
        if (result != ConnectionResult.SUCCESS) {
            Log2.warn("Error connecting to google play services:" + result);
            throw new GooglePlayServicesMissingException();
        }
        Log2.info("Google play services is available");
    }
}
