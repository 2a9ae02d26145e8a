package com.evteno.android;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.evteno.android.model.Border;
import com.evteno.android.model.User;
import com.evteno.android.util.Settings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The EvteNo library's core: keeps the reader (an anonymous id, the signed-in user), meters the articles read in a
 * zone against the zone's walls from the meter service (cached for an hour in {@link Settings}), and presents the
 * lightbox (the Cover screen) when a wall is reached. A wall marked "stop" blocks every further tick.
 */
public class EvteNo {

    /** Extras of the lightbox intent. */
    public static final String EXTRA_CONTENT_ID = "contentID";
    public static final String EXTRA_ACCESS_STATUS = "accessStatus";

    /** Access status of a tick a wall of the meter stopped. */
    public static final int ACCESS_STATUS_THRESHOLD = 44;

    private static final String COVER_ACTIVITY = "com.evteno.android.activities.Cover";
    private static final String WALLS_CACHE = "zoneWalls-";

    private static EvteNo instance;

    private final ExecutorService meter = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Context context;
    private EvteNoDelegate delegate;
    private volatile User currentUser;
    private volatile Border activeBorder;
    private volatile String activeZoneID;
    private volatile String latestContentID;

    public static synchronized EvteNo getInstance() {
        if (instance == null) {
            instance = new EvteNo();
        }
        return instance;
    }

    /** Sets the library up for the app's delegate (API key, zone, callbacks). */
    public void initialize(Context context, EvteNoDelegate delegate) {
        this.context = context.getApplicationContext();
        this.delegate = delegate;
        Settings.initialize(this.context.getSharedPreferences("evteno", Context.MODE_PRIVATE));
        if (Settings.userSessionID() == null) {
            Settings.setUserSessionID(UUID.randomUUID().toString());
        }
    }

    String getSetting(int resId) {
        return context.getString(resId);
    }

    /**
     * Counts one article read in the delegate's zone. The delegate hears tickSucceeded, or tickFailed when a stop
     * wall is reached, or tickError when the meter service can't be read; all on the main thread.
     */
    public void tick(final String contentID) {
        final EvteNoDelegate tickDelegate = delegate;
        final String zoneID = tickDelegate.getZoneID();
        activeZoneID = zoneID;
        latestContentID = contentID;
        if (!tickDelegate.tickPreCheck(zoneID)) {
            tickDelegate.tickFailed(zoneID, "{\"zone\":" + JSONObject.quote(zoneID) + ",\"precheck\":false}");
            return;
        }
        meter.execute(new Runnable() {
            @Override
            public void run() {
                meter(tickDelegate, zoneID, contentID);
            }
        });
    }

    private void meter(final EvteNoDelegate tickDelegate, final String zoneID, final String contentID) {
        try {
            JSONArray walls = getWalls(tickDelegate, zoneID);
            int count = Settings.getTickCount(zoneID) + 1;
            Settings.setTickCount(zoneID, count);
            JSONObject wall = null;
            for (int i = 0; i < walls.length(); i++) {
                JSONObject candidate = walls.getJSONObject(i);
                int at = candidate.getInt("tick");
                if (at <= count && (wall == null || at > wall.getInt("tick"))) {
                    wall = candidate;
                }
            }
            Border border = wall == null ? null : new Border(wall.getString("border_id"), wall.toString());
            activeBorder = border;
            final boolean stopped = border != null && border.getStop();
            final boolean lightbox = stopped || (wall != null && wall.getInt("tick") == count);
            final String response = new JSONObject().put("zone", zoneID).put("tick", count)
                    .put("border", border == null ? JSONObject.NULL : border.getID()).put("stop", stopped).toString();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (stopped) {
                        tickDelegate.tickFailed(zoneID, response);
                    } else {
                        tickDelegate.tickSucceeded(zoneID, response);
                    }
                    if (lightbox && tickDelegate.shouldPresentLightbox()) {
                        tickDelegate.willPresentLightbox();
                        presentLightbox(contentID, stopped ? ACCESS_STATUS_THRESHOLD : 0);
                        tickDelegate.didPresentLightbox();
                    }
                }
            });
        } catch (final Exception e) {
            final EvteNoException error = e instanceof EvteNoException ? (EvteNoException) e
                    : new EvteNoException("Metering zone " + zoneID, e);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    tickDelegate.tickError(zoneID, error.getMessage(), error);
                }
            });
        }
    }

    /** The zone's walls, from the cache while it is fresh, else from the meter service. */
    private JSONArray getWalls(EvteNoDelegate tickDelegate, String zoneID)
            throws IOException, JSONException, EvteNoException {
        String cached = Settings.getTickThresholds(zoneID);
        if (cached == null || Settings.cacheTimeExceeded(WALLS_CACHE + zoneID)) {
            cached = request("GET", tickDelegate.getMeterURL() + "zones/" + URLEncoder.encode(zoneID, "UTF-8")
                    + "?apiKey=" + URLEncoder.encode(tickDelegate.getAPIKey(), "UTF-8")
                    + "&u=" + URLEncoder.encode(getActiveUserUUID(), "UTF-8"), null);
            new JSONObject(cached).getJSONArray("walls"); // only a well-formed answer is cached
            Settings.setTickThresholds(zoneID, cached);
            Settings.markLatestCacheTime(WALLS_CACHE + zoneID);
        }
        return new JSONObject(cached).getJSONArray("walls");
    }

    /**
     * Signs the reader in with the API service (call it off the main thread). A refused sign-in throws and leaves
     * the reader signed out.
     */
    public User signIn(String email, String password) throws EvteNoException {
        try {
            String body = "apiKey=" + URLEncoder.encode(delegate.getAPIKey(), "UTF-8")
                    + "&email=" + URLEncoder.encode(email, "UTF-8")
                    + "&password=" + URLEncoder.encode(password, "UTF-8");
            JSONObject answer = new JSONObject(request("POST", delegate.getAPIURL() + "users/sign_in", body));
            User user = new User(answer.getJSONObject("user"));
            Settings.setUserToken(answer.getString("token"));
            Settings.setUserEmail(user.getEmail());
            currentUser = user;
            return user;
        } catch (IOException e) {
            throw new EvteNoException("Signing in " + email, e);
        } catch (JSONException e) {
            throw new EvteNoException("Signing in " + email, e);
        }
    }

    /**
     * Posts a form to the API service as the signed-in reader (call it off the main thread): account, address,
     * payment method and purchase requests. A refused request throws.
     */
    public JSONObject post(String path, java.util.Map<String, String> form) throws EvteNoException {
        try {
            StringBuilder body = new StringBuilder("apiKey=").append(URLEncoder.encode(delegate.getAPIKey(), "UTF-8"));
            if (Settings.userToken() != null) {
                body.append("&token=").append(URLEncoder.encode(Settings.userToken(), "UTF-8"));
            }
            for (java.util.Map.Entry<String, String> field : form.entrySet()) {
                body.append('&').append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(field.getValue() == null ? "" : field.getValue(), "UTF-8"));
            }
            return new JSONObject(request("POST", delegate.getAPIURL() + path, body.toString()));
        } catch (IOException e) {
            throw new EvteNoException("Posting " + path, e);
        } catch (JSONException e) {
            throw new EvteNoException("Posting " + path, e);
        }
    }

    private static String request(String method, String url, String form) throws IOException, EvteNoException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            if (form != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                out.write(form.getBytes("UTF-8"));
                out.close();
            }
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new EvteNoException(method + " " + url + " answered " + status);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            return body.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    private void presentLightbox(String contentID, int accessStatus) {
        Intent cover = new Intent().setClassName(context, COVER_ACTIVITY)
                .putExtra(EXTRA_CONTENT_ID, contentID)
                .putExtra(EXTRA_ACCESS_STATUS, accessStatus)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(cover);
    }

    public User getCurrentUser() {
        return currentUser;
    }

    public boolean loggedIn() {
        return currentUser != null && Settings.userToken() != null;
    }

    public void logOut() {
        currentUser = null;
        Settings.setUserToken(null);
        Settings.setUserEmail(null);
    }

    public String getActiveUserEmail() {
        return loggedIn() ? Settings.userEmail() : null;
    }

    public String getActiveUserUUID() {
        return Settings.userSessionID();
    }

    public boolean hasActiveBorder() {
        return activeBorder != null;
    }

    public Border getActiveBorder() {
        return activeBorder;
    }

    public String getActiveBorderID() {
        return activeBorder != null ? activeBorder.getID() : null;
    }

    public String getCurrentLightboxMessage() {
        return activeBorder != null && activeBorder.getMessage() != null ? activeBorder.getMessage() : "";
    }

    public String getActiveZoneID() {
        return activeZoneID;
    }

    public int getTickCountFor(String zoneID) {
        return Settings.getTickCount(zoneID);
    }

    public String getLatestContentID() {
        return latestContentID;
    }
}
