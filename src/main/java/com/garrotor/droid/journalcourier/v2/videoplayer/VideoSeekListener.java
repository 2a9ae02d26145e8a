package com.garrotor.droid.journalcourier.v2.videoplayer;

/** Told when the user starts and ends dragging the seek bar (positions in milliseconds). */
public interface VideoSeekListener {
    void onSeekStart(int position);

    void onSeekEnd(int position);
}
