/*
 * Runnable whose only effect is a verbose log line saying the exit loop was cancelled by a region
 * manager reset.
 */
package com.elnotec.sdk.regions;

import com.elnotec.system.logging.Log2;

public final class ExitLoopCancelTask implements Runnable {
    final RegionManager manager;

    public ExitLoopCancelTask(RegionManager manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        Log2.verbose("Exit loop cancelled by region manager reset");
    }
}
