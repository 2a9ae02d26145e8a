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
        return actionTrigger.eventType == SignalEventType.EXIT;
    }

    @Override
    public final boolean isAllowedFor(ActionTrigger actionTrigger)
    {
        boolean flag = false;
        switch (actionTrigger.action.getOriginType())
        {
        case BEACON:
            Beacon beacon = (Beacon)actionTrigger.action;
            Log2.debug((new StringBuilder("Exit Action ")).append(message).toString());
            if (super.isWithinValidTimes())
            {
                // fires only when a matching beacon was seen, no matching region is still occupied
                // and one of them has been entered before
                boolean flag1 = false;
                boolean flag2 = false;
                Iterator iterator = signalIds.iterator();
                boolean flag3;
                do
                {
                    if (!iterator.hasNext())
                    {
                        flag3 = true;
                        break;
                    }
                    String s = (String)iterator.next();
                    if (s.equals(beacon.id))
                    {
                        Log2.debug((new StringBuilder("   matches beacon ")).append(s).toString());
                        Beacon matchingBeacon = BeaconManager.getInstance().findBeacon(s);
                        if (matchingBeacon == null)
                        {
                            Log2.warn("Matching beacon is null!");
                            flag1 = true;
                        } else
                        if (RegionManager.getInstance().isInside(matchingBeacon.region.getId()))
                        {
                            flag1 = true;
                            flag3 = false;
                            Log2.debug((new StringBuilder("   inside region ")).append(matchingBeacon.region.getId()).append(" that matches exit action ").append(message).toString());
                            break;
                        } else
                        if (RegionManager.getInstance().isRegionActive(matchingBeacon.region.getId()))
                        {
                            flag1 = true;
                            flag2 = true;
                            Log2.debug((new StringBuilder("   have been inside region ")).append(matchingBeacon.region.getId()).append(" that matches exit action ").append(message).toString());
                        } else
                        {
                            flag1 = true;
                        }
                    }
                    continue;
                } while (true);
                Log2.debug((new StringBuilder("   beacon match: ")).append(flag1).append(" outside all regions: ").append(flag3).append(" have been inside matching: ").append(flag2).toString());
                if (flag1 && flag3 && flag2)
                {
                    flag = true;
                }
            }
            break;

        case GEOFENCE:
            flag = matchesGeofence((GeofenceRegion)actionTrigger.action);
            break;

        case WIFI:
            flag = matchesWifi((WifiScanResult)actionTrigger.action);
            break;

        default:
            break;
        }
        return flag;
    }

    @Override
    public final boolean canFire()
    {
        return true;
    }

    private boolean matchesWifi(WifiScanResult wifiscanresult)
    {
        if (super.isWithinValidTimes())
        {
            Iterator iterator = signalIds.iterator();
            String s;
            do
            {
                if (!iterator.hasNext())
                {
                    String s1 = wifiscanresult.ssid.toUpperCase();
                    if (signalIds.contains(s1))
                    {
                        Log2.debug((new StringBuilder("   matches wifi ")).append(s1).append(" should fire").toString());
                        return true;
                    } else
                    {
                        return false;
                    }
                }
                s = (String)iterator.next();
            } while (!RegionManager.getInstance().isInside(s));
            return false;
        } else
        {
            return false;
        }
    }

    private boolean matchesGeofence(@NonNull GeofenceRegion geofenceregion)
    {
        boolean flag = false;
        boolean flag1;
        if (super.isWithinValidTimes())
        {
            flag1 = false;
            Iterator iterator = signalIds.iterator();
            do
            {
                if (!iterator.hasNext())
                {
                    if (signalIds.contains(geofenceregion.regionId))
                    {
                        Log2.debug((new StringBuilder("   matches georegion ")).append(geofenceregion.regionId).append(" should fire").toString());
                        return flag1;
                    } else
                    {
                        Log2.debug("   doesn't match any georegions");
                        return false;
                    }
                }
                String s = (String)iterator.next();
                if (!RegionManager.getInstance().isInside(s))
                {
                    if (RegionManager.getInstance().isRegionActive(s))
                    {
                        flag1 = true;
                    }
                    continue;
                }
                flag1 = flag;
                break;
            } while (true);
        } else
        {
            flag1 = false;
        }
        return flag1;
    }

    @Override
    public final void markTriggered()
    {
        super.markTriggered();
    }
}
