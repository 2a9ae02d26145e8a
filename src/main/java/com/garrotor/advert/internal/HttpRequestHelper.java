/*
 * Runs one request on a given HttpURLConnection and routes the outcome to a handler by status
 * code. Status 204 and 205 go to onBadResponse, other codes from 200 to 299 go to
 * onResponseSuccessful, and all remaining codes go to onInvalidRequest. Any exception, including
 * one thrown inside a handler callback, ends in onCanceled. Afterwards the input stream is closed
 * and the connection disconnected, so each helper serves a single doRequest call.
 */
package com.garrotor.advert.internal;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URLConnection;

public class HttpRequestHelper {
    public interface HttpRequestHandler {
        public void onInvalidRequest(URLConnection connection, Exception e);
        public void onResponseSuccessful(URLConnection connection);
        public void onBadResponse(URLConnection connection, Exception e);
        public void onCanceled(Exception e);
    }

    private final HttpRequestHandler handler;
	private final HttpURLConnection connection;
	
	public HttpRequestHelper(HttpRequestHandler handler, HttpURLConnection connection) {
        this.handler = handler;
		this.connection = connection;
	}

	/**
	 * Override this to enable some more return codes as valid
	 */
	protected boolean isContentCode(int code){
		// Subclasses can widen this. Codes that return false here are checked before the 2xx
		// range, so a 204 never reaches onResponseSuccessful.
		return !(code == 204 || code == 205);
	}
	
	public void doRequest() throws IOException{
		int responseCode = -1;
		try {
            Logger.logDebug("Requesting: " + this.connection.getURL().toString());
            
            responseCode = this.connection.getResponseCode();
			if (!isContentCode(responseCode)) {
                Logger.logDebug("Got response " + responseCode + ", no content response");
                handler.onBadResponse(connection, new Exception("bad response"));
            } else if (responseCode >= HttpURLConnection.HTTP_OK && responseCode < HttpURLConnection.HTTP_OK + 100) {
                handler.onResponseSuccessful(connection);
                Logger.logDebug("Got response " + responseCode);
			} else {
                handler.onInvalidRequest(connection, new Exception("invalid request"));
				Logger.logDebug("Ad request failed with status " + responseCode);
			}
			
        } catch (InterruptedIOException e) {
        	// indicates the task was cancelled
            handler.onCanceled(e);
        } catch (Exception e) {
            Logger.logDebug("Ad request failed through proxy");
            handler.onCanceled(e);
        } finally {
            // Runs after every branch, including failures. An IOException from getInputStream or
            // close is only logged, and in that case disconnect is skipped.
            if (connection != null) {
	            try {
	            	if (connection.getInputStream() != null) {
	            		connection.getInputStream().close();
	            	}
	                connection.disconnect();
	            } catch (IOException e) {
	                Logger.logDebug("Failed to consume content", e);
	            }
            }
        }
	}
}
