/*
 * Carries one stitched frame to the main thread, hands it to the builder's listener, then recycles
 * the bitmap.
 */
package com.valteno.android.googlemapslib;

import android.graphics.Bitmap;

final class FrameDelivery implements Runnable {

	private final String time;
	private final Bitmap bitmap;
	private FrameBuilder owner;
	
	FrameDelivery(FrameBuilder inOwner, String inTime, Bitmap inBitmap) {
		
		owner = inOwner;
		
		time = inTime;
		bitmap = inBitmap;
	}
	
	@Override
	public final void run() {
		
		// indexOf gives -1 if the time is not a frame name.
		int idx = owner.frameNames.indexOf(time);
		if (owner.listener != null) {
			owner.listener.onFrameAvailable(bitmap, idx, owner.bounds);
		}
		
		if (bitmap != null) {
			bitmap.recycle();
		}
	}
}
