package com.garrotor.advert.adattribution;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.garrotor.advert.VerveAdSDK;
import com.garrotor.advert.internal.WakeLockManager;

/**
 * Catch explicit broadcast intents, which should be handled by support service.
 */
public final class VerveSupportReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!VerveAdSDK.isOn(context)) return;

        final String action = intent == null ? null : intent.getAction();

        Intent serviceIntent = null;
        if ("start_collect".equals(action)) {
            serviceIntent = new Intent(context, VerveSupportService.class);
            Bundle extras = intent.getExtras();
            if (extras != null) {
                String collectName = extras.getString("PayloadCollect");
                if (!TextUtils.isEmpty(collectName)) {
                    serviceIntent.putExtra("collect_name", collectName);
                }
            }
        } else if ("start_deliver".equals(action) ||
                "start_location_request".equals(action) ||
                "request_configuration".equals(action) ||
                "geofence_query_request".equals(action) ||
                "geofence_sort_request".equals(action) ||
                "geofence_dispatch_events_request".equals(action) ||
                "start_swirl".equals(action))
        {
            serviceIntent = new Intent(context, VerveSupportService.class);
        } else {
            SupportServiceUtils.startSupportService(context);
        }

        if(serviceIntent != null) {
            serviceIntent.setAction(action);
            WakeLockManager.instance().handleWakeLockAndStartService(context, serviceIntent,
                    VerveSupportService.loadConfiguration(context));
        }
    }
}
