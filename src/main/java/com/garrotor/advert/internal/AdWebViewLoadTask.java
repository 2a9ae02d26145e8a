package com.garrotor.advert.internal;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Fetches the HTML of an expansion URL in the background.
 */
public class AdWebViewLoadTask extends AsyncTask<Void, Void, String> {

    /** Hears the fetched HTML, or that it could not be had. */
    public interface LoadTaskListener {
        void loadSuccesfull(String url, String html);

        void loadFailed(String url);
    }

    private final LoadTaskListener listener;
    private final String url;

    public AdWebViewLoadTask(LoadTaskListener listener, String url) {
        this.listener = listener;
        this.url = url;
    }

    @Override
    protected String doInBackground(Void... params) {
        HttpURLConnection connection = null;
        try {
            connection = ConnectionHelper.createGetConnection(url);
            connection.setRequestProperty("User-Agent", Utils.getCurrentUserAgent());
            if (connection.getResponseCode() / 100 != 2) {
                return null;
            }
            InputStream in = connection.getInputStream();
            return Utils.convertStreamToString(in);
        } catch (IOException e) {
            Logger.logDebug("AdWebViewLoadTask - cannot load " + url + ": " + e.getMessage());
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(String html) {
        if (html != null) {
            listener.loadSuccesfull(url, html);
        } else {
            listener.loadFailed(url);
        }
    }
}
