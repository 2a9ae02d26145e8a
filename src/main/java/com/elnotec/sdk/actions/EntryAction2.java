/*
 * Action that fires on entering a region from a beacon, geofence, wifi network or verified place.
 * isAllowedFor takes the trigger's origin, uppercases its id and passes it to shouldFireForRegion.
 * That method accepts only ids listed in signalIds and refuses when the device is already inside
 * another listed region, so entering a second matching region does not fire again.
 */
package com.elnotec.sdk.actions;

import android.support.annotation.NonNull;

import com.elnotec.sdk.actions.verification.PlaceAction;
import com.elnotec.sdk.beacons.Beacon;
import com.elnotec.sdk.regions.ActionTrigger;
import com.elnotec.sdk.regions.SignalEventType;
import com.elnotec.sdk.regions.geofence.GeofenceRegion;
import com.elnotec.sdk.regions.wifi.RegionReceivers;
import com.elnotec.sdk.regions.wifi.WifiScanResult;
import com.elnotec.sdk.regions.RegionManager;
import com.elnotec.system.logging.Log2;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class EntryAction2 extends Action
{

    public EntryAction2(@NonNull JSONObject jsonobject)
        throws JSONException
    {
        super(jsonobject);
    }

    @Override
    public final boolean isInRegion(ActionTrigger actionTrigger)
    {
        // Only entry events count; exit and place triggers give false.
        return actionTrigger.eventType == SignalEventType.ENTRY;
    }

    @Override
    public final boolean isAllowedFor(ActionTrigger actionTrigger)
    {
        boolean allowed = false;
        // Only the source of the id differs by origin; each id is uppercased, so signalIds must
        // hold uppercase ids to match. Unknown origins are refused.
        switch (actionTrigger.action.getOriginType())
        {
        case BEACON:
            Beacon beacon = (Beacon)actionTrigger.action;
            Log2.debug((new StringBuilder("Entry Action ")).append(message).toString());
            allowed = shouldFireForRegion(beacon.id.toUpperCase());
            break;

        case GEOFENCE:
            allowed = shouldFireForRegion(((GeofenceRegion)actionTrigger.action).regionId.toUpperCase());
            break;

        case WIFI:
            allowed = shouldFireForRegion(((WifiScanResult)actionTrigger.action).ssid.toUpperCase());
            break;

        // A PLACE trigger carries a PlaceAction whose own id is the region key.
        case PLACE:
            allowed = shouldFireForRegion(((PlaceAction)actionTrigger.action).id.toUpperCase());
            break;

        default:
            break;
        }
        return allowed;
    }

    @Override
    public final boolean canFire()
    {
        return true;
    }

    /**
     * Example: with signalIds {A, B}, entering A returns false if RegionManager reports the device
     * inside B or if the current wifi ssid uppercases to B. Entering A with neither of those
     * returns true, and entering C returns false.
     */
    private boolean shouldFireForRegion(String signalId)
    {
        if (signalIds.contains(signalId))
        {
            // an entry into another matching region already counted, so this one doesn't fire
            for (Iterator iterator = signalIds.iterator(); iterator.hasNext();)
            {
                String otherSignalId = (String)iterator.next();
                if (!otherSignalId.equals(signalId))
                {
                    if (RegionManager.getInstance().isInside(otherSignalId))
                    {
                        Log2.debug((new StringBuilder("   already inside region ")).append(otherSignalId).append(" that matches entry action ").append(message).toString());
                        return false;
                    }
                    if (RegionReceivers.currentWifi != null && otherSignalId.equals(RegionReceivers.currentWifi.ssid.toUpperCase()))
                    {
                        Log2.debug((new StringBuilder("   already inside region ")).append(RegionReceivers.currentWifi.ssid).append(" that matches entry action ").append(message).toString());
                        return false;
                    }
                }
            }

            Log2.debug((new StringBuilder("EntryA -   matches georegion ")).append(signalId).append(" should fire").toString());
            return true;
        } else
        {
            Log2.debug("EntryA -   doesn't match the given signal id");
            return false;
        }
    }

    /**
     * Adds nothing to Action.markTriggered.
     */
    @Override
    public final void markTriggered()
    {
        super.markTriggered();
    }
}
