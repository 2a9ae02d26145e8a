package com.solrora.PayMeterLib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/*******************************************************
 * PayMeter for Android  SDK v1.3                                           
 * Provides entry point to the PayMeter libraries and 
 * implementation of Authorize and Login methods
 *******************************************************
 */

 public class PayMeter{

	protected static final String SESSION_ID = "sessionId";
	protected static final String CONTENT_ID = "contentId";
	protected static final String REFERRER = "referrer";
	protected static final String USER_ID = "userId";
	protected static final String CLIENT_INFO = "clientInfo";
	protected static final String SESSION_IDENTIFIER = "sessionIdentifier";
	protected static final String STATUS_MSG = "statusMsg";
	protected static final String SUBSCRIBER_INFO = "subscriberInfo";
	protected static final String charset = "UTF-8";
	protected static final String USER_IDENTIFIER = "iD";
	protected static final String USERNAME = "userName";

	protected static final String PAY_METER = "PayMeter";
	protected String sessionID_;
	protected String userID_;
	protected JSONObject subscriberInfo_;
	protected String clientInfo_;
	protected Context appContext_;

	/**
	 * Value is in milliseconds. URLRequest applies it separately as the connect timeout and the
	 * read timeout.
	 */
	public static final int PMTIMEOUT = 10000;

	private static final String TAG = "PayMeter";

	//Create a default PayMeter Session

	/*******************************************************
	 * Constructor for PayMeter Class   
	 * A new session is created for a content             
	 * 
	 * @ param  Application Context
	 * @ param  sessionID: information of the user session 
	 * @ param  userID: identifier of the user
	 * @ param  Meaningful Client Information  to log via PayMeter
	 * 
	 *******************************************************/
	public PayMeter(Context appContext, String sessionID, String userID, String clientInfo) throws NullPointerException {
		// A null session or user ID becomes "", so the getters never return null.
		if (sessionID == null) {
			sessionID_ = "";
		} else {
			sessionID_ = sessionID;
		}

		if (userID == null) {
			userID_ = "";
		} else {
			userID_ = userID;
		}

		// A null or empty clientInfo falls back to "PayMeter".
		if (clientInfo == null || clientInfo.equals("")) {
			clientInfo_ = PAY_METER;
		} else {
			clientInfo_ = clientInfo;
		}

		subscriberInfo_ = null;

		// This is checked after the other fields are set. isOnline() needs the context, so a
		// missing context fails here instead of on the first request.
		if (appContext == null) {
			throw new NullPointerException("Application Context undefined");
		} else {
			appContext_ = appContext;
		}

		// This sets a process-wide system property, so on old releases it affects every HTTP
		// connection in the app, not just PayMeter's.
		disableConnectionReuseIfNecessary();

	}



	/*******************************************************
	 * Returns session ID for this PayMeter                                
	 *******************************************************/

	public synchronized String getSessionID() {
		return sessionID_;
	}



	/*******************************************************
	 * Returns user ID for this PayMeter                   
	 *******************************************************/
	public synchronized String getUserID() {
		return userID_;
	}



	/*******************************************************
	 * Returns subscriber info dictionary                  
	 *******************************************************/

	public synchronized JSONObject getSubscriberInfo() {
		// Returns a copy made by re-parsing the JSON text, so callers cannot change the stored
		// info. Returns null when there is no info yet.
		JSONObject ret = null;

		if (subscriberInfo_ != null) {
			try {
				ret = new JSONObject(subscriberInfo_.toString());
			}  catch (JSONException ignored) {}
		}

		return ret;
	}


	/*******************************************************
	 * Returns username for the subscriber                    
	 *******************************************************/
	public String getUsername() {
		// Returns "" when there is no subscriber info or it has no userName.
		String ret = "";

		JSONObject u = getSubscriberInfo();
		if (u != null) {
			try {
				ret = u.getString(USERNAME);
			}  catch (JSONException ignored) {}
		}
		return ret;
	}


	/*******************************************************
	 * Returns the clientInfo string    
	 *******************************************************/
	public String getClientInfo() {
		return clientInfo_;
	}


	/*******************************************************
	 * Returns the Referrer string    
	 *******************************************************/
	public static String getReferrer() {
		// Sent as the "referrer" body field. It identifies the SDK, the OS release and the device.
		String referrer = "PayMeter SDK v1.3 Android " + android.os.Build.VERSION.RELEASE + " " +
				android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;
		return referrer;
	}



	/*******************************************************
	 * Starts the authorization process to authorize the access to the content via the paymeter API.    
	 * The initializer receives three parameters
	 * 
	 * @ param  contentId: identifier of the content 
	 * @ param  url:  API url of the content
	 * @ param  delegate: The agent who must be notified after the authorization response comes back    
	 * @ returns  a PayMeterAgent and starts an async task that
	 * retrieves the authorization status of the agent, called PayMeterDelegate.   
	 * 
	 *******************************************************/
	public PayMeterAgent authorizeContent(String contentID, String aURL, 
			PayMeterDelegate delegate) {
		// On every failure path the delegate gets a null agent. Input and offline failures are
		// reported synchronously, before this method returns null. The delegate must be non-null.
		PayMeterAgent agent = null;

		if (contentID != null && !contentID.equals("")) {
			if (aURL != null && !aURL.equals("")) {
				// The network is checked before the URL is parsed, so a bad URL while offline
				// reports PMErrNetworkUnavailable.
				if(!isOnline()){
					delegate.payMeterFailed(agent, PMErr.PMErrNetworkUnavailable);
				} else{
					try {
						URLRequest theRequest = new URLRequest(aURL);
						// Capacity 5 matches the five keys that can be put.
						HashMap<String, String> bodyParams = new HashMap<String, String>(5);
						bodyParams.put(SESSION_ID, getSessionID());
						bodyParams.put(CONTENT_ID, contentID);
						bodyParams.put(REFERRER, getReferrer());
						if (userID_ != null) bodyParams.put(USER_ID, getUserID());
						if (clientInfo_ != null) bodyParams.put(CLIENT_INFO, getClientInfo());
						theRequest.setPostBody(bodyParams, charset);

						// The agent starts its background request at once; results arrive through
						// the delegate. As an AsyncTask it must be created on the UI thread.
						agent = agentForRequest(theRequest, delegate, PMAgentType.PMAgent_Authorize);
					} catch (MalformedURLException e) {
						delegate.payMeterFailed(agent, PMErr.PMErrBadURL);
					} catch (OutOfMemoryError e) {
						delegate.payMeterFailed(agent, PMErr.PMErrOutOfMemory);
					}
				}
			} else {
				delegate.payMeterFailed(agent, PMErr.PMErrBadURL);
			}
		} else {
			delegate.payMeterFailed(agent, PMErr.PMErrContentNotSpecified);
		}

		return agent;
	}

	/**
	 * Method to login the user into publisher site
	 * The initializer recives four parameters
	 *       username: username to login into publisher site
	 *       password: password to login into publisher site
	 *       aURL: API URL to login into publisher site
	 *       delegate: the agent that will be notified after the 
	 *       		paymeter reponse comes back
	 *       It will return a payMeterAgent and start an async
	 *       task that retrieves the login status of the agent and called
	 *       PayMeterDelegate
	 *       
	 *       @return A PayMeterAgent
	 */

	public PayMeterAgent login(String username, String password, String aURL, PayMeterDelegate delegate) {
		PayMeterAgent agent = null;

		if (aURL != null && !aURL.equals("")) {
			Log.i(TAG, "Login");

			try {
				if(!isOnline()){
					delegate.payMeterFailed(agent, PMErr.PMErrNetworkUnavailable);
				} else {
					aURL = String.format(aURL.replace("%@", "%s"), URLEncoder.encode(username, charset));

					URLRequest theRequest = new URLRequest(aURL);
					// NO_WRAP keeps a line break out of the header value. For example, "a:b"
					// encodes to "YTpi", giving "Basic YTpi".
					byte[] authBytes = Base64.encode(String.format("%s:%s", username, password).getBytes(charset), Base64.NO_WRAP);
					String header = String.format("Basic %s", new String(authBytes));
					theRequest.setRequestProperty("Authorization", header);

					agent = agentForRequest(theRequest, delegate, PMAgentType.PMAgent_Login);
				}

			} catch (MalformedURLException e) {
				delegate.payMeterFailed(agent, PMErr.PMErrBadURL);
			} catch (IOException e) {
				// Here IOException comes from URLEncoder.encode or getBytes with an unsupported
				// charset name.
				delegate.payMeterFailed(agent, PMErr.PMErrBadRequest);
			} catch (OutOfMemoryError e) {
				delegate.payMeterFailed(agent, PMErr.PMErrOutOfMemory);
			}
		} else {
			delegate.payMeterFailed(agent, PMErr.PMErrBadURL);
		}

		return agent;
	}

	/**
	 * Only non-empty values are taken, so a response without sessionIdentifier keeps the old
	 * session. User ID and subscriber info are replaced together, and only when subscriberInfo has
	 * a non-empty "iD". dict must be non-null.
	 */
	public void updateWithResponse(JSONObject dict) {
		String newSessionID = dict.optString(SESSION_IDENTIFIER);

		JSONObject newSubscriberInfo = dict.optJSONObject(SUBSCRIBER_INFO);

		String newUserID = null;
		if (newSubscriberInfo != null) {
			newUserID = newSubscriberInfo.optString(USER_IDENTIFIER);
		}

		// The outer test skips locking when nothing would change. The inner tests repeat it so
		// each field is updated on its own condition.
		if ((newSessionID != null && newSessionID.length() > 0) || 
				(newSubscriberInfo != null && newUserID != null && newUserID.length() > 0)) {
			synchronized (this) {
				if (newSessionID != null && newSessionID.length() > 0) {
					sessionID_ = newSessionID;
				}
				if (newSubscriberInfo != null && newUserID != null && newUserID.length() > 0) {
					userID_ = newUserID;
					subscriberInfo_ = newSubscriberInfo;
				}
			}	
		}

	}

	/**
	 * Any exception while creating or starting the agent is reported as PMErrAgentNotCreated, with
	 * a null agent, and null is returned.
	 */
	private PayMeterAgent agentForRequest(URLRequest theRequest, PayMeterDelegate delegate, PMAgentType type) {
		PayMeterAgent agent = null;

		try {
			agent = new PayMeterAgent(theRequest, delegate, this, type);        
		} catch (Exception agentFailure) {
			delegate.payMeterFailed(agent, PMErr.PMErrAgentNotCreated);
		} 

		return agent;
	}


	/*******************************************************
	 *Returns TRUE if the type of connection is available, false otherwise. 
	 *
	 *******************************************************/

	public boolean isOnline() { 

		// getActiveNetworkInfo needs the ACCESS_NETWORK_STATE permission. It returns null when
		// there is no default network.
		ConnectivityManager cm = (ConnectivityManager) appContext_.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo netInfo = cm.getActiveNetworkInfo();

		if(netInfo == null){

			return false;
		}
		else{          

			return netInfo.isAvailable();
		}

	}

	private void disableConnectionReuseIfNecessary() {
		// disable HTTP keep-alive on releases before Froyo
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.FROYO) {
			System.setProperty("http.keepAlive", "false");
		}
	}	


}
