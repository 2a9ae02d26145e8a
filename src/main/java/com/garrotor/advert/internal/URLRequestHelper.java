/*
 * Performs one blocking HTTP GET for a fixed URL and reports the outcome to a caller-supplied
 * handler. doRequest opens the connection, classifies the status, reads the body as text and calls
 * a handler method; cancel may run from another thread, sharing the connection and canceled fields
 * with doRequest. After cancel, doRequest suppresses its failure and partial-read callbacks,
 * because cancel already reported onCanceled.
 */
package com.garrotor.advert.internal;

import android.os.Build;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

public class URLRequestHelper {
	private static final String TAG = URLRequestHelper.class.getSimpleName();

	private final URL url;
	/**
	 * Volatile so that cancel on another thread sees the connection doRequest opened; it is null
	 * before opening and after disconnecting.
	 */
	private volatile HttpURLConnection connection = null;

	private final URLRequestHandler handler;
	private volatile boolean canceled = false;

	public interface URLRequestHandler {
		public void onResponseSuccessful(String response, String contentType);
		public void onInvalidRequest(Exception e);
		public void onCanceled(Exception e);
		public void onBadResponse(Exception e);
	}

	public URLRequestHelper(URLRequestHandler handler, URL url) {
		this.handler = handler;
		this.url = url;
	}

	/**
	 * Disconnecting makes a blocked connect or read in doRequest fail, and that exception then
	 * reaches no handler because canceled is already true.
	 */
	public void cancel() {
		canceled = true;
		disconnectConnection();
		handler.onCanceled(new Exception("Cancelled"));
	}

	private void disconnectConnection() {
		if (this.connection != null) {
			try {
				connection.disconnect();
				connection = null;
			} catch (Exception e) {
				// Best effort disconnect
			}
		}
	}

	// Work around pre-Froyo bugs in HTTP connection reuse.
	private void disableKeepAliveOnOldDevices() {
		if (Build.VERSION.SDK_INT < 8) {
			System.setProperty("http.keepAlive", "false");
		}
	}

	public void doRequest() {
		try {
			disableKeepAliveOnOldDevices();
			// Kept in a local as well as the field, so doRequest keeps a usable reference even if
			// cancel nulls the field midway.
			final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			this.connection = connection;
			connection.setRequestMethod("GET");
			connection.setRequestProperty("User-Agent", Utils.getCurrentUserAgent());
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			connection.setUseCaches(true);

			// This call sends the request and blocks up to the 30-second timeouts.
			int responseCode = connection.getResponseCode();

			// Treat 200..300 as a successful response
			if (responseCode >= 200 && responseCode <= 300) {
				// Check if there was no response
				if (connection.getContentLength() == 0) {
					handler.onBadResponse(new Exception("Empty response"));
					return;
				}

				// Check for a redirect
				if (!url.getHost().equals(connection.getURL().getHost())) {
					Logger.logWarning(TAG,"URLConnectionRedirect");
					// Allow the redirect to be handled
				}

				// Read the response out
				StringBuilder total = new StringBuilder();
				BufferedReader r = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				String line;
				// Cancellation is only checked between lines, and every line gets "\n" appended,
				// so a body without a trailing newline gains one.
				while (!canceled && ((line = r.readLine()) != null)) {
					total.append(line).append("\n");
				}
				r.close();
				if (canceled) {
					return;
				}

				Logger.logDebug(TAG,"Response OK: " + responseCode);
				Logger.logDebug(TAG, "Content type: " + connection.getContentType());
				handler.onResponseSuccessful(total.toString(), connection.getContentType());
				return;
			}

			// Any other status is a bad response
			handler.onBadResponse(new Exception("Bad response: " + responseCode));

		} catch (UnknownHostException e) {
			if (!canceled) handler.onInvalidRequest(e);
		} catch (SocketTimeoutException e) {
			if (!canceled) handler.onInvalidRequest(e);
		} catch (Exception e) {
			// Logged before finally disconnects, while the error stream can still be read.
			logErrorStream();
			if (!canceled) handler.onInvalidRequest(e);
		} finally {
			// Runs on every path, including the early returns, and clears the shared field.
			disconnectConnection();
		}
	}

	// Best effort to log the error stream
	private void logErrorStream() {
		// Skips reading the error stream entirely unless debug logging is on.
		if (!Logger.isDebugEnabled()) {
			return;
		}
		StringBuilder total = new StringBuilder();
		BufferedReader r;
		try {
			if (connection != null && connection.getErrorStream() != null) {
				r = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
				String line;
				while ((line = r.readLine()) != null) {
					total.append(line).append("\n");
				}
				Logger.logDebug("HttpURLServerException: " + total.toString());
				r.close();
			}
		} catch (Exception e) {
			return;
		}
	}

	public String getURL() {
		return url.toString();
	}
}
