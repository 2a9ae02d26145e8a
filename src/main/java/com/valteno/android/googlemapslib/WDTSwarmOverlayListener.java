/*
 * Callbacks from WDTSwarmOverlay for the shown date, frame-build progress and creation failure.
 */
package com.valteno.android.googlemapslib;

import java.util.Date;

public interface WDTSwarmOverlayListener {
	
	public void onOverlayDateChanged(Date inDate);
	public void onOverlayFrameProcessed(int inCurrentFrame, int inTotalFrames);
	public void onOverlayCreationFailed();
}
