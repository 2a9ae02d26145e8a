package com.garrotor.advert.adattribution;

import java.util.List;

/**
 * Interface for receiving the results of fetching regions and beacons.
 */
interface GetRegionsCallback {
	
	/**
	 * Invoked on success - the regions and beacons are passed to the result parameter.
	 * 
	 * @param result The regions and beacons (or null) returned from the server for the specified location.
	 */
	void onSuccess(List<Object> result);
	
	/**
	 * Invoked on failure - the exception is passed to the error parameter
	 * 
	 * @param error The reason for failure.
	 */
	void onFailure(Exception error);
}
