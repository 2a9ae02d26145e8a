/*
 * Fetches city search results or one city's weather report over HTTP on a background thread and
 * hands the parsed result to a WsiForecastLoadListener. Each public entry builds a URL from string
 * resources. getForecast then starts a thread that runs downloadForecast, which checks
 * connectivity, reads a 2xx response and passes the body to WsiForecastParser. Results and
 * failures are wrapped in ListnerRunnable and posted to the Handler made with the loader, so
 * listener callbacks run on the thread that constructed it.
 */
package com.garrotor.droid.journalcourier.v2.wsiweather;

import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.common.Logger;
import com.garrotor.droid.journalcourier.v2.VerveApplication;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

public class WsiForecastLoader {
    /**
     * Created with the no-argument constructor, so it binds to the Looper of the thread building
     * the loader; that thread must have one, and all callbacks arrive there.
     */
    private Handler handler = new Handler();
    private WsiForecastParser parser = new WsiForecastParser();
    private final ConnectivityManager connManager;


    /**
     * Reports connected when no ConnectivityManager was obtained, so the request is still tried;
     * otherwise it needs an active network that reports itself available.
     */
    private boolean checkForConnectivity() {
        boolean connected = true;
        if (connManager != null) {
            NetworkInfo netInfo = connManager.getActiveNetworkInfo();
            if (netInfo == null) connected = false;
            else if (netInfo.isAvailable()) connected = true;
            else connected = false;
        }
        return connected;
    }

    protected void excuteOnUi(Runnable runnable) {
        handler.post(runnable);
    }

    public WsiForecastLoader()
    {
        connManager = (ConnectivityManager) VerveApplication.getInstance().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public void searchCities(String name_or_zipcode, WsiForecastLoadListener listener)
    {
        // Percent-encoded because the name or zip code is placed straight into the URL path.
        String uri = formatLocationUrl(Uri.encode(name_or_zipcode));
        getForecast(uri, true, listener);
    }
    
    public void searchCities(Location location, WsiForecastLoadListener listener)
    {
    	// Locale.ENGLISH keeps a dot as decimal separator on any device; %f prints six decimals,
    	// so 40.7128 and -74.006 become "40.712800/-74.006000", two path segments.
    	String pair = String.format(Locale.ENGLISH, "%f/%f", location.getLatitude(), location.getLongitude());
    	String uri = formatLocationUrl(pair);
    	getForecast(uri, true, listener);
    }

    public void loadForecast(String cityid, WsiForecastLoadListener listener)
    {
        String uri = formatForecastUrl(cityid);
        getForecast(uri, false, listener);
    }

    private String formatLocationUrl(String location)
    {
        String server_url = VerveApplication.getInstance().getString(R.string.wsi_server_url);
        String server_version = VerveApplication.getInstance().getString(R.string.wsi_server_version);
        String server_service = VerveApplication.getInstance().getString(R.string.wsi_server_service);

        // Drops one trailing slash so the '/' in the pattern does not double it.
        if (server_url.endsWith("/")) {
            server_url = server_url.substring(0, server_url.length() - 1);
        }
        String localeOverride = VerveApplication.getInstance().getString(R.string.default_locale);
        // Uses '?' because locationUrl has no query yet; a blank resource adds nothing. With url
        // X, version V, service S, location 10001 and locale en the result is
        // "X/V/S/Locations/Cities/10001?locale=en".
        if (!TextUtils.isEmpty(localeOverride)) {
            localeOverride = String.format("?locale=%s", localeOverride);
        }
        return String.format(locationUrl, server_url, server_version, server_service, location) + localeOverride;
    }

    private String formatForecastUrl(String cityid)
    {
        String server_url = VerveApplication.getInstance().getString(R.string.wsi_server_url);
        String server_version = VerveApplication.getInstance().getString(R.string.wsi_server_version);
        String server_service = VerveApplication.getInstance().getString(R.string.wsi_server_service);

        if (server_url.endsWith("/")) {
            server_url = server_url.substring(0, server_url.length() - 1);
        }
        String localeOverride = VerveApplication.getInstance().getString(R.string.default_locale);
        if (!TextUtils.isEmpty(localeOverride)) {
            // Uses '&' because forecastUrl already opens a query with filter and days.
            localeOverride = String.format("&locale=%s", localeOverride);
        }
        return String.format(forecastUrl, server_url, server_version, server_service, cityid) + localeOverride;
    }

    private static final String locationUrl = "%s/%s/%s/Locations/Cities/%s";
    private static final String forecastUrl = "%s/%s/%s/Weather/Report/%s?filter=1,4&days=10";

    private void getForecast(final String uri, final boolean getcities, final WsiForecastLoadListener listener)
    {
        Logger.logDebug("Loading response from: " + uri);
        // A separate thread runs each request, so calls can overlap and their callbacks may arrive
        // in any order.
        Thread t = new Thread()
        {
            public void run()
            {
                try
                {
                    downloadForecast(uri, getcities, listener);
                }
                catch (Exception ex)
                {
                	// Catches the IOException rethrown by downloadForecast and unchecked ones such
                	// as the parser's IllegalArgumentException for bad XML, and reports both
                	// through failed on the Handler thread.
                	excuteOnUi(ListnerRunnable.createFailure(listener, ex));
                }
            }

        };
        t.start();
    }

    private void downloadForecast(String uri, boolean getcities, WsiForecastLoadListener listener) throws IOException {
        IOException ex = null;
        List<WsiForecastCity> cities = null;
        WsiForecast forecast = null;
        try {
            if (!checkForConnectivity()) {
                throw new IOException("Network connection not available");
            }
            URL connUrl = new URL(uri);
            HttpURLConnection connection = (HttpURLConnection) connUrl.openConnection();
            InputStream data = null;
            try {
                int status = connection.getResponseCode();
                // Any status outside 200–299, such as 404, becomes an IOException before the body
                // is opened, so data stays null and nothing is parsed.
                if (status < 200 || status >= 300) {
                    throw new IOException("Invalid reponse from server. Status:" + status);
                }
                data = connection.getInputStream();
            }
            finally {
                // Parsing happens inside the finally, only when the body stream was opened; the
                // inner finally closes the stream even if parsing throws, and the outer one always
                // disconnects.
                try {
                    if (data != null) {
                        try {
                            if (getcities) {
                                cities = parser.parseCities(data);
                            } else {
                                forecast = parser.parseForecast(data);
                            }
                        }
                        finally {
                            data.close();
                        }
                    }
                }
                finally {
                    connection.disconnect();
                }
            }
        }
        catch (IOException e) {
            // The IOException is logged and rethrown in the finally so getForecast reports it;
            // other exceptions skip this logging and go straight to getForecast's catch.
            ex = e;
        }
        finally {
            if (ex != null) {
                Logger.logWarning("Could not retrieve forecast from network", ex);
                throw ex;
            }
        }
        // Reached only without an exception; only the result matching getcities was filled in, the
        // other is still null.
        excuteOnUi(ListnerRunnable.createSucces(listener, cities, forecast));
    }

    private static class ListnerRunnable implements Runnable
    {
        private final WsiForecastLoadListener listener;
        private final List<WsiForecastCity> cities;
        private final WsiForecast forecast;
        private final Exception ex;

        public ListnerRunnable (List<WsiForecastCity> cities, WsiForecast forecast, WsiForecastLoadListener listener, Exception ex)
        {
            this.cities = cities;
            this.forecast = forecast;
            this.listener = listener;
            this.ex = ex;
        }

        public static Runnable createSucces (WsiForecastLoadListener listener, List<WsiForecastCity> cities, WsiForecast forecast)
        {
            return new ListnerRunnable(cities, forecast, listener, null);
        }
        
        public static Runnable createFailure (WsiForecastLoadListener listener, Exception ex)
        {
        	return new ListnerRunnable(null, null, listener, ex);
        }

        public void run()
        {
            // Failure covers a captured exception and the case where both results are null, in
            // which failed gets null; a non-null city list, even an empty one, goes to
            // retrievedCities.
            if (ex != null || (cities == null && forecast == null)) {
                listener.failed(ex);
            } else if (cities != null) {
                listener.retrievedCities(cities);
            } else {
                listener.finished(forecast);
            }
        }
    }
}
