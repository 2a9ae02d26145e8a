package com.solrora.PayMeterLib;

// used to determine the type of action a PayMeterAgent is performing
public enum PMAgentType {
	/**
	 * Authorize sends a JSON POST body. Login sends Basic credentials with no body.
	 */
	PMAgent_Authorize,
	PMAgent_Login
}
