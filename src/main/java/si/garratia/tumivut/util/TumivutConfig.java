/*
 * Holds process-wide static settings for the reporting library: the application context, service
 * URL, application key, flags and a lazily created session id. Setters take any Object and parse
 * its string form. A numeric or URL value that fails to parse is logged, and the previous value is
 * kept. init and setApplicationKey must run before anything builds URLs or payloads, which
 * ensureInitialized checks.
 */
package si.garratia.tumivut.util;

import android.content.Context;
import android.util.Log;

import java.util.UUID;

import si.garratia.tumivut.beans.DeviceInfo;

public final class TumivutConfig {
    private static Context context;
    private static String serviceUrl = "https://reports.example/service/";
    private static boolean enabled = true;
    private static long appenderFileSize = 10L;
    private static boolean verbose = false;
    private static String sessionId;
    private static boolean autoUpload = true;
    private static String applicationKey;

    public static void init(Context ctx) {
        if (ctx == null) { throw new IllegalArgumentException("Application context is required"); }
        // Keeps the application-wide context derived from ctx rather than ctx itself.
        context = ctx.getApplicationContext();
    }

    public static void setServiceUrl(Object value) {
        try {
            // A null value throws here and, like an empty string, is logged while the previous URL
            // stays.
            String url = value.toString();
            if (url != null && !url.isEmpty()) { serviceUrl = url; }
            else { throw new IllegalArgumentException(); }
        } catch (Exception e) {
            Log.e("OPTIONS MANAGER", "Error while parsing service url property");
        }
    }

    public static void setLegacyFlagA(Object value) {
        Boolean.parseBoolean(value.toString());
    }

    public static void setLegacyFlagB(Object value) {
        Boolean.parseBoolean(value.toString());
    }

    public static void setEnabled(Object enabledObject) {
        // parseBoolean yields true only for "true" in any letter case; any other value disables.
        enabled = Boolean.parseBoolean(enabledObject.toString());
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setAppenderFileSize(Object fileSizeObject) {
        try {
            // On an unparsable value the previous size, 10 by default, is kept.
            appenderFileSize = Long.parseLong(fileSizeObject.toString());
        } catch (Exception e) {
            Log.e("OPTIONS MANAGER", "Error while parsing appender file size property");
        }
    }

    public static long getAppenderFileSize() {
        return appenderFileSize;
    }

    public static void setAppenderTimeFrame(Object timeFrame) {
        try {
            long _timeFrame = Long.parseLong(timeFrame.toString());
        } catch (Exception e) {
            Log.e("OPTIONS MANAGER", "Error while parsing appender time frame property");
        }
    }

    public static void setAppenderTimeFrameOption(Object timeFrameOption) {
        try {
            long _timeFrameOption = Long.parseLong(timeFrameOption.toString());
        } catch (Exception e) {
            Log.e("OPTIONS MANAGER", "Error while parsing appender time frame property");
        }
    }

    public static void setVerbose(Object verboseOption) {
        verbose = Boolean.parseBoolean(verboseOption.toString());
    }

    public static boolean isVerbose() {
        return verbose;
    }

    public static void setUploaderInterval(Object uploaderInterval) {
        try {
            long _uploaderInterval = Long.parseLong(uploaderInterval.toString());
        } catch (Exception e) {
            Log.e("OPTIONS MANAGER", "Error while parsing uploader time interval property");
        }
    }

    public static String getSessionId() {
        // Generated on the first request and then reused for the rest of the process lifetime.
        return sessionId != null ? sessionId : (sessionId = UUID.randomUUID().toString());
    }

    public static void setAutoUpload(Object autoUploadOption) {
        autoUpload = Boolean.parseBoolean(autoUploadOption.toString());
    }

    public static boolean isAutoUpload() {
        return autoUpload;
    }

    public static void setApplicationKey(String appKey) {
        // Rejects null or empty keys outright instead of logging them.
        if (appKey == null || appKey.isEmpty()) { throw new IllegalArgumentException("Application key can not be null or empty"); }
        applicationKey = appKey;
    }

    public static String getLogUploadUrl() {
        // serviceUrl must end with a slash, because the path is appended directly. For example, a
        // base ending in /service/ with key abc gives .../service/api/log/multipart?key=abc.
        // Before setApplicationKey runs, the key reads null.
        return serviceUrl + String.format("api/log/multipart?key=%s", applicationKey);
    }

    public static String getIssuesUrl() {
        // Builds a DeviceInfo from getContext, so this throws if init has not run.
        return serviceUrl + String.format("feedback/issues?key=%s&deviceId=%s", applicationKey, (new DeviceInfo(getContext())).getDeviceId());
    }

    /**
     * Fails unless Tumivut.init() has set the context and the application key.
     */
    public static void ensureInitialized() {
        if (context == null || applicationKey == null) {
            throw new IllegalStateException("Tumivut is not initialized, did you miss Tumivut.init() call?");
        }
    }

    public static Context getContext() {
        // Throws instead of returning null, so callers fail immediately when init was skipped.
        if (context != null) { return context; }
        else {
            throw new NullPointerException("Application context is null, did you miss Tumivut.init() call?");
        }
    }
}
