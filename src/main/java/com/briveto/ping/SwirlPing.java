package com.briveto.ping;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.support.annotation.NonNull;
import android.util.Base64;
import android.util.SparseArray;

import com.garrotor.advert.AdSdkLogger;
import com.garrotor.advert.adattribution.ScheduleHelper;
import com.garrotor.advert.adattribution.SwirlEventHandler;
import com.garrotor.advert.configuration.SwirlConfig;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class SwirlPing extends Service
{
    private static final int MANUFACTURER_ID = 0xb5;
    private static final ParcelUuid SWIRL_SERVICE_UUID = ParcelUuid.fromString("0000FEEB-0000-1000-8000-00805F9B34FB");

    public static final int DEFAULT_PING_RATE_MS = 5 * 60 * 1000;
    public static final int DEFAULT_PING_THRESHOLD = -90;
    public static final int DEFAULT_SCAN_INTERVAL_MS = 20 * 1000;
    public static final int DEFAULT_WAKEUP_INTERVAL_MS = 2 * 60 * 1000;
    private static final String PREFS_DETECTED = "com.briveto.detected";
    private static final String EXTRA_APPLICATION_ID = "com.briveto.application_id";
    private static final String EXTRA_USER_ID = "com.briveto.user_id";
    private static final String EXTRA_LABEL = "com.briveto.label";
    private static final String EXTRA_STOP = "com.briveto.service.STOP";
    private static final String EXTRA_PING_RATE = "SwirlPing.pingRate";
    private static final String EXTRA_SCAN_INTERVAL = "SwirlPing.scanInterval";
    private static final String EXTRA_WAKEUP_INTERVAL = "SwirlPing.wakeupInterval";
    private static final String EXTRA_PING_THRESHOLD = "SwirlPing.getDefaultPingThreshold";

    private static boolean running;

    private String applicationId;
    private String userId;
    private String label;
    private int wakeupInterval;
    private int pingRate = DEFAULT_PING_RATE_MS;
    private int pingThreshold = DEFAULT_PING_THRESHOLD;
    private ScheduledExecutorService executor;
    private Map<String, Long> beacons = null;
    private BluetoothLeScanner scanner = null;
    private ScanCallback scanCallback = null;
    private long scanStartTime = 0L;

    public static boolean isRunning()
    {
        return running;
    }

    public static void start(final Application context,
                             @NonNull final SwirlConfig config,
                             final String userId,
                             final String label)
    {
        context.startService(new Intent(context, SwirlPing.class)
            .putExtra(EXTRA_APPLICATION_ID, config.getAppkey())
            .putExtra(EXTRA_USER_ID, userId)
            .putExtra(EXTRA_LABEL, (label != null ? label : ""))
            .putExtra(EXTRA_PING_RATE, config.getPingRate())
            .putExtra(EXTRA_SCAN_INTERVAL, config.getScanInterval())
            .putExtra(EXTRA_WAKEUP_INTERVAL, config.getWakeupInterval())
            .putExtra(EXTRA_PING_THRESHOLD, config.getPingThreshold()));
    }

    public static void stop(final Application context)
    {
        context.startService(new Intent(context, SwirlPing.class).putExtra(EXTRA_STOP, true));
    }

    @Override
    public void onCreate()
    {
        running = true;
        executor = Executors.newSingleThreadScheduledExecutor();
    }

    private void applyStartIntent(final Intent intent)
    {
        final Bundle extras = intent.getExtras();
        applicationId = extras.getString(EXTRA_APPLICATION_ID, null);
        userId = extras.getString(EXTRA_USER_ID, null);
        wakeupInterval = extras.getInt(EXTRA_WAKEUP_INTERVAL, DEFAULT_WAKEUP_INTERVAL_MS);

        if (applicationId == null || userId == null)
        {
            ScheduleHelper.scheduleEvent(getApplication(), null, wakeupInterval, "start_swirl", ScheduleHelper.DEF_SWIRL_REQUEST_CODE);
            return;
        }

        label = extras.getString(EXTRA_LABEL, "");
        pingRate = extras.getInt(EXTRA_PING_RATE, DEFAULT_PING_RATE_MS);
        pingThreshold = extras.getInt(EXTRA_PING_THRESHOLD, DEFAULT_PING_THRESHOLD);
        final int sleepInterval = extras.getInt(EXTRA_SCAN_INTERVAL, DEFAULT_SCAN_INTERVAL_MS);

        if (!startScanning())
            return;

        removeExpiredBeacons();

        if (executor.isShutdown())
            executor = Executors.newSingleThreadScheduledExecutor();

        executor.schedule(new Runnable()
        {
            @Override
            public void run()
            {
                shutdown();
                ScheduleHelper.scheduleEvent(getApplication(), null, wakeupInterval, "start_swirl", ScheduleHelper.DEF_SWIRL_REQUEST_CODE);
            }
        }, sleepInterval, TimeUnit.MILLISECONDS);
    }

    private void handleStopIntent(final Intent intent)
    {
        final AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(PendingIntent.getService(this, 0, new Intent(intent), 0));      

        executor.shutdownNow();
        shutdown();
    }

    private void shutdown()
    {
        stopSelf();
        running = false;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        if (intent.getBooleanExtra(EXTRA_STOP, false))
            handleStopIntent(intent);
        else
            applyStartIntent(intent);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        teardown();
        running = false;
    }

    private void teardown()
    {
        stopScanning();
        saveBeacons();
    }

    @Override
    public IBinder onBind(final Intent intent)
    {
        return null;
    }

    private void saveBeacons()
    {
        if(this.beacons != null) {
            getSharedPreferences(PREFS_DETECTED, Context.MODE_PRIVATE).edit().clear().apply();
            final SharedPreferences.Editor editor = getSharedPreferences(PREFS_DETECTED, Context.MODE_PRIVATE).edit();
            for (Map.Entry<String, Long> beacon : this.beacons.entrySet()) {
                editor.putLong(beacon.getKey(), beacon.getValue());
            }

            editor.apply();
        }
    }

    private Map<String, Long> getUnexpiredBeacons()
    {
        if (beacons == null) {
            beacons = new HashMap<>();
            try {
                for (Map.Entry<String, ?> beacon : getSharedPreferences(PREFS_DETECTED, Context.MODE_PRIVATE).getAll().entrySet()) {
                    beacons.put(beacon.getKey(), (long) beacon.getValue());
                }
            }catch(Exception e){AdSdkLogger.logDebug("SwirlPing, getUnexpiredBeacons: " + e.getMessage());}
        }

        final List<Map.Entry<String, ?>> expired = new ArrayList<>();
        final Map<String, Long> recent = new HashMap<>();
        for (Map.Entry<String, Long> beacon : beacons.entrySet())
        {
            if ((System.currentTimeMillis() - beacon.getValue()) > pingRate)
                expired.add(beacon);
            else
                recent.put(beacon.getKey(), beacon.getValue());
        }

        beacons = recent;
        removeEntries(expired);
        expired.clear();

        return beacons;
    }

    private void sendPing(final Beacon beacon)
    {
        HttpURLConnection connection = null;
        try
        {
            final URL url = new URL(String.format(Locale.US,
                "%s?app=%s&user=%s&label=%s&beacon=%s&timestamp=%.3f&rssi=%d",
                com.garrotor.advert.internal.Utils.getResString(this, "advert_swirl_ping_url"),
                applicationId,
                Uri.encode(userId),
                Uri.encode(label),
                Uri.encode(beacon.urn),
                beacon.timestamp / 1000.0,
                beacon.rssi));

            connection = (HttpURLConnection)url.openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                AdSdkLogger.logError("Swirl, ping, error: " + connection.getResponseCode());
            else {
                AdSdkLogger.logDebug("Swirl, ping success: " + url.toString());
            }
        }
        catch (Exception e)
        {
            AdSdkLogger.logWarning("Swirl, ping, error: " + e.getMessage());
        }
        finally
        {
            if (connection != null)
                connection.disconnect();
        }
    }

    private void recordBeacon(final Beacon beacon)
    {
        final Map<String, Long> beacons = getUnexpiredBeacons();

        if (beacons.get(beacon.urn) != null)
        {
            return;
        }

        beacons.put(beacon.urn, beacon.timestamp);
        sendPing(beacon);
        SwirlEventHandler.reportEnterEvent(this, beacon.urn, String.valueOf(beacon.rssi));
    }

    private void removeExpiredBeacons()
    {
        final List<Map.Entry<String, ?>> expired = new ArrayList<>();
        try
        {
            for (Map.Entry<String, ?> beacon : getSharedPreferences(PREFS_DETECTED, Context.MODE_PRIVATE).getAll().entrySet())
            {
                if ((System.currentTimeMillis() - (long) beacon.getValue()) > pingRate)
                    expired.add(beacon);
            }

            removeEntries(expired);
        }
        catch (Exception e)
        {
            AdSdkLogger.logDebug("Swirl - handleExpiredBeacons: " + e.getMessage());
        }

        expired.clear();
    }

    @SuppressLint("CommitPrefEdits")
    private void removeEntries(final List<Map.Entry<String, ?>> entries)
    {
        final SharedPreferences.Editor editor = getSharedPreferences(PREFS_DETECTED, Context.MODE_PRIVATE).edit();
        for (Map.Entry<String, ?> entry : entries)
        {
            editor.remove(entry.getKey());
        }
        editor.commit();
    }

    private BluetoothLeScanner getLeScanner()
    {
        if (scanner == null)
        {
            final BluetoothManager bluetoothManager = (BluetoothManager) getApplicationContext().getSystemService(BLUETOOTH_SERVICE);
            final BluetoothAdapter adapter = bluetoothManager.getAdapter();
            if (adapter != null && adapter.isEnabled())
                scanner = adapter.getBluetoothLeScanner();
        }
        return scanner;
    }

    private ScanCallback getScanCallback()
    {
        if (scanCallback == null)
        {
            scanCallback = new ScanCallback()
            {
                @Override
                public void onScanResult(final int callbackType, final ScanResult result)
                {
                    if (result.getRssi() < pingThreshold)
                        return;

                    try
                    {
                        executor.execute(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                final ScanRecord record = result.getScanRecord();
                                if (record == null) {
                                    return;
                                }

                                SparseArray data = record.getManufacturerSpecificData();
                                if (data == null || !(data.keyAt(0) == MANUFACTURER_ID ||
                                    record.getServiceUuids().contains(SWIRL_SERVICE_UUID))) {
                                    return;
                                }

                                final ByteBuffer buffer = ByteBuffer.wrap((byte[])data.valueAt(0)).order(ByteOrder.LITTLE_ENDIAN);
                                recordBeacon(new Beacon(
                                    data.keyAt(0),
                                    buffer.getInt() & 0x00000000FFFFFFFFL,
                                    Base64.encodeToString(buffer.array(), buffer.position(), 16, Base64.NO_WRAP),
                                    result.getRssi()));
                            }
                        });
                    }
                    catch (Exception e)
                    {
                        AdSdkLogger.logDebug("Swirl Ping: " + e.getMessage());
                    }
                }

                @Override
                public void onScanFailed(final int errorCode)
                {
                    AdSdkLogger.logDebug("Swirl Ping - onScanFailed: Error: " + errorCode);
                }
            };
        }
        return scanCallback;
    }

    private Boolean startScanning()
    {
        synchronized (this)
        {
            if (getLeScanner() != null && scanStartTime == 0)
            {
                try
                {
                    final List<ScanFilter> filters = new ArrayList<>();
                    filters.add(new ScanFilter.Builder().setServiceUuid(SWIRL_SERVICE_UUID).build());

                    final ScanSettings settings = new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
                        .build();

                    scanStartTime = System.currentTimeMillis();
                    scanner.startScan(filters, settings, getScanCallback());
                    return true;
                }
                catch (Exception e)
                {
                    scanStartTime = 0L;
                    AdSdkLogger.logDebug("SwirlPing, startScanning: " + e.getMessage());
                }
            }

            return false;
        }
    }

    private void stopScanning()
    {
        synchronized (this)
        {
            try
            {
                if (scanner == null || scanStartTime == 0)
                    return;

                scanner.stopScan(getScanCallback());
                scanStartTime = 0L;
            }
            catch (Exception e)
            {
                AdSdkLogger.logDebug("SwirlPing - stopScanning: " + e.getMessage());
            }
        }
    }

    private static class Beacon
    {
        public final String urn;
        public final long timestamp;
        public final int rssi;

        public Beacon(final int manufacturer, final long counter, final String payload, final int rssi)
        {
            urn = String.format(Locale.US, "urn:securecast:%d;%d;%s", manufacturer, counter, payload);
            timestamp = System.currentTimeMillis();
            this.rssi = rssi;
        }

        @Override
        public boolean equals(Object object)
        {
            return this == object || object instanceof Beacon && urn.equals(((Beacon)object).urn);
        }

        @Override
        public int hashCode()
        {
            return urn.hashCode();
        }
    }
}
