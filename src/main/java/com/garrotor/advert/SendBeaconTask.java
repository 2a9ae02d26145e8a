/*
 * Sends one tracking request in the background and only logs the result. sendBeacon stamps the
 * request with a UID, builds the connection and hands it to HttpRequestHelper. The inner handler
 * records cancel, invalid-request and bad-response outcomes as an AdError, and a success does
 * nothing with the body. onPostExecute reads that shared error field to choose one of three log
 * lines; no caller is notified.
 */
package com.garrotor.advert;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.garrotor.advert.internal.ConnectionHelper;
import com.garrotor.advert.internal.DeviceIdUtils;
import com.garrotor.advert.internal.HttpRequestHelper;
import com.garrotor.advert.internal.Logger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLConnection;

class SendBeaconTask extends AsyncTask<AdRequest, Void, Void> {

	private final String endpoint;
	private final String slotId;
	private final Context context;
	private final SharedPreferences preferences;
	/**
	 * Set either by a handler callback or by the catches in sendBeacon; whichever runs last wins.
	 */
	private AdError error;
	private ConnectionHelper.ConnectionParams connectionParams = new ConnectionHelper.ConnectionParams();

	public SendBeaconTask(String endpoint, String slotId, Context context, SharedPreferences preferences) {
		this.endpoint = endpoint;
		this.slotId = slotId;
		this.context = context;
		this.preferences = preferences;
	}	
	
	
	/**
	 * Read in sendBeacon, so it must be set before execute for the request to use it.
	 */
	public void setConnectionParams(ConnectionHelper.ConnectionParams connectionParams) {
		this.connectionParams = connectionParams;
	}
	
	@Override
	protected Void doInBackground(AdRequest... params) {
		return sendBeacon(params);
	}
	
	protected Void sendBeacon(AdRequest... params) {
		AdRequest request = params[0];
		DeviceIdUtils utils = new DeviceIdUtils();
		utils.setRequestUID(request, context, preferences);
		try {
			HttpURLConnection connection = request.createRequest(endpoint, slotId, connectionParams, context);		
			BeaconResponseHandler responseHandler = new BeaconResponseHandler();
			HttpRequestHelper httpRequestHelper = new HttpRequestHelper(responseHandler, connection);
			httpRequestHelper.doRequest();
		} catch (IOException e) {
			error = new AdError(AdError.Error.NETWORK_ERROR, e);
		} catch (Exception e) {
			error = new AdError(AdError.Error.INVALID_REQUEST, e);
		}
		// No result is produced; the outcome travels only through the error field.
		return null;
	}

	@Override
	protected void onPostExecute(Void arg0) {
		super.onPostExecute(arg0);
		
		// Checked first, so a canceled task logs cancellation even when an error was recorded.
		if (isCancelled()) 
			Logger.logDebug("Sending tracking beacon canceled"); 
		else if (error != null) {
			Logger.logDebug("Sending tracking beacon failed: " + error, error.getCause());
		} else {
			Logger.logDebug("Sending tracking beacon successful");
		}
	}

	private class BeaconResponseHandler implements HttpRequestHelper.HttpRequestHandler{

		@Override
		public void onCanceled(Exception canceledException) {
			error = new AdError(AdError.Error.CANCELED, canceledException);
		}

		@Override
		public void onInvalidRequest(URLConnection connection,
				Exception exception) {
			// The exception is not kept as the cause, so the failure log line carries no cause.
			error = new AdError(AdError.Error.INVALID_REQUEST, null);
		}

		@Override
		public void onBadResponse(URLConnection connection, Exception exception) {
			error = new AdError(AdError.Error.BAD_RESPONSE, null);
		}

		/**
		 * Nothing to record, because a null error already means success.
		 */
		@Override
		public void onResponseSuccessful(URLConnection connection) {
			//nop
		}		
	}
}
