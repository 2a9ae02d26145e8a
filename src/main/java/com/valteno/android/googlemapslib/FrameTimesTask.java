/*
 * Fetches the valid frame times for each comma-separated product on a background thread and
 * reports them to a listener on the main thread. The constructor builds the request URL and splits
 * the products. fetchFrameTimes downloads the JSON and maps each product to its list of time
 * strings. onPostExecute then calls the listener's complete or fail callback, unless the task was
 * cancelled.
 */
package com.valteno.android.googlemapslib;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class FrameTimesTask extends AsyncTask<Void, Void, HashMap<String, ArrayList<String>>> {
	
	private FrameTimesListener listener;

	private String[] frameSpecs;
	private String url;
	
	private boolean succeeded = true;
	/**
	 * Cleared by onCancelled so that neither listener callback fires after cancellation. It is
	 * also checked before parsing.
	 */
	private boolean active = true;
	
	@Override
	protected HashMap<String, ArrayList<String>> doInBackground(Void... params) {
		
		return fetchFrameTimes();
	}
	
	@Override
	protected void onPostExecute(HashMap<String, ArrayList<String>> inTimes) {
	    
		if (active) {
			
			if (succeeded) {
				
				listener.onFrameTimesTaskDidComplete(inTimes);
			}
			else {
				
				listener.onFrameTimesTaskDidFail();
			}
		}
	}

	public FrameTimesTask(FrameTimesListener inListener, String inJoinedParams) {
		
		listener = inListener;
		// Each piece must be a key in the JSON response, because getJSONArray throws for a missing
		// key.
		frameSpecs = inJoinedParams.split(",");
		
		String host = WDTSwarmManager.getInstance().getHost();
		
		url = String.format("https://%s/swarmweb/valid_frames?products=%s&format=json", host, inJoinedParams);
	}
	
	@Override
	protected void onCancelled() {
	    
		super.onCancelled();
		active = false;
	}

	private HashMap<String, ArrayList<String>> fetchFrameTimes() {
		
		HashMap<String, ArrayList<String>> parsed = null;
		
		TileDownloader downloader = new TileDownloader(url);
		
		byte[] data = downloader.download();
		int status = downloader.getResponseCode();
		
		// Any status other than 200 counts as failure and leaves the result null.
		succeeded = (status == 200);
		if (succeeded && active) {
			
			String content = new String(data);
			
			try {

				JSONObject object = new JSONObject(content);
	            JSONArray jArray = null;
	            
	            String timeString;
	            parsed = new HashMap<String, ArrayList<String>>();
	            
	            // For example, "a,b" yields entries "a" and "b", each holding its array's strings
	            // in order.
	            for (int i = 0; i < frameSpecs.length; ++i) {
	            	
	            	jArray = object.getJSONArray(frameSpecs[i]);
	            	ArrayList<String> times = new ArrayList<String>();
	            	
	            	for (int j = 0; j < jArray.length(); ++j) {
	            		
	            		timeString = jArray.getString(j);
	            		times.add(timeString);
	            	}
	            	
	            	parsed.put(frameSpecs[i], times);
	            }
			}
			catch (JSONException e) {
				
				// One missing or malformed product discards the times already parsed for the
				// others.
				parsed = null;
				succeeded = false;
			}
		}
		
		return parsed;
	}
}
