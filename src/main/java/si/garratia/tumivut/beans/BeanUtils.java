/*
 * Serves two roles. An instance reads the app's version name from the package manager and acts as
 * the application info carried by Environment. The static helpers build a Gson parser, format
 * timestamps, log only in verbose mode, and run the report pipeline: saveReport writes a payload
 * to a ReportStore and sends every stored report to a FileReportTask, then uploadAll sends each
 * stored log file to a LogFileTask. Permission and process-name lookups use the context held by
 * TumivutConfig.
 */
package si.garratia.tumivut.beans;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Process;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

import si.garratia.tumivut.util.FileReportTask;
import si.garratia.tumivut.util.LogFileTask;
import si.garratia.tumivut.util.ReportBuilder;
import si.garratia.tumivut.util.TumivutConfig;
import si.garratia.tumivut.util.crashlog.CrashReport;
import si.garratia.tumivut.util.crashlog.ReportStore;

public class BeanUtils {

	private String versionName;

    public BeanUtils(Context context) {
        // Any failure, such as an unknown package name, is logged and leaves versionName null.
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (Exception e) {
            logError("TUMIVUT", "Version could not be retrieved");
        }
    }

    public static Object fromJson(Reader json, Class classOfT) {
    	Gson gson = createGson();
    	return gson.fromJson(json, classOfT);
    }

    public static Object fromJson(Reader json, Type typeOfT) {
    	Gson gson = createGson();
    	return gson.fromJson(json, typeOfT);
    }
    
    /**
     * Uses the device's default locale and time zone; the single S prints milliseconds unpadded,
     * so 5 ms appears as .5, and Z appends an offset such as +0200.
     */
    public static String formatDate(long timestamp) {
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SZ", Locale.getDefault());
    	sdf.setTimeZone(TimeZone.getDefault());
    	return sdf.format(timestamp);
    }
    
    /**
     * Output appears only when TumivutConfig is verbose; a null message is logged as the text
     * "null".
     */
    public static void logError(String LOG_TAG, String message) {
    	if (TumivutConfig.isVerbose()) {
    		Log.e(LOG_TAG, message == null ? "null" : message);
    	}
    }
    
    public static void logInfo(String LOG_TAG, String message) {
    	if (TumivutConfig.isVerbose()) {
    		Log.i(LOG_TAG, message == null ? "null" : message);
    	}
    }
    
    private static Gson createGson() {
    	// Builds a new Gson on each call; it writes nulls, pretty-prints, and with version 1.0
    	// skips fields marked with a later @Since.
    	return new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").enableComplexMapKeySerialization().serializeNulls().setPrettyPrinting().setVersion(1.0D).create();
    }
	
	public static void saveReport(JSONObject payload, String logcat, ReportStore store) {
		//Save flow implementation
		List<CrashReport> reports = store.listReports();
		
		try {
			CrashReport report = store.saveReport(payload.toString(), logcat);
			reports.add(report);
		} catch (IOException e) {
			BeanUtils.logError("TUMIVUT", e.getMessage());
		}
		
		// Every report, old and new, gets its own FileReportTask; afterwards all log files in the
		// same store are passed to uploadAll.
		for (CrashReport report : reports) {
			BeanUtils.logInfo("TUMIVUT", "FILE PRESAVED");
			FileReportTask task = new FileReportTask(new ReportBuilder());
			task.execute(report);
		}
		
		uploadAll(store);
	}
	
	public static void uploadAll(ReportStore store) {
		//Resend logic
		List<File> files = store.listLogFiles();
		
		for (File file : files) {
			//Send files asynchronously
			uploadFile(store, file);
		}
    }
	
	public static void uploadFile(ReportStore store, File file) {
		// Creates one task per file with no callback, so the caller learns nothing of the outcome.
		LogFileTask fileTask = new LogFileTask(store, new ReportBuilder());
		fileTask.setCallback(null);
		fileTask.execute(file);
	}

	public static boolean hasPermission(String permission) {
		// Checks the permission for this process's own pid and uid.
		int status = TumivutConfig.getContext().checkPermission(permission, Process.myPid(), Process.myUid());
		return status == PackageManager.PERMISSION_GRANTED;
	}

	public static String getProcessName() {
		int pid = Process.myPid();
		ActivityManager manager = (ActivityManager) TumivutConfig.getContext().getSystemService(Activity.ACTIVITY_SERVICE);
		
		// Returns the name of the running process whose pid matches this one, or null when none
		// matches.
		for (ActivityManager.RunningAppProcessInfo process : manager.getRunningAppProcesses()) {
			if (process.pid == pid) {
				return process.processName;
			}
		}
		
		return null;
	}

	public final String getVersionName() {
		return versionName;
	}
}
