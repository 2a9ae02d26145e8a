/*
 * Fetches weather data and city search results over HTTP, starting a new background thread for
 * each request, and reports back through listener callbacks posted to this object's Handler.
 * loadWeatherData picks one query URL from a saved location, the last known fix, a saved postal
 * code or the block's URL. downloadWeatherData then checks connectivity, opens the connection,
 * checks the status and passes the stream to the parser. loadWeatherCities takes the same path
 * with the city-find URL. Success and failure both reach the listener through ListnerRunnable,
 * which dispatches to whichever listener type it holds.
 */
package com.garrotor.droid.journalcourier.v2.accuweather;

import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;

import com.garrotor.capi.DisplayBlock;
import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.common.Logger;
import com.garrotor.droid.journalcourier.managers.SettingsManager;
import com.garrotor.droid.journalcourier.v2.VerveApplication;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

public class AccuWeatherDownloader {

	/**
	 * A no-argument Handler binds to the Looper of the constructing thread. Build this object on a
	 * thread with a Looper, normally the UI thread, so callbacks arrive there.
	 */
	private Handler handler = new Handler();

    private AccuWeatherParser parser = new AccuWeatherParser();

    /**
     * Can be null; checkForConnectivity then assumes a connection.
     */
    private final ConnectivityManager connManager = (ConnectivityManager)VerveApplication.getInstance().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

	private final String serviceUrl = VerveApplication.getInstance().getString(R.string.accuweather_url);
	/**
	 * Formatted with Locale.ENGLISH, so decimals use a dot. %f prints six places: latitude 51.5,
	 * longitude -0.12 and units mode 1 give slat=51.500000&slon=-0.120000&metric=1.
	 */
	private final String urlWithLatLon = serviceUrl + "weather-data.asp?slat=%f&slon=%f&metric=%d";
	private final String urlWithPostal = serviceUrl + "weather-data.asp?location=%s&metric=%d";

	private final String urlCityFind = serviceUrl + "city-find.asp?location=%s";
	
    /**
     * Executes the given runnable on the UI thread.
     * @param runnable
     */
    protected void excuteOnUi(Runnable runnable) {
        handler.post(runnable);
    }

    /**
     * Returns false only when a manager exists and reports no active network, or a network that is
     * not available. Otherwise it returns true.
     */
    private boolean checkForConnectivity() {

        boolean connected = true;

        if (connManager != null) {

            NetworkInfo netInfo = connManager.getActiveNetworkInfo();

            if (netInfo == null || !netInfo.isAvailable()) {
                connected = false;
            }
        }

        return connected;
    }

	private String getWeatherDataUrl(Location loc){

		return String.format(Locale.ENGLISH, urlWithLatLon
				, loc.getLatitude()
				, loc.getLongitude()
				, SettingsManager.getInstance().getAccuWeatherUnitsMode());
	}

	private String getWeatherDataUrl(String zip){

		// The postal value is URI-encoded, so a space becomes %20 in the location parameter.
		return String.format(Locale.ENGLISH, urlWithPostal
				, Uri.encode(zip)
				, SettingsManager.getInstance().getAccuWeatherUnitsMode());
	}
	
	/**
	 * The first matching branch wins, and exactly one URL is built. The listener later gets one
	 * callback on the handler's thread.
	 */
	public void loadWeatherData(DisplayBlock accuWeatherBlock, AccuWeatherDataListener listener){
		
		String url;
		
		// First try and get weather data from custom saved location
		if (SettingsManager.getInstance().getAccuWeatherLocation() != null) {
			
			// A saved custom location outranks every other source; its location id is sent as the
			// location parameter.
			url = getWeatherDataUrl(SettingsManager.getInstance().getAccuWeatherLocation().getLocationId());
					
		}
		// Otherwise check to see if we are tracking the users location and have at least 1 known location
		else if (SettingsManager.getInstance().getLocationMode() == 0 &&
				VerveApplication.getInstance().getLastLocation() != null) {
			
			// Location mode 0 uses the last known fix, but only when one exists.
			url = getWeatherDataUrl(VerveApplication
					.getInstance()
					.getLastLocation());
		}
		// Otherwise check if we have a know static location
		else if (SettingsManager.getInstance().getLocationMode() == 1  &&
				SettingsManager.getInstance().getLastPostal().length() > 0 &&
				!SettingsManager.getInstance().getLastPostal().equals("0")) {

			// Mode 1 needs a saved postal code that is neither empty nor "0". getLastPostal is
			// called without a null check, so it must return non-null in this mode.
			url = getWeatherDataUrl(SettingsManager.getInstance().getLastPostal());
		}
		// Otherwise fallback on the block location
		else{
			// Fallback reads the loc query parameter of the block's XML URL. getQueryParameter
			// returns null when that parameter is absent.
			String zip = Uri.parse(accuWeatherBlock.getXmlUrl()).getQueryParameter("loc");

            url = getWeatherDataUrl(zip);
		}
		
		Logger.logDebug("Loading weather data from: " + url);

        final String weatherUrl = url;

		// run on a background thread
		Thread t = new Thread(){
			@Override
			public void run() {
				try {
                    // Any exception, including runtime ones thrown while parsing, becomes a
                    // failure callback posted to the handler.
                    downloadWeatherData(weatherUrl, listener);
				} catch (Exception e) {
                    excuteOnUi(ListnerRunnable.createFailure(listener, e));
				}					
			};
		};
		
		t.start();
	}

	public void loadWeatherCities(String searchQuery, AccuWeatherCityListener listener){
		
		// The search text is URI-encoded before it is placed in the location parameter.
		final String url = String.format(urlCityFind, Uri.encode(searchQuery));
		
		Logger.logDebug("Loading weather cities from: " + url);
		
		// run on a background thread
		Thread t = new Thread(){
			@Override
			public void run() {
				try {
                    downloadWeatherCities(url, listener);
				} catch (Exception e) {
                    excuteOnUi(ListnerRunnable.createFailure(listener, e));
				}					
			};
		};
		
		t.start();
	}
	
	/**
	 * Steps run in order: connectivity check, open, status check, parse, then close the stream and
	 * disconnect in finally. Success is posted only after that cleanup. An IOException is logged
	 * and rethrown, so the calling thread posts the failure instead.
	 */
	private void downloadWeatherData(String url, AccuWeatherDataListener listener) throws IOException {
		InputStream in = null;
		HttpURLConnection conn = null;
        AccuWeatherData weatherData = null;

		try {
            //check for connectivity
            if (!checkForConnectivity()) {
                throw new IOException("Network connection not available.");
            }

			URL connUrl = new URL(url);

			conn = (HttpURLConnection)connUrl.openConnection();

			int statusCode = conn.getResponseCode();
			
			// Only 2xx responses are read. A 404, for example, throws with "Status:404" in the
			// message and opens no stream.
			if (statusCode >= 200 && statusCode < 300) {
				in = conn.getInputStream();
			} else {
				throw new IOException("Invalid reponse from server. Status:" + statusCode);
			}

            if (in != null) {
                weatherData = parser.parseWeatherData(in);
            }

		}
		catch(IOException ex) {
			Logger.logWarning("Could not retrieve weather data from network.", ex);
			throw ex;
		}
		finally {
			// An IOException from close or disconnect replaces any exception already propagating
			// and also prevents the success post.
			try {
				if (in != null) {
					in.close();
				}

				if (conn != null) {
					conn.disconnect();
				}
			} catch (IOException ex) {
				Logger.logWarning("Could not retrieve weather data from network.", ex);
				throw ex;
			}
		}

        // If the parser returned null, this success runnable still ends in onWeatherDataFailed,
        // with a null exception.
        excuteOnUi(ListnerRunnable.createSucces(weatherData, listener));
	}

	/**
	 * Mirrors downloadWeatherData step for step, but parses a city list and reports to a city
	 * listener.
	 */
	private void downloadWeatherCities(String url, AccuWeatherCityListener listener) throws IOException {
		InputStream in = null;
		HttpURLConnection conn = null;
		List<AccuWeatherCity> cities = null;
		
		try {
			//check for connectivity
			if (!checkForConnectivity()) {
				throw new IOException("Network connection not available.");
			}			
			
			URL connUrl = new URL(url);
		
			conn = (HttpURLConnection)connUrl.openConnection();

			int statusCode = conn.getResponseCode();
			
			if (statusCode >= 200 && statusCode < 300) {
				in = conn.getInputStream();
			} else {
				throw new IOException("Invalid reponse from server. Status:" + statusCode);
			}

			if (in != null) {
				cities = parser.parseWeatherCity(in);
			}
			
		} catch(IOException ex) {
			Logger.logWarning("Could not retrieve weather cities from network.", ex);
			throw ex;
		} finally {
			try {
				if (in != null) {
					in.close();
				}

				if (conn != null) {
					conn.disconnect();
				}
			} catch (IOException ex) {
				Logger.logWarning("Could not retrieve weather cities from network.", ex);
				throw ex;
			}
		}
		
        // A null list from the parser likewise ends in onWeatherCityFailed with a null exception.
        excuteOnUi(ListnerRunnable.createSucces(cities, listener));
	}

    /**
     * Each instance holds at most one listener, either a data or a city listener, since each
     * constructor nulls the other. It also holds the result or the exception.
     */
    private static class ListnerRunnable implements Runnable {

        private AccuWeatherData data = null;
        private AccuWeatherDataListener dataListener = null;
        private List<AccuWeatherCity> cities = null;
        private AccuWeatherCityListener cityListener = null;
        private Exception ex = null;

        public ListnerRunnable(AccuWeatherData data, AccuWeatherDataListener l, Exception ex) {
            this.data = data;
            this.dataListener = l;
            this.cities = null;
            this.cityListener = null;
            this.ex = ex;
        }

        public ListnerRunnable(List<AccuWeatherCity> cities, AccuWeatherCityListener l, Exception ex) {
            this.data = null;
            this.dataListener = null;
            this.cities = cities;
            this.cityListener = l;
            this.ex = ex;
        }

        public static Runnable createSucces(AccuWeatherData data, AccuWeatherDataListener l) {
            return new ListnerRunnable(data, l, null);
        }

        public static Runnable createSucces(List<AccuWeatherCity> cities, AccuWeatherCityListener l) {
            return new ListnerRunnable(cities, l, null);
        }

        public static Runnable createFailure(AccuWeatherDataListener l, Exception ex) {
            return new ListnerRunnable(null, l, ex);
        }

        public static Runnable createFailure(AccuWeatherCityListener l, Exception ex) {
            return new ListnerRunnable(null, l, ex);
        }

        @Override
        public void run() {

            // Success requires no exception and a non-null result, and anything else goes to the
            // failure callback, so its exception can be null. With both listeners null, run does
            // nothing.
            if(dataListener != null){
                if(this.ex == null && this.data != null) {
                    dataListener.onWeatherDataRecieved(this.data);
                }
                else {
                    dataListener.onWeatherDataFailed(this.ex);
                }
            }
            else if(cityListener != null){
                if(this.ex == null && this.cities != null) {
                    cityListener.onWeatherCityRecieved((this.cities));
                }
                else {
                    cityListener.onWeatherCityFailed(this.ex);
                }
            }


        }

    }
}
