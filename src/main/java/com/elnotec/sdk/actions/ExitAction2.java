/*
 * Action that fires on leaving a beacon region, geofence or wifi network, and only within its
 * valid times. isAllowedFor picks one of three checks by the trigger's origin. The beacon and
 * geofence checks require that no listed region is still occupied and that one was entered before.
 * The wifi check only requires that no listed region is occupied and that the ssid is listed.
 * Place triggers are refused.
 */
package com.elnotec.sdk.actions;

import android.support.annotation.NonNull;

import com.elnotec.sdk.beacons.Beacon;
import com.elnotec.sdk.beacons.BeaconManager;
import com.elnotec.sdk.regions.ActionTrigger;
import com.elnotec.sdk.regions.SignalEventType;
import com.elnotec.sdk.regions.RegionManager;
import com.elnotec.sdk.regions.geofence.GeofenceRegion;
import com.elnotec.sdk.regions.wifi.WifiScanResult;
import com.elnotec.system.logging.Log2;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public final class ExitAction2 extends Action
{

    public ExitAction2(@NonNull JSONObject jsonobject)
        throws JSONException
    {
        super(jsonobject);
    }

    @Override
    public final boolean isInRegion(ActionTrigger actionTrigger)
    {
        // Only exit events count.
        return actionTrigger.eventType == SignalEventType.EXIT;
    }

    @Override
    public final boolean isAllowedFor(ActionTrigger actionTrigger)
    {
        boolean allowed = false;
        switch (actionTrigger.action.getOriginType())
        {
        case BEACON:
            Beacon beacon = (Beacon)actionTrigger.action;
            Log2.debug((new StringBuilder("Exit Action ")).append(message).toString());
            if (super.isWithinValidTimes())
            {
                // fires only when a matching beacon was seen, no matching region is still occupied
                // and one of them has been entered before
                boolean beaconMatched = false;
                boolean wasInsideMatchingRegion = false;
                Iterator iterator = signalIds.iterator();
                boolean outsideAllRegions;
                do
                {
                    if (!iterator.hasNext())
                    {
                        outsideAllRegions = true;
                        break;
                    }
                    // Only exact, case-sensitive matches of the beacon id are examined; other
                    // listed ids are skipped.
                    String signalId = (String)iterator.next();
                    if (signalId.equals(beacon.id))
                    {
                        Log2.debug((new StringBuilder("   matches beacon ")).append(signalId).toString());
                        Beacon matchingBeacon = BeaconManager.getInstance().findBeacon(signalId);
                        // A beacon unknown to BeaconManager counts as matched but never sets
                        // wasInsideMatchingRegion, so on its own it cannot fire.
                        if (matchingBeacon == null)
                        {
                            Log2.warn("Matching beacon is null!");
                            beaconMatched = true;
                        } else
                        if (RegionManager.getInstance().isInside(matchingBeacon.region.getId()))
                        {
                            beaconMatched = true;
                            outsideAllRegions = false;
                            Log2.debug((new StringBuilder("   inside region ")).append(matchingBeacon.region.getId()).append(" that matches exit action ").append(message).toString());
                            break;
                        } else
                        if (RegionManager.getInstance().isRegionActive(matchingBeacon.region.getId()))
                        {
                            beaconMatched = true;
                            wasInsideMatchingRegion = true;
                            Log2.debug((new StringBuilder("   have been inside region ")).append(matchingBeacon.region.getId()).append(" that matches exit action ").append(message).toString());
                        } else
                        {
                            beaconMatched = true;
                        }
                    }
                    continue;
                } while (true);
                Log2.debug((new StringBuilder("   beacon match: ")).append(beaconMatched).append(" outside all regions: ").append(outsideAllRegions).append(" have been inside matching: ").append(wasInsideMatchingRegion).toString());
                // Example: signalIds {B1}, a trigger from B1, and its region R not inside but
                // active. This gives matched, outside and was-inside all true, so the action
                // fires. If R is inside, outside is false and it does not fire.
                if (beaconMatched && outsideAllRegions && wasInsideMatchingRegion)
                {
                    allowed = true;
                }
            }
            break;

        case GEOFENCE:
            allowed = matchesGeofence((GeofenceRegion)actionTrigger.action);
            break;

        case WIFI:
            allowed = matchesWifi((WifiScanResult)actionTrigger.action);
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
     * Refuses as soon as any listed id is reported inside; otherwise it fires when the uppercased
     * ssid is listed. Example: with signalIds {HOME}, leaving ssid home while no listed region is
     * inside returns true.
     */
    private boolean matchesWifi(WifiScanResult wifi)
    {
        if (super.isWithinValidTimes())
        {
            Iterator iterator = signalIds.iterator();
            String signalId;
            do
            {
                if (!iterator.hasNext())
                {
                    String ssid = wifi.ssid.toUpperCase();
                    if (signalIds.contains(ssid))
                    {
                        Log2.debug((new StringBuilder("   matches wifi ")).append(ssid).append(" should fire").toString());
                        return true;
                    } else
                    {
                        return false;
                    }
                }
                signalId = (String)iterator.next();
            } while (!RegionManager.getInstance().isInside(signalId));
            return false;
        } else
        {
            return false;
        }
    }

    /**
     * Returns true only when no listed region is inside, at least one is active, and the
     * geofence's regionId is listed; that id is compared without uppercasing. Example: with
     * signalIds {G1, G2}, G1 active but not inside and G2 neither, leaving G1 fires; if G2 were
     * inside, the loop would break and return false.
     */
    private boolean matchesGeofence(@NonNull GeofenceRegion region)
    {
        boolean wasInsideMatchingRegion;
        if (super.isWithinValidTimes())
        {
            wasInsideMatchingRegion = false;
            Iterator iterator = signalIds.iterator();
            do
            {
                if (!iterator.hasNext())
                {
                    if (signalIds.contains(region.regionId))
                    {
                        Log2.debug((new StringBuilder("   matches georegion ")).append(region.regionId).append(" should fire").toString());
                        return wasInsideMatchingRegion;
                    } else
                    {
                        Log2.debug("   doesn't match any georegions");
                        return false;
                    }
                }
                String signalId = (String)iterator.next();
                if (!RegionManager.getInstance().isInside(signalId))
                {
                    if (RegionManager.getInstance().isRegionActive(signalId))
                    {
                        wasInsideMatchingRegion = true;
                    }
                    continue;
                }
                // One occupied listed region cancels any earlier evidence and stops the scan.
                wasInsideMatchingRegion = false;
                break;
            } while (true);
        } else
        {
            wasInsideMatchingRegion = false;
        }
        return wasInsideMatchingRegion;
    }

    @Override
    public final void markTriggered()
    {
        super.markTriggered();
    }
}
