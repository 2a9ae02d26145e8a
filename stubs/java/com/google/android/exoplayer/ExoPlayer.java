/*
 * Stand-in for ExoPlayer r1's player (com.google.android.exoplayer.ExoPlayer). It decodes nothing: it keeps the
 * playback state, the position and the duration its renderers report, moves the position with the clock while
 * playing, and reports buffering, ready and ended to its listeners on the thread that created it. While ready it has
 * the renderers hand on what they show at the position (subtitle cues), on that thread, at each change.
 */
package com.google.android.exoplayer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.concurrent.CopyOnWriteArrayList;

public class ExoPlayer {

    public static final int STATE_IDLE = 1;
    public static final int STATE_PREPARING = 2;
    public static final int STATE_BUFFERING = 3;
    public static final int STATE_READY = 4;
    public static final int STATE_ENDED = 5;

    public interface Listener {
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPlayerError(ExoPlaybackException error);
    }

    private final Handler handler;
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<Listener>();
    private TrackRenderer[] renderers = new TrackRenderer[0];
    private int[] selectedTracks = new int[0];
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private long positionMs;
    private long startedAt = -1;
    private long durationMs = -1;
    private int generation;
    private final Runnable renderAgain = new Runnable() {
        @Override
        public void run() {
            render();
        }
    };

    public ExoPlayer() {
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /** Probes the renderers on a background thread, then reports ready (or the error). */
    public void prepare(final TrackRenderer... trackRenderers) {
        renderers = trackRenderers;
        selectedTracks = new int[trackRenderers.length];
        final int prepared = ++generation;
        setState(STATE_PREPARING);
        setState(STATE_BUFFERING);
        new Thread(new Runnable() {
            @Override
            public void run() {
                ExoPlaybackException error = null;
                long duration = -1;
                try {
                    for (TrackRenderer renderer : trackRenderers) {
                        renderer.prepare();
                        duration = Math.max(duration, renderer.getDurationMs());
                    }
                } catch (ExoPlaybackException e) {
                    error = e;
                }
                final ExoPlaybackException failure = error;
                final long found = duration;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (prepared != generation) {
                            return;
                        }
                        if (failure != null) {
                            setState(STATE_IDLE);
                            for (Listener listener : listeners) {
                                listener.onPlayerError(failure);
                            }
                        } else {
                            durationMs = found;
                            setState(STATE_READY);
                            schedule();
                        }
                    }
                });
            }
        }, "exoplayer-prepare").start();
    }

    public int getTrackCount(int rendererIndex) {
        return rendererIndex < renderers.length ? renderers[rendererIndex].getTrackCount() : 0;
    }

    public MediaFormat getTrackFormat(int rendererIndex, int trackIndex) {
        return renderers[rendererIndex].getFormat(trackIndex);
    }

    public int getSelectedTrack(int rendererIndex) {
        return rendererIndex < selectedTracks.length ? selectedTracks[rendererIndex] : -1;
    }

    public void setSelectedTrack(int rendererIndex, int trackIndex) {
        if (rendererIndex < selectedTracks.length) {
            selectedTracks[rendererIndex] = trackIndex;
            render();
        }
    }

    public void setPlayWhenReady(boolean play) {
        if (play == playWhenReady) {
            return;
        }
        fold();
        playWhenReady = play;
        restartClock();
        notifyState();
        schedule();
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void seekTo(long position) {
        positionMs = durationMs >= 0 ? Math.min(Math.max(0, position), durationMs) : Math.max(0, position);
        restartClock();
        if (state == STATE_ENDED) {
            setState(STATE_READY);
        }
        schedule();
    }

    public void stop() {
        generation++;
        handler.removeCallbacksAndMessages(null);
        setState(STATE_IDLE);
    }

    public void release() {
        listeners.clear();
        stop();
    }

    public int getPlaybackState() {
        return state;
    }

    public long getDuration() {
        return durationMs;
    }

    public long getCurrentPosition() {
        long position = positionMs;
        if (startedAt >= 0 && state == STATE_READY) {
            position += SystemClock.elapsedRealtime() - startedAt;
        }
        return durationMs >= 0 ? Math.min(position, durationMs) : position;
    }

    public int getBufferedPercentage() {
        return state == STATE_READY || state == STATE_ENDED ? 100 : 0;
    }

    /** Lets each renderer hand on what it shows now, and comes back at the next change while playing. */
    private void render() {
        handler.removeCallbacks(renderAgain);
        if (state != STATE_READY && state != STATE_ENDED) {
            return;
        }
        long position = getCurrentPosition();
        long next = -1;
        for (int i = 0; i < renderers.length; i++) {
            long change = renderers[i].render(position, selectedTracks[i]);
            if (change > position && (next < 0 || change < next)) {
                next = change;
            }
        }
        if (next >= 0 && playWhenReady && state == STATE_READY) {
            handler.postDelayed(renderAgain, next - position);
        }
    }

    /** Renders at the position and posts the end of the media, when it has one, while playing. */
    private void schedule() {
        render();
        handler.removeCallbacksAndMessages("exoplayer-end");
        if (playWhenReady && state == STATE_READY && durationMs >= 0) {
            long left = durationMs - getCurrentPosition();
            handler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    setState(STATE_ENDED);
                    positionMs = durationMs;
                }
            }, "exoplayer-end", SystemClock.uptimeMillis() + Math.max(0, left));
        }
    }

    private void setState(int newState) {
        if (state != newState) {
            fold();
            state = newState;
            restartClock();
            notifyState();
        }
    }

    /** Takes the time played so far into the kept position. */
    private void fold() {
        positionMs = getCurrentPosition();
        startedAt = -1;
    }

    private void restartClock() {
        startedAt = playWhenReady && state == STATE_READY ? SystemClock.elapsedRealtime() : -1;
    }

    private void notifyState() {
        for (Listener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
    }
}
