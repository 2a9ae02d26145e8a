/*
 * Single hook through which a video view reports a play-tracking action.
 */
package com.garrotor.droid.journalcourier.v2.videoplayer;

import com.garrotor.droid.journalcourier.managers.PageviewHandler;

public interface ReportVideoCallback {
	public void onVideoPlay(PageviewHandler.VideoAction videoAction);
}
