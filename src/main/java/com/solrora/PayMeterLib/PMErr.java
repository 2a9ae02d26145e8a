/*
 * Lists every status a PayMeter request can end with, each paired with a readable message. PMNoErr
 * is the success value an agent starts with; the agent replaces it after HTTP status checks, I/O
 * failures, cancellation or response validation. Delegates then receive the value through
 * payMeterFailed or payMeterLoginFailed.
 */
package com.solrora.PayMeterLib;

public enum PMErr {
	PMNoErr ("Success"),					
	PMErrAgentNotCreated("PayMeterAgent not created"),
	PMErrContentNotSpecified("ContentID not specified"),
	PMErrHostUnavailable("Host unavailable"),
	PMErrNetworkUnavailable("Network unavailable"),
	PMErrBadURL("Bad PayMeter API URL"),
	PMErrBadRequest("Bad PayMeter URL request"),
	PMErrOutOfMemory("Out of memory"),
	PMErrBadResponse("Ill-formed response from server"),
	PMErrLoginFailed("Login failed"),
	PMErrConnectionFailed("Connection failure or timeout"),
	PMErrInsufficientSubsLevel("Insufficient subscriber level"),
	PMErrServiceFailure("PayMeter service failure"),
	PMErrOffline("Paymeter offline not supported with anonymous user"),	
	PMErrLoginCancelled("Login cancelled by user"),
	PMErrConnectionCancelled("Connection cancelled by user"),
	PMErrHTTPInformational("HTTP 1xx status"), 
	PMErrHTTPSuccessful("HTTP success"),
	PMErrHTTPTooManyRedirects("Too many HTTP redirects"),
	PMErrHTTPClientError("PayMeter 4xx client error"),
	PMErrHTTPLoginFailure("Username or password not found."), 
	PMErrHTTPServerError("PayMeter 5xx server failure");

	private final String message_;

	private PMErr(String msg) {
		message_ = msg;
	}

	@Override
	public String toString(){
		// Because toString is overridden, logging or string concatenation shows the message, such
		// as "Host unavailable", rather than the constant name; name() still gives the identifier.
		return message_;
	}
}
