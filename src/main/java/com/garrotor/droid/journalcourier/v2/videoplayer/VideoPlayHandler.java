/*
 * Declares the video analytics hooks: reports tied to the hosting activity's create, resume, pause
 * and destroy, an init step that takes a Verve instance, and playback events such as play, pause,
 * resume, seeks with their positions, buffering, errors with the failing URL, and play end.
 */
package com.garrotor.droid.journalcourier.v2.videoplayer;

import com.garrotor.capi.Verve;
import com.garrotor.droid.journalcourier.v2.VideoPlayerReportingActivity;

public interface VideoPlayHandler {

	void reportOnActivityPause(VideoPlayerReportingActivity videoPlayerActivity);

	void reportOnActivityDestroy(VideoPlayerReportingActivity videoPlayerActivity);

	void reportOnActivityResume(VideoPlayerReportingActivity videoPlayerActivity);

	void init(Verve verve);

	void reportOnVideoError(String url);

	void reportOnSeekStart(int position);

	void reportOnSeekEnd(int position);

	void reportOnActivityCreate(VideoPlayerReportingActivity videoPlayerActivity);

	void reportOnVideoPlayEnd();

	void reportOnVideoResume(boolean hasVideoBeenResumed);

	void reportOnVideoPause();

	void reportOnBufferingStart();

	void reportOnBufferingEnd();

	void reportOnVideoPlay();

}
