package com.garrotor.advert;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;

import com.garrotor.advert.internal.ConnectionHelper;
import com.garrotor.advert.internal.Utils;
import com.garrotor.advert.location.LocationProxy;

import java.util.HashMap;
import java.util.Map;

/**
 * The ad server client: requests ads from the base ad URL (which the content API's registration hands over).
 */
public class VerveAdApi {

    private final Context context;
    private final SharedPreferences preferences;
    private final Map<AdRequest, GetAdsTask> pending = new HashMap<AdRequest, GetAdsTask>();
    private ConnectionHelper.ConnectionParams connectionParams = new ConnectionHelper.ConnectionParams();
    private String baseAdUrl;

    public VerveAdApi(Context context) {
        this.context = context.getApplicationContext();
        this.preferences = this.context.getSharedPreferences("verveapi", Context.MODE_PRIVATE);
    }

    public void setBaseAdUrl(String baseAdUrl) {
        this.baseAdUrl = baseAdUrl;
    }

    public String getBaseAdUrl() {
        return baseAdUrl;
    }

    public void setConnectionParams(ConnectionHelper.ConnectionParams connectionParams) {
        this.connectionParams = connectionParams;
    }

    public boolean isTablet() {
        return Utils.isTablet(context);
    }

    /** The last location the SDK's location service saved, or null. */
    public Location getLocation() {
        return LocationProxy.getLocation(context);
    }

    /** Requests an ad in the background; the listener hears the answer on the main thread. */
    public void getAd(final AdRequest request, final AdListener listener) {
        GetAdsTask task = new GetAdsTask(baseAdUrl, null, new AdListener() {
            @Override
            public void onAdLoaded(AdResponse ad) {
                pending.remove(request);
                listener.onAdLoaded(ad);
            }

            @Override
            public void onAdPageFinished() {
                listener.onAdPageFinished();
            }

            @Override
            public void onNoAdReturned(AdResponse response) {
                pending.remove(request);
                listener.onNoAdReturned(response);
            }

            @Override
            public void onAdError(AdError error) {
                pending.remove(request);
                listener.onAdError(error);
            }
        }, context, preferences);
        task.setConnectionParams(connectionParams);
        pending.put(request, task);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    /** Cancels the pending request; its listener hears nothing more. */
    public void cancelRequest(AdRequest request) {
        GetAdsTask task = pending.remove(request);
        if (task != null) {
            task.cancelRequest(true);
        }
    }
}
