/*
 * Delayed dwell check that looks up the runnable stored under its dwell id only when it runs, so
 * an exit that replaced that runnable makes it a no-op.
 */
package com.elnotec.sdk.actions;

final class DwellRunnable
    implements Runnable
{

    final DwellAction owner;
    final String dwellId;

    DwellRunnable(DwellAction dwellaction, String s)
    {
        super();
        owner = dwellaction;
        dwellId = s;
    }

    @Override
    public final void run()
    {
        ((Runnable)owner.pendingRunnables.get(dwellId)).run();
    }
}
