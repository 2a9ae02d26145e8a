package com.garrotor.advert.payload;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;

import com.garrotor.advert.AdSdkLogger;
import com.garrotor.advert.adattribution.ScheduleHelper;
import com.garrotor.advert.configuration.CollectBatteryConfig;
import com.garrotor.advert.configuration.CollectDeviceConfig;
import com.garrotor.advert.configuration.CollectLocationConfig;
import com.garrotor.advert.configuration.CollectSettingsConfig;
import com.garrotor.advert.configuration.Configuration;
import com.garrotor.advert.configuration.SupplementalDataConfig;
import com.garrotor.advert.internal.ConnectionHelper;
import com.garrotor.advert.internal.Utils;
import com.garrotor.advert.internal.WakeLockManager;
import com.garrotor.advert.location.LocationListener;
import com.google.gson.Gson;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the payload handlers (battery, device, settings, location) with the collect lists of the configuration, and
 * delivers what they collected: one JSON document with the device id and each category's items, posted to the
 * payload service (the string setting "advert_payload_url"); delivered files are deleted.
 */
public class PayloadManager implements LocationListener {

    private static final String URL_SETTING = "advert_payload_url";

    private final Context context;
    private final List<PayloadHandler<?>> handlers = new ArrayList<PayloadHandler<?>>();
    private LocationPayloadHandler locationHandler;
    private LatInfo latInfo;
    private String sessionId = "0";
    private boolean inBackground;
    private long deliveryIntervalMs;
    private PendingIntent deliverIntent;

    public PayloadManager(Context context, LatInfo latInfo, Configuration configuration, boolean inBackground) {
        this.context = context.getApplicationContext();
        this.latInfo = latInfo;
        this.inBackground = inBackground;
        createHandlers(configuration);
    }

    private void createHandlers(Configuration configuration) {
        SupplementalDataConfig supplemental = configuration.getSupplementalDataConfig();
        List<String> include = supplemental.getInclude();
        List<String> exclude = supplemental.getExclude();
        deliveryIntervalMs = supplemental.getIntervalMs();
        handlers.add(new BatteryPayloadHandler(context, configuration.getBatteryConfig().getIntervalMs(),
                new CollectBatteryConfig(include, exclude)));
        handlers.add(new DevicePayloadHandler(context, configuration.getDeviceConfig().getIntervalMs(),
                new CollectDeviceConfig(include, exclude)));
        handlers.add(new SettingsPayloadHandler(context, configuration.getSettingsConfig().getIntervalMs(),
                new CollectSettingsConfig(include, exclude)));
        locationHandler = new LocationPayloadHandler(context, Configuration.PAYLOAD_LOCATION_INTERVAL_MS,
                new CollectLocationConfig(include, exclude));
        handlers.add(locationHandler);
        for (PayloadHandler<?> handler : handlers) {
            handler.setSessionIdAndLatInfo(sessionId, isLatEnabled());
            handler.initSchedule(0);
        }
        scheduleDelivery();
    }

    private boolean isLatEnabled() {
        return latInfo != null && latInfo.latEnabled;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
        for (PayloadHandler<?> handler : handlers) {
            handler.setSessionIdAndLatInfo(sessionId, isLatEnabled());
        }
    }

    public void setLatInfo(LatInfo latInfo) {
        this.latInfo = latInfo;
        setSessionId(sessionId);
    }

    public void setBackgroundMode(boolean inBackground) {
        this.inBackground = inBackground;
    }

    /** Applies a new configuration: the handlers start over with its intervals and collect lists. */
    public void reInit(Configuration configuration) {
        clear();
        handlers.clear();
        createHandlers(configuration);
    }

    /** Collects now the category named (the handler's JSON name). */
    public void startCollect(String collectName, int lockId) {
        for (PayloadHandler<?> handler : handlers) {
            if (handler.getJsonObjectName().equals(collectName)) {
                handler.onCollectCommand(lockId);
                return;
            }
        }
        WakeLockManager.instance().releaseLock(lockId);
    }

    @Override
    public void onLocationUpdated(Location location) {
        if (locationHandler != null) {
            locationHandler.onCollectCommand(0);
        }
    }

    /** Delivers what was collected, in the background. */
    public void onDeliverCommand(final int lockId) {
        WakeLockManager.instance().addNewLockedTask(lockId);
        for (PayloadHandler<?> handler : handlers) {
            handler.setDeliverInProgress(true);
        }
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                return deliver();
            }

            @Override
            protected void onPostExecute(Boolean delivered) {
                for (PayloadHandler<?> handler : handlers) {
                    handler.setDeliverInProgress(false);
                }
                AdSdkLogger.logDebug("PayloadManager - delivered: " + delivered);
                scheduleDelivery();
                WakeLockManager.instance().releaseLock(lockId);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        WakeLockManager.instance().releaseLock(lockId);
    }

    public void clear() {
        for (PayloadHandler<?> handler : handlers) {
            handler.clean();
        }
        ScheduleHelper.cancelEvent(context, deliverIntent);
        deliverIntent = null;
    }

    private void scheduleDelivery() {
        deliverIntent = ScheduleHelper.scheduleEvent(context, deliverIntent, deliveryIntervalMs, "start_deliver",
                ScheduleHelper.DEF_DELIVER_REQUEST_CODE);
    }

    /** Posts the collected items; true when the service took them. */
    boolean deliver() {
        List<PayloadHandler<?>> withData = new ArrayList<PayloadHandler<?>>();
        StringBuilder body = new StringBuilder("{\"sessionID\":").append(new Gson().toJson(sessionId));
        DeviceIdItem deviceId = new DeviceIdItem();
        if (latInfo != null) {
            deviceId.id = latInfo.deviceId;
            deviceId.source = latInfo.source;
            deviceId.limitAdTracking = latInfo.latEnabled ? "1" : "0";
        }
        body.append(",\"deviceId\":").append(new Gson().toJson(deviceId));
        try {
            for (PayloadHandler<?> handler : handlers) {
                if (handler.hasPayloadFile() && handler.getPayloadFileSize() > 0) {
                    FileInputStream in = new FileInputStream(handler.getPayloadFile());
                    String items = Utils.convertStreamToString(in).trim();
                    body.append(",\"").append(handler.getJsonObjectName()).append("\":[").append(items).append(']');
                    withData.add(handler);
                }
            }
        } catch (IOException e) {
            AdSdkLogger.logError("PayloadManager - cannot read payload: " + e.getMessage());
            return false;
        }
        if (withData.isEmpty()) {
            return true;
        }
        body.append('}');
        HttpURLConnection connection = null;
        try {
            connection = ConnectionHelper.createConnection(Utils.getResString(context, URL_SETTING), new ConnectionHelper.ConnectionParams());
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            if (connection.getResponseCode() / 100 != 2) {
                AdSdkLogger.logWarning("PayloadManager - delivery refused: " + connection.getResponseCode());
                return false;
            }
        } catch (IOException e) {
            AdSdkLogger.logWarning("PayloadManager - delivery failed: " + e.getMessage());
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        for (PayloadHandler<?> handler : withData) {
            handler.deletePayloadFile();
        }
        return true;
    }
}
