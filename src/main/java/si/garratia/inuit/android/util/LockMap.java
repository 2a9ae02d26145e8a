/*
 * Gives each key its own one-permit semaphore, created on its first acquire. Callers on different
 * keys run in parallel, while callers on the same key wait their turn.
 */
package si.garratia.inuit.android.util;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

public class LockMap<T> {

    private Map<T, Semaphore> mLocks = new HashMap<>();

    public void acquire(T key) throws InterruptedException {
        Semaphore sem;
        synchronized (mLocks) {
            sem = mLocks.get(key);
            if (sem == null) {
                sem = new Semaphore(1);
                mLocks.put(key, sem);
            }
        }
        // Blocks outside the map lock, so a wait on one key never stalls the others.
        sem.acquire();
    }

    public void release(T key) {
        Semaphore sem;
        synchronized (mLocks) {
            sem = mLocks.get(key);
            if (sem == null) {
                throw new IllegalStateException("The lock was never acquired. Dev error? Key: " + key);
            }
        }
        sem.release();
    }
}
