/*
 * Receives a frame build's timestamps first, then each stitched bitmap with its frame number and
 * geographic bounds.
 */
package com.valteno.android.googlemapslib;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;

interface FrameListener {
	
	public void onImageTimesAvailable(ArrayList<Long> inImageTimes);
	public void onFrameAvailable(Bitmap inBitmap, int inFrameNum, LatLngBounds inBounds);
}
