package com.garrotor.advert.video;

/**
 * A video player the host app implements for the SDK's video ads: playback control and callbacks.
 */
public interface VideoPlayer {

    /** Hears the player's playback events. */
    interface PlayerCallback {
        void onPlay();

        void onPause();

        void onResume();

        void onCompleted();

        void onError();
    }

    void play();

    void pause();

    int getCurrentPosition();

    void seekTo(int videoPosition);

    int getDuration();

    void stopPlayback();

    void disablePlaybackControls();

    void enablePlaybackControls();

    void setVideoPath(String videoUrl);

    void addPlayerCallback(PlayerCallback callback);

    void removePlayerCallback(PlayerCallback callback);
}
