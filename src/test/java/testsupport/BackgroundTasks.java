package testsupport;

import android.os.AsyncTask;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Host support (a shadow, listed in robolectric.properties): the app's background tasks (AsyncTask) run on the
 * executors they ask for and are counted until they end, so that {@link StandInsFirst} makes a test's app only once
 * those of the app before have ended, as they end with its process on Android. A result one of them hands to the
 * main looper then goes with the old app's, instead of reaching the next app before it exists.
 */
@Implements(AsyncTask.class)
public class BackgroundTasks<Params, Progress, Result> extends ShadowPausedAsyncTask<Params, Progress, Result> {

    private static final Object LOCK = new Object();
    private static int running;

    @Implementation
    @Override
    @SafeVarargs
    protected final AsyncTask<Params, Progress, Result> executeOnExecutor(final Executor executor, Params... params) {
        return super.executeOnExecutor(task -> {
            count(1);
            try {
                executor.execute(() -> {
                    try {
                        task.run();
                    } finally {
                        count(-1);
                    }
                });
            } catch (RuntimeException e) {
                count(-1);
                throw e;
            }
        }, params);
    }

    private static void count(int change) {
        synchronized (LOCK) {
            running += change;
            LOCK.notifyAll();
        }
    }

    /** Waits (at most the given time) until no background task of the app runs or waits to run. */
    static void awaitEnded(long millis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        synchronized (LOCK) {
            while (running > 0 && System.currentTimeMillis() < deadline) {
                LOCK.wait(Math.max(1, deadline - System.currentTimeMillis()));
            }
        }
    }
}
