package com.garrotor.advert.adattribution;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;

import com.garrotor.advert.internal.HttpRequestHelper;
import com.garrotor.advert.internal.Logger;
import com.garrotor.advert.internal.Utils;
import com.garrotor.advert.internal.WakeLockManager;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.MalformedJsonException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Fetches regions and/or beacons for a location from the server in the background.
 *
 */
class FetchRegionsTask extends AsyncTask<String, Void, List<Object>> {
	private final static String WAYPOINTS_URL_SETTING = "advert_waypoints_url";
	
	// Notified with the fetched regions and beacons, or with the error
	private final GetRegionsCallback callback;
	private final Context context;
	private final Location location;
	private final int wakeLockId;
	// Used to notify the caller if there was a problem fetching waypoints
	private Exception error;
	
	public FetchRegionsTask(final Context context, final Location location, final GetRegionsCallback callback, final int wakeLockId) {
		this.context = context;
		// Only the fuzzed location is kept, so the request never sees the exact position.
		this.location = Utils.getFuzzedLocation(location);
		this.callback = callback;
		this.wakeLockId = wakeLockId;
	}
	
	/**
	 * Creates a new customizable request to fetch regions and beacons.
	 * @return A new request for getting regions.
	 */
	private GeofenceGetRegionsRequest buildRequest() {
		final GeofenceGetRegionsRequest req = new GeofenceGetRegionsRequest();
		req.init(context, location);
		return req;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Every path through deliverResult releases this lock, whether the task completed or was
		// cancelled.
		WakeLockManager.instance().addNewLockedTask(wakeLockId);
	}
	
	@Override
	protected List<Object> doInBackground(final String... params) {
		return fetchRegions(params);
	}
	
	/**
	 * Fetches near by regions for a given location (if any), parses the result, and updates the local DB with them.
	 * This is run in a background thread.
	 * @param params Not used
	 * @return The list of regions fetched, or null on failure.
	 */
	protected List<Object> fetchRegions(final String... params) {
		List<Object> result = null;
		
		// set up an HTTP connection for the request
		GeofenceGetRegionsRequest request = buildRequest();
		HttpURLConnection connection = null;
		try {
			connection = request.openConnection(Utils.getResString(context, WAYPOINTS_URL_SETTING), context);
		} catch (final IOException e) {
			error = e;
		}
		
		RegionsResponseHandler requestHandler = null;
		// A failed connection skips the request. Handler callbacks and parseResponse can also set
		// error on the background thread.
		if (error == null) {
			requestHandler = new RegionsResponseHandler();
			final HttpRequestHelper requestRunner = new HttpRequestHelper(requestHandler, connection);
			
			// execute the HTTP request
			try {
				requestRunner.doRequest();
			} catch (final Exception e) {
				error = e;
			}
		}
		
		// if fetching waypoints from the server was successful, pass them to the DB 
		if (requestHandler != null && error == null && !isCancelled()) {
			result = requestHandler.getRegions();
			// update DB with new regions / beacons
			final GeofenceDatabase db = GeofenceDatabase.getInstance(context);
			// An empty waypoints array reaches the DB as an empty list.
			db.saveRegions(result);
		}
		
		return result;
	}
	
	/**
	 * Converts a stream to a list of regions and beacons. This is run in a background thread.
	 * 
	 * @param stream a stream from the server containing regions in a JSON format
	 * @return list of objects representing the regions (and/or) beacons
	 */
	protected List<Object> parseResponse(final InputStream stream) {
		JsonReader reader = null;
		// if the response format is correct, this will be a not-null list of waypoints returned by the server
		List<Object> result = null;

		try {
			reader = new JsonReader(new InputStreamReader(stream, "UTF-8"));
			reader.beginObject();

			while (reader.hasNext()) {
				// look for the "waypoints" nested array
				if (reader.nextName().equals("waypoints") && result == null) {
					result = parseWaypoints(reader);
				} else {
					reader.skipValue();
				}
			}

			reader.endObject();
		} catch (final Exception e) {
			error = e;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (final IOException e) {}
			}
		}
		
		// if we get here with null result, that means the array wasn't found and it could be a format issue
		if (result == null) {
			error = new MalformedJsonException("missing waypoints array");
		}
		return result;
	}
	
	// Parses JSON or error thrown
	private List<Object> parseWaypoints(final JsonReader reader) throws IOException {
		final List<Object> result = new ArrayList<Object>();
		
		reader.beginArray();

		while (reader.hasNext()) {
			result.add(parseWaypoint(reader));
		}

		reader.endArray();
		return result;
	}

	// Parses JSON or error thrown
	private Object parseWaypoint(final JsonReader reader) throws IOException {
		// map to the fields inside a waypoint
		String identifier = null;
		String name = null;
		String guid = null;
		int major = 0;
		int minor = 0;
		double latitude = 0.0;
		double longitude = 0.0;
		float radius = 0.0f;
		int segmentId = 0;
		int priority = 0;
		String rssi = null;
		
		reader.beginObject();
		
		while (reader.hasNext()) {
			final String fieldName = reader.nextName();

			if (fieldName.equals("id")) {
				identifier = reader.nextString();
			} else if (fieldName.equals("name") && reader.peek() != JsonToken.NULL) {
				name = reader.nextString();
			} else if (fieldName.equals("guid") && reader.peek() != JsonToken.NULL) {
				guid = reader.nextString();
			} else if (fieldName.equals("major")) {
				major = reader.nextInt();
			} else if (fieldName.equals("minor")) {
				minor = reader.nextInt();
			} else if (fieldName.equals("latitude")) {
				latitude = reader.nextDouble();
			} else if (fieldName.equals("longitude")) {
				longitude = reader.nextDouble();
			} else if (fieldName.equals("radius")) {
				// Radius is narrowed to float, so precision beyond float range is lost.
				radius = (float)reader.nextDouble();
			} else if (fieldName.equals("segment_id")) {
				segmentId = reader.nextInt();
			} else if (fieldName.equals("priority")) {
				priority = reader.nextInt();
			} else if (fieldName.equals("rssi")) {
				rssi = reader.nextString();
			} else {
				reader.skipValue();
			}
		}

		reader.endObject();
		
		// a waypoint without guid and rssi is a plain geofence region, otherwise a beacon
		return guid == null && rssi == null ? 
				new GeofenceRegion(identifier, name, latitude, longitude, radius, segmentId, priority) :
				new BeaconRegion(identifier, name, guid, major, minor, rssi, latitude, longitude, radius, segmentId, priority);
	}

	@Override
	protected void onPostExecute(final List<Object> result) {
		deliverResult(result);
	}
	
	@Override
	protected void onCancelled(final List<Object> result) {
		// Delivering on cancel too keeps the wake lock from being held after a cancelled fetch.
		// The callback is not invoked in that case.
		deliverResult(result);
	}
	
	protected void deliverResult(final List<Object> result) {
		super.onPostExecute(result);
		
		if (isCancelled()) {
			Logger.logDebug("GetRegionsAndBeaconsTask canceled");
		} else {
			if (error != null) {
				Logger.logDebug("GetRegionsAndBeaconsTask failed", error);
				callback.onFailure(error);
			} else {
				Logger.logDebug("GetRegionsAndBeaconsTask success");
				callback.onSuccess(result);
			}
		}
		
		WakeLockManager.instance().releaseLock(wakeLockId);
	}
	
	/**
	 * The callbacks write the outer task's error field, which deliverResult checks later.
	 */
	private class RegionsResponseHandler implements HttpRequestHelper.HttpRequestHandler {
		private List<Object> regions;
		
		public List<Object> getRegions() {
			return regions;
		}
		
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

		public void onResponseSuccessful(final URLConnection connection) {
			try {
				regions = parseResponse(connection.getInputStream());
			} catch (final Exception e) {
				// report failures while reading the response rather than crash
				error = e;
			}
		}
	}
}
