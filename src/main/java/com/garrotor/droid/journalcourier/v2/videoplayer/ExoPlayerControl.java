/*
 * Wraps ExoPlayer's PlayerControl so that each playback call goes either to the local player or,
 * while casting, to a CastPlayerControl. A non-null castPlayerControl field is what marks casting
 * mode. Pause and start also notify the optional VideoViewStateListener. The videoAtEnd flag makes
 * a later start replay from zero.
 */
package com.garrotor.droid.journalcourier.v2.videoplayer;

import android.os.Handler;

import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.util.PlayerControl;
import com.garrotor.droid.journalcourier.v2.videoplayer.cast.CastPlayerControl;

public class ExoPlayerControl extends PlayerControl implements VideoPlayerControlHandler.PlayerControlHandlerInterface {

    private VideoPlayerFragment.VideoViewStateListener videoStateListener;
    private ExoPlayer exoPlayer;
    /**
     * Delay in milliseconds between a seek and the start posted after it.
     */
    private static final int PLAY_AGAIN_TIMEOUT = 500;
    private boolean videoAtEnd;
    private CastPlayerControl castPlayerControl;

    public ExoPlayerControl(ExoPlayer exoPlayer, VideoPlayerFragment.VideoViewStateListener videoStateListener) {
        super(exoPlayer);
        this.exoPlayer = exoPlayer;
        this.videoStateListener = videoStateListener;
    }

    @Override
    public void pause() {
        if (castPlayerControl == null) {
            super.pause();
        } else {
            castPlayerControl.pause();
        }
        if (videoStateListener != null)
            videoStateListener.onPause();
    }

    @Override
    public void start() {
        // Locally, the seek to 0 clears videoAtEnd, and the delayed start() then takes the else
        // branch and reports the start. When casting, the cast start runs without reportStart.
        if (videoAtEnd) {
            videoAtEnd = false;
            if (castPlayerControl == null) {
                seekTo(0);
                // new Handler() binds to the calling thread's Looper, so this path needs a thread
                // with a looper, such as the main thread.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        start();
                    }
                }, PLAY_AGAIN_TIMEOUT);
            } else {
                castPlayerControl.start();
            }
        } else {
            if (castPlayerControl == null) {
                super.start();
            } else {
                castPlayerControl.start();
            }
            // The start is always reported as user-triggered from here.
            reportStart(true);
        }
    }

    public void reportStart(boolean triggeredByUser) {
        if (videoStateListener != null) {
            videoStateListener.onStart(triggeredByUser);
        }
    }

    @Override
    public void seekTo(int timeMillis) {
        // Routing through seekInternalTo means any seek, including ones from the base control,
        // clears videoAtEnd.
        seekInternalTo(timeMillis);
    }

    @Override
    public void setCasting(boolean casting) {
        // Entering casting stops local playback and creates the cast control. Leaving reads the
        // cast position before dropping the control, so the local player seeks to where casting
        // stopped. Repeating the current state does nothing.
        if (casting && castPlayerControl==null) {
            exoPlayer.stop();
            castPlayerControl = new CastPlayerControl();
        } else if (!casting && castPlayerControl != null) {
            int position = castPlayerControl.getCurrentPosition();
            castPlayerControl = null;
            exoPlayer.seekTo(position);
        }
    }


    public void setVideoAtEnd(boolean videoAtEnd) {
        // Calls super.pause() directly, so this pauses the local player without the listener's
        // onPause and without cast routing.
        super.pause();
        this.videoAtEnd = videoAtEnd;
    }

    public boolean isVideoAtEnd() {
        return videoAtEnd;
    }
    /**
     * Seeks, then starts after the delay; for example, pos 30000 seeks to 30 s and starts half a
     * second later.
     */
    public void startFromPosition(int pos) {
        seekTo(pos);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                start();
            }
        }, PLAY_AGAIN_TIMEOUT);
    }

    public void seekInternalTo(int msec) {
        videoAtEnd = false;
        if (castPlayerControl == null) {
            super.seekTo(msec);
        } else {
            castPlayerControl.seekTo(msec);
        }
    }

    @Override
    public int getDuration() {
        // While casting, duration and position come from the cast control, and these values feed
        // the position handed over in setCasting.
        return castPlayerControl==null?super.getDuration():castPlayerControl.getDuration();
    }

    @Override
    public int getCurrentPosition() {
        return castPlayerControl==null?super.getCurrentPosition():castPlayerControl.getCurrentPosition();
    }

    @Override
    public boolean isPlaying() {
        return castPlayerControl==null?super.isPlaying():castPlayerControl.isPlaying();
    }

    public void setPlaying(boolean playing) {
        // Only the cast control tracks this flag; without casting the call does nothing.
        if (castPlayerControl!=null) {
            castPlayerControl.setPlaying(playing);
        }
    }


}
