/*
 * Fetches a weather forecast for a location, reusing a file-cached copy while it is recent enough.
 * The public fetch builds the request URL from a string-resource template, then starts a
 * background thread that checks the cache, downloads and stores a new copy when needed, parses it
 * and, for GPS locations, renames the saved selected location. The outcome is posted through a
 * Handler to the listener, so callbacks run on the thread that built this object. GPS forecasts
 * share one fixed cache entry, while other locations are keyed by their URL.
 */
package com.garrotor.droid.journalcourier.v2.wdt;

import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;

import com.garrotor.droid.journalcourier.common.EventLogger;
import com.garrotor.droid.journalcourier.managers.SettingsManager;
import com.garrotor.droid.journalcourier.v2.VerveApplication;
import com.garrotor.droid.journalcourier.v2.VerveUtils;
import com.garrotor.droid.journalcourier.v2.wdt.fragments.WDTLocationManagerFragment;
import com.garrotor.droid.journalcourier.v2.wdt.helpers.WDTCacheHandler;
import com.garrotor.droid.journalcourier.v2.wdt.model.WDTLocation;
import com.garrotor.droid.journalcourier.v2.wdt.model.WDTWeatherData;
import com.garrotor.droid.journalcourier.v2.wdt.parse.WDTWeatherParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class WDTWeatherDownloader {

    /**
     * The {@link Context}.
     */
    private Context context;

    private static final String UNITS_KEY = "_UNITS_";
    private static final String LAT_KEY = "_LAT_";
    private static final String LON_KEY = "_LON_";

    private static final String UNITS = "us";

    /**
     * One hour in milliseconds: 1000 * 60 * 60 = 3,600,000.
     */
    private static final long WEATHER_UPDATE_TIME = 1000 * 60 * 60l;
    /**
     * A cached GPS forecast fetched within this many meters of the new position can be reused.
     */
    private static final int LOCATION_RANGE = 5000;// distance between two points in meters

    private static final String WDT_ENDPOINT_PIPELINE_NAME = "WDTEndpoint";
    private static final String WDT_ENDPOINT_PIPELINE_TYPE = "string";

    /**
     * Fixed cache key for GPS forecasts, so only the latest GPS download is kept and its reuse is
     * decided by distance rather than by URL.
     */
    private static final String GPS_LOCATION_CACHE_NAME = "gps_location_cache";

    private EventLogger eventLogger;
    private final ConnectivityManager connManager;


    /**
     * A handler to perform the actions on the UI.
     */
    private Handler handler = new Handler();

    /**
     * The {@link WDTCacheHandler}
     */
    private WDTCacheHandler wdtFileCache;
    private WDTWeatherDataListener listener;

    /**
     * Must run on a thread with a Looper, such as the UI thread, because the handler field is
     * created here and binds to the constructing thread.
     */
    public WDTWeatherDownloader(Context context) {
        this.context = context;

        connManager = (ConnectivityManager) VerveApplication.getInstance().getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        wdtFileCache = WDTCacheHandler.getInstance(context);
        eventLogger = VerveApplication.getInstance().getEventLogger();
    }

    /**
     * Execute methods on UI thread.
     *
     * @param runnable the action to post
     */
    protected void executeOnUi(Runnable runnable) {
        this.handler.post(runnable);
    }

    /**
     * Construct the WDT url and fetch data from server.
     *
     * @param location the location to fetch the forecast for
     * @param listener receives the result
     */
    public void fetchWDTWeatherData(final WDTLocation location, WDTWeatherDataListener listener) {
        this.listener = listener;

        // A null location or null coordinates return without any callback, as does a missing
        // endpoint below.
        if (null != location && null != location.getLocationCoordinates()) {
            String url = constructUrl(location);
            if (null == url) {
                eventLogger.logDebugWeather("WDTWeatherDownloader-fetchWDTWeatherData", "No WDT Endpoint!!!");
            } else {
                fetchWDTWeatherData(location, url, location.getViewType());
            }
        }
    }

    /**
     * Construct the WDT url used as the cache key.
     *
     * @param location the location to build the url for
     * @return the url, or null if there is no endpoint
     */
    public String constructUrlForCacheRemoval(WDTLocation location) {
        try {
            String url = VerveUtils.getWDTEndpoint(context);
            if (!TextUtils.isEmpty(url)) {
                // Html.fromHtml turns entities such as &amp; in the stored template into plain
                // characters before the placeholders are substituted.
                url = Html.fromHtml(url).toString();
                // Applies the same placeholder substitution as handleUrlConstructionType, but
                // takes the template from VerveUtils.getWDTEndpoint instead of the resource
                // lookup.
                return url
                        .replace(UNITS_KEY, UNITS)
                        .replace(LAT_KEY, String.format(Locale.ENGLISH, "%f", location.getLocationCoordinates().latitude))
                        .replace(LON_KEY, String.format(Locale.ENGLISH, "%f", location.getLocationCoordinates().longitude));
            }
        } catch (Resources.NotFoundException nfe) {
            eventLogger.logDebugWeather("WDTWeatherDownloader-constructUrlForCacheRemoval", "No WDT Endpoint in resources!!!");
        }
        return null;
    }

    /**
     * Construct the WDT url
     *
     * @param location the location to build the url for
     * @return the url, or null if there is no endpoint
     */
    private String constructUrl(WDTLocation location) {
        /* Read the endpoint from the pipeline string resource */
        try {
            Resources res = context.getResources();
            // getIdentifier returns 0 when no string resource named WDTEndpoint exists, which
            // leaves url null and makes the method return null.
            int resID = res.getIdentifier(WDT_ENDPOINT_PIPELINE_NAME, WDT_ENDPOINT_PIPELINE_TYPE, VerveApplication.getInstance().getPackageName());
            String url = null;
            if (resID > 0) {
                url = VerveApplication.getInstance().getResources().getString(resID);
            }
            if (!TextUtils.isEmpty(url)) {
                url = Html.fromHtml(url).toString();
                return handleUrlConstructionType(url, location);
            }
        } catch (Resources.NotFoundException nfe) {
            eventLogger.logDebugWeather("WDTWeatherDownloader-constructUrl", "No WDT Endpoint in resources!!!");
        }

        return null;
    }

    private String handleUrlConstructionType(String uri, WDTLocation location) {
        // %f with Locale.ENGLISH prints six decimals with a dot whatever the device locale: a
        // latitude of 40.5 becomes 40.500000, and _UNITS_ becomes us.
        return uri
                .replace(UNITS_KEY, UNITS)
                .replace(LAT_KEY, String.format(Locale.ENGLISH, "%f", location.getLocationCoordinates().latitude))
                .replace(LON_KEY, String.format(Locale.ENGLISH, "%f", location.getLocationCoordinates().longitude));
    }

    private void fetchWDTWeatherData(final WDTLocation location, final String uri,
                                     final WDTLocationManagerFragment.ViewType type) {
        // Copies the field into a local so a later fetch that replaces the field cannot redirect
        // this request's callback.
        final WDTWeatherDataListener callListener = listener;
        Thread t = new Thread() {

            @Override
            public void run() {

                try {
                    downloadForecast(location, uri, callListener, type);
                } catch (WDTException e) {
                    // A WDTException from the download is reported as a failure on the handler's
                    // thread.
                    executeOnUi(ListenerRunnable.createFailure(callListener, e));
                }

            }
        };
        t.start();
    }

    /**
     * Check network connectivity in order to perform network activity.
     *
     * @return <code>true</code> if connected, <code>false</code> if not connected.
     */
    private boolean checkForConnectivity() {
        boolean connected = true;/*
         * Assume true. If CM is null always perform the network activity but the
		 * network request might fail
		 */
        if (null != connManager) {
            NetworkInfo netInfo = connManager.getActiveNetworkInfo();
            // No active network, or one that is not available, counts as offline.
            if (null == netInfo)
                connected = false;
            else if (!netInfo.isAvailable())
                connected = false;
        }
        return connected;
    }

    private void downloadForecast(WDTLocation location, String uri, WDTWeatherDataListener listener,
                                  WDTLocationManagerFragment.ViewType type) throws WDTException {
        WDTWeatherData forecast = null;
        long age = 0;
        try {


            /**
             * Check if cached file is expired
             */
            boolean download = false;
            // Both branches read the cached copy first so that, if a download later fails, the
            // exception can carry this forecast and its age.
            if (type == WDTLocationManagerFragment.ViewType.LOCATION_GPS) {
                age = wdtFileCache.getAge(GPS_LOCATION_CACHE_NAME);
                forecast = WDTWeatherParser.parseWDTWeatherData(wdtFileCache.get(GPS_LOCATION_CACHE_NAME));
                // An age of 0 is taken as no cached copy and forces a download.
                if (age != 0) {
                    // Parses the cached GPS forecast again for the position it was fetched for;
                    // within 5000 m of the new location, a copy cached 30 minutes ago gives age +
                    // 3,600,000 still later than now, so there is no download, while a farther
                    // position always downloads.
                    WDTWeatherData prevForecast = WDTWeatherParser.parseWDTWeatherData(wdtFileCache.get(GPS_LOCATION_CACHE_NAME));
                    /**
                     * Check for distance between two points
                     */
                    if (isLocationInRange(
                            prevForecast.getLocation().getLat(),
                            prevForecast.getLocation().getLon(),
                            location)) {
                        /**
                         * Check for age
                         */
                        download = age + WEATHER_UPDATE_TIME < System.currentTimeMillis();
                    } else {
                        download = true;
                    }
                } else {
                    download = true;
                }
            } else {
                // The URL already contains the coordinates, so for non-GPS locations only the age
                // decides.
                age = wdtFileCache.getAge(uri);
                forecast = WDTWeatherParser.parseWDTWeatherData(wdtFileCache.get(uri));
                if (age != 0) {
                    /**
                     * Check for age
                     */
                    download = age + WEATHER_UPDATE_TIME < System.currentTimeMillis();
                } else {
                    download = true;
                }
            }
            if (download) {
                if (!checkForConnectivity()) {
                    // Offline, the failure still carries the cached forecast and its age.
                    throw new WDTException("Network connection not available", forecast, age);
                }
                URL url = new URL(uri);

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                InputStream data = null;
                try {
                    int responseCode = connection.getResponseCode();
                    // Only 2xx status codes are accepted; anything else becomes a WDTException
                    // with the cached forecast.
                    if (responseCode >= HttpURLConnection.HTTP_OK
                            && responseCode < HttpURLConnection.HTTP_MULT_CHOICE) {
                        data = connection.getInputStream();
                        if (null != data) {
                            if (type != WDTLocationManagerFragment.ViewType.LOCATION_GPS) {
                                // The response is written to the cache and then parsed back from
                                // it, so the cache and the returned forecast hold the same data.
                                wdtFileCache.put(uri, data);
                                forecast = WDTWeatherParser.parseWDTWeatherData(wdtFileCache.get(uri));
                            } else {
                                wdtFileCache.put(GPS_LOCATION_CACHE_NAME, data);
                                forecast = WDTWeatherParser.parseWDTWeatherData(wdtFileCache.get(GPS_LOCATION_CACHE_NAME));
                            }
                        } else {
                            forecast = null;
                        }
                    } else {
                        throw new WDTException("Invalid response from server. Status:" + responseCode,
                                forecast,
                                age);
                    }
                } finally {
                    // Runs whether the body was read or an exception was thrown, closing the
                    // stream and releasing the connection.
                    if (null != data) {
                        data.close();

                    }
                    connection.disconnect();
                }
            }
            // The selected location is renamed after every GPS request, whether the forecast came
            // from the network or the cache.
            if (type == WDTLocationManagerFragment.ViewType.LOCATION_GPS) {
                WDTLocation loc = SettingsManager.getInstance().getWDTSelectedLocation();
                if (loc == null) {
                    loc = new WDTLocation(context, WDTLocationManagerFragment.ViewType.LOCATION_GPS);
                }
                try {
                    if (forecast != null) {
                        // US locations show the region, others the country: city Austin, country
                        // US, region TX gives "Austin, TX"; an empty region or country leaves just
                        // the city.
                        String locationName = forecast.getLocation().getCountry().equals("US")
                                ? forecast.getLocation().getRegion()
                                : forecast.getLocation().getCountry();
                        if (!TextUtils.isEmpty(locationName)) {
                            locationName = forecast.getLocation().getCity() + ", " + locationName;
                            loc.setLocationName(locationName);
                        } else {
                            loc.setLocationName(forecast.getLocation().getCity());
                        }
                    } else {
                        loc.setLocationName("");
                    }
                } catch (NullPointerException ne) {
                    // A null anywhere in the forecast's location data clears the name rather than
                    // failing the request.
                    loc.setLocationName("");
                }
                SettingsManager.getInstance().setWDTSelectedLocation(loc);
            }
        } catch (IOException io) {
            // Network and stream errors, including a malformed URL, are logged and rethrown as
            // WDTException carrying whatever forecast and age were read so far.
            eventLogger.logDebugWeather("WDTWeatherDownloader-downloadForecast", "Could not retrieve forecast from network" + io.getMessage());
            throw new WDTException(io.getMessage(), forecast,
                    age);

        }
        // A parsed forecast without units is treated as an empty answer and reported as a failure
        // with no cached data attached.
        if (null != forecast && TextUtils.isEmpty(forecast.getUnits())) {
            executeOnUi(ListenerRunnable
                    .createFailure(listener, new WDTException("No data for location query!", null, 0)));
            return;
        }

        // A null forecast still goes through createSuccess; ListenerRunnable then calls onFailed
        // with a null exception.
        executeOnUi(ListenerRunnable.createSuccess(listener, forecast));
    }

    /**
     * Location.distanceTo gives meters, so points exactly 5000 m apart still count as in range.
     */
    private boolean isLocationInRange(double lat1, double lon1, WDTLocation location2) {
        Location pointA = new Location("location1");
        pointA.setLatitude(lat1);
        pointA.setLongitude(lon1);

        Location pointB = new Location("location2");
        pointB.setLatitude(location2.getLocationCoordinates().latitude);
        pointB.setLongitude(location2.getLocationCoordinates().longitude);

        float distance = pointA.distanceTo(pointB);
        return distance <= LOCATION_RANGE;
    }

    /**
     * Just a Runnable for the listener that will be executed on the UI thread
     */
    private static class ListenerRunnable implements Runnable {
        /**
         * Exactly one of forecast and ex is set by each of the two factory methods.
         */
        private final WDTWeatherData forecast;
        private final WDTWeatherDataListener listener;
        private final WDTException ex;

        public ListenerRunnable(WDTWeatherData forecast, WDTWeatherDataListener listener,
                                WDTException ex) {
            this.forecast = forecast;
            this.listener = listener;
            this.ex = ex;
        }

        public static Runnable createSuccess(WDTWeatherDataListener l, WDTWeatherData f) {
            return new ListenerRunnable(f, l, null);
        }

        public static Runnable createFailure(WDTWeatherDataListener l, WDTException ex) {
            return new ListenerRunnable(null, l, ex);
        }

        @Override
        public void run() {
            // Success needs both no exception and a non-null forecast; every other combination
            // goes to onFailed.
            if (null == ex && null != forecast) {
                listener.onSuccess(forecast);
            } else {
                listener.onFailed(ex);
            }
        }
    }
}
