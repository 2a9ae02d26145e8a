/*
 * Drives an on-screen video control overlay: it finds the buttons, seek bar and time labels inside
 * a supplied view, routes their clicks to a player abstraction and a callback, and shows or hides
 * groups of them per controls layout. show() makes the overlay visible, refreshes progress and
 * play icon, and arms a cancellable five-second hide timer. A weakly referenced message handler
 * then re-posts progress updates roughly once per second of playback, only while the overlay is
 * visible, the player is playing and no drag is in progress. Seek-bar drags pause those updates,
 * track a pending target, and seek the player when the touch ends.
 */
package com.garrotor.droid.journalcourier.v2.videoplayer;

import android.os.Handler;
import android.os.Message;
import android.support.v7.app.MediaRouteButton;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.garrotor.droid.journalcourier.R;

import java.lang.ref.WeakReference;
import java.util.Formatter;
import java.util.Locale;

public class VideoPlayerControlHandler {
    /**
     * Message code handled by MessageHandler, which refreshes progress and reschedules itself.
     */
    private static final int UPDATE_PROGRESS = 1;
    /**
     * Milliseconds the overlay stays visible after show() before HideRunnable hides it.
     */
    private static final int HIDE_TIMEOUT = 5000;

    /**
     * Layouts chosen through showControls; each value maps to exactly one show method below.
     */
    enum ControlsType {
        TYPE_INLINED,
        TYPE_AD_PLAYING,
        TYPE_AD_PLAYING_INLINED,
        TYPE_MIXED_MEDIA,
        TYPE_JUST_CLOSE
    }

    /**
     * Player abstraction; positions and durations are treated as milliseconds, and the buffer
     * percentage is scaled into the seek bar's 0 to 1000 range.
     */
    public interface PlayerControlHandlerInterface {
        int getDuration();

        int getBufferPercentage();

        int getCurrentPosition();

        void pause();

        void start();

        void seekTo(int pos);

        boolean isPlaying();

        void setCasting(boolean casting);
    }

    /**
     * Notified on button clicks before this class applies its own reaction.
     */
    public interface VideoControlCallback {
        void toggleFullScreen();

        void onTogglePlay();

        void onCloseVideo();
    }

    private PlayerControlHandlerInterface playerControl;
    /**
     * While false, show() does nothing; setEnabled(false) also hides the overlay at once.
     */
    private boolean enabled = true;
    private View controlView;
    private View bottomControls;
    private View topControls;
    /**
     * Shown only by the inline ad layout; the inline and mixed media layouts hide it.
     */
    private View dummyView;

    /**
     * timeFormatter writes into timeFormat, so stringForTime must reset the builder before each
     * format call or the strings would pile up.
     */
    private Formatter timeFormatter;
    private StringBuilder timeFormat;
    private TextView timeCurent;
    private TextView timeDuration;

    /**
     * Only ever set to true, by setCCButtonVisibility(VISIBLE); the layouts read it to decide
     * whether the subtitle button appears.
     */
    private boolean showSubtitles;
    private View.OnClickListener subtitleClickListener;
    private OnCCButtonChangeListener subtitleChangeListener;

    private ImageView togglePlayButton;
    private ImageView toggleFullScreenButton;
    private View closeView;
    private SeekBar seekBar;
    private ToggleButton subtitleButton;
    private View exoPlayerLabel;
    private MediaRouteButton chromeCastButton;

    /**
     * True between start and stop of a seek-bar touch; updateProgress skips the player while it is
     * set so the thumb is not moved under the finger.
     */
    private boolean isSeekbarDragging;
    /**
     * Seek target in milliseconds, updated during a drag and applied to the player when the touch
     * ends.
     */
    private long newSeekPosition;

    private VideoSeekListener seekListener;
    private VideoControlCallback videoControlCallback;

    /**
     * Replaced together by startHideTimeout and cleared together by clearHideHandlers.
     */
    private HideRunnable hideRunnable;
    private Handler hideHandler;

    /**
     * Flipped on each full-screen click, starting from false; it only selects the button icon.
     */
    private boolean isFullScreen;

    /**
     * Set to null by destroy, so show() and the seek listener must not run after destroy.
     */
    private Handler handler;

    /**
     * initialize must run first because it looks up exoPlayerLabel; the label is made visible only
     * for a non-internal player and otherwise keeps its layout visibility.
     */
    public VideoPlayerControlHandler(View contentView, VideoSeekListener seekListener, VideoControlCallback videoControlCallback, boolean isInternalPlayer) {
        this.seekListener = seekListener;
        initialize(contentView, videoControlCallback);
        handler = new MessageHandler(this);
        if (!isInternalPlayer) {
            exoPlayerLabel.setVisibility(View.VISIBLE);
        }
    }

    public void setSubtitleChangeListener(OnCCButtonChangeListener changeListener) {
        subtitleChangeListener = changeListener;
    }

    public void setSubtitleClickListener(View.OnClickListener clickListener) {
        subtitleClickListener = clickListener;
    }

    public void setPlayerControl(PlayerControlHandlerInterface playerControl) {
        this.playerControl = playerControl;
    }

    /**
     * The overlay starts hidden; it first appears on a call to show().
     */
    private void initialize(View contentView, VideoControlCallback videoControlCallback) {
        this.videoControlCallback = videoControlCallback;
        controlView = contentView;
        controlView.setVisibility(View.GONE);
        initViews();
        timeFormat = new StringBuilder();
        timeFormatter = new Formatter(timeFormat, Locale.getDefault());
    }

    /**
     * Called from initialize; calling it again looks the views up anew and replaces every
     * listener.
     */
    public void initViews() {
        closeView = controlView.findViewById(R.id.close_video);
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VideoControlCallback videoControlCallback = getVideoControlCallback();
                if (videoControlCallback != null) {
                    videoControlCallback.onCloseVideo();
                }
            }
        });

        seekBar = (SeekBar) controlView.findViewById(R.id.seekBar);
        // progress is expressed in thousandths of the duration
        seekBar.setMax(1000);
        // The seek-bar listener is attached only when a callback was supplied at construction.
        VideoControlCallback videoControlCallback = getVideoControlCallback();
        if (videoControlCallback != null) {
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && playerControl != null) {
                        show();
                        long duration = playerControl.getDuration();
                        // Computed in long so large durations cannot overflow; for example
                        // duration 120000 and progress 250 give 30000 ms, and the current-time
                        // label shows that target while dragging.
                        newSeekPosition = (duration * progress) / 1000L;
                        if (timeCurent != null)
                            timeCurent.setText(stringForTime((int) newSeekPosition));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // A zero timeout keeps the overlay up without starting a new hide timer during
                    // the drag.
                    show(0);
                    isSeekbarDragging = true;
                    // Stops the periodic refresh so it cannot overwrite the dragged progress.
                    handler.removeMessages(UPDATE_PROGRESS);
                    if (playerControl != null)
                        newSeekPosition = Math.max(0, playerControl.getCurrentPosition());

                    if (seekListener != null && playerControl != null) {
                        int currentPosition = playerControl.getCurrentPosition();
                        // Negative positions are treated as unknown and no seek start is reported.
                        if (currentPosition > -1)
                            seekListener.onSeekStart(currentPosition);
                    }
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // The flag is cleared before updateProgress and the restart of the update
                    // loop, otherwise both would still skip the player; the seek itself is issued
                    // afterwards.
                    isSeekbarDragging = false;
                    updateProgress();
                    show();
                    handler.sendEmptyMessage(UPDATE_PROGRESS);
                    if (playerControl != null)
                        playerControl.seekTo((int) newSeekPosition);

                    if (seekListener != null)
                        seekListener.onSeekEnd((int) newSeekPosition);
                }
            });
        }

        togglePlayButton = (ImageView) controlView.findViewById(R.id.controlButton);
        togglePlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VideoControlCallback videoControlCallback = getVideoControlCallback();

                if (videoControlCallback != null) {
                    videoControlCallback.onTogglePlay();
                }

                // The decision uses the player's state at click time, after the callback has been
                // told.
                if (playerControl != null) {
                    if (playerControl.isPlaying()) {
                        playerControl.pause();
                    } else {
                        playerControl.start();
                    }
                }
                // Refreshes the play/pause icon and restarts the hide timer.
                show();
            }
        });

        toggleFullScreenButton = (ImageView) controlView.findViewById(R.id.toggleFullScreenButton);
        toggleFullScreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VideoControlCallback videoControlCallback = getVideoControlCallback();

                if (videoControlCallback != null) {
                    videoControlCallback.toggleFullScreen();
                }

                // The icon shows the shrink drawable while the local flag says full screen.
                isFullScreen = !isFullScreen;
                toggleFullScreenButton.setImageResource(isFullScreen ? R.drawable.video_shrink : R.drawable.video_expand);
                show();
            }
        });

        subtitleButton = (ToggleButton) controlView.findViewById(R.id.toggleSubtitleButton);
        subtitleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Fires for programmatic changes too, such as setCCButtonOn, whenever the checked
                // state actually changes.
                if (subtitleChangeListener != null) {
                    if (isChecked) {
                        subtitleChangeListener.onCCOn();
                    } else {
                        subtitleChangeListener.onCCOff();
                    }
                }
                show();
            }
        });

        // A tap fires both this click listener and the checked-change listener above.
        subtitleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (subtitleClickListener != null) {
                    subtitleClickListener.onClick(v);
                }
            }
        });

        chromeCastButton = (MediaRouteButton) controlView.findViewById(R.id.chromeCastButton);
        exoPlayerLabel = controlView.findViewById(R.id.exoPlayerLabel);
        topControls = controlView.findViewById(R.id.topControls);
        bottomControls = controlView.findViewById(R.id.bottomControls);
        timeCurent = (TextView) controlView.findViewById(R.id.time_current);
        timeDuration = (TextView) controlView.findViewById(R.id.time_duration);
        dummyView = controlView.findViewById(R.id.dummyView);
        // Inline layout is the default until a caller picks another.
        showControls(ControlsType.TYPE_INLINED);
    }

    private VideoControlCallback getVideoControlCallback() {
        return videoControlCallback;
    }

    /**
     * Cancels pending progress updates and the hide timer and detaches the seek listener; the
     * instance should not be shown again afterwards.
     */
    public void destroy() {
        handler.removeMessages(UPDATE_PROGRESS);
        handler = null;
        clearHideHandlers();
        if (seekBar != null) {
            seekBar.setOnSeekBarChangeListener(null);
        }
    }

    /**
     * Example: 3725000 ms gives 3725 s, shown as 1:02:05; 65000 ms gives 01:05 because hours are
     * omitted when zero.
     */
    private String stringForTime(int timeMs) {
        int totalSeconds = timeMs / 1000;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        timeFormat.setLength(0);
        return hours > 0 ? timeFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString() : timeFormatter.format("%02d:%02d", minutes, seconds).toString();
    }

    /**
     * Returns the player position, or 0 while dragging or without a player. Example: position
     * 30000 of 120000 sets progress 250, and a 40 percent buffer sets secondary progress 400.
     */
    private int updateProgress() {
        int currentPosition = 0;
        if (!isSeekbarDragging && playerControl != null) {
            currentPosition = playerControl.getCurrentPosition();
            int duration = playerControl.getDuration();
            seekBar.setEnabled(duration > 0);
            if (seekBar != null) {
                if (duration > 0) {
                    long pos = 1000L * currentPosition / duration;
                    seekBar.setProgress((int) pos);
                }
                int percent = playerControl.getBufferPercentage();
                seekBar.setSecondaryProgress(percent * 10);
            }

            if (timeDuration != null)
                timeDuration.setText(stringForTime(duration));
            if (timeCurent != null)
                timeCurent.setText(stringForTime(currentPosition));

        }
        return currentPosition;
    }

    /**
     * Public refresh of icon and progress without changing visibility or timers.
     */
    public void update() {
        updatePlayPauseButton();
        updateProgress();
    }

    /**
     * Each layout sets only some views; views a layout does not touch keep whatever visibility an
     * earlier layout gave them.
     */
    public void showControls(ControlsType type) {
        switch (type) {
            case TYPE_INLINED:
                showInlinedControls();
                break;
            case TYPE_AD_PLAYING:
                showAdPlayingControls();
                break;
            case TYPE_AD_PLAYING_INLINED:
                showAdPlayingControlsInlined();
                break;
            case TYPE_MIXED_MEDIA:
                showMixedMediaControls();
                break;
            case TYPE_JUST_CLOSE:
                showJustClose();
                break;
        }
    }

    private void showInlinedControls() {
        closeView.setVisibility(View.VISIBLE);
        togglePlayButton.setVisibility(View.VISIBLE);
        toggleFullScreenButton.setVisibility(View.VISIBLE);
        seekBar.setVisibility(View.VISIBLE);
        subtitleButton.setVisibility(showSubtitles ? View.VISIBLE : View.GONE);
        bottomControls.setVisibility(View.VISIBLE);
        timeCurent.setVisibility(View.VISIBLE);
        timeDuration.setVisibility(View.VISIBLE);
        dummyView.setVisibility(View.GONE);
    }

    /**
     * Leaves the full-screen button, dummy view and both control bars as they were.
     */
    private void showAdPlayingControls() {
        closeView.setVisibility(View.GONE);
        togglePlayButton.setVisibility(View.GONE);
        seekBar.setVisibility(View.GONE);
        subtitleButton.setVisibility(View.GONE);
        timeCurent.setVisibility(View.GONE);
        timeDuration.setVisibility(View.GONE);
    }

    private void showAdPlayingControlsInlined() {
        closeView.setVisibility(View.VISIBLE);
        togglePlayButton.setVisibility(View.GONE);
        seekBar.setVisibility(View.GONE);
        subtitleButton.setVisibility(View.GONE);
        timeCurent.setVisibility(View.GONE);
        timeDuration.setVisibility(View.GONE);
        dummyView.setVisibility(View.VISIBLE);
    }

    private void showMixedMediaControls() {
        closeView.setVisibility(View.GONE);
        togglePlayButton.setVisibility(View.VISIBLE);
        toggleFullScreenButton.setVisibility(View.GONE);
        seekBar.setVisibility(View.VISIBLE);
        subtitleButton.setVisibility(showSubtitles ? View.VISIBLE : View.GONE);
        // The top bar appears if either subtitles are available or the cast button is visible.
        topControls.setVisibility(showSubtitles || chromeCastButton.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
        bottomControls.setVisibility(View.VISIBLE);
        timeCurent.setVisibility(View.VISIBLE);
        timeDuration.setVisibility(View.VISIBLE);
        dummyView.setVisibility(View.GONE);
    }

    /**
     * Only the close view and bottom bar are touched; everything else keeps its previous state.
     */
    private void showJustClose() {
        closeView.setVisibility(View.VISIBLE);
        bottomControls.setVisibility(View.GONE);
    }

    private void updatePlayPauseButton() {
        if (playerControl != null) {
            togglePlayButton.setImageResource(playerControl.isPlaying() ? R.drawable.video_pause : R.drawable.video_play);
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!enabled) {
            hide();
        }
    }

    /**
     * Also read by the message loop, which stops rescheduling once the overlay is hidden.
     */
    public boolean isShowing() {
        return controlView.getVisibility() == View.VISIBLE;
    }

    public boolean isPlaying() {
        return playerControl != null && playerControl.isPlaying();
    }

    public boolean isSeekbarDragging() {
        return isSeekbarDragging;
    }

    /**
     * Only VISIBLE records subtitle support and shows the top bar; other values change just the
     * button.
     */
    public void setCCButtonVisibility(int visibility) {
        subtitleButton.setVisibility(visibility);
        if (visibility == View.VISIBLE) {
            showSubtitles = true;
            topControls.setVisibility(View.VISIBLE);
        }
    }

    ToggleButton getSubtitleButton() {
        return subtitleButton;
    }

    public void setCCButtonOn(boolean on) {
        subtitleButton.setChecked(on);
    }

    MediaRouteButton getChromeCastButton() {
        return chromeCastButton;
    }

    public void show() {
        show(HIDE_TIMEOUT);
    }

    /**
     * A zero or negative msec shows the overlay with no hide timer; a positive one arms the timer.
     * The empty UPDATE_PROGRESS message restarts the progress loop.
     */
    private void show(final int msec) {
        if (enabled) {
            updateProgress();
            updatePlayPauseButton();
            controlView.setVisibility(View.VISIBLE);
            handler.sendEmptyMessage(UPDATE_PROGRESS);
            Message msg = handler.obtainMessage();
            if (msec > 0) {
                startHideTimeout(msec);
                handler.sendMessageDelayed(msg, msec);
            }
        }
    }

    public void hide() {
        controlView.setVisibility(View.GONE);
    }

    /**
     * Clearing first ensures only the most recent timeout can hide the overlay. The new Handler
     * binds to the calling thread's Looper, so this must run on a Looper thread such as the UI
     * thread.
     */
    private void startHideTimeout(int msec) {
        clearHideHandlers();

        hideHandler = new Handler();
        hideRunnable = new HideRunnable();
        hideHandler.postDelayed(hideRunnable, msec);
    }

    /**
     * The running flag stops a runnable that has already been dequeued, while removeCallbacks
     * drops one still queued.
     */
    private void clearHideHandlers() {
        if (hideRunnable != null)
            hideRunnable.cancel();
        if (hideHandler != null && hideRunnable != null)
            hideHandler.removeCallbacks(hideRunnable);
        hideRunnable = null;
        hideHandler = null;
    }

    /**
     * The volatile flag makes a cancel from any thread visible to run.
     */
    private class HideRunnable implements Runnable {
        private volatile boolean running = true;

        @Override
        public void run() {
            if (running)
                hide();
        }

        public void cancel() {
            running = false;
        }
    }

    /**
     * Static with a weak reference so queued delayed messages do not keep the controller alive.
     */
    private static class MessageHandler extends Handler {
        private final WeakReference<VideoPlayerControlHandler> playbackControlHandlerRef;

        private MessageHandler(VideoPlayerControlHandler playbackControlHandler) {
            this.playbackControlHandlerRef = new WeakReference<>(playbackControlHandler);
        }

        private VideoPlayerControlHandler getControlHandler() {
            return playbackControlHandlerRef != null && playbackControlHandlerRef.get() != null ? playbackControlHandlerRef.get() : null;
        }

        @Override
        public void handleMessage(Message msg) {
            VideoPlayerControlHandler controlHandler = getControlHandler();
            if (controlHandler == null)
                return;
            switch (msg.what) {
                case UPDATE_PROGRESS:
                    int pos = controlHandler.updateProgress();
                    if (!controlHandler.isSeekbarDragging() && controlHandler.isShowing() && controlHandler.isPlaying()) {
                        msg = obtainMessage(UPDATE_PROGRESS);
                        // Aligns the next refresh to the next whole second of playback: position
                        // 12345 gives a delay of 655 ms. The loop ends when hidden, paused or
                        // dragging, and show or the end of a drag restarts it.
                        sendMessageDelayed(msg, 1000 - (pos % 1000));
                    }
                    break;
            }
        }
    }

    /**
     * Receives subtitle toggle changes from the checked-change listener on the subtitle button.
     */
    interface OnCCButtonChangeListener {
        void onCCOn();

        void onCCOff();
    }
}
