/*
 * Builds HTTP requests to the backend through one AsyncHttpClient per instance. Its TLS layer
 * trusts the certificates loaded from a bundled BKS keystore and checks hostnames strictly.
 * postLogs and postWebhook both stamp the payload with the device and application ids from
 * EngineConfig, then post it as JSON. resolvePath expands placeholder tokens in a relative path
 * into a full service URL. Other classes here get a fresh instance from create() for each request
 * and post through the public client field; a failed webhook returns through
 * WebhookResponseHandler, which calls postWebhook again with one fewer retry.
 */
package com.elnotec.sdk.nearby;

import android.support.annotation.NonNull;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.elnotec.R;
import com.elnotec.sdk.ELNOTECService;
import com.elnotec.sdk.engine.EngineConfig;
import com.elnotec.system.logging.Log2;

import cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;

import org.json.JSONException;
import org.json.JSONObject;

public final class ApiClient {
    private final String baseUrl = "https://app.beaconservice.example";
    private final String stagingUrl = "https://staging.beaconservice.example";
    private final String apiPath = "/api/v3";
    private final String serverUrl = "https://app.beaconservice.example";

    public AsyncHttpClient client = null;

    /**
     * Protected, so callers go through create(). The SSL factory is set before any request can be
     * issued, and building it reads resources through the service's app context, so that context
     * must already be set.
     */
    protected ApiClient() {
        this.client = new AsyncHttpClient();
        this.client.setSSLSocketFactory(createSslSocketFactory());
    }

    // Trusts only the certificates in the bundled keystore
    @NonNull
    private static SSLSocketFactory createSslSocketFactory() {
        try {
            KeyStore trusted = KeyStore.getInstance("BKS");
            InputStream in = ELNOTECService.appContext.getResources().openRawResource(R.raw.roxstore);
            try {
                trusted.load(in, "<keystore-password>".toCharArray());
            } finally {
                in.close();
            }
            SSLSocketFactory result = new SSLSocketFactory(trusted);
            result.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
            return result;
        } catch (Exception e) {
            // Any keystore loading or factory failure becomes an unchecked AssertionError, so
            // constructing an ApiClient throws rather than returning a client without the bundled
            // trust store.
            throw new AssertionError(e);
        }
    }

    /**
     * Adds device_id and application_id to the caller's own JSON object, then posts it to the v4
     * logs endpoint built from the service URL resource; the client is given a null context.
     */
    public final void postLogs(@NonNull JSONObject jSONObject, AsyncHttpResponseHandler handler) throws JSONException, UnsupportedEncodingException {
        jSONObject.put("device_id", EngineConfig.deviceId);
        jSONObject.put("application_id", EngineConfig.appId);
        StringEntity entity = new StringEntity(jSONObject.toString());
        entity.setContentType("application/json");
        String endpoint = ELNOTECService.appContext.getString(R.string.elnotec_service_url) + "/api/v4/beacons/logs";
        Log2.debug("Logs path: " + endpoint);
        Log2.debug("Logs POST json: " + jSONObject.toString(4));
        // Splitting on newlines gives one verbose log entry per line of the four-space-indented
        // JSON.
        for (String line : jSONObject.toString(4).split("\n")) {
            Log2.verbose(line);
        }
        this.client.post(null, endpoint, entity, "application/json", handler);
    }

    /**
     * Replaces the device_id and application_id placeholder tokens with URL-encoded ids and the
     * api_root token with /api/v3, then prefixes the service URL resource. A null id becomes an
     * empty string; for example, with device id "a b" the update path used by LocationUpdater
     * becomes the service URL plus /api/v3/devices/a+b/update. Returns null only if UTF-8 encoding
     * is unavailable.
     */
    public static String resolvePath(@NonNull String endpoint) {
        String deviceId;
        String appId = "";
        if (EngineConfig.deviceId != null) {
            deviceId = EngineConfig.deviceId;
        } else {
            deviceId = appId;
        }
        if (EngineConfig.appId != null) {
            appId = EngineConfig.appId;
        }
        try {
            return ELNOTECService.appContext.getString(R.string.elnotec_service_url) + endpoint.replace("<device_id>", URLEncoder.encode(deviceId, "UTF-8")).replace("<application_id>", URLEncoder.encode(appId, "UTF-8")).replace("<api_root>", "/api/v3");
        } catch (UnsupportedEncodingException e) {
            Log2.error("Can't use UTF-8!", e);
            return null;
        }
    }

    /**
     * Adds the ids plus the registration alias, which putOpt skips when null, and posts the
     * payload UTF-8 encoded to the given URL. The response goes to a WebhookResponseHandler
     * carrying this client, the URL, the already stamped payload and the retry count, so a failure
     * can repost the same body.
     */
    public final void postWebhook(@NonNull URL webhookUrl, @NonNull JSONObject payload, int retries, @NonNull JsonHttpResponseHandler responseHandler) throws JSONException, UnsupportedEncodingException {
        payload.put("device_id", EngineConfig.deviceId);
        payload.put("application_id", EngineConfig.appId);
        payload.putOpt("alias", Registration.getInstance().getAlias());
        StringEntity entity = new StringEntity(payload.toString(), "UTF-8");
        entity.setContentType("application/json");
        Log2.debug("Webhook path: " + webhookUrl.toString());
        Log2.debug("Webhook POST json: " + payload.toString(4));
        this.client.post(null, webhookUrl.toString(), entity, "application/json", new WebhookResponseHandler(this, responseHandler, retries, webhookUrl, payload));
    }

    /**
     * Returns a new client on each call; nothing is cached or shared between calls.
     */
    public static ApiClient create() {
        return new ApiClient();
    }
}
