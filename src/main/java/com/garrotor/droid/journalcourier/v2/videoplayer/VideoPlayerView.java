package com.garrotor.droid.journalcourier.v2.videoplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.widget.VideoView;

import com.garrotor.advert.video.VideoPlayer;
import com.garrotor.droid.journalcourier.managers.PageviewHandler;
import com.garrotor.droid.journalcourier.v2.videoplayer.cast.CastPlayerControl;

import java.util.ArrayList;
import java.util.List;

/**
 * The platform video view as the native player uses it: plays the pre-roll ad and then the content video (told
 * apart by the content path), reports both, tells the ad player about play, pause, resume, completion and errors,
 * and hands the controls to the cast device while casting.
 */
public class VideoPlayerView extends VideoView implements VideoPlayer,
        VideoPlayerControlHandler.PlayerControlHandlerInterface, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public interface VideoReadyCallback {
        void onVideoReadyCallback();
    }

    private final List<PlayerCallback> playerCallbacks = new ArrayList<>(1);
    private String contentVideoPath;
    private String currentVideoUrl;
    private boolean playingContentVideo;
    private boolean isDetailsActivity;
    private boolean paused;
    private ReportVideoCallback reportVideoCallback;
    private VideoProgressBarVisibilityCallback progressBarCallback;
    private VideoReadyCallback videoReadyCallback;
    private VideoPlayerFragment.VideoViewStateListener stateListener;
    private VideoPlayerControlHandler controlHandler;
    private CastPlayerControl castPlayerControl;
    private MediaPlayer.OnPreparedListener preparedListener;
    private MediaPlayer.OnCompletionListener completionListener;
    private MediaPlayer.OnErrorListener errorListener;

    public VideoPlayerView(Context context) {
        super(context);
        super.setOnPreparedListener(this);
        super.setOnCompletionListener(this);
        super.setOnErrorListener(this);
    }

    public void setContentVideoPath(String contentVideoPath) {
        this.contentVideoPath = contentVideoPath;
    }

    public String getCurrentVideoUrl() {
        return currentVideoUrl;
    }

    public boolean isPlayingContentVideo() {
        return playingContentVideo;
    }

    public void setIsPlayingContentVideo(boolean playingContentVideo) {
        this.playingContentVideo = playingContentVideo;
    }

    public void setIsDetailsActivity(boolean isDetailsActivity) {
        this.isDetailsActivity = isDetailsActivity;
    }

    public void setReportVideoCallback(ReportVideoCallback reportVideoCallback) {
        this.reportVideoCallback = reportVideoCallback;
    }

    public void setProgressBarCallback(VideoProgressBarVisibilityCallback progressBarCallback) {
        this.progressBarCallback = progressBarCallback;
    }

    public void setVideoReadyCallback(VideoReadyCallback videoReadyCallback) {
        this.videoReadyCallback = videoReadyCallback;
    }

    public void setStateListener(VideoPlayerFragment.VideoViewStateListener stateListener) {
        this.stateListener = stateListener;
    }

    public void setVideoPlayerControlHandler(VideoPlayerControlHandler controlHandler) {
        this.controlHandler = controlHandler;
    }

    @Override
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        preparedListener = listener;
    }

    @Override
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        completionListener = listener;
    }

    @Override
    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        errorListener = listener;
    }

    /** Plays the ad or, when the path is the content's, the content video. */
    @Override
    public void setVideoPath(String path) {
        currentVideoUrl = path;
        playingContentVideo = path != null && path.equals(contentVideoPath);
        paused = false;
        if (progressBarCallback != null) {
            progressBarCallback.onShowProgress();
        }
        if (controlHandler != null) {
            controlHandler.showControls(playingContentVideo
                    ? (isDetailsActivity ? VideoPlayerControlHandler.ControlsType.TYPE_INLINED
                    : VideoPlayerControlHandler.ControlsType.TYPE_MIXED_MEDIA)
                    : (isDetailsActivity ? VideoPlayerControlHandler.ControlsType.TYPE_AD_PLAYING_INLINED
                    : VideoPlayerControlHandler.ControlsType.TYPE_AD_PLAYING));
        }
        if (reportVideoCallback != null) {
            reportVideoCallback.onVideoPlay(playingContentVideo ? PageviewHandler.VideoAction.VIDEO_START
                    : PageviewHandler.VideoAction.PREROLL_AD_START);
        }
        super.setVideoPath(path);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (progressBarCallback != null) {
            progressBarCallback.onHideProgress();
        }
        if (videoReadyCallback != null) {
            videoReadyCallback.onVideoReadyCallback();
        }
        if (preparedListener != null) {
            preparedListener.onPrepared(mp);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        paused = false;
        for (PlayerCallback callback : new ArrayList<>(playerCallbacks)) {
            callback.onCompleted();
        }
        if (playingContentVideo && completionListener != null) {
            completionListener.onCompletion(mp);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (!playingContentVideo) {
            // a failed ad gives way to the content
            videoAdPlayerCallbackOnError();
            return true;
        }
        return errorListener != null && errorListener.onError(mp, what, extra);
    }

    public void videoAdPlayerCallbackOnError() {
        for (PlayerCallback callback : new ArrayList<>(playerCallbacks)) {
            callback.onError();
        }
    }

    @Override
    public void start() {
        start(true);
    }

    /** Starts or resumes; triggeredByUser tells the state listener whether the user pressed play. */
    public void start(boolean triggeredByUser) {
        if (castPlayerControl != null) {
            castPlayerControl.start();
        } else {
            super.start();
        }
        for (PlayerCallback callback : new ArrayList<>(playerCallbacks)) {
            if (paused) {
                callback.onResume();
            } else {
                callback.onPlay();
            }
        }
        paused = false;
        if (stateListener != null) {
            stateListener.onStart(triggeredByUser);
        }
    }

    @Override
    public void play() {
        start(false);
    }

    @Override
    public void pause() {
        if (castPlayerControl != null) {
            castPlayerControl.pause();
        } else {
            super.pause();
        }
        paused = true;
        for (PlayerCallback callback : new ArrayList<>(playerCallbacks)) {
            callback.onPause();
        }
        if (stateListener != null) {
            stateListener.onPause();
        }
    }

    @Override
    public void seekTo(int msec) {
        if (castPlayerControl != null) {
            castPlayerControl.seekTo(msec);
        } else {
            super.seekTo(msec);
        }
    }

    /** Seeks, and shows the progress view until the player has the position when asked to. */
    public void seekTo(int msec, boolean showProgress) {
        if (showProgress && progressBarCallback != null && castPlayerControl == null) {
            progressBarCallback.onShowProgress();
        }
        seekTo(msec);
    }

    @Override
    public int getCurrentPosition() {
        return castPlayerControl != null ? castPlayerControl.getCurrentPosition() : super.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        return castPlayerControl != null ? castPlayerControl.getDuration() : super.getDuration();
    }

    @Override
    public boolean isPlaying() {
        return castPlayerControl != null ? castPlayerControl.isPlaying() : super.isPlaying();
    }

    @Override
    public void setCasting(boolean casting) {
        if (casting && castPlayerControl == null) {
            super.pause();
            castPlayerControl = new CastPlayerControl();
        } else if (!casting && castPlayerControl != null) {
            int position = castPlayerControl.getCurrentPosition();
            castPlayerControl = null;
            super.seekTo(position);
        }
    }

    public void setPlaying(boolean playing) {
        if (castPlayerControl != null) {
            castPlayerControl.setPlaying(playing);
        }
        if (controlHandler != null) {
            controlHandler.update();
        }
    }

    /** The cast device finished the ad: go on as when an ad completes here. */
    public void setEnded() {
        onCompletion(null);
    }

    @Override
    public void disablePlaybackControls() {
        if (controlHandler != null) {
            controlHandler.setEnabled(false);
        }
    }

    @Override
    public void enablePlaybackControls() {
        if (controlHandler != null) {
            controlHandler.setEnabled(true);
        }
    }

    @Override
    public void addPlayerCallback(PlayerCallback callback) {
        playerCallbacks.add(callback);
    }

    @Override
    public void removePlayerCallback(PlayerCallback callback) {
        playerCallbacks.remove(callback);
    }
}
