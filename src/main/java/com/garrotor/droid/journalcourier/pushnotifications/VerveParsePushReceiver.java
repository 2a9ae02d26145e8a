package com.garrotor.droid.journalcourier.pushnotifications;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.parse.ParseAnalytics;
import com.parse.ParsePushBroadcastReceiver;
import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.common.Logger;
import com.garrotor.droid.journalcourier.managers.SettingsManager;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class VerveParsePushReceiver extends ParsePushBroadcastReceiver
{
	protected static final String EXTRA_JSON_DATA = "com.parse.Data";

	@Override
    @SuppressLint("NewApi")
    protected Notification getNotification(Context context, Intent intent)
    {
        // Returning null when push is turned off in settings means no notification is built here,
        // whatever the payload holds.
        if(!SettingsManager.getInstance().isPushEnabled())
        {
            return null;
        }

        String jsonData = intent.getStringExtra(EXTRA_JSON_DATA);
        if (!TextUtils.isEmpty(jsonData))
        {
            // Move a nested alert to the top level so Parse can display it
            intent.putExtra(EXTRA_JSON_DATA, fixJSON(jsonData));
        }

        Notification notification = super.getNotification(context, intent);
        
        if(notification != null)
        {
            // This replaces any defaults the base class set. Lights are always on, and vibration
            // and sound are added only when the user settings allow them.
            notification.defaults = Notification.DEFAULT_LIGHTS;
            
            if(VervePushUtils.isVibrationEnabled())
            {
                notification.defaults |= Notification.DEFAULT_VIBRATE;
            }
            
            if(VervePushUtils.isSoundEnabled())
            {
                notification.defaults |= Notification.DEFAULT_SOUND;   
                
                // If jsonData is empty or the sound is not a string, getJSONSound returns null,
                // and getCustomSound then falls back to push_sound_default.
                String sound = getJSONSound(jsonData);
                int soundId = getCustomSound(context, sound);

                if (soundId != 0)
                {
                    // DEFAULT_SOUND has to be cleared, because while it is set the platform plays
                    // the default sound and ignores notification.sound.
                    notification.defaults &= ~Notification.DEFAULT_SOUND;
                    notification.sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + soundId);
                }
            }        
        }

        return notification;
    }

    /**
     * Parse uses the top-level "alert" field. If it is empty but an "alert" value is nested in the "android" or
     * "aps" object, the nested value is copied to the top level.
     * 
     * @param jsonDataStr
     * @return the fixed JSON string, or the input unchanged
     */
    protected String fixJSON(String jsonDataStr)
    {
        String toReturn = jsonDataStr;

        try
        {
            JSONObject obj = new JSONObject(jsonDataStr);
            String alert = obj.optString("alert");
            if (TextUtils.isEmpty(alert))
            {
                // If there was no alert value then check android.alert
                JSONObject tmpObj = getAndroidOrApsObject(obj);
                if (tmpObj != null)
                {
                    String androidAlert = tmpObj.optString("alert");
                    if (!TextUtils.isEmpty(androidAlert))
                    {
                        // If we did get an alert and it was nested in android
                        // Then we must add it to the first level of json
                        obj.put("alert", androidAlert);
                        toReturn = obj.toString();
                    }
                }
            }
        }
        catch (JSONException e)
        {
            // Do nothing
        }

        return toReturn;
    }

    /**
     * Returns the raw resource id of the given sound, or of the default push sound.
     * 
     * @param context
     * @param sound
     * @return
     */
    private int getCustomSound(Context context, String sound)
    {
        int toReturn = 0;

        if(!TextUtils.isEmpty(sound))
        {
            // Strip a file extension, if any, to get the raw resource name
            int index = sound.indexOf(".");
            // Everything from the first dot on is cut off. For example, "chime.mp3" becomes
            // "chime" and "a.b.mp3" becomes "a".
            String s = index != -1 ? sound.substring(0, index) : sound;

            toReturn = context.getResources().getIdentifier(String.format("raw/%s", s), "raw", context.getPackageName());   
        }
        
        // use default push sound if custom sound wasn't found
        if (toReturn == 0)
        {
            // getIdentifier returns 0 when a resource is missing. If push_sound_default is missing
            // as well, 0 is returned and the caller keeps the system default sound.
            toReturn = context.getResources().getIdentifier("raw/push_sound_default", "raw", context.getPackageName());
        }
        
        return toReturn;
    }

    private int getCustomIcon(Context context)
    {
        return context.getResources().getIdentifier("parse_push_icon", "drawable", context.getPackageName());
    }
    
    private JSONObject getAndroidOrApsObject(JSONObject obj)
    {
        // First attempt to grab a JSON object using "android"
        JSONObject tmpObj = obj.optJSONObject("android");
        // "android" wins when both objects are present. A key whose value is not a JSON object
        // counts as absent.
        if (tmpObj == null)
        {
            // Next attempt to grab a JSON object using "aps"
            tmpObj = obj.optJSONObject("aps");
        }

        return tmpObj;
    }
    
    protected String getJSONSound(String jsonDataStr)
    {
        try
        {
            JSONObject obj = new JSONObject(jsonDataStr);

            // Case insensitive search of "sound" key
            String sound = (String) getJSONKeyIgnoreCase(obj, "sound");

            if (TextUtils.isEmpty(sound))
            {
                JSONObject tmpObj = getAndroidOrApsObject(obj);
                if (tmpObj != null)
                {
                    // Case insensitive search of "sound" key
                    sound = (String) getJSONKeyIgnoreCase(tmpObj, "sound");
                }
            }

            return sound;
        }
        catch (Exception e)
        {

        }
        return null;
    }
    
    /**
     * Get the push data as a JSONObject from the intent
     * 
     * @param intent
     * @return
     */
    protected JSONObject getPushData(Intent intent)
    {
        JSONObject pushData;
        try
        {
            pushData = new JSONObject(intent.getStringExtra(EXTRA_JSON_DATA));
        }
        catch (JSONException e)
        {
            Log.i(VervePushUtils.PUSH_LOG_TAG, "VerveParsePushReceiver - malformed JSON");
            return null;
        }

        return pushData;
    }
    
    /* (non-Javadoc)
     * @see com.parse.ParsePushBroadcastReceiver#onPushOpen(android.content.Context, android.content.Intent)
     */
    @Override
    protected void onPushOpen(Context context, Intent intent)
    {
        Log.i(VervePushUtils.PUSH_LOG_TAG, "Parse Push::onPushOpen");
        // super is not called, so the base class open handling does not run. Routing is done only
        // by handlePushExtras.
        ParseAnalytics.trackAppOpenedInBackground(intent);
        VervePushUtils.handlePushExtras(addAditionalExtras(intent));
    }
    
    /* (non-Javadoc)
     * @see com.parse.ParsePushBroadcastReceiver#onPushReceive(android.content.Context, android.content.Intent)
     */
    @Override
    protected void onPushReceive(Context context, Intent intent)
    {
        // super runs first, so the notification is shown before the short URL lookup starts.
        super.onPushReceive(context, intent);
        Bundle extras = addAditionalExtras(intent);
        VervePushUtils.handleShortUri(extras);
        
        Log.i(VervePushUtils.PUSH_LOG_TAG, "Parse Push::onPushReceive");
    }
    
    
    protected Bundle addAditionalExtras(Intent intent)
    {
        Bundle extras = intent.getExtras();
        JSONObject pushData = getPushData(intent);
        if(pushData != null)
        {
            // The order matters: top level, then android/aps, then its "extra" object. Each later
            // putString overwrites an earlier one, so the most deeply nested value wins.
            extras = setObjectExtras(extras, pushData);

            // Look for VDO, EID, SEID, and CAT fields in the android or aps object
            pushData = getAndroidOrApsObject(pushData);
            if (pushData != null)
            {
                extras = setObjectExtras(extras, pushData);

                // The fields may also be nested in an "extra" object
                JSONObject extraObj = pushData.optJSONObject("extra");
                // extraObj may be null. setObjectExtras then returns the bundle unchanged.
                extras = setObjectExtras(extras, extraObj);
            }
        }
        return extras;
    }

    private Object getJSONKeyIgnoreCase(JSONObject obj, String keyIn)
    {
        Iterator<String> iter = obj.keys();
        while (iter.hasNext())
        {
            String key = iter.next();
            // The first key in iteration order that matches wins. JSONObject gives no key order,
            // so the result is unpredictable when both "Sound" and "sound" are present.
            if (key.equalsIgnoreCase(keyIn))
            {
                Object o = null;
                try
                {
                    o = obj.get(key);
                }
                catch (JSONException jexp)
                {
                    Logger.logDebug("getJSONKeyIgnoreCase: " + jexp.getMessage());
                }

                return o;
            }
        }

        return null;
    }

    private String getJSONStringIgnoreCase(JSONObject obj, String keyIn)
    {
        Object o = getJSONKeyIgnoreCase(obj, keyIn);
        // A JSON null becomes Java null, and other values are turned into text. For example, eid
        // 123 becomes "123".
        return (o != null && o != JSONObject.NULL) ? o.toString() : null;
    }

    private Bundle setObjectExtras(Bundle bundle, JSONObject obj)
    {
        if (obj != null)
        {
            // Case insensitive search of "vdo" key
            String extra_vdo = getJSONStringIgnoreCase(obj, "vdo");

            // Case insensitive search of "eid" key
            String extra_eid = getJSONStringIgnoreCase(obj, "eid");

            // Case insensitive search of "seid" key
            String extra_seid = getJSONStringIgnoreCase(obj, "seid");

            // Case insensitive search of "cat" key
            String extra_cat = getJSONStringIgnoreCase(obj, "cat");

            if (!TextUtils.isEmpty(extra_vdo))
            {
                // Empty values are skipped, so an empty nested field never overwrites a filled one
                // from a higher level.
                bundle.putString(VervePushUtils.EXTRA_VDO, extra_vdo);
            }

            if (!TextUtils.isEmpty(extra_eid))
            {
                bundle.putString(VervePushUtils.EXTRA_EID, extra_eid);
            }

            if (!TextUtils.isEmpty(extra_seid))
            {
                bundle.putString(VervePushUtils.EXTRA_SEID, extra_seid);
            }

            if (!TextUtils.isEmpty(extra_cat))
            {
                bundle.putString(VervePushUtils.EXTRA_CAT, extra_cat);
            }
        }

        return bundle;
    }

    @Override
    protected Bitmap getLargeIcon(Context context, Intent intent)
    {
        Bitmap bitmap = null;
        // Below API 11 no large icon is set.
        if (Build.VERSION.SDK_INT >= 11)
        {
            int custom = getCustomIcon(context);
            if (custom == 0)
            {
                custom = R.drawable.icon;
            }
            bitmap = BitmapFactory.decodeResource(context.getResources(), custom);
        }
        return bitmap;
    }
    
    @Override
    protected int getSmallIconId(Context context, Intent intent)
    {
        int custom = 0;
        // From API 21 only lollipop_push_icon is tried. parse_push_icon is not used as a fallback
        // there.
        if (Build.VERSION.SDK_INT >= 21) //Android Lollipop
        {
            custom = context.getResources().getIdentifier("lollipop_push_icon", "drawable", context.getPackageName());
        }
        else
        {
            custom = getCustomIcon(context);
        }
        if(custom == 0)
        {
           custom = R.drawable.icon;
        }

        return custom;
    }
}
