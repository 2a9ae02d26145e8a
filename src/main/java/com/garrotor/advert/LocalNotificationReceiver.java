package com.garrotor.advert;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.support.v4.app.NotificationCompat;

import com.garrotor.advert.internal.Utils;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the local notification an ad scheduled (VRVSDK scheduleLocalNotification) when its alarm goes off; after a
 * reboot it schedules again the notifications still to come (kept in the "verveapi" preferences).
 */
public class LocalNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            rescheduleStored(context);
            return;
        }
        String text = intent.getStringExtra("notifText");
        if (text == null) {
            return;
        }
        ApplicationInfo appInfo = context.getApplicationInfo();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setContentTitle(context.getPackageManager().getApplicationLabel(appInfo))
                .setContentText(text)
                .setSmallIcon(appInfo.icon > 0 ? appInfo.icon : android.R.drawable.ic_dialog_info)
                .setAutoCancel(true);
        if (launch != null) {
            builder.setContentIntent(PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_IMMUTABLE));
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(intent.getIntExtra("notifId", 0), builder.build());
    }

    private static void rescheduleStored(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("verveapi", Context.MODE_PRIVATE);
        try {
            JSONArray notifications = new JSONObject(prefs.getString("ad_notifications", "{\"notifications\":[]}"))
                    .getJSONArray("notifications");
            Date now = new Date();
            for (int i = 0; i < notifications.length(); i++) {
                JSONObject notification = notifications.getJSONObject(i);
                Date date = Utils.parseLocalNotificationDate(notification.getString("notifDate"));
                if (date != null && date.after(now)) {
                    Utils.scheduleLocalNotification(context, notification.getString("notifText"), date);
                }
            }
        } catch (JSONException e) {
            AdSdkLogger.logDebug("Stored ad notifications unreadable: " + e.getMessage());
        }
    }
}
