package com.solrora.PayMeterLib;

import org.json.JSONObject;

/*******************************************************
 * 
 * Interface for agents to implement in order to receive authorization
 * messages from the paymeter libraries
 * 
 * 
 * 
 *******************************************************/

public interface PayMeterDelegate{

	/**
	 * Returns an authorization for the current session.
	 * @param  object PayMeterAgent passes as input a PayMeterAgent for the current session.
	 * @param  object JSON object for the message received from the server. 
	 */
	public abstract void payMeterContentAuthorized(PayMeterAgent delegate, JSONObject dict);

	/**
	 * Returns a login required for the current session.
	 * @param  object PayMeterAgent passes as input a PayMeterAgent for the current session.
	 * @param  object JSON object for the message received from the server. 
	 */
	public abstract void payMeterRequiresLogin(PayMeterAgent delegate, JSONObject dict);

	
	/**
	 * Returns failure to receive a response for the current session.
	 * @param  object PayMeterAgent passes as input a PayMeterAgent for the current session.
	 * @param  PMErr error derived from the PayMeter Libraries
	 */
	public abstract void payMeterFailed(PayMeterAgent delegate, PMErr reason);
	
	/**
	 * Returns a warning response for the current session.
	 * @param  object PayMeterAgent passes as input a PayMeterAgent for the current session.
	 * @param  object JSON object for the message received from the server. 
	 */
	public abstract void payMeterWarning(PayMeterAgent delegate, JSONObject dict);
	
	/**
	 * Returns a login success for the current session.
	 * @param  object PayMeterAgent passes as input a PayMeterAgent for the current session.
	 * @param  object JSON object for the message received from the server. 
	 */
	
	public abstract void payMeterLoginSuccess(PayMeterAgent delegate, JSONObject dict);

	/**
	 * Returns a successfull offline authorization
	 */	
	public abstract void payMeterOffLineAccessAuthorized(String contentId);
	
	
	/**
	 * Returns a login failure for the current session.
	 * @param  object PayMeterAgent passes as input a PayMeterAgent for the current session.
	 * @param  PMErr error derived from the PayMeter Libraries
	 */
	public abstract void payMeterLoginFailed(PayMeterAgent delegate, PMErr reason);

}
