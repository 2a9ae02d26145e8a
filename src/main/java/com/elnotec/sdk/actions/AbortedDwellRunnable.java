/*
 * Stands in for a dwell action's pending runnable after an exit, so the delayed dwell callback
 * only writes a debug line instead of firing.
 */
package com.elnotec.sdk.actions;

import com.elnotec.system.logging.Log2;

final class AbortedDwellRunnable
    implements Runnable
{

    final DwellAction owner;

    AbortedDwellRunnable(DwellAction dwellaction)
    {
        super();
        owner = dwellaction;
    }

    @Override
    public final void run()
    {
        Log2.debug("empty runnable for aborted dwell action");
    }
}
