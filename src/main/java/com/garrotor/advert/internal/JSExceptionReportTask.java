/*
 * Sends a JavaScript error report as a background GET request. The constructor text, with every
 * '?' removed and spaces encoded as %20, becomes the query string appended to the static
 * reportUrl. The response status, or -1 if the request threw, is handed back on the main thread
 * and logged as OK only when it is 200.
 */
package com.garrotor.advert.internal;

import android.os.AsyncTask;

import java.net.HttpURLConnection;

/**
 * Sends a JavaScript exception report as a query string to the tracking server
 */
public class JSExceptionReportTask extends AsyncTask<Void, Void, Integer> {
    /** The JS error tracker: the string setting "advert_js_error_url", set by the ad web views' chrome client. */
    static volatile String reportUrl;
    private static final boolean REPORT_ENABLED = true;
    private final String url;

    /**
     * replaceAll removes every '?', not just a leading one, so "a?b?c" is stored as "abc".
     */
    public JSExceptionReportTask(String url) { 
        // Strip the "?"
        this.url = url.replaceAll("\\?", "");
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Integer doInBackground(Void... params) {
        return this.sendReport(params);
    }

    protected Integer sendReport (Void... args) {
        int result = -1;
        HttpURLConnection conn = null;
        if (REPORT_ENABLED) {
            try {
                // reportUrl is read when the task runs, not when it is constructed, so a value set
                // later is still picked up.
                String newurl = String.format("%s?%s", reportUrl, url.replaceAll(" ", "%20"));

                Logger.logDebug("JSExceptionTask", "requesting: " + newurl);

                conn = ConnectionHelper.createGetConnection(newurl);
                result = conn.getResponseCode();
            } catch (Exception e) {
                Logger.logDebug("JSExceptionTask", e);
            } finally {
                try {
                    if(conn != null) {
                        conn.disconnect();
                    }
                } catch (Exception e) { }
            }
        }

        // Stays -1 when connecting or reading the status threw, and also when REPORT_ENABLED is
        // false.
        return Integer.valueOf(result);
    }

    @Override
    protected void onPostExecute(Integer response) {
        handleResponse(response);
    }

    protected void handleResponse(Integer responseNum) {
        super.onPostExecute(responseNum);

        if (responseNum != null && responseNum.intValue() == 200) {
            Logger.logWarning("JSExceptionTask", "HTTP Response OK");
        } else {
            Logger.logError("JSExceptionTask", "HTTP Response is not OK: " + responseNum);
        }
    }

}
