/*
 * Builds the JSON payloads the upload tasks send and performs the multipart HTTP post. The static
 * builders share buildBasePayload, which collects protocol, device, session and app details, then
 * append an events array holding one session-start or crash event. The log builder instead returns
 * a lone event object. JSON errors are logged rather than thrown, so a builder may return a partly
 * filled or empty object. postMultipart writes a JSON data part plus an optional file part and
 * returns the server's status code for the tasks to interpret.
 */
package si.garratia.tumivut.util;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.channels.FileLock;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import si.garratia.tumivut.beans.DeviceInfo;
import si.garratia.tumivut.beans.Environment;
import si.garratia.tumivut.beans.EventData;

import static si.garratia.tumivut.beans.BeanUtils.formatDate;
import static si.garratia.tumivut.beans.BeanUtils.getProcessName;
import static si.garratia.tumivut.beans.BeanUtils.hasPermission;
import static si.garratia.tumivut.beans.BeanUtils.logError;

public class ReportBuilder {
    /**
     * Multipart framing requires CRLF line endings between headers and parts.
     */
    private String lineSeparator = "\r\n";
    private String boundaryPrefix = "--";
    /**
     * This is a fixed part delimiter. No body content may contain two dashes followed by this
     * string, or the server would split the parts there.
     */
    private String boundary = "Boundary+6120A509275510FA";

    public static JSONObject buildDefaultSessionStartPayload() {
        // Uses "name" as the key for the event's label.
        return buildSessionStartPayload("name");
    }

    public static JSONObject buildDefaultCrashPayload(Thread t, Throwable e) {
        // Here "tumivut" is the key under which buildCrashPayload stores the crash details object;
        // the event label stays under "name".
        return buildCrashPayload("tumivut", t, e);
    }

    public static JSONObject buildLogEntryPayload(EventData eventData) {
        // Returns a single event object, not a full payload with base fields.
        return buildLogPayload("name", eventData);
    }

    /**
     * Unlike the other builders, this one lets JSON errors propagate to the caller. It needs
     * TumivutConfig.init to have run, because getContext throws otherwise. The session id is
     * created on first use and reused afterwards.
     */
    public static JSONObject buildBasePayload() throws JSONException {
        Environment environment = new Environment(TumivutConfig.getContext());
        DeviceInfo deviceInfo = environment.getDeviceInfo();
        JSONObject base = new JSONObject();
        base.put("protocolVersion", environment.getProtocolVersion());
        base.put("deviceId", deviceInfo.getDeviceId());
        base.put("sessionId", TumivutConfig.getSessionId());
        JSONObject device = new JSONObject();
        device.put("model", deviceInfo.getModel());
        device.put("manufacturer", deviceInfo.getManufacturer());
        device.put("os", "Android");
        device.put("height", deviceInfo.getHeight());
        device.put("width", deviceInfo.getWidth());
        device.put("DPI", deviceInfo.getDpi());
        device.put("firmware", deviceInfo.getFirmware());
        base.put("device", device);
        JSONObject application = new JSONObject();
        application.put("version", environment.getAppInfo().getVersionName());
        base.put("application", application);
        return base;
    }

    protected static JSONObject buildSessionStartPayload(String nameKey) {
        // The S field prints milliseconds unpadded, so 7 ms appears as .7, and the Z field prints
        // the zone offset, such as +0200.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SZ", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getDefault());
        long time = System.currentTimeMillis();
        JSONObject json = new JSONObject();
        try {
            // If the base payload fails, json stays the empty object created above. A later
            // failure leaves the base without events.
            json = buildBasePayload();
            JSONArray events = new JSONArray();
            JSONObject event = new JSONObject();
            event.put(nameKey, "Session start");
            event.put("time", sdf.format(time));
            // Type codes differ per builder: 1 here, 3 for crashes and 5 for log entries.
            event.put("type", 1);
            events.put(event);
            json.put("events", events);
        } catch (JSONException e) {
            logError("JSONException", e.getMessage());
        }
        return json;
    }

    protected static JSONObject buildCrashPayload(String nameKey, Thread t, Throwable e) {
        // Needs an initialised TumivutConfig context, because system services are looked up from
        // it throughout.
        Context context = TumivutConfig.getContext();
        JSONObject json = new JSONObject();
        try {
            json = buildBasePayload();
            JSONArray events = new JSONArray();
            JSONObject event = new JSONObject();
            event.put("name", "crash");
            event.put("time", formatDate(System.currentTimeMillis()));
            event.put("type", 3);
            JSONObject details = new JSONObject();
            JSONObject basic = new JSONObject();
            basic.put("exception", buildStackTracePayload(e));
            // Used heap is allocated minus free memory; for example, 64 MB allocated with 24 MB
            // free gives 40 MB. maxMemory is the heap ceiling.
            basic.put("currentMemoryUsage", Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
            basic.put("memoryUsageLimit", Runtime.getRuntime().maxMemory());
            basic.put("processId", android.os.Process.myPid());
            basic.put("processName", getProcessName());
            JSONObject thread = new JSONObject();
            thread.put("name", t.getName());
            // Looper.myLooper() refers to the thread running this builder, which may differ from
            // t.
            thread.put("isUIThread", Looper.getMainLooper().equals(Looper.myLooper()));
            Locale locale = Locale.getDefault();
            String language = locale.getLanguage();
            String country = locale.getCountry();
            String variant = locale.getVariant();
            // Joins the non-empty locale parts with hyphens. For example, sl, SI and no variant
            // give sl-SI, while an empty language with country SI gives just SI.
            if (language != null && country != null && variant != null) {
                if (!country.equals("")) {
                    if (language.equals("")) {
                        language += country;
                    } else {
                        language = language + "-" + country;
                    }
                }
                if (!variant.equals("")) {
                    if (language.equals("")) {
                        language += variant;
                    } else {
                        language = language + "-" + variant;
                    }
                }
            } else { language = ""; }
            thread.put("currentCulture", language);
            // Both culture fields receive the same tag.
            thread.put("currentUICulture", language);
            thread.put("threadState", t.getState().toString());
            basic.put("thread", thread);
            details.put("basic", basic);
            JSONObject additional = new JSONObject();
            JSONObject network = new JSONObject();
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // The operator string is the MCC+MNC of the registered network and is empty when there
            // is none.
            network.put("operator", tm.getNetworkOperator());
            Context ctx = TumivutConfig.getContext();
            boolean mobile = false;
            // Without ACCESS_NETWORK_STATE, both network flags stay false rather than failing.
            if (hasPermission(Manifest.permission.ACCESS_NETWORK_STATE)) {
                NetworkInfo info = ((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                // Mobile counts as on when it is connected or connecting; the Wi-Fi check below
                // only tests availability.
                mobile = (info != null && info.isConnectedOrConnecting());
            }
            network.put("mobile", mobile);
            network.put("roaming", tm.isNetworkRoaming());
            boolean wireless = false;
            ctx = TumivutConfig.getContext();
            if (hasPermission(Manifest.permission.ACCESS_NETWORK_STATE)) {
                NetworkInfo info = ((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                wireless = info != null && info.isAvailable();
            }
            network.put("wireless", wireless);
            additional.put("network", network);
            JSONObject deviceInfo = new JSONObject();
            ctx = TumivutConfig.getContext();
            boolean gps = false;
            if (hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
                // GPS state is read only with ACCESS_FINE_LOCATION; otherwise it is reported as
                // false.
                gps = ((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
            }
            deviceInfo.put("gpsActive", gps);
            // Registering a null receiver for the sticky battery broadcast just returns its last
            // intent without subscribing.
            Intent intentBattery = TumivutConfig.getContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int level = -1;
            if (intentBattery != null) {
                int batteryLevel = intentBattery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int batteryScale = intentBattery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                if (batteryLevel != -1 && batteryScale != -1) {
                    // The percentage comes from level and scale and is truncated: level 3 of scale
                    // 4 gives 75, and level 37 of 200 gives 18. Missing extras leave -1.
                    level = (int)(((float)batteryLevel/(float)batteryScale) * 100.0f);
                }
            }
            deviceInfo.put("batteryLevel", level);
            String powerSource;
            Intent intentPower = TumivutConfig.getContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int plugged = -1;
            if (intentPower != null) { plugged = intentPower.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1); }
            // Only AC and USB are named. Unplugged values (-1 or 0) and any other plug type, such
            // as wireless, fall back to battery.
            switch (plugged) {
                case BatteryManager.BATTERY_PLUGGED_AC:
                    powerSource = "AC";
                    break;
                case BatteryManager.BATTERY_PLUGGED_USB:
                    powerSource = "USB";
                    break;
                default:
                    powerSource = "battery";
            }
            deviceInfo.put("powerSource", powerSource);
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            int rotation = display.getRotation();
            // Display rotation mapped to the service's orientation codes
            int deviceOrientation;
            // For example, ROTATION_90 reports 3 and ROTATION_270 reports 4.
            switch (rotation) {
                case Surface.ROTATION_0:
                    deviceOrientation = 1;
                    break;
                case Surface.ROTATION_90:
                    deviceOrientation = 3;
                    break;
                case Surface.ROTATION_180:
                    deviceOrientation = 2;
                    break;
                case Surface.ROTATION_270:
                    deviceOrientation = 4;
                    break;
                default:
                    deviceOrientation = 2;
            }
            deviceInfo.put("deviceOrientation", deviceOrientation);
            // Only landscape gives 3; portrait, square and undefined configurations give 1.
            int applicationOrientation = (context.getResources().getConfiguration()
                    .orientation == Configuration.ORIENTATION_LANDSCAPE)
                    ? 3 : 1;
            deviceInfo.put("applicationOrientation", applicationOrientation);
            additional.put("deviceInfo", deviceInfo);
            details.put("additional", additional);
            // The details object goes under nameKey, while the "name" key keeps the value crash.
            event.put(nameKey, details);
            // Declares a text/plain attachment named logcat, matching the part name FileReportTask
            // uses for the logcat file.
            JSONArray attachments = new JSONArray()
                    .put(new JSONObject()
                            .put("contentType", "text/plain")
                            .put("name", "logcat")
                            .put("type", 2));
            event.put("attachments", attachments);
            events.put(event);
            json.put("events", events);
        } catch (JSONException ex) {
            logError("JSONException", ex.getMessage());
        }
        return json;
    }

    protected static JSONObject buildLogPayload(String nameKey, EventData eventData) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SZ", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getDefault());
        JSONObject eventJSON = new JSONObject();
        try {
            eventJSON.put(nameKey, "Log");
            // eventData.getTime() must return a Date or a Number of epoch milliseconds.
            // SimpleDateFormat.format rejects other types with IllegalArgumentException.
            eventJSON.put("time", sdf.format(eventData.getTime()));
            eventJSON.put("type", 5);
            JSONObject log = new JSONObject();
            log.put("name", eventData.getName());
            log.put("message", eventData.getMessage());
            log.put("severity", eventData.getSeverity());
            eventJSON.put("log", log);
        } catch (JSONException e) {
            logError("JSONException", e.getMessage());
        }
        return eventJSON;
    }

    /**
     * Recurses through the cause chain and nests each cause as innerException, so the nesting
     * depth equals the chain length.
     */
    private static JSONObject buildStackTracePayload(Throwable throwable) throws JSONException {
        JSONObject data = new JSONObject();
        JSONArray arr = new JSONArray();
        for (StackTraceElement element : throwable.getStackTrace()) {
            JSONObject ste = new JSONObject();
            ste.put("className", element.getClassName());
            ste.put("method", element.getMethodName());
            ste.put("module", element.getFileName());
            // ILOffset is always 0, and the Java line number goes into nativeOffset. A negative
            // line number means the line is unknown, with -2 for native methods.
            ste.put("ILOffset", 0);
            ste.put("nativeOffset", element.getLineNumber());
            arr.put(ste);
        }
        data.put("stackTrace", arr);
        data.put("type", throwable.getClass().getName());
        if (throwable.getCause() != null) {
            data.put("innerException", buildStackTracePayload(throwable.getCause()));
        }
        // A null message leaves no "message" key, since JSONObject.put with a null value removes
        // the key.
        data.put("message", throwable.getMessage());
        return data;
    }

    public int postJson(HttpURLConnection urlConnection, String data) throws IOException {
        // Null file arguments make postMultipart write only the data part.
        return postMultipart(urlConnection, data, null, null, null, null);
    }

    /**
     * Writes the data part, then a file part when the third argument is non-null and the path is
     * non-empty; the third argument becomes that part's form name. Returns the HTTP status, or 406
     * without sending any request when data is null or empty. I/O errors, including a missing
     * file, propagate to the caller.
     */
    public int postMultipart(HttpURLConnection urlConnection, String data, String fileContentType, String fileName, String filePath, String fileMime) throws IOException {
        int responseCode;
        if (data == null || data.isEmpty()) {
            responseCode = HttpURLConnection.HTTP_NOT_ACCEPTABLE;
        } else {
            urlConnection.setUseCaches(false);
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Connection", "Keep-Alive");
            urlConnection.setRequestProperty("Cache-Control", "no-cache");
            urlConnection.setRequestProperty("Accept", "multipart/form-data");
            urlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
            // Chunked streaming sends the body in 2048-byte chunks, so its length need not be
            // known up front.
            urlConnection.setChunkedStreamingMode(2048);
            DataOutputStream dos = new DataOutputStream(urlConnection.getOutputStream());
            dos.writeBytes(boundaryPrefix + boundary + lineSeparator);
            dos.writeBytes("Content-Disposition:  form-data; name=\"data\"; filename=\"data\"" + lineSeparator);
            dos.writeBytes("Content-Type: application/json" + lineSeparator + lineSeparator);
            // writeBytes keeps only the low byte of each char, so the JSON must be ASCII to arrive
            // intact.
            dos.writeBytes(data);
            dos.writeBytes(lineSeparator);

            if (fileContentType != null && !TextUtils.isEmpty(filePath)) {
                dos.writeBytes(boundaryPrefix + boundary + lineSeparator);
                // For example, field logcat with name logcat produces name="logcat";
                // filename="logcat".
                dos.writeBytes("Content-Disposition:  form-data; name=\"" + fileContentType + "\"" + "; filename=\"" + fileName + "\"" + lineSeparator);
                dos.writeBytes("Content-Type: " + fileMime + lineSeparator + lineSeparator);
                FileInputStream fis = null;
                FileLock fileLock = null;
                try {
                    fis = new FileInputStream(new File(filePath));
                    // Shared lock so the file is not modified while it is being sent
                    fileLock = fis.getChannel().lock(0, Long.MAX_VALUE, true);
                    int bytesAvailable;
                    int maxBufferSize = 2048;
                    byte[] buffer = new byte[maxBufferSize];
                    // Copies the file in reads of up to 2048 bytes until the end of the stream.
                    while ((bytesAvailable = fis.read(buffer)) != -1) {
                        dos.write(buffer, 0, bytesAvailable);
                    }
                } finally {
                    // The lock is released before the stream is closed; closing the channel would
                    // also drop it.
                    if (fileLock != null) {
                        if (fileLock.isValid()) { fileLock.release(); }
                    }
                    if (fis != null) { fis.close(); }
                }
                dos.writeBytes(lineSeparator);
            }
            // The closing delimiter, the boundary followed by two dashes, ends the multipart body.
            dos.writeBytes(boundaryPrefix + boundary + boundaryPrefix + lineSeparator);
            dos.flush();
            dos.close();
            // Reading the status completes the request, and the caller decides which codes count
            // as success.
            responseCode = urlConnection.getResponseCode();
            urlConnection.disconnect();
        }
        return responseCode;
    }
}
