package com.garrotor.advert.internal;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.SparseArray;

import com.garrotor.advert.adattribution.SupportServiceUtils;
import com.garrotor.advert.adattribution.VerveSupportService;
import com.garrotor.advert.configuration.Configuration;

/**
 * Tracks wake locks by int id; the id travels to the service as an intent extra. Ids start at 1,
 * and 0 always means "no lock".
 */
public class WakeLockManager {

    private static final String WAKE_LOCK_ID_EXTRA = "WakeLockManager.wakelockid";

    private static final SparseArray<VerveWakeLock> locks = new SparseArray<VerveWakeLock>();
    private static int nextLockId = 1;
    private static volatile WakeLockManager instance;

    public static WakeLockManager instance() {
        if (instance == null) {
            instance = new WakeLockManager();
        }
        return instance;
    }

    private WakeLockManager() {}

    /**
     * Creates a wakeLock if necessary and starts the service from the intent
     * @param context
     * @param intent
     * @param configuration
     * @return True if the service is running or was started
     */
    public boolean handleWakeLockAndStartService (Context context, Intent intent, Configuration configuration) {
        boolean started = false;

        boolean needWakeLock = false;
        String action = intent.getAction();
        // Unknown actions or collect names get no wake lock, but the service is still started.
        if (!TextUtils.isEmpty(action)) {
            if ("start_collect".equals(action)) {
                String collectName = intent.getStringExtra("collect_name");
                if (!TextUtils.isEmpty(collectName)) {
                    if ("settings".equals(collectName)) {
                        needWakeLock = configuration.getSettingsConfig().isWakeLock();
                    } else if ("device".equals(collectName)) {
                        needWakeLock = configuration.getDeviceConfig().isWakeLock();
                    } else if ("battery".equals(collectName)) {
                        needWakeLock = configuration.getBatteryConfig().isWakeLock();
                    } else if ("processes".equals(collectName)) {
                        needWakeLock = configuration.getProcessesConfig().isWakeLock();
                    } else if ("heading".equals(collectName)) {
                        needWakeLock = configuration.getHeadingConfig().isWakeLock();
                    }
                }
            } else if ("start_location_request".equals(action)) {
                needWakeLock = configuration.getLocationConfig().isWakeLock();
            } else if ("start_deliver".equals(action)) {
                needWakeLock = configuration.getSupplementalDataConfig().isWakeLock();
            } else if ("geofence_query_request".equals(action) ||
                    "geofence_sort_request".equals(action) ||
                    "geofence_dispatch_events_request".equals(action)) {
                needWakeLock = configuration.getAdvAttributionConfig().isWakeLock();
            } else if ("start_swirl".equals(action)) {
                needWakeLock = configuration.getSwirlConfig().isWakeLock();
            } else if ("request_configuration".equals(action)) {
                needWakeLock = configuration.getRefreshConfig().isWakeLock();
            }
        }

        if (needWakeLock) {
            // Lock creation, tagging the intent and starting the service happen under one monitor.
            // The nested synchronized in createLock is reentrant.
            synchronized (locks) {
                int lockId = createLock(context, action);
                // createLock may return 0 (screen on or power save mode); the service then sees 0,
                // the same value getLockId returns when the extra is absent.
                intent.putExtra(WAKE_LOCK_ID_EXTRA, lockId);
                started = startServiceOrRelease(context, intent, lockId);
            }
        } else {
            started = startServiceOrRelease(context, intent, 0);
        }

        return started;
    }

    /**
     * Starts the service or releases the lock if the service is not running/cannot be started
     * @param context
     * @param intent
     * @param lockid
     * @return True if the service is running or was started
     */
    private boolean startServiceOrRelease(Context context, Intent intent, int lockid) {
        boolean started = SupportServiceUtils.startSupportService(context, intent);
        // An already running service counts as started even if this start attempt failed. The lock
        // is released only when neither is true.
        if (VerveSupportService.isRunning() || started) {
            started = true;
        } else {
            Logger.logDebug("handleWakeLockAndStartService - NOT STARTED !!!");
            if (lockid > 0) {
                releaseLock(lockid);
            }
        }

        return started;
    }

    /**
     * Creates a new lock and saves it for later release if the device is in the settings which require locks
     * @param context
     * @param action Name of the action which requested the lock
     * @return Lock id if a lock was created, 0 otherwise
     */
    public int createLock(Context context, String action) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        boolean isScreenOn = false;
        // isInteractive exists only from API 20.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            isScreenOn = powerManager.isInteractive(); //KitKat Wear enhancement
        } else {
            //deprecated after API 20, but we should support previous versions
            isScreenOn = powerManager.isScreenOn();
        }

        //Create a new lock only if the device is not in battery saving mode / sleep mode
        boolean wakeLockNeeded = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || !powerManager.isPowerSaveMode();
        int lockId = 0;
        if (wakeLockNeeded && !isScreenOn) {
            synchronized (locks) {
                // After Integer.MAX_VALUE is handed out, the counter overflows to a negative value
                // and is reset to 1, so 0 and negative numbers are never used as ids.
                lockId = nextLockId++;
                if (nextLockId <= 0) {
                    nextLockId = 1;
                }
                VerveWakeLock lock = new VerveWakeLock(context, action);
                locks.put(lockId, lock);
            }
        }

        return lockId;
    }

    /**
     * Releases the wake lock associated with this lock id.
     * The task using this lock has been marked as complete and the lock is ready to be released.
     * All other tasks using this lock must release it as well for the lock to be actually destroyed and released.
     * @param lockid
     * @return
     */
    public boolean releaseLock(int lockid) {
        return releaseLockInternal(lockid, false);
    }

    /**
     * Forced release - Removes the lock and all other tasks associated with it, no matter how many tasks
     * are there running
     * @param lockid
     * @return
     */
    public boolean forceReleaseLock(int lockid) {
        return releaseLockInternal(lockid, true);
    }

    /**
     * Returns false for id 0, for unknown ids, and for a normal release while other tasks still
     * hold the lock.
     */
    private boolean releaseLockInternal(int lockid, boolean forceRelease) {
        boolean released = false;
        if (lockid != 0) {
            synchronized (locks) {
                VerveWakeLock lock = locks.get(lockid);
                if (lock != null) {
                    if (forceRelease) {
                        lock.forceReleaseLock();
                        // Shortcut - we no longer need the lock anyway
                        locks.remove(lockid);
                        released = true;
                    } else {
                        boolean allTasksCompleted = lock.releaseLock();
                        if (allTasksCompleted) {
                            locks.remove(lockid);
                            released = true;
                        }
                    }
                }
            }
        }
        return released;
    }

    /**
     * Removes the given lock from the list of managed locks.
     * @param lock
     * @return True if the given lock was found and removed
     */
    boolean removeLock(VerveWakeLock lock) {
        boolean removed = false;
        if (lock != null) {
            synchronized (locks) {
                int len = locks.size();
                for (int i = 0; i < len; i++) {
                    VerveWakeLock l = locks.valueAt(i);
                    if (lock == l) {
                        locks.remove(locks.keyAt(i));
                        removed = true;
                        break;
                    }
                }
            }
        }
        return removed;
    }

    /**
     * Call this method when introducing new async tasks that will be using this lock.
     * The lock must be locked by the WakeLockManager for this call to be valid.
     * This class is thread safe.
     * @param lockid
     */
    public void addNewLockedTask(int lockid) {
        if (lockid != 0) {
            synchronized (locks) {
                VerveWakeLock lock = locks.get(lockid);
                if (lock != null) {
                    lock.newLockedTask();
                }
            }
        }
    }

    public int getLockId(Intent intent) {
        return intent.getIntExtra(WAKE_LOCK_ID_EXTRA, 0);
    }

}
