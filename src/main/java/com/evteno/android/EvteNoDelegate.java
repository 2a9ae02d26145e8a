package com.evteno.android;

import com.garrotor.droid.journalcourier.R;

/**
 * Apps extend this to supply the API key and zone ID and to receive tick and lightbox callbacks.
 * The two test flags only change which URL getAPIURL and getMeterURL return.
 */
public abstract class EvteNoDelegate {

	// This is the specific apiKey provided for your Android application.
	public abstract String getAPIKey();
	
	// This is the zoneID for your publication.
	public abstract String getZoneID();
	//
	public abstract boolean tickPreCheck(String zoneID); 		// this is the precheck before tick succeeds. Example: verify user credentials.

	/**
	 * Receives the zone ID and the raw tick response. tickFailed gets the same pair, and tickError
	 * also gets the exception.
	 */
	public abstract void tickSucceeded(String zoneID, String tickResponse);

	public abstract void tickFailed(String zoneID, String tickResponse);

	public abstract void tickError(String zoneID, String tickResponse,
			EvteNoException exception);
					// this method will get triggered if there is an exception thrown inside the Tick code.

	public abstract boolean shouldPresentLightbox();

	public abstract void willPresentLightbox();

	public abstract void didPresentLightbox();

	private static final String TEST_API_URL = "https://mobile-dev.ppjol.com";

	private static final String TEST_METER_URL = "http://mobile-dev.ppjol.com/hecate";

	private boolean apiTestMode = false;

	private boolean meterTestMode = false;

	/**
	 * Returns the API URL depending on test mode
	 */
	public String getAPIURL() {
		// With apiTestMode off, the URL comes from the evteno_api_url setting, so the fixed test
		// URL is used only while the flag is set.
		return apiTestMode ? TEST_API_URL : EvteNo.getInstance().getSetting(R.string.evteno_api_url);
	}

	/**
	 * Returns the meter URL depending on test mode
	 */
	public String getMeterURL() {
		// Works like getAPIURL but reads meterTestMode, so the API and the meter can each point at
		// a different endpoint.
		return meterTestMode ? TEST_METER_URL : EvteNo.getInstance().getSetting(R.string.evteno_meter_url);
	}

	/**
	 * Returns a boolean indicating whether or not Press+'s test meter is enabled
     * To enable or disable call setMeterTestMode(boolean)
	 * 
	 * @return boolean indicating if Press+'s test meter is enabled (or disable)
	 */
	public boolean isMeterTestMode() {
		return meterTestMode;
	}

	/**
	 * Enables or disables Press+'s test meter.
	 * 
	 * @param meterTestMode
	 *            boolean indicating whether or not Press+'s test meter is enabled (or disabled)
	 */
	public void setMeterTestMode(boolean meterTestMode) {
		this.meterTestMode = meterTestMode;
	}

	/**
	 * Returns a boolean indicating whether or not the Press+ request is using
	 * the test endpoint
	 */
	public boolean isApiTestMode() {
		return apiTestMode;
	}

	/**
	 * Enables or disables the Press+ request from using the test endpoint.
	 * 
	 * @param apiTestMode
	 *            boolean indicating whether or not the test endpoint is used
	 */
	public void setApiTestMode(boolean apiTestMode) {
		this.apiTestMode = apiTestMode;
	}

}
