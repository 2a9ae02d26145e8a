/*
 * Sets up the library at application start. It stores the key and context in TumivutConfig, copies
 * any recognised entries from the options map into that configuration, and then acts on the
 * resulting flags. When crash reporting is on, it wraps the current default uncaught-exception
 * handler in a CrashReportHandler. It then either saves a session-start report, which also
 * triggers uploading, or uploads pending log files directly, so stored reports are retried on each
 * start.
 */
package si.garratia.tumivut;

import android.content.Context;

import java.util.Map;

import org.json.JSONObject;

import si.garratia.tumivut.beans.BeanUtils;
import si.garratia.tumivut.util.LogcatReader;
import si.garratia.tumivut.util.ReportBuilder;
import si.garratia.tumivut.util.TumivutConfig;
import si.garratia.tumivut.util.crashlog.CrashReportStore;
import si.garratia.tumivut.util.crashlog.ReportStore;

public class Tumivut {

    /**
     * Same as the three-argument form with no options, so every setting keeps TumivutConfig's
     * defaults.
     */
    public static void init(Context context, String apiKey) {
        init(context, apiKey, null);
    }

    public static void init(Context context, String apiKey, Map options) {
        TumivutConfig.setApplicationKey(apiKey);
        TumivutConfig.init(context);

        // A null map skips all overrides, and an absent key leaves its setting untouched; values
        // are passed to TumivutConfig as raw Objects for it to interpret.
        if (options != null) {
            if (options.containsKey("service.url")) {
                Object urlObject = options.get("service.url");
                TumivutConfig.setServiceUrl(urlObject);
            }

            if (options.containsKey("memory.warning.enabled")) {
                Object memoryWarning = options.get("memory.warning.enabled");
                TumivutConfig.setLegacyFlagA(memoryWarning);
            }

            if (options.containsKey("navigation.logging.enabled")) {
                Object navigationLogging = options.get("navigation.logging.enabled");
                TumivutConfig.setLegacyFlagB(navigationLogging);
            }

            if (options.containsKey("session.start.enabled")) {
                Object sessionTracking = options.get("session.start.enabled");
                TumivutConfig.setEnabled(sessionTracking);
            }

            if (options.containsKey("appender.file.size")) {
                Object appenderFileSize = options.get("appender.file.size");
	            TumivutConfig.setAppenderFileSize(appenderFileSize);
            }

            if (options.containsKey("appender.time.frame")) {
                Object appenderTimeFrame = options.get("appender.time.frame");
	            TumivutConfig.setAppenderTimeFrame(appenderTimeFrame);
            }

            if (options.containsKey("appender.buffered.items")) {
                Object bufferedItems = options.get("appender.buffered.items");
	            TumivutConfig.setAppenderTimeFrameOption(bufferedItems);
            }

            if (options.containsKey("uploader.time.interval")) {
                Object uploaderInterval = options.get("uploader.time.interval");
	            TumivutConfig.setUploaderInterval(uploaderInterval);
            }

            if (options.containsKey("logging.mode.enabled")) {
                Object loggingMode = options.get("logging.mode.enabled");
	            TumivutConfig.setVerbose(loggingMode);
            }

            if (options.containsKey("crash.reporting.enabled")) {
                Object crashReporting = options.get("crash.reporting.enabled");
	            TumivutConfig.setAutoUpload(crashReporting);
            }
        }

        //Install crash handler when crash reporting is enabled
        if (TumivutConfig.isAutoUpload()) {
            // The previous handler is kept so the new one can forward crashes to it; calling init
            // a second time wraps the already installed CrashReportHandler again.
            Thread.UncaughtExceptionHandler originalHandler = Thread.getDefaultUncaughtExceptionHandler();
            CrashReportHandler mCrashHandler = new CrashReportHandler(originalHandler, new LogcatReader());
            Thread.setDefaultUncaughtExceptionHandler(mCrashHandler);
        }

        //Crash reports upload routine
        ReportStore store = new CrashReportStore("ss_");

        // Both branches upload, because saveReport ends by calling uploadAll on the same store.
        if (TumivutConfig.isEnabled()) {
            JSONObject payload = ReportBuilder.buildDefaultSessionStartPayload();
            BeanUtils.saveReport(payload, null, store);
        } else {
            BeanUtils.uploadAll(store);
        }
    }
}
