/*
 * Decides when to ask the ad SDK to show its location-settings dialog and reports the user's
 * answer. handleLocation goes ahead only if more than a day has passed since the stored last-shown
 * time. That time is stored only when the SDK says a settings request was made.
 * handleActivityResult reports accept or deny to the CAPI for one request code.
 */
package com.garrotor.droid.journalcourier.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.garrotor.advert.VerveAdSDK;
import com.garrotor.advert.location.LocationDialogCallback;
import com.garrotor.droid.journalcourier.managers.PageviewHandler;
import com.garrotor.droid.journalcourier.managers.SettingsManager;
import com.garrotor.droid.journalcourier.v2.VerveApplication;

public class LocationDialogHandler {

	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms.
	 */
	private static final long DAY_MILLISECONDS = 1000 * 60 * 60 * 24;
	private static final int SETTINGS_RESULT_CODE = 909090;
	private EventLogger eventLogger; 
	
	public LocationDialogHandler(){
		eventLogger = VerveApplication.getInstance().getEventLogger();
	}
	
	public void handleLocation(Context context){
		// Show the location dialog at most once a day
		if(SettingsManager.getInstance().getLocationDialogLastShown() + DAY_MILLISECONDS <  System.currentTimeMillis()){
			
			eventLogger.logDebugOther("LocationDialogHandler-handleLocation", "Time criteria passed for location dialog!");
			LocationDialogCallback callback = new LocationDialogCallback() {
				
				@Override
				public void locationDialogResult(com.garrotor.advert.location.LocationDialogHandler.LocationDialogResult locationDialogResult) {
					switch(locationDialogResult){
					// Only this result updates the time, so after an error or any other result the
					// next call may try again at once.
					case SETTINGS_REQUEST_MADE:
						SettingsManager.getInstance().setLocationDialogLastShown(System.currentTimeMillis());
						eventLogger.logDebugOther("LocationDialogHandler-handleLocation", "Location dialog was shown!");
						break;
					case SETTINGS_ERROR:
						eventLogger.logDebugOther("LocationDialogHandler-handleLocation", "Location Settings Dialog: ERROR!");
						break;
					default:
						break;
					}
				}
			};
			
			VerveAdSDK.instance().showLocationDialog(context, callback);
		}
	}
	
	public void handleActivityResult(int requestCode, int resultCode, Intent data){
		// Results with any other request code are ignored, as are result codes other than OK and
		// CANCELED.
		if(requestCode == SETTINGS_RESULT_CODE){
			switch(resultCode){
				case Activity.RESULT_OK:
					eventLogger.logDebugOther("LocationDialogHandler-handleActivityResult", "User accepted settings change!");
					VerveApplication.getInstance().getCAPI().reportLocationDialog(PageviewHandler.AllowLocationAction.ALLOW_LOCATION);
					break;
				case Activity.RESULT_CANCELED:
					eventLogger.logDebugOther("LocationDialogHandler-handleActivityResult", "User denied settings change!");
					VerveApplication.getInstance().getCAPI().reportLocationDialog(PageviewHandler.AllowLocationAction.DISALLOW_LOCATION);
					break;
				default:
					break;
			}
		}
	}
	
}
