/*
 * Callbacks a video player reports to its host: playback end, errors, play mode, pause and resume,
 * and buffering.
 */
package com.garrotor.droid.journalcourier.v2.videoplayer;

public interface VideoPlayerListener {
    void onVideoPlayEnd();
    void onError(String message);
    void onVideoEnterPlayMode();
    void onVideoPaused();
    void onVideoResumed(boolean isReturningFromBackground);
    void onBufferingStart();
    void onBufferingEnd();
}
