/*
 * Entry action that fires only after the device has stayed for required_dwell seconds. Each entry
 * or place signal stores the fire runnable under a new random dwell id and posts a DwellRunnable
 * that looks it up after the delay. An exit replaces every stored runnable with an
 * AbortedDwellRunnable, so pending dwells do nothing.
 */
package com.elnotec.sdk.actions;

import android.os.Handler;
import android.support.annotation.NonNull;

import com.elnotec.sdk.regions.ActionTrigger;
import com.elnotec.system.logging.Log2;

import java.util.HashMap;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class DwellAction extends EntryAction2
{

    private String currentDwellId;
    /**
     * Keyed by dwell id; entries are overwritten on exit but never removed here.
     */
    HashMap         pendingRunnables = new HashMap();
    private long            requiredDwellSeconds;

    public DwellAction(@NonNull JSONObject jsonobject)
        throws JSONException
    {
        super(jsonobject);
        // The value is in seconds; getLong throws JSONException when the key is missing, so
        // construction fails.
        requiredDwellSeconds = jsonobject.getLong("required_dwell");
    }

    @Override
    public final boolean tryTrigger(ActionTrigger actionTrigger, Runnable runnable)
    {
        if (!isAllowedFor(actionTrigger))
        {
            return false;
        }
        switch (actionTrigger.eventType)
        {
        case PLACE:
        case ENTRY:
            // Outside the valid times nothing is scheduled, yet the signal still counts as
            // handled. Example: a required_dwell of 30 posts the check 30000 ms later on the
            // calling thread's Looper.
            if (isWithinValidTimes())
            {
                Log2.debug("dwell action runnable scheduled");
                currentDwellId = UUID.randomUUID().toString();
                pendingRunnables.put(currentDwellId, runnable);
                (new Handler()).postDelayed(new DwellRunnable(this, currentDwellId), requiredDwellSeconds * 1000L);
            }
            return true;

        case EXIT:
            // leaving before the delay ends swaps every pending runnable for one that does nothing
            AbortedDwellRunnable abortedrunnable = new AbortedDwellRunnable(this);
            for (Object dwellId : pendingRunnables.keySet())
            {
                pendingRunnables.put(dwellId, abortedrunnable);
            }
            return true;

        default:
            return false;
        }
    }
}
