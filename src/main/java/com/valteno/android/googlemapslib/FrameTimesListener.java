/*
 * Receives either the parsed valid-times map or a failure signal from a FrameTimesTask.
 */
package com.valteno.android.googlemapslib;

import java.util.ArrayList;
import java.util.HashMap;

interface FrameTimesListener {
	
	public void onFrameTimesTaskDidComplete(HashMap<String, ArrayList<String>> inValidTimes);
	public void onFrameTimesTaskDidFail();
}
