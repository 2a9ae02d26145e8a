/*
 * Uploads a single crash report in the background. The crash text goes in the JSON data part, and
 * the logcat file, if any, goes in a plain-text part named logcat. Report files on disk are
 * removed only after the server accepts the upload, so a failed attempt leaves them in place.
 */
package si.garratia.tumivut.util;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import si.garratia.tumivut.util.crashlog.CrashReport;

import static si.garratia.tumivut.beans.BeanUtils.logError;
import static si.garratia.tumivut.beans.BeanUtils.logInfo;

public final class FileReportTask extends AsyncTask {
    private ReportBuilder uploader;

    public FileReportTask(ReportBuilder uploader) {
        this.uploader = uploader;
    }

    /**
     * Requires exactly one non-null report. Any other count logs an error and returns false.
     */
    private Boolean sendFileReport(CrashReport... fileReports) {
        boolean success = false;
        try {
            if (fileReports.length == (1)) {
                CrashReport report = fileReports[0];
                if (report == null) { logError("POST DATA TASK", "No FileReport"); }
                else {
                    String engineReport;
                    // With no crash file the data is null, and postMultipart then returns 406
                    // without sending anything, which counts as failure.
                    engineReport = report.getCrashFile() == null ? null : report.readCrashText();
                    File mlogcat = report.getLogcatFile();
                    String logcat = mlogcat != null ? mlogcat.getPath() : null;
                    HttpURLConnection urlConnection = (HttpURLConnection)new URL(TumivutConfig.getLogUploadUrl()).openConnection();
                    int code = uploader.postMultipart(urlConnection, engineReport, "logcat", "logcat", logcat, "text/plain");
                    // A 400 reply is treated like success, so the report files are deleted in that
                    // case too.
                    if ((code >= 200 && code < 300) || code == 400) {
                        success = true;
                        logInfo("RESPONSE", "LOG SENT SUCCESFULY");
                    } else {
                        success = false;
                        logError("RESPONSE", "WAS WRONG -> CODE: "+code);
                    }
                    if (success) {
                        // The final result reflects whether deletion succeeded, so an accepted
                        // upload that leaves files behind still returns false.
                        success = report.deleteFiles();
                    }
                }
            } else {
                logError("POST DATA TASK", "Exactly one report must be sent at a time");
            }
        } catch (Exception e) {
            String message = e.getMessage();
            // Exception messages are written to the debug log only when verbose mode is on.
            if (TumivutConfig.isVerbose()) { Log.d("POST DATA", message != null ? message : "null"); }
            success = false;
        }
        return success;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        // Every parameter must be a CrashReport; Arrays.copyOf throws ArrayStoreException
        // otherwise.
        CrashReport[] fileReports = Arrays.copyOf(params, params.length, CrashReport[].class);
        return sendFileReport(fileReports);
    }
}
