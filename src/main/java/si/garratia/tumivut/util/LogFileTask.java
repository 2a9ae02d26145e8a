/*
 * Uploads one stored log file in the background. ReportStore reads the file into an
 * AttachmentBatch whose name is parsed as the base JSON object and whose files each hold one JSON
 * event string. Valid events are gathered into an events array and posted through
 * ReportBuilder.postJson. The file is deleted only after the server accepts it, and the Boolean
 * outcome goes to an optional callback.
 */
package si.garratia.tumivut.util;

import android.os.AsyncTask;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

import si.garratia.tumivut.beans.AttachmentBatch;
import si.garratia.tumivut.util.crashlog.ReportStore;

import static si.garratia.tumivut.beans.BeanUtils.logError;
import static si.garratia.tumivut.beans.BeanUtils.logInfo;

public final class LogFileTask extends AsyncTask {
    private ReportStore fileReader;
    private ReportBuilder uploader;
    private PostCallback callback;

    public LogFileTask(ReportStore reader, ReportBuilder uploader) {
        this.fileReader = reader;
        this.uploader = uploader;
    }

    private Boolean sendLogFile(File... files) {
        Boolean responseStatus = false;
        if (files.length == 1) {
            try {
                File logFile = files[0];
                // Null, missing or non-regular files and invalid batches return false without
                // touching the file.
                if (logFile == null) { return responseStatus; }
                if (!logFile.isFile()) { return responseStatus; }
                AttachmentBatch batch = fileReader.readReport(logFile);
                if (!batch.isValid()) { return responseStatus; }
                JSONObject payload = new JSONObject(batch.getName());
                JSONArray events = new JSONArray();
                // getFiles must yield an ArrayList of strings. Unparsable entries are logged and
                // skipped, so one bad entry does not block the rest.
                for(String log : (ArrayList<String>) batch.getFiles()) {
                    try {
                        JSONObject joLog = new JSONObject(log);
                        events.put(joLog);
                    } catch (Exception e) {
                        logError("EVENTS PUT", "Invalid JSON string : "+e.getMessage());
                    }
                }
                // If no entry parses, nothing is sent and the file stays on disk.
                if (events.length() == 0) { return responseStatus; }
                payload.put("events", events);
                String data = payload.toString();
                HttpURLConnection urlConnection = (HttpURLConnection)new URL(TumivutConfig.getLogUploadUrl()).openConnection();
                int code = uploader.postJson(urlConnection, data);
                // A 400 reply also counts as accepted, so the file is deleted.
                if ((code >= 200 && code < 300) || code == 400) {
                    responseStatus = true;
                    logInfo("RESPONSE", "LOG SENT SUCCESFULY");
                } else {
                    responseStatus = false;
                    logError("RESPONSE", "WAS WRONG -> CODE: "+code);
                }
                if (responseStatus) {
                    logInfo("LOG FILE SEND", "SUCCESSFULLY");
                    // The result becomes the delete outcome: it is true only if the upload was
                    // accepted and the file is gone.
                    responseStatus = logFile.delete();
                }
            } catch (Exception e) {
                logError("POST LOG TASK", e.getMessage());
                responseStatus = false;
            }
        }
        else {
            responseStatus = false;
            logError("POST LOG TASK", "Exactly one file can be sended");
        }
        return responseStatus;
    }

    public final void setCallback(PostCallback callback) {
        this.callback = callback;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        // Each parameter must be a File; Arrays.copyOf throws ArrayStoreException for anything
        // else.
        File[] files = Arrays.copyOf(params, params.length, File[].class);
        return sendLogFile(files);
    }

    @Override
    protected final void onPostExecute(Object data) {
        Boolean responseStatus = (Boolean)data;
        if (callback != null) { callback.finished(responseStatus, null); }
    }
}
