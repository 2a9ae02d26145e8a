/*
 * Runs one ad request off the UI thread and reports the outcome to an AdListener on the UI thread.
 * The worker stamps the request with a UID, opens the HttpURLConnection and lets HttpRequestHelper
 * drive it through an inner handler whose callbacks fill the shared response and error fields.
 * Failures become AdError values, tagged with request and network ids read from response headers,
 * and onPostExecute picks one listener callback from those fields. The connection field is set and
 * cleared under the task's monitor, so cancellation from another thread can close it mid-request.
 */
package com.garrotor.advert;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.garrotor.advert.internal.ConnectionHelper;
import com.garrotor.advert.internal.DeviceIdUtils;
import com.garrotor.advert.internal.HttpRequestHelper;
import com.garrotor.advert.internal.Logger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

class GetAdsTask extends AsyncTask<AdRequest, Void, AdResponse>{

	private final String endpoint;
	private final String slotId;
	private final AdListener listener;
	private final Context context;
	private final SharedPreferences preferences;
	private AdResponse response;
	/**
	 * Set by onCancelled; once true, onPostExecute only logs and skips every listener callback.
	 */
	private volatile boolean canceled = false;
	/**
	 * Written by the handler callbacks and by the catches in requestAds; a non-null value sends
	 * onPostExecute to onAdError.
	 */
	private AdError error;
	/**
	 * Assigned and cleared under the task's monitor, so cancelRequest and onCancelled can close it
	 * while the worker is using it.
	 */
	private HttpURLConnection connection = null;
	private ConnectionHelper.ConnectionParams connectionParams = new ConnectionHelper.ConnectionParams();

	public GetAdsTask(String endpoint, String slotId, AdListener listener, Context context, SharedPreferences preferences) {
		this.endpoint = endpoint;
		this.slotId = slotId;
		this.listener = listener;
		this.context = context;
		this.preferences = preferences;
	}	
	
	/**
	 * Synchronized to match performRequest, which reads these params under the same lock; a call
	 * made after the connection is created does not affect that request.
	 */
	public synchronized void setConnectionParams(ConnectionHelper.ConnectionParams connectionParams) {
		this.connectionParams = connectionParams;
	}
	
	@Override
	protected void onCancelled() 
	{
		// Locked so performRequest or cancelRequest cannot swap or disconnect the connection
		// halfway through this close.
		synchronized (this)
		{
			canceled = true;
			
			if (connection != null)
			{
				Logger.logDebug("Canceling " + connection.getURL().toString());
				
				try
				{
					if (connection.getInputStream() != null)
						connection.getInputStream().close();
				}
				catch (IOException | RuntimeException ex) // the JDK's connection, disconnected by cancelRequest, throws a wrapped NullPointerException
				{
					AdSdkLogger.logVerbose("GetAdsTask - Cannot close input stream");
				}
				
				connection.disconnect();
				// Cleared so a later cancelRequest finds nothing left to disconnect.
				connection = null;
			}
		}
		
		super.onCancelled();
	}
	
	@Override
	protected AdResponse doInBackground(AdRequest... params) {
		return requestAds(params);
	}
	
	
	protected AdResponse requestAds(AdRequest... params) {
		AdRequest request = params[0];
		DeviceIdUtils utils = new DeviceIdUtils();
		// Done before performRequest, so the UID is already on the request when createRequest
		// runs.
		utils.setRequestUID(request, context, preferences);
		AdResponse result = null;
		// Exceptions rethrown from the handler land in these catches too, so an AdError a callback
		// already stored is overwritten by the type chosen here.
		try {
			result = performRequest(request);			
		} catch (IOException e) {
			error = new AdError(AdError.Error.NETWORK_ERROR, e);
			AdSdkLogger.logVerbose("Failed to retrieve ads: " + e.getMessage());
		} catch (XmlPullParserException e) {
			AdSdkLogger.logVerbose("Could not parse the XML: " + e.getMessage());
			error = new AdError(AdError.Error.BAD_RESPONSE, e);
		} catch (Exception e) {
			AdSdkLogger.logVerbose("Exception" + e.getMessage());
			error = new AdError(AdError.Error.BAD_RESPONSE, e);
		}
		
		// On this path, tracking ids are attached only on failure; a success gets them only in the
		// zero-length case inside the handler.
		if (error != null)
			attachTrackingParams(connection, error);
		
		return result;
	}

	public void cancelRequest(boolean mayInterruptIfRunning)
	{
	    // The open connection is disconnected as well, so the worker's network call is ended and
	    // not only flagged.
	    cancel(mayInterruptIfRunning);
	    
	    synchronized (this)
	    {
	        if (connection != null)
	            connection.disconnect();
	    }
	}
	
	AdResponse performRequest(AdRequest params) 
			throws Exception 
	{	    
	    HttpURLConnection requestConnection;
	    synchronized (this)
	    {
	        // Published under the lock so a concurrent cancel can see it; the local copy is used
	        // afterward, so onCancelled nulling the field does not affect this request.
	        requestConnection = connection = params.createRequest(endpoint, slotId, connectionParams, context);
	    }
	    
		AdResponseHandler responseHandler = new AdResponseHandler();	
		HttpRequestHelper httpRequestHelper = new HttpRequestHelper(responseHandler, requestConnection);
		httpRequestHelper.doRequest();
		
		// Callbacks only record failures; rethrowing here hands them to the catch blocks in
		// requestAds.
		Exception e = responseHandler.getError();
		if (e != null)
			throw e;
		
		// Returns the field filled by onResponseSuccessful, not a local, so it stays null when no
		// success callback ran.
		return response;
	}

	@Override
	protected void onPostExecute(AdResponse result) {
		super.onPostExecute(result);
		
		// A canceled task never reaches the listener, whatever the error or response.
		if (canceled) 
			AdSdkLogger.logError("Ad request canceled: " + error.getCause()); 
		else if (error != null) {
			AdSdkLogger.logError("Ad request failed: " + error.getCause());
			listener.onAdError(error);
		} else if (response.isEmpty()) {
			AdSdkLogger.logInfo("Empty Ad");
			listener.onNoAdReturned(response);
		} else {
			AdSdkLogger.logInfo("Ad loaded");
			listener.onAdLoaded(response);
		}
	}

	private class AdResponseHandler implements HttpRequestHelper.HttpRequestHandler{

		/**
		 * Raw exception that performRequest rethrows; kept apart from the task-level AdError.
		 */
		private Exception error;

		@Override
		public void onCanceled(Exception canceledException) {
			error = canceledException;
			GetAdsTask.this.error = new AdError(AdError.Error.CANCELED, canceledException);
		}

		@Override
		public void onInvalidRequest(URLConnection connection, Exception exception) {
			error = exception;
			GetAdsTask.this.error = new AdError(AdError.Error.INVALID_REQUEST, null);
		}

		@Override
		public void onBadResponse(URLConnection connection, Exception exception) {
			error = exception;
			GetAdsTask.this.error = new AdError(AdError.Error.BAD_RESPONSE, null);
			// Only the bad-response path tags the error with header ids from inside a callback.
			attachTrackingParams(GetAdsTask.this.connection, GetAdsTask.this.error);
		}
		
		@Override
		public void onResponseSuccessful(URLConnection conn) {
			response = new AdResponse();
			String type = conn.getContentType();
			// A text/plain reply counts as success but is left unparsed.
			if (type != null && "text/plain".equals(type))
				return;			
			try {
				response.parse(conn);
				// A zero-length body still gets the request and network ids attached for tracking.
				if (conn.getContentLength() == 0)
					attachTrackingParams(GetAdsTask.this.connection, GetAdsTask.this.response);
			} catch (Exception e) {
				// Parse failures are kept as the handler error and rethrown by performRequest.
				error = e;
			}
		}
		
		public Exception getError() {
			return error;
		}
	}
	
	 private void attachTrackingParams(URLConnection conn, IAdTrackParams adTrackParams)
	 {
	    // Either argument may be null, for example when no connection was opened, and then nothing
	    // is attached.
	    if (conn != null && adTrackParams != null)
	    {
	        String requestId = conn.getHeaderField("x-vrv-request-id");
	        String adnet = conn.getHeaderField("x-vrv-network-id");
	        Map<String, String> trackingMap = new HashMap<String, String>();
	        
	        if (!TextUtils.isEmpty(requestId))
	            trackingMap.put("r", requestId);
	        if (!TextUtils.isEmpty(adnet))
	            trackingMap.put("adnet", adnet);
	        
	        // Example: a request-id header with no network header gives a map holding only the key
	        // r; with both headers missing, setAdTrackParams is not called.
	        if (!trackingMap.isEmpty())
	            adTrackParams.setAdTrackParams(trackingMap);
	    }
	 }
}
