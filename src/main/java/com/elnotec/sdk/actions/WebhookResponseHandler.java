/*
 * Receives the result of a webhook post made by FireActionRunnable and records it in the event log
 * as posted or failed for the action and its trigger. On success it also sends a local broadcast
 * carrying the action and trigger JSON so the host app can react.
 */
package com.elnotec.sdk.actions;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import com.loopj.android.http.JsonHttpResponseHandler;

import com.elnotec.sdk.ELNOTECService;
import com.elnotec.sdk.logging.EventLogger2;
import com.elnotec.system.logging.Log2;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

final class WebhookResponseHandler extends JsonHttpResponseHandler
{

    final ActionManager outerManager;
    final Action action;
    final SignalAction trigger;

    WebhookResponseHandler(ActionManager actionManager, Action action, SignalAction signalaction)
    {
        super();
        this.outerManager = actionManager;
        this.action = action;
        this.trigger = signalaction;
    }

    @Override
    public final void onFailure(int httpStatusCode, Header headers[], @Nullable Throwable webhookException, @Nullable JSONObject response)
    {
        // The status and response body go to the warn log and the exception message only to debug;
        // missing parts become empty strings.
        String s = response != null ? (new StringBuilder(": ")).append(response.toString()).toString() : "";
        String s1 = webhookException != null ? (new StringBuilder(": ")).append(webhookException.getLocalizedMessage()).toString() : "";
        Log2.warn((new StringBuilder("Webhook post failure ")).append(httpStatusCode).append(s).toString());
        Log2.debug((new StringBuilder("Webhook post failure throwable:")).append(s1).toString());
        EventLogger2 eventlogger2 = EventLogger2.getInstance();
        String actionId = action.id;
        String actionCorrelationId = action.correlationId;
        SignalAction signalAction = trigger;
        // The action is fetched again by id from the current registry, and isApp comes from that
        // instance.
        Action foundAction = ActionManager.getInstance().getActionById(actionId);
        eventlogger2.getCurrentLog().addActionEvent("failed", actionId, actionCorrelationId, signalAction.getTrigger(), foundAction.isApp());
    }

    @Override
    public final void onSuccess(int i, Header aheader[], @NonNull JSONObject jsonobject)
    {
        Log2.debug("Webhook posted success!");
        Log2.debug((new StringBuilder("Webhook response: ")).append(jsonobject.toString()).toString());
        EventLogger2 eventlogger2;
        Intent intent;
        Action foundAction;

        eventlogger2 = EventLogger2.getInstance();
        String actionId = action.id;
        String actionCorrelationId = action.correlationId;
        SignalAction signalAction = trigger;
        foundAction = ActionManager.getInstance().getActionById(actionId);
        eventlogger2.getCurrentLog().addActionEvent("posted", actionId, actionCorrelationId, signalAction.getTrigger(), foundAction.isApp());

        // Receivers filter on this intent action and read the broadcast_json extra, a JSON string
        // shaped as {com.elnotec.broadcast: {action, trigger}}.
        intent = new Intent("com.elnotec.sdk.webhook_posted");
        try
        {
            JSONObject broadcastBody = new JSONObject();
            broadcastBody.put("action", action.toBaseJson());
            broadcastBody.put("trigger", trigger.getActionJson());
            JSONObject broadcastJson = new JSONObject();
            broadcastJson.put("com.elnotec.broadcast", broadcastBody);
            intent.putExtra("broadcast_json", broadcastJson.toString());
            // Local broadcasts stay inside the app process; ELNOTECService.appContext supplies the
            // context.
            LocalBroadcastManager.getInstance(ELNOTECService.appContext).sendBroadcast(intent);
        }
        catch (JSONException jsonexception)
        {
            Log2.warn("Couldn't create webhookPosted json to be broadcast");
        }
    }

}
