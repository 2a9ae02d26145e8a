/*
 * Reads every stored monitoring event from GeofenceDatabase, wraps them in one JSON object under
 * "monitorevents", and posts it through GeofencePostEventsRequest and HttpRequestHelper on a
 * background thread. The error field is shared with the inner EventsRequestHandler, whose
 * callbacks record request failures into it. After the request, the events that were read are
 * deleted only when error is still null and the task was not cancelled. A wake lock is added in
 * onPreExecute and released in onPostExecute.
 */
package com.garrotor.advert.adattribution;

import android.content.Context;
import android.os.AsyncTask;

import com.garrotor.advert.internal.ConnectionHelper;
import com.garrotor.advert.internal.HttpRequestHelper;
import com.garrotor.advert.internal.Logger;
import com.garrotor.advert.internal.Utils;
import com.garrotor.advert.internal.WakeLockManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports stored monitoring events to the server in the background.
 *
 */
class PostEventsTask extends AsyncTask<Void, Void, Void> {
	private static final String EVENTS_URL_SETTING = "advert_events_url";
	private final Context context;
	private final int wakeLockId;
	/**
	 * Set either by the request runner throwing or by EventsRequestHandler callbacks. Any non-null
	 * value keeps the events stored for a later run.
	 */
	private Throwable error;

	public PostEventsTask(final Context context, final int wakeLockId) {
		this.context = context;
		this.wakeLockId = wakeLockId;
	}
	
	private GeofencePostEventsRequest buildRequest(final String strEventsJson) {
		final GeofencePostEventsRequest req = new GeofencePostEventsRequest();
		req.init(context, strEventsJson);
		return req;
	}
		
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		WakeLockManager.instance().addNewLockedTask(wakeLockId);
	}
	
	@Override
	protected Void doInBackground(final Void... params) {
		return postEvents(params);
	}
	
	protected Void postEvents(final Void... params) {
		// read stored events
		final GeofenceDatabase db = GeofenceDatabase.getInstance(context);
		// Only the keys of this map are later passed to deleteEvents, so only the events read here
		// are removed.
		LinkedHashMap<Integer, JSONObject> events = db.getEvents();
		
		if (events.size() == 0) {
			Logger.logDebug("PostEventsTask - nothing to report");
		} else {
			// report the events to the server and remove them from the DB on success
			
			// build a json array out of all the stored events
			final JSONObject jsonEvents = new JSONObject();			
			final JSONArray jsonGeofenceEvents = new JSONArray();
			
			// Iterates in the LinkedHashMap's order, so the array keeps the order in which the map
			// holds the events.
			for (Map.Entry<Integer, JSONObject> entry: events.entrySet()) {
				jsonGeofenceEvents.put(entry.getValue());
			}
			
			try {
				// For example, two stored events give {"monitorevents":[{...},{...}]} as the
				// request body.
				jsonEvents.put("monitorevents", jsonGeofenceEvents);
			}
			catch (final JSONException e) {}
			
			final GeofencePostEventsRequest request = buildRequest(jsonEvents.toString());
			HttpURLConnection connection = null;
			
			// Opens a connection to the URL read from the string resource named by
			// EVENTS_URL_SETTING, using default ConnectionParams.
			try {
				connection = request.openConnection(Utils.getResString(context, EVENTS_URL_SETTING), new ConnectionHelper.ConnectionParams(), context);
			} catch (final IOException e) {
				Logger.logDebug("PostEventsTask error: " + e.getMessage());
			}
			
			// HttpRequestHelper reports the outcome through this handler, whose callbacks write
			// into this task's error field.
			final EventsRequestHandler requestHandler = new EventsRequestHandler();
			final HttpRequestHelper requestRunner = new HttpRequestHelper(requestHandler, connection);
			
			// execute HTTP request
			try {
				requestRunner.doRequest();
			} catch (final Exception e) {
				error = e;
			}
			
			// Example: events with ids 4, 7 and 9 are sent with no error, so deleteEvents receives
			// [4, 7, 9]. On any error or cancellation, all three stay stored for the next run.
			if (error == null && !isCancelled()) {
				final Set<Integer> set = events.keySet();
				final Integer[] ids = set.toArray(new Integer[set.size()]);
				db.deleteEvents(ids);
			} else {
				Logger.logDebug("PostEventsTask error, reporting events to server failed (" + (error != null ? error.toString() : null) + ")");
			}
		}
		
		return null;
	}
	
	private class EventsRequestHandler implements HttpRequestHelper.HttpRequestHandler {
		public void onCanceled(final Exception e) {
			error = e;
		}

		public void onInvalidRequest(final URLConnection conn, final Exception e) {
			error = e;
		}			
		
		@Override
		public void onBadResponse(final URLConnection conn, final Exception e) {
			error = e;
		}
		
		/**
		 * No body processing is needed; leaving error null is what allows the stored events to be
		 * deleted.
		 */
		public void onResponseSuccessful(final URLConnection connection) {}
	}
	
	@Override
	protected void onPostExecute(final Void result) {
		releaseWakeLock(result);
	}

	/**
	 * Releases the wake lock id registered in onPreExecute; result is always null.
	 */
	protected void releaseWakeLock(final Void result) {
		WakeLockManager.instance().releaseLock(wakeLockId);
	}
}
