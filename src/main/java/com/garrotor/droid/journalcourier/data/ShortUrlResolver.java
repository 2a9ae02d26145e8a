/*
 * Resolves short URLs to their redirect targets and remembers recent answers. unshort checks a
 * 20-entry LRU cache first and answers the listener at once on a hit. On a miss it starts an
 * UnshortTask, which opens the URL in the background without following redirects. Back on the main
 * thread, the task caches a non-empty result and calls the listener.
 */
package com.garrotor.droid.journalcourier.data;

import android.os.AsyncTask;

import com.garrotor.droid.journalcourier.common.Logger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class ShortUrlResolver {
	
	private static ShortUrlResolver me;
	/**
	 * The uniform estimator makes the limit count entries, so the 21st put evicts the least
	 * recently used entry.
	 */
	private LruCache<String,String> cache = new LruCache<String,String>(20);
	
	public static ShortUrlResolver getInstance() {		
		if(me==null) me = new ShortUrlResolver();		
		return me;
	}
	
	public void unshort(String short_url,ShortUrlListener listener) {
		String cached = getCached(short_url);
		if( cached != null){
			Logger.logDebug("short url [" + short_url + "] resolved from cache: " + cached);
			if(listener!=null) listener.onResolved(cached);
		} else {
			new UnshortTask(short_url,listener).execute();
		}
	}
	
	/**
	 * LruCache.get moves a hit to the most recent position, so URLs that are looked up often stay
	 * cached.
	 */
	private String getCached(String short_url) {
		return cache.get(short_url);
	}
	
	private class UnshortTask extends AsyncTask<Void, Void, String> {

		private String short_url;
		private ShortUrlListener listener;
		/**
		 * Set in the background step and read in onPostExecute to choose the failure callback.
		 */
		private Exception exception;
		
		public UnshortTask(String short_url, ShortUrlListener listener) {
			super();
			this.short_url = short_url;
			this.listener = listener;
		}

		@Override
		protected String doInBackground(Void... params) {
			String url = null;
			try {
				url = getFinalURL(short_url);
			} catch (IOException e) {
				exception = e;
			}
			return url;
		}

		// Follows a single redirect: returns the Location of a 301/302 response, otherwise the given url
		private String getFinalURL(String url) throws IOException {
			HttpURLConnection con =  (HttpURLConnection) new URL(url).openConnection();
			con.setInstanceFollowRedirects(false);
			con.connect();
			// Reading the input stream makes HttpURLConnection throw IOException for 4xx and 5xx
			// responses, which ends up as onFailed.
			con.getInputStream();
			if (con.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM || con.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP) {
				return con.getHeaderField("Location");
			}
			return url;
		}
		
		@Override
		protected void onPostExecute(String url) {
			if(exception!=null) {
				Logger.logWarning("unable to resolve short url [" + short_url + "]",exception);
				if(listener!=null) listener.onFailed(exception);
			} else if(url==null||url.length()==0) {
				Logger.logWarning("unable to resolve short url [" + short_url + "]");
				if(listener!=null) listener.onFailed(null);
			} else {
				cache.put(short_url,url);
				Logger.logDebug("short url [" + short_url + "] resolved: " + url);
				if(listener!=null) listener.onResolved(url);
			}
		}

	}

}
