/*
 * Fetches a URL with a GET request and parses the body as a JSON object. This runs either on the
 * caller's thread or on a new thread, which then passes the result to one TaMeteredPaywall
 * singleton method picked by the callback type given at construction. Any failure yields null
 * rather than an exception, and that null is what the receiving paywall method gets.
 */
package com.quadevia.paywall;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.json.JSONException;
import org.json.JSONObject;

public class TaMeteredPaywallHttpRequest {
	InputStream inputStream = null;
	String result = "";
	BasicHttpContext httpContext = new BasicHttpContext();
	
	
	/**
	 * These codes select which paywall method the asynchronous path calls; with a callback value
	 * outside 0 to 3, the result is fetched but passed to no method.
	 */
	public final static int		CALLBACK_TYPE_RXCONFIG 			= 0;
	public final static int		CALLBACK_TYPE_VALIDATION		= 1;
	public final static int		CALLBACK_TYPE_VALIDATION_JSON 	= 2;
	public final static int		CALLBACK_TYPE_LOGOUT			= 3;
	
	int callback = -1;
	
	boolean debugMode = false;
	public TaMeteredPaywallHttpRequest(int callbackNum)
	{
		httpContext = new BasicHttpContext();
		callback = callbackNum;
		// Read once here, so later debug-mode changes on the paywall do not reach this instance.
		debugMode = TaMeteredPaywall.getInstance().getDebugMode();
	}

	/**
	 * Blocks the calling thread for the whole network round trip.
	 */
	public JSONObject getJSONSynchronouslyFromUrl(String url)
	{
		debugLog("TAPaywallDebug getJSONSynchronouslyFromUrl reached url="+url);
		JSONObject jObj = getJSONFromUrl(url);
		
		return jObj;
	}
	
	public void getJSONAsynchronouslyFromUrl(final String url)
	{
		debugLog("TAPaywallDebug getJSONAsynchronouslyFromUrl reached url="+url);
		// Each call starts its own thread, so the paywall receive methods run on that thread
		// rather than the caller's.
		Thread t = new Thread()
		{
			public void run()
			{
				debugLog("TAPaywallDebug getJSONAsynchronouslyFromUrl thread firing");
				JSONObject result = getJSONFromUrl(url);
				
				// hand the result to the paywall according to the request type
				switch (callback)
				{
					case CALLBACK_TYPE_RXCONFIG:
					{
						debugLog("TAPaywallDebug TaMeteredPaywallHttpRequest calling ta_receiveConfigJSON");
						TaMeteredPaywall.getInstance().ta_receiveConfigJSON(result);
					}
					break;
					case CALLBACK_TYPE_VALIDATION:
					{
						try {
							debugLog("TAPaywallDebug CALLBACK_TYPE_VALIDATION result=" + (result == null ? "null" : result.toString()));
							TaMeteredPaywall.getInstance().ta_receiveValidation(result);
						} catch (JSONException e) { e.printStackTrace(); }
					}
					break;
					case CALLBACK_TYPE_VALIDATION_JSON:
					{
						TaMeteredPaywall.getInstance().ta_receiveUserValidationJSON(result);
					}
					break;
					case CALLBACK_TYPE_LOGOUT:
					{
						try {
							TaMeteredPaywall.getInstance().ta_receiveLogoutConfirmation(result);
						} catch (JSONException e) { e.printStackTrace(); }
					}
					break;
				}
			}
		};
		t.start();
	}

    private JSONObject getJSONFromUrl(String urlString)
    {
		debugLog("TAPaywallDebug getJSONFromUrl reached url="+urlString);
		JSONObject jObj = null;

        try
        {
			debugLog("TAPaywallDebug getJSONFromUrl 1");
			HttpGet httpGet = new HttpGet(urlString);
			debugLog("TAPaywallDebug getJSONFromUrl 1.1");
			HttpClient httpClient = new DefaultHttpClient();
			debugLog("TAPaywallDebug getJSONFromUrl 1.2");
			// The same context object is used for every request this instance makes, while a new
			// client is built for each request.
			HttpResponse response = httpClient.execute(httpGet, httpContext);
			debugLog("TAPaywallDebug getJSONFromUrl 1.3");

			debugLog("TAPaywallDebug getJSONFromUrl 2");
			HttpEntity httpEntity = response.getEntity();
			InputStream inputStream = httpEntity.getContent();

			// build the string to store the result
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream), 16384);
			StringBuilder sb = new StringBuilder();

			String line = null;
			debugLog("TAPaywallDebug getJSONFromUrl 3");
			// readLine drops line terminators, so lines are joined with nothing between them; for
			// JSON, those newlines are only whitespace.
			while ((line = reader.readLine()) != null)
			{
				sb.append(line);
			}
			inputStream.close();

			httpEntity.consumeContent();

			// convert to a string
			String result = sb.toString();
			debugLog("TAPaywallDebug getJSONFromUrl result="+result);
			// The HTTP status is not examined, so any body is parsed; text that is not a single
			// JSON object throws and ends as null below.
			jObj = new JSONObject(result);
        }
        catch (Exception e)
        {
        	e.printStackTrace();
			debugLog("TAPaywallDebug getJSONFromUrl 4");
			jObj = null;
        }

		debugLog("TAPaywallDebug getJSONFromUrl returning "+(jObj == null ? "null" : jObj.toString()));
		return jObj;
    }
    
    private void debugLog(String m)
    {
    	// Nothing is logged unless debug mode was on at construction; the tag is "D".
    	if (debugMode && m != null)
    	{
    		Log.d("D", m);
    	}
    }
    
}
