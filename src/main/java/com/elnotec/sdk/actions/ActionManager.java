/*
 * Keeps the SDK's single registry of actions, split into beacon, entry, exit and verified lists,
 * and routes region and wifi signals to them. updateActions rebuilds the lists from server JSON:
 * it marks every existing action, updates or creates the ones in the array and drops those still
 * marked. Signals from beacons, geofences, places or wifi connection changes reach onRegionSignal,
 * which hands each action a FireActionRunnable that runs only if that action's tryTrigger rules
 * allow it. The constructor registers the manager as a wifi listener, so wifi callbacks only start
 * once getInstance has created it.
 */
package com.elnotec.sdk.actions;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.elnotec.sdk.actions.verification.PlaceAction;
import com.elnotec.sdk.beacons.Beacon;
import com.elnotec.sdk.engine.Feature;
import com.elnotec.sdk.engine.FeatureSet;
import com.elnotec.sdk.logging.EventLogger2;
import com.elnotec.sdk.regions.ActionTrigger;
import com.elnotec.sdk.regions.SignalEventType;
import com.elnotec.sdk.regions.wifi.RegionReceivers;
import com.elnotec.sdk.regions.wifi.WifiListener;
import com.elnotec.sdk.regions.wifi.WifiScanResult;
import com.elnotec.system.logging.Log2;
import com.elnotec.system.exceptions.IncorrectROXIMITYJSON;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ActionManager implements WifiListener
{
    /**
     * Set on the first getInstance call and null until then; every class here reaches the manager
     * through getInstance.
     */
    @Nullable
    public static ActionManager instance = null;

    /**
     * Wifi receiver that reports scan results and connection changes back to this manager through
     * the WifiListener callbacks.
     */
    public RegionReceivers regionManager = new RegionReceivers();
    @NonNull
    private Map     actionsById      = new HashMap();
    @NonNull
    private List     beaconActions    = new ArrayList();
    @NonNull
    private List     entryActions     = new ArrayList();
    @NonNull
    private List     exitActions      = new ArrayList();
    @NonNull
    private List     verifiedActions  = new ArrayList();

    protected ActionManager()
    {
        RegionReceivers regionreceivers = regionManager;
        // The manager is added as a listener before start, so callbacks raised once the receivers
        // start reach it.
        regionreceivers.listeners.add(this);
        regionreceivers.start();
    }

    public static  ActionManager getInstance()
    {
        if (instance == null)
        {
            instance = new ActionManager();
        }
        return instance;
    }

    /**
     * Here the enabled flag works as a stale mark: true means the action was not found in the new
     * array. Example: existing A and B with an array holding A and C gives this result: A is
     * refreshed through readFields and unmarked, C is created and filed, and B stays marked and is
     * removed by the last loop.
     */
    public final void updateActions(@NonNull JSONArray jsonarray)
    {
        int i;
        // every known action is flagged; those still flagged after the update are removed
        for (Iterator iterator = getAllActions().iterator(); iterator.hasNext();)
        {
            ((Action)iterator.next()).enabled = true;
        }

        for (i = 0; i < jsonarray.length(); i++)
        {
            try
            {
                JSONObject actionJson = jsonarray.getJSONObject(i);
                // getString throws JSONException when id is missing; the outer catch logs it and
                // the loop moves on to the next element.
                Action actionObject = findActionById(actionJson.getString("id"));
                if (actionObject != null)
                {
                    actionObject.readFields(actionJson);
                    actionObject.enabled = false;
                } else
                {
                    try
                    {
                        Object action;
                        String event = actionJson.getString("event");
                        // Event names are compared ignoring case; far, near and immediate all
                        // build a proximity action.
                        if (event.equalsIgnoreCase("far") || event.equalsIgnoreCase("near") || event.equalsIgnoreCase("immediate"))
                        {
                            action = new ProximityAction(actionJson);
                        } else
                        if (event.equalsIgnoreCase("entry"))
                        {
                            action = new EntryAction2(actionJson);
                        } else
                        if (event.equalsIgnoreCase("exit"))
                        {
                            action = new ExitAction2(actionJson);
                        } else
                        if (event.equalsIgnoreCase("verified"))
                        {
                            action = new PlaceAction(actionJson);
                        } else
                        if (event.equalsIgnoreCase("dwell_inside"))
                        {
                            // DwellAction extends EntryAction2, so the instanceof chain below
                            // files it in entryActions.
                            action = new DwellAction(actionJson);
                        } else
                        {
                            // An unknown event value goes to the catch below, which only logs, so
                            // that element is skipped.
                            throw new IncorrectROXIMITYJSON();
                        }

                        if (action instanceof ProximityAction)
                        {
                            beaconActions.add((ProximityAction)action);
                        } else
                        if (action instanceof EntryAction2)
                        {
                            entryActions.add((EntryAction2)action);
                        } else
                        if (action instanceof ExitAction2)
                        {
                            exitActions.add((ExitAction2)action);
                        } else
                        if ((action instanceof PlaceAction) && !FeatureSet.getInstance().isEnabled(Feature.PLACE_VERIFICATION_OFF))
                        {
                            verifiedActions.add((PlaceAction)action);
                        }
                    }
                    catch (IncorrectROXIMITYJSON incorrectroximityjson)
                    {
                        Log2.debug("Incorrect ROX JSON for action");
                    }
                    catch (JSONException jsonexception)
                    {
                        Log2.error("Couldn't create action from JSON", jsonexception);
                    }
                }
            }
            catch (JSONException e)
            {
                Log2.error("Couldn't get actions array json", e);
            }
        }

        // Removal walks a fresh list from getAllActions, so the source lists can shrink without
        // disturbing this iterator; a DwellAction leaves through the EntryAction2 branch.
        for (Iterator iterator1 = getAllActions().iterator(); iterator1.hasNext();) {
        	 Action actionObject = (Action)iterator1.next();
             if(actionObject.enabled)
             {
            	 if(actionObject instanceof ProximityAction)
            	 {
	            	 beaconActions.remove(actionObject);
	            	 continue;
                 }
            	 if(actionObject instanceof EntryAction2)
            	 {
	            	 entryActions.remove(actionObject);
	            	 continue;
                 }
            	 if(actionObject instanceof ExitAction2)
            	 {
	            	 exitActions.remove(actionObject);
	            	 continue;
                 }
            	 if(actionObject instanceof PlaceAction)
            	 {
	            	 verifiedActions.remove(actionObject);
	            	 continue;
                 }
             }
        	
        }
    }

    /**
     * A new list is built on each call, in the order beacon, entry, exit, verified. That order
     * decides which action findActionById returns when ids repeat, and the order in which
     * onRegionSignal offers a signal.
     */
    @NonNull
    private List getAllActions()
    {
        List list = new ArrayList();
        list.addAll(beaconActions);
        list.addAll(entryActions);
        list.addAll(exitActions);
        list.addAll(verifiedActions);
        return list;
    }

    public final Action getActionById(String s)
    {
        return findActionById(s);
    }


    /**
     * Returns the first action whose id equals the argument exactly, or null when none does.
     */
    private Action findActionById(String id)
    {

        Iterator iterator = getAllActions().iterator();
        Action actionObject;
        while(iterator.hasNext()){
        	actionObject = (Action)iterator.next();
        	if (actionObject.id.equals(id))
               return actionObject;
        }
       
        return null;
    }

    /**
     * Every stored action sees every signal. Each action's tryTrigger checks the event type,
     * region and valid times and decides whether to run its runnable, and for a DwellAction when
     * to run it. A fresh FireActionRunnable binds that action to this trigger.
     */
    public final void onRegionSignal(ActionTrigger actionTrigger)
    {
        Iterator iterator = getAllActions().iterator();

        while (iterator.hasNext())
        {
            Action actionObject = (Action)iterator.next();
            actionObject.tryTrigger(actionTrigger, new FireActionRunnable(this, actionObject, actionTrigger));
        }
       
    }

    /**
     * Scan results are only logged, each tagged with the collection it came from, and trigger no
     * action. The map is expected to hold the keys scanned and unscanned, and nothing happens
     * unless WIFI_SCANNING_ACTIONS_ON is enabled.
     */
    @Override
    public final void onWifiScanResults(Map map)
    {
        if (FeatureSet.getInstance().isEnabled(Feature.WIFI_SCANNING_ACTIONS_ON))
        {
            Collection scanned = (Collection)map.get("scanned");
            Collection unscanned = (Collection)map.get("unscanned");
            Iterator iterator = scanned.iterator();
            do
            {
                if (!iterator.hasNext())
                {
                    break;
                }
                WifiScanResult wifi = (WifiScanResult)iterator.next();
                EventLogger2.getInstance().logWifiScan(wifi, "scanned");
            } while (true);
            Iterator unscannedIterator = unscanned.iterator();
            do
            {
                if (!unscannedIterator.hasNext())
                {
                    break;
                }
                WifiScanResult wifi = (WifiScanResult)unscannedIterator.next();
                EventLogger2.getInstance().logWifiScan(wifi, "unscanned");
            } while (true);
            Log2.debug("Currently not triggering actions on scanned wifi data");
        }
    }

    @Override
    public final void onWifiConnectionChanged(WifiScanResult wifiscanresult)
    {
        // Nothing happens when WIFI_CONNECTION_ACTIONS_OFF is enabled, and a null result is also
        // ignored.
        if (FeatureSet.getInstance().isEnabled(Feature.WIFI_CONNECTION_ACTIONS_OFF))
        {
            return;
        }
        if (wifiscanresult != null)
        {
            // When connected, the new network is entered first; then the previous network, if
            // there is one and it is a different object from currentWifi, is exited and its
            // connection logged. When disconnected, only an exit for the reported network is
            // signalled.
            if (wifiscanresult.isConnected())
            {
                onRegionSignal(new ActionTrigger(wifiscanresult, SignalEventType.ENTRY));
                if (RegionReceivers.previousWifi != null && RegionReceivers.previousWifi != RegionReceivers.currentWifi)
                {
                    onRegionSignal(new ActionTrigger(RegionReceivers.previousWifi, SignalEventType.EXIT));
                    EventLogger2.getInstance().logWifiConnection(RegionReceivers.previousWifi);
                }
            } else
            {
                onRegionSignal(new ActionTrigger(wifiscanresult, SignalEventType.EXIT));
            }
            EventLogger2.getInstance().logWifiConnection(wifiscanresult);
        }
    }

    /**
     * True when any proximity action lists this beacon's id; the comparison is exact and
     * case-sensitive, while entry actions compare uppercased ids.
     */
    public final boolean matchesBeaconAction(Beacon beacon)
    {
        Iterator iterator = beaconActions.iterator();

        while (iterator.hasNext()) 
        {
            if (((ProximityAction)iterator.next()).signalIds.contains(beacon.id))
            {
                return true;
            }
        }

        return false;
    }
}
