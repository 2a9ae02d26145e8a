/*
 * Fires one action for one trigger once the action's tryTrigger lets it run. For webhook actions
 * it first posts a JSON body with the trigger, action, timestamp and, when known, location to the
 * action's url, and WebhookResponseHandler records the outcome later. Then, for every action, it
 * may broadcast an app event, logs a fired event and marks the action triggered.
 */
package com.elnotec.sdk.actions;

import com.elnotec.sdk.location.LocationManager;
import com.elnotec.sdk.location.LocationFix;
import com.elnotec.sdk.location.RoxLocation;
import com.elnotec.sdk.logging.EventLogger2;
import com.elnotec.sdk.messages.ROXEventInfo;
import com.elnotec.sdk.regions.ActionTrigger;
import com.elnotec.sdk.nearby.ApiClient;
import com.elnotec.system.logging.Log2;
import com.elnotec.system.util.Clock;

import java.net.MalformedURLException;
import java.net.URL;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

final class FireActionRunnable
    implements Runnable
{

    /**
     * outerManager is only passed on to the webhook handler; the fired event looks the action up
     * through ActionManager.getInstance().
     */
    final ActionManager outerManager;
    final Action action;
    final ActionTrigger signal;

    FireActionRunnable(ActionManager actionManager, Action action, ActionTrigger actionTrigger)
    {
        super();
        this.outerManager = actionManager;
        this.action = action;
        this.signal = actionTrigger;
    }

    @Override
    public final void run()
    {
        // A null action or trigger source is logged and returns without firing or marking.
        if (action != null && signal.action != null)
        {
            SignalAction signalaction = signal.action;
            // webhook actions are posted before the action is logged as fired
            if (action.actionType.equalsIgnoreCase("webhook"))
            {
                // Any failure while building or posting the request is only logged; the action is
                // still logged as fired and marked below.
                try
                {
                    URL url = new URL(action.url);
                    JSONObject jsonobject1 = new JSONObject();
                    jsonobject1.putOpt("trigger", signalaction.getTrigger().toJson());
                    jsonobject1.putOpt("action", action.toBaseJson());
                    jsonobject1.putOpt("ts", Clock.timestamp());
                    RoxLocation roxlocation = LocationManager.getInstance().getRoxLocation();
                    if (roxlocation != null)
                    {
                        jsonobject1.putOpt("location", roxlocation.toJson());
                    }
                    // The post is asynchronous, so "fired" is logged before the webhook's posted
                    // or failed event.
                    ApiClient.create().postWebhook(url, jsonobject1, 3, new WebhookResponseHandler(outerManager, action, signalaction));
                }
                catch (MalformedURLException malformedurlexception)
                {
                    Log2.error((new StringBuilder("Couldn't post webhook, ")).append(action.url).append(" is malformed").toString(), malformedurlexception);
                }
                catch (JSONException jsonexception)
                {
                    Log2.error("Couldn't post webhook, error converting to json", jsonexception);
                }
                catch (UnsupportedEncodingException unsupportedencodingexception)
                {
                    Log2.error("Couldn't post webhook, unsupported encoding", unsupportedencodingexception);
                }
            }
            EventLogger2 eventlogger2 = EventLogger2.getInstance();
            String s = action.id;
            String s1 = action.correlationId;
            LocationFix locationfix = EventLogger2.currentLocation();
            // The action is looked up again by id in the current registry, and isApp is read from
            // that instance.
            Action action1 = ActionManager.getInstance().getActionById(s);
            // App events are broadcast only when the trigger source is an ActionJsonSource.
            if ((signalaction instanceof ActionJsonSource) && action1.isApp())
            {
                EventLogger2.broadcastEvent(new ROXEventInfo((ActionJsonSource)signalaction, action1, locationfix));
            }
            eventlogger2.getCurrentLog().addActionEvent("fired", s, s1, signalaction.getTrigger(), action1.isApp());
            action.markTriggered();
            return;
        } else
        {
            Log2.debug("tried to fire and null action or a null signal");
            return;
        }
    }

}
