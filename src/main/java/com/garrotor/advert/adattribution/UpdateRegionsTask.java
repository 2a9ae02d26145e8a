/*
 * Marks the region ids given to the constructor as monitored in GeofenceDatabase on a background
 * thread, then broadcasts "GEOFENCE_DB_UPDATED" from the main thread. A wake lock is added in
 * onPreExecute and released after the broadcast.
 */
package com.garrotor.advert.adattribution;

import android.content.Context;
import android.os.AsyncTask;

import com.garrotor.advert.internal.Logger;
import com.garrotor.advert.internal.WakeLockManager;

/**
 * Updates the monitored regions in the DB in a background thread and broadcasts the change afterwards.
 *
 */
class UpdateRegionsTask extends AsyncTask<String, Void, Void> {
	private final String[] regionIds;
	private final Context context;
	private final int wakeLockId;
	
	public UpdateRegionsTask(final Context context, final String[] regionIds, final int wakeLockId) {
		this.wakeLockId = wakeLockId;
		this.context = context;
		this.regionIds = regionIds;
	}
	
	@Override
	protected Void doInBackground(final String... params) {
		return updateRegionsInDb(params);
	}
	
	/**
	 * params is ignored; the ids always come from the constructor.
	 */
	protected Void updateRegionsInDb(final String... params) {
		final GeofenceDatabase db = GeofenceDatabase.getInstance(context);
		db.updateMonitoredRegions(regionIds);
		
		return null;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		WakeLockManager.instance().addNewLockedTask(wakeLockId);
	}
	
	@Override
	protected void onPostExecute(final Void result) {
		notifyUpdated(result);
	}
	
	protected void notifyUpdated(final Void result) {
		super.onPostExecute(result);
		
		// The broadcast and the wake lock release both run only when the task was not cancelled.
		if (isCancelled()) {
			Logger.logDebug("UpdateMonitoredRegionsInDbTask canceled");
		} else {
			//send the broadcast so that anyone listening can pick it up
			SupportServiceUtils.broadcastAction(context, "GEOFENCE_DB_UPDATED");
			
			// Releases the lock added in onPreExecute once listeners have been notified.
			WakeLockManager.instance().releaseLock(wakeLockId);
		}
	}
}
