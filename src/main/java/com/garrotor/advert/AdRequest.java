package com.garrotor.advert;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.text.TextUtils;

import com.garrotor.advert.internal.ConnectionHelper;
import com.garrotor.advert.internal.Utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * What an ad is asked for: the parameters added to the ad server's base URL.
 */
public class AdRequest {

    /** The query keys the SDK sets itself; custom parameters may not use them. */
    private static final List<String> SDK_KEYS = Arrays.asList("b", "p", "c", "db", "pm", "z", "ll", "acc", "lat",
            "ui", "ip", "pos", "s", "t", "fb", "adm", "slot", "v");

    private Category category;
    private int displayBlockId;
    private String partnerModuleId;
    private String postal;
    private Location location;
    private boolean limitUserTrackingEnabled;
    private String dguid;
    private String deviceIp;
    private final Map<String, String> customParameters = new LinkedHashMap<String, String>();
    private Hashtable<String, String> extraInfoParams;
    private String position;
    private AdSize adSize;
    private FullscreenAdSize fullscreenAdSize;
    private boolean splashAd;
    private boolean interstitial;
    private boolean feedbackEnabled;
    private boolean adminModeEnabled;
    private String customQuery;
    private String query;

    public AdRequest() {
    }

    /** Whether a custom parameter may use the key: not empty and not one of the SDK's own keys. */
    public static boolean isValidCustomKey(String key) {
        return !TextUtils.isEmpty(key) && !SDK_KEYS.contains(key.toLowerCase(Locale.US));
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    public void setDisplayBlockId(int displayBlockId) {
        this.displayBlockId = displayBlockId;
    }

    public void setPartnerModuleId(String partnerModuleId) {
        this.partnerModuleId = partnerModuleId;
    }

    public void setPostal(String postal) {
        this.postal = postal;
    }

    public String getPostal() {
        return postal;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }

    public void setLimitUserTrackingEnabled(boolean enabled) {
        this.limitUserTrackingEnabled = enabled;
    }

    public void setDguid(String dguid) {
        this.dguid = dguid;
    }

    public void setDeviceIp(String deviceIp) {
        this.deviceIp = deviceIp;
    }

    /** Adds a parameter of the host app's own; refused (false) for a key the SDK uses. */
    public boolean addCustomParameter(String key, String value) {
        boolean valid = isValidCustomKey(key);
        if (valid) {
            customParameters.put(key, value);
        } else {
            AdSdkLogger.logWarning("Custom key/value pair was not added. Key \"" + key + "\" is already in use by the SDK.");
        }
        return valid;
    }

    public void setExtraInfoParams(Hashtable<String, String> extraInfoParams) {
        this.extraInfoParams = extraInfoParams;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setFullscreenAdSize(FullscreenAdSize fullscreenAdSize) {
        this.fullscreenAdSize = fullscreenAdSize;
    }

    public void setSplashAd(boolean splashAd) {
        this.splashAd = splashAd;
    }

    public void setInterstitial(boolean interstitial) {
        this.interstitial = interstitial;
    }

    public void setFeedbackEnabled(boolean feedbackEnabled) {
        this.feedbackEnabled = feedbackEnabled;
    }

    public void setAdminModeEnabled(boolean adminModeEnabled) {
        this.adminModeEnabled = adminModeEnabled;
    }

    public void setCustomQuery(String customQuery) {
        this.customQuery = customQuery;
    }

    /** The URL of the last request made from this object. */
    public String getQuery() {
        return query;
    }

    /** Builds the request URL from the endpoint (the base ad URL) and opens an unsent connection to it. */
    public HttpURLConnection createRequest(String endpoint, String slotId, ConnectionHelper.ConnectionParams params,
                                           Context context) throws IOException {
        Uri.Builder url = Uri.parse(endpoint).buildUpon();
        boolean fullscreen = splashAd || interstitial;
        url.appendQueryParameter("t", splashAd ? "splash" : interstitial ? "inter" : "banner");
        if (fullscreen && fullscreenAdSize != null) {
            url.appendQueryParameter("s", fullscreenAdSize.getAdRequestValue());
        } else if (!fullscreen && adSize != null) {
            url.appendQueryParameter("s", adSize.getAdRequestValue());
        }
        if (category != null) {
            url.appendQueryParameter("c", String.valueOf(category.getId()));
        }
        if (displayBlockId > 0) {
            url.appendQueryParameter("db", String.valueOf(displayBlockId));
        }
        add(url, "pm", partnerModuleId);
        add(url, "slot", slotId);
        add(url, "pos", position);
        add(url, "z", postal);
        Location fuzzed = Utils.getFuzzedLocation(location);
        if (fuzzed != null && !limitUserTrackingEnabled) {
            url.appendQueryParameter("ll", fuzzed.getLatitude() + "," + fuzzed.getLongitude());
            if (fuzzed.hasAccuracy()) {
                url.appendQueryParameter("acc", String.valueOf(fuzzed.getAccuracy()));
            }
        }
        url.appendQueryParameter("lat", limitUserTrackingEnabled ? "1" : "0");
        add(url, "ui", dguid);
        add(url, "ip", deviceIp);
        if (feedbackEnabled) {
            url.appendQueryParameter("fb", "1");
        }
        if (adminModeEnabled) {
            url.appendQueryParameter("adm", "1");
        }
        url.appendQueryParameter("v", VerveAdSDK.sdkVersion());
        if (extraInfoParams != null) {
            for (Map.Entry<String, String> entry : extraInfoParams.entrySet()) {
                add(url, entry.getKey(), entry.getValue());
            }
        }
        for (Map.Entry<String, String> entry : customParameters.entrySet()) {
            add(url, entry.getKey(), entry.getValue());
        }
        query = url.build().toString();
        if (!TextUtils.isEmpty(customQuery)) {
            query += (query.contains("?") ? "&" : "?") + customQuery;
        }
        HttpURLConnection connection = ConnectionHelper.createGetConnection(query, params);
        connection.setRequestProperty("User-Agent", Utils.getCurrentUserAgent());
        return connection;
    }

    private static void add(Uri.Builder url, String key, String value) {
        if (!TextUtils.isEmpty(value)) {
            url.appendQueryParameter(key, value);
        }
    }
}
