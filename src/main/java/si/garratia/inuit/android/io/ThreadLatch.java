package si.garratia.inuit.android.io;

import java.util.concurrent.atomic.AtomicBoolean;

import si.garratia.inuit.android.log.Logger;

/**
 * An implementation similar to <code>CountDownLatch</code> with a small exception
 * where it also needs to provide the notifyAll() method. It can be reused for as many
 * times since the entire waiting process is register based and not atomic integer based.
 */
public class ThreadLatch {

    /**
     * A flag indicating if the waiting methods should wait or not.
     */
    private AtomicBoolean light;

    /**
     * Standard constructor
     */
    public ThreadLatch() {
        // Starts resumed, so await returns at once until suspend is called.
        light = new AtomicBoolean(true);
    }

    /**
     * This method should be called from the same thread that is intended
     * to be blocked until the light is resumed.
     */
    public void await() throws InterruptedException {
        // We use this trick in synchronized block to make sure we are
        // not gonna miss the notification of a resume
        if (!light.get()) {
            synchronized (this) {
                // resume changes the flag and notifies under this same monitor, so a resume
                // between the two checks is seen here rather than lost.
                if (!light.get()) {
                    Logger.d("ThreadLatch - Waiting for the light");
                    // Waits once and does not check again, so a spurious wakeup returns while
                    // still suspended.
                    wait();
                }
            }
        }
    }

    /**
     * This method should be called from the same thread that is intended
     * to be blocked until the light is resumed. This is the max period of wait.
     * 
     * @param timeInMillis The max time of awaiting
     */
    public void await(long timeInMillis) throws InterruptedException {
        // We use this trick in synchronized block to make sure we are
        // not gonna miss the notification of a resume
        if (!light.get()) {
            synchronized (this) {
                if (!light.get()) {
                    Logger.d("ThreadLatch - Waiting for the light for " + timeInMillis);
                    // A timeout of 0 makes Object.wait block without a limit.
                    wait(timeInMillis);
                }
            }
        }
    }

    /**
     * Returns true if calls on await(long|void) methods should cause the thread to
     * wait. False otherwise
     * 
     * @return True or false
     */
    public boolean isSuspended() {
        return !light.get();
    }

    /**
     * Lets the threads waiting on this latch wait until resumed
     */
    public void suspend() {
        // Not synchronized. Only threads that check the flag after this call will block.
        light.set(false);
    }

    /**
     * Resumes all of the threads that have await-ed on this region.
     */
    public synchronized void resume() {
        // Notifies only on a real change from suspended to resumed, so resuming an unsuspended
        // latch does nothing.
        if (light.compareAndSet(false, true)) {
            notifyAll();
        }
    }
}
