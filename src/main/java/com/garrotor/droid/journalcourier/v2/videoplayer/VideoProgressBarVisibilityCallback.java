package com.garrotor.droid.journalcourier.v2.videoplayer;

/** Shows or hides the player's progress (buffering) view. */
public interface VideoProgressBarVisibilityCallback {
    void onShowProgress();

    void onHideProgress();
}
