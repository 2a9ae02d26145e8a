/*
 * Abstract base for video player fragments: subclasses report playback state, duration, position,
 * video and view sizes, and implement a retry.
 */
package com.garrotor.droid.journalcourier.v2.videoplayer;

import android.graphics.Point;

import com.garrotor.droid.journalcourier.v2.fragments.VerveFragment;

public abstract class CommonVideoPlayerFragment extends VerveFragment {

    public abstract boolean isVideoPlaying();

    public abstract int getVideoDuration();

    public abstract long getVideoCurrentPosition();

    public abstract Point getVideoSize();

    public abstract Point getVideoViewSize();

    protected abstract void tryAgain();
}
