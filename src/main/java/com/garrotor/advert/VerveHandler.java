package com.garrotor.advert;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs {@link #execute()} on the main thread once after a delay, or repeatedly at a fixed interval, until stopped.
 */
public abstract class VerveHandler {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean running;
    private int intervalMs = -1;

    private final Runnable task = new Runnable() {
        @Override
        public void run() {
            if (intervalMs < 0) {
                running = false;
            } else {
                handler.postDelayed(this, intervalMs);
            }
            execute();
        }
    };

    public abstract void execute();

    /** Runs {@link #execute()} once, after the delay. */
    public void single(int delayMs) {
        stopRepeat();
        intervalMs = -1;
        running = true;
        handler.postDelayed(task, delayMs);
    }

    /** Runs {@link #execute()} every {@code intervalMs}, the first time after one interval. */
    public void repeatDelayed(int intervalMs) {
        stopRepeat();
        this.intervalMs = intervalMs;
        running = true;
        handler.postDelayed(task, intervalMs);
    }

    public void stopRepeat() {
        handler.removeCallbacks(task);
        running = false;
    }

    public boolean isRunning() {
        return running;
    }
}
