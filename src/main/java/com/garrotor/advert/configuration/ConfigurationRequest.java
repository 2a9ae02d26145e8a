package com.garrotor.advert.configuration;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.garrotor.advert.AdSdkLogger;
import com.garrotor.advert.VerveAdSDK;
import com.garrotor.advert.internal.ConnectionHelper;
import com.garrotor.advert.internal.Utils;
import com.garrotor.advert.internal.WakeLockManager;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Fetches the SDK's remote configuration for the partner keyword from the configuration service (the string
 * setting "advert_configuration_url", or the diagnostics endpoint the admin screens set), stores it with its ETag
 * and hands it back parsed. A stored configuration is sent back as If-None-Match; 304 means it still holds.
 */
public class ConfigurationRequest {

    /** Hears the outcome of the request, on the main thread. */
    public interface ConfigurationCallback {
        void onConfigurationRequestFinished(ConfigurationResult result);
    }

    private static final String PREFS = "VerveAdSDK.Configuration";
    private static final String JSON_KEY = "json";
    private static final String ETAG_KEY = "etag";
    private static final String URL_SETTING = "advert_configuration_url";

    private final String partnerKeyword;
    private final String diagnosticsEndpoint;
    private RequestTask task;

    public ConfigurationRequest(String partnerKeyword, String diagnosticsEndpoint) {
        this.partnerKeyword = partnerKeyword;
        this.diagnosticsEndpoint = diagnosticsEndpoint;
    }

    /** Whether a configuration was fetched and stored before. */
    public static boolean haveStoredConfiguration(Context context) {
        return prefs(context).contains(JSON_KEY);
    }

    /** The stored configuration, or the defaults when none was stored (or it can't be read). */
    public static Configuration loadStoredConfiguration(Context context) {
        Configuration configuration = null;
        String json = prefs(context).getString(JSON_KEY, null);
        if (json != null) {
            try {
                configuration = new Gson().fromJson(json, Configuration.class);
            } catch (JsonParseException e) {
                AdSdkLogger.logWarning("Stored configuration unreadable: " + e.getMessage());
            }
        }
        if (configuration == null) {
            configuration = new Configuration();
        }
        configuration.loadConfigs();
        return configuration;
    }

    public void requestConfiguration(Context context, ConfigurationCallback callback, int lockId) {
        cancel();
        WakeLockManager.instance().addNewLockedTask(lockId);
        task = new RequestTask(context.getApplicationContext(), callback, lockId);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void cancel() {
        if (task != null) {
            task.cancel(true);
            WakeLockManager.instance().releaseLock(task.lockId);
            task = null;
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    String buildUrl(Context context) {
        String base = !TextUtils.isEmpty(diagnosticsEndpoint) ? diagnosticsEndpoint : Utils.getResString(context, URL_SETTING);
        Uri.Builder url = Uri.parse(base).buildUpon();
        if (!TextUtils.isEmpty(partnerKeyword)) {
            url.appendQueryParameter("b", partnerKeyword);
        }
        url.appendQueryParameter("p", "android").appendQueryParameter("v", VerveAdSDK.sdkVersion());
        return url.build().toString();
    }

    private ConfigurationResult fetch(Context context) {
        HttpURLConnection connection = null;
        try {
            connection = ConnectionHelper.createGetConnection(buildUrl(context));
            SharedPreferences prefs = prefs(context);
            String etag = prefs.getString(ETAG_KEY, null);
            if (etag != null && prefs.contains(JSON_KEY)) {
                connection.setRequestProperty("If-None-Match", etag);
            }
            int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_NOT_MODIFIED) {
                return new ConfigurationResult(ConfigurationResult.NOT_MODIFIED, 0, null, null);
            }
            if (status != HttpURLConnection.HTTP_OK) {
                return new ConfigurationResult(ConfigurationResult.ERROR, status, "HTTP " + status, null);
            }
            InputStream in = connection.getInputStream();
            String json = Utils.convertStreamToString(in);
            Configuration configuration = new Gson().fromJson(json, Configuration.class);
            if (configuration == null) {
                return new ConfigurationResult(ConfigurationResult.ERROR, 0, "empty configuration", null);
            }
            if (configuration.status != null && configuration.status.code != 0) {
                return new ConfigurationResult(ConfigurationResult.ERROR, configuration.status.code,
                        configuration.status.message, null);
            }
            configuration.loadConfigs();
            ConfigurationResult result = new ConfigurationResult(ConfigurationResult.NEW_CONFIGURATION, 0, null, configuration);
            result.json = json;
            result.etag = connection.getHeaderField("ETag");
            return result;
        } catch (IOException e) {
            AdSdkLogger.logWarning("Configuration request failed: " + e.getMessage());
            return new ConfigurationResult(ConfigurationResult.ERROR, 0, e.getMessage(), null);
        } catch (JsonParseException e) {
            AdSdkLogger.logWarning("Configuration unreadable: " + e.getMessage());
            return new ConfigurationResult(ConfigurationResult.ERROR, 0, e.getMessage(), null);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private class RequestTask extends AsyncTask<Void, Void, ConfigurationResult> {
        private final Context context;
        private final ConfigurationCallback callback;
        final int lockId;

        RequestTask(Context context, ConfigurationCallback callback, int lockId) {
            this.context = context;
            this.callback = callback;
            this.lockId = lockId;
        }

        @Override
        protected ConfigurationResult doInBackground(Void... params) {
            return fetch(context);
        }

        @Override
        protected void onPostExecute(ConfigurationResult result) {
            task = null;
            if (result.json != null) {
                // kept only for a request that was not cancelled
                prefs(context).edit().putString(JSON_KEY, result.json).putString(ETAG_KEY, result.etag).apply();
            }
            WakeLockManager.instance().releaseLock(lockId);
            callback.onConfigurationRequestFinished(result);
        }
    }
}
