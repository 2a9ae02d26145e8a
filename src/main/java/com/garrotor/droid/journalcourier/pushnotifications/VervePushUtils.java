/*
 * Central helpers for push notifications. They read which provider the app config selects (Parse,
 * UA or none) and whether its credentials are present. They keep the Parse installation's channel
 * list in step with the user's enabled tags, and store the on/off, sound and vibration preferences
 * in SettingsManager. Most provider-dependent methods call getPushNotificationType first, so the
 * config is read again on every call and nothing is cached. When a notification is opened, the
 * receiver passes its extras to handlePushExtras, which lowercases the known keys and may resolve
 * a short id; handleNotificationTap then picks the activity to launch.
 */
package com.garrotor.droid.journalcourier.pushnotifications;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.parse.GcmBroadcastReceiver;
import com.parse.Parse;
import com.parse.ParseBroadcastReceiver;
import com.parse.ParseInstallation;
import com.parse.PushService;
import com.garrotor.droid.journalcourier.data.ShortUrlListener;
import com.garrotor.droid.journalcourier.data.ShortUrlResolver;
import com.garrotor.droid.journalcourier.managers.SettingsManager;
import com.garrotor.droid.journalcourier.v2.NavigationActivity;
import com.garrotor.droid.journalcourier.v2.NotificationRoutingActivity;
import com.garrotor.droid.journalcourier.v2.VerveAppConfig;
import com.garrotor.droid.journalcourier.v2.VerveApplication;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Utility class for push notifications
 *
 */
public class VervePushUtils
{    
    public static final String PUSH_LOG_TAG = "VervePush";
    
    /**
     * Names of VerveAppConfig entries, not the credentials themselves; isUAPushConfigValid only
     * checks that each is non-null.
     */
    public static final String UA_PRODUCTION_KEY = "ua_key";
    public static final String UA_PRODUCTION_SECRET = "ua_secret";
    public static final String UA_DEVELOPMENT_KEY = "ua_key_dev";
    public static final String UA_DEVELOPMENT_SECRET = "ua_secret_dev";
    public static final String GCM_ID = "ua_gcm_id";
	/**
	 * Lowercase bundle keys: the receiver writes the payload fields under these names, and
	 * handlePushExtras reads them after getLowercaseKeysBundle has normalised their case.
	 */
	public static final String EXTRA_VDO = "vdo";
	public static final String EXTRA_EID = "eid";
	public static final String EXTRA_SEID = "seid";
	public static final String EXTRA_CAT = "cat";

    /**
     * Compared with the config value after it is lowercased and trimmed, so these must stay
     * lowercase.
     */
    private static final String PUSH_NOTIFICATIONS_PARSE = "parse";
    private static final String PUSH_NOTIFICATIONS_URBAN_AIRSHIP = "urbanairship";

    public static enum PushNotificationType
    {
        TYPE_NONE, // Disabled or invalid
        TYPE_URBAN_AIRSHIP, // UA Enabled
        TYPE_PARSE // Parse Enabled
    }

    /**
     * Config key names handed out by getTagsKeyString and getTagsFallbackKeyString, depending on
     * the active provider.
     */
    private static final String PARSE_PUSH_CHANNELS_FALLBACK_KEY = "parse_channels";
    private static final String PARSE_PUSH_CHANNELS_KEY = "parse_channels_config";
    private static final String URBAN_AIRSHIP_PUSH_TAGS_FALLBACK_KEY = "ua_tags";
    private static final String URBAN_AIRSHIP_PUSH_TAGS_KEY = "ua_tags_config";
    private static final String TAG_NAME_PREFIX = "tag_name_";

    /**
     * Enable/disable the Push notification component for the application
     * 
     */
    public static void enablePushNotifications(boolean enable)
    {
        // For the Parse provider, enabling subscribes the installation to the user's enabled tags,
        // and disabling replaces its channels with an empty list.
        PushNotificationType pn = getPushNotificationType();
        switch (pn)
        {
            case TYPE_NONE:
                // Disabled so do nothing
                break;
            case TYPE_URBAN_AIRSHIP:
                break;
            case TYPE_PARSE:
                VerveApplication.getInstance().getEventLogger().logDebugConfig("VervePushUtils-" + "enablePushNotifications", "Parse enable: " + enable);
                // set Push tags
                if (enable)
                {
                    // enable system
                    Set<String> tags = new HashSet<String>();
                    String[] pushTags = SettingsManager.getInstance().getPushTags();
                    if ((pushTags != null) && (pushTags.length > 0))
                    {
                        for (String tag : pushTags)
                        {
                            if (SettingsManager.getInstance().isPushNotificationTagEnabled(tag))
                            {
                                tags.add(tag);
                            }
                        }
                    }
                    // setPushTags adds the app-version channel and drops names that fail
                    // validation before saving.
                    setPushTags(tags);
                }
                else
                {
                    // disable system
                    ParseInstallation installation = ParseInstallation.getCurrentInstallation();
                    List<String> newChannels = new ArrayList<String>();
                    // An empty list, rather than a removed key, leaves the installation subscribed
                    // to no channel at all.
                    installation.put("channels", newChannels);
                    installation.saveInBackground();
                }
        }

        // Runs for every provider type, including TYPE_NONE; the receiver's getNotification
        // returns null while this flag is off.
        SettingsManager.getInstance().setPushEnabled(enable);
    }

    /**
     * Retrieves the active push tags
     * 
     * @return
     */
    public static Set<String> getPushTags()
    {
        // Reads the channels stored on the local Parse installation. A new set is returned, so
        // callers can change it freely; every other case gives an empty set.
        if (!isUAPushConfigValid())
        {
            if (isParsePushConfigValid())
            {
                List<String> channels = ParseInstallation.getCurrentInstallation().getList("channels");
                if (channels != null)
                {
                    return new HashSet<String>(channels);
                }
            }
        }

        return new HashSet<String>();
    }

    /**
     * Sets active push tags in Parse
     * 
     * @param tags
     */
    public static void setPushTags(Set<String> tags)
    {
        // Mutates the caller's set. The version channel (for example "v4_50") passes the channel
        // regex, so it is saved along with the user's tags.
        tags.add(getAppVersionAsChannel());

        if (!isUAPushConfigValid())
        {
            if (isParsePushConfigValid())
            {
                ArrayList<String> validTags = new ArrayList<String>();
                for (String tag : tags)
                {
                    // Trimming happens before validation, so " sports " is stored as "sports".
                    tag = tag.trim();
                    if (validateParseChannelName(tag))
                    {
                        validTags.add(tag);
                    }
                }
                ParseInstallation installation = ParseInstallation.getCurrentInstallation();
                installation.put("channels", validTags);
                installation.saveInBackground();
            }
        }
    }

    /**
     * Check if string is valid channel regex containing only letters, numbers, underscores and hyphens
     * 
     * @param channel
     * @return
     */
    private static boolean validateParseChannelName(String channel)
    {
        // An empty name passes and is added to the saved list as it is.
        if (TextUtils.isEmpty(channel))
        {
            // Empty string is ok.
            return true;
        }

        // channels must match: ^[a-zA-Z][A-Za-z0-9\-\_]+$
        boolean valid = Pattern.matches("^[a-zA-Z][A-Za-z0-9\\-\\_]+$", channel);
        // The pattern needs a leading letter plus at least one more character: "news-1" passes,
        // while "1news" and the single letter "a" fail and are only logged, not saved.
        if (!valid)
        {
            VerveApplication.getInstance().getEventLogger().logWarningPush("VervePushUtils-" + "validateParseChannelName", "channel name is not valid: " + channel);
        }

        return valid;
    }

    /**
     * Creates a push channel name from the app version, for instance 4.50 becomes "v4_50" and 4.5.2 becomes "v4_5_2".
     * 
     */
    private static String getAppVersionAsChannel()
    {
        // Every dot is replaced, so a version of any length maps to one channel name.
        String appVersion = VerveAppConfig.getAppRegVersion();
        return String.format("v%s", appVersion.replace(".", "_"));
    }

    public static boolean isUAPushConfigValid()
    {
        // Check if the user has enabled Urban Airship as the push provider
        if (getPushNotificationType() == PushNotificationType.TYPE_URBAN_AIRSHIP)
        {
            // Presence is checked with null only, so an empty string counts as set here, unlike
            // the Parse check, which uses isEmpty.
            String ua_gcm_id = VerveAppConfig.getString(GCM_ID, null);
            String ua_key = VerveAppConfig.getString(UA_PRODUCTION_KEY, null);
            String ua_secret = VerveAppConfig.getString(UA_PRODUCTION_SECRET, null);
            String ua_key_dev = VerveAppConfig.getString(UA_DEVELOPMENT_KEY, null);
            String ua_secret_dev = VerveAppConfig.getString(UA_DEVELOPMENT_SECRET, null);

             // If a production or development key and secret are provided, make sure we have a GCM id.
            if ((ua_key != null && ua_secret != null) || (ua_key_dev != null && ua_secret_dev != null))
            {
	        if (ua_gcm_id != null)
		{
		    return true;
		}
            }
        }
        return false;
    }

    public static boolean isParsePushConfigValid()
    {
        // Check if the user has enabled Parse as the push provider
        if (getPushNotificationType() == PushNotificationType.TYPE_PARSE)
        {
            String parseAppId = VerveAppConfig.getString("parse_push_app_id", null);
            String parseClientKey = VerveAppConfig.getString("parse_push_client_key", null);

            // Both the app id and the client key are required
            if (!TextUtils.isEmpty(parseAppId) && !TextUtils.isEmpty(parseClientKey))
            {
                return true;
            }
        }
        return false;
    }

    public static boolean isPushConfigured()
    {
        return (getPushNotificationType() != PushNotificationType.TYPE_NONE && (isUAPushConfigValid() || isParsePushConfigValid()));
    }

    public static PushNotificationType getPushNotificationType()
    {
        String str = VerveAppConfig.getString("push_notification_type", null);
        if (!TextUtils.isEmpty(str))
        {
            // Matching ignores case and surrounding spaces, so " Parse " gives TYPE_PARSE. Any
            // other non-empty value falls through to TYPE_NONE.
            str = str.toLowerCase(Locale.getDefault()).trim();
            if (PUSH_NOTIFICATIONS_URBAN_AIRSHIP.equals(str))
            {
                return PushNotificationType.TYPE_URBAN_AIRSHIP;
            }
            else if (PUSH_NOTIFICATIONS_PARSE.equals(str))
            {
                return PushNotificationType.TYPE_PARSE;
            }
        }

        return PushNotificationType.TYPE_NONE;
    }

    public static void initParsePush(Context context)
    {
        String parseAppId = VerveAppConfig.getString("parse_push_app_id", null);
        String parseClientKey = VerveAppConfig.getString("parse_push_client_key", null);

        if (!TextUtils.isEmpty(parseAppId) && !TextUtils.isEmpty(parseClientKey))
        {
            VerveApplication.getInstance().getEventLogger().logDebugConfig("VervePushUtils-" + "initParsePush", "App Id: " + parseAppId);
            // Only initialises when both values are non-empty. Otherwise it logs whether the
            // client key was set, without printing the key.
            Parse.initialize(context, parseAppId, parseClientKey);
        }
        else
        {
            VerveApplication.getInstance().getEventLogger().logErrorConfig("VervePushUtils-" + "initParsePush", "Cannot initialize. App Id: " + parseAppId + "Client Key set: " + !TextUtils.isEmpty(parseClientKey));
        }
    }

    public static boolean isVibrationEnabled()
    {
        return SettingsManager.getInstance().isPushVibrationEnabled();
    }

    public static void setVibrateEnabled(boolean enable)
    {
        SettingsManager.getInstance().setPushVibrationEnabled(enable);
        VerveApplication.getInstance().getEventLogger().logDebugPush("VervePushUtils-" + "setVibrateEnabled", String.valueOf(enable));
    }

    public static boolean isSoundEnabled()
    {
        return SettingsManager.getInstance().isPushSoundEnabled();
    }

    public static void setSoundEnabled(boolean enable)
    {
        SettingsManager.getInstance().setPushSoundEnabled(enable);
        VerveApplication.getInstance().getEventLogger().logDebugPush("VervePushUtils-" + "setSoundEnabled", String.valueOf(enable));
    }

    public static void setUAComponentsEnabled(Context context, boolean value)
    {
        // Urban Airship components are not toggled
    }

    public static void setParsePushComponentsEnabled(Context context, boolean value)
    {
	VerveApplication.getInstance().getEventLogger().logDebugPush("VervePushUtils-" + "setParsePushComponentsEnabled", "Parse Notifications components enabled: " + String.valueOf(value));

	// Enabling restores the manifest's declared state instead of forcing the components on;
	// DONT_KILL_APP keeps the running process alive while the state changes.
	int pref = value ? PackageManager.COMPONENT_ENABLED_STATE_DEFAULT : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;

        PackageManager mng = context.getPackageManager();
        // The same state is applied to all four Parse push components, so they are switched on and
        // off together.
        mng.setComponentEnabledSetting(new ComponentName(context, PushService.class), pref, PackageManager.DONT_KILL_APP);
        mng.setComponentEnabledSetting(new ComponentName(context, ParseBroadcastReceiver.class), pref, PackageManager.DONT_KILL_APP);
        mng.setComponentEnabledSetting(new ComponentName(context, VerveParsePushReceiver.class), pref, PackageManager.DONT_KILL_APP);
        mng.setComponentEnabledSetting(new ComponentName(context, GcmBroadcastReceiver.class), pref, PackageManager.DONT_KILL_APP);
    }

    public static String getTagsKeyString()
    {
        String tagsString = null;
        PushNotificationType pn = getPushNotificationType();

        // Returns null for TYPE_NONE, so callers must handle a missing key.
        if (pn == PushNotificationType.TYPE_URBAN_AIRSHIP)
        {
            tagsString = URBAN_AIRSHIP_PUSH_TAGS_KEY;
        }
        else if (pn == PushNotificationType.TYPE_PARSE)
        {
            tagsString = PARSE_PUSH_CHANNELS_KEY;
        }

        return tagsString;
    }

    public static String getTagsFallbackKeyString()
    {
        String tagsString = null;
        PushNotificationType pn = getPushNotificationType();

        if (pn == PushNotificationType.TYPE_URBAN_AIRSHIP)
        {	
            tagsString = URBAN_AIRSHIP_PUSH_TAGS_FALLBACK_KEY;
        }
        else if (pn == PushNotificationType.TYPE_PARSE)
        {
            tagsString = PARSE_PUSH_CHANNELS_FALLBACK_KEY;
        }

        return tagsString;
    }

    public static String getTagsNamesKeyString(String tagName)
    {
        // Builds the config key for a tag's display name, for example "sports" becomes
        // "tag_name_sports".
        return TAG_NAME_PREFIX + tagName;
    }

    public static void updatePushTags()
    {
        // Uses the same filtering as the enable branch of enablePushNotifications, but it neither
        // checks the provider nor changes the stored enabled flag; setPushTags does its own
        // provider checks.
        Set<String> tags = new HashSet<String>();
        String[] pushTags = SettingsManager.getInstance().getPushTags();
        if ((pushTags != null) && (pushTags.length > 0))
        {
            for (String tag : pushTags)
            {
                if (SettingsManager.getInstance().isPushNotificationTagEnabled(tag))
                {
                    tags.add(tag);
                }
            }
        }
        setPushTags(tags);
    }

    public static Bundle getLowercaseKeysBundle(Bundle bundleIn)
    {
        // Starts from a copy, so the caller's bundle is left as it was.
        Bundle bundleRet = new Bundle(bundleIn);
        ArrayList<String> keysPresent = new ArrayList<String>();
        Set<String> keySet = bundleIn.keySet();
        for (String key : keySet)
        {
            // Only the four known push keys are renamed; all other extras keep their original
            // case.
            if (isKeyPresent(key))
            {
                keysPresent.add(key);
            }
        }

        for (String key : keysPresent)
        {
            Object obj = bundleIn.get(key);
            // Only String values are moved. A non-String value under, say, "EID" stays under its
            // original key, so getString("eid") will not find it.
            if (obj instanceof String)
            {
                bundleRet.remove(key);
                // For example, "SEID" becomes "seid". If two keys differ only in case, the one
                // handled last in the key-set order wins.
                bundleRet.putString(key.toLowerCase(), (String) obj);
            }
        }

        return bundleRet;
    }

    private static boolean isKeyPresent(String key)
    {
        if (!TextUtils.isEmpty(key))
        {
	        String[] keys = {VervePushUtils.EXTRA_CAT, VervePushUtils.EXTRA_SEID, VervePushUtils.EXTRA_EID, VervePushUtils.EXTRA_VDO};
	        int size = keys.length;
	        for (int i = 0; i < size; i++)
	        {
		        if (key.toLowerCase().equals(keys[i]))
		        {
			        return true;
		        }
	        }
        }
        
        return false;
    }

    public static void handlePushExtras(Bundle extrasIn)
    {
	    Bundle extras = getLowercaseKeysBundle(extrasIn);
		final String extra_vdo = extras.getString(VervePushUtils.EXTRA_VDO);
        final String extra_eid = extras.getString(VervePushUtils.EXTRA_EID);
        final String extra_seid = extras.getString(VervePushUtils.EXTRA_SEID);
        final String extra_cat = extras.getString(VervePushUtils.EXTRA_CAT);

        // A short id takes priority over eid. Once resolved, its URL stands in as the eid; if
        // resolution fails, the original eid is used instead.
        if(extra_seid != null && extra_seid.length()>0)
        {
            // Resolution is asynchronous, so the activity launch happens later, inside the
            // listener, not before this method returns.
            ShortUrlResolver.getInstance().unshort(extra_seid, new ShortUrlListener()
            {
                @Override
                public void onResolved(String url)
                {
                    handleNotificationTap(extra_vdo, url, extra_cat);
                }

                @Override
                public void onFailed(Exception e)
                {
                    handleNotificationTap(extra_vdo, extra_eid, extra_cat);
                }
            });
        }
        else
        {
            handleNotificationTap(extra_vdo, extra_eid, extra_cat);
        }
    }

    public static void handleShortUri(Bundle extras)
    {
        // Reads the key as given without lowercasing, so this only matches the "seid" key that the
        // receiver writes.
        final String extra_seid = extras.getString(VervePushUtils.EXTRA_SEID);

        if(extra_seid != null && extra_seid.length()>0)
        {
            // Starts resolution with no listener; nothing here acts on the result.
            ShortUrlResolver.getInstance().unshort(extra_seid, null);
        }
    }


    private static void handleNotificationTap(String extra_vdo, String extra_eid, String extra_cat)
    {
        VerveApplication.getInstance().getEventLogger().logDebugPush("VervePushUtils-" + "handleNotificationTap", "vdo: " + extra_vdo + "eid: " + extra_eid + "cat: " +  extra_cat);

            Context appContext = null;

            // The application context is used to start activities because this runs outside any
            // activity.
            if (!isUAPushConfigValid())
            {
                appContext = VerveApplication.getInstance().getApplicationContext();
            }

		// First check if we have a non Null extra eid and that that string is not empty
		if (extra_eid != null && extra_eid.length() > 0)
                {
                    // Play a video if the VDO flag is set and eid is a network URL
                    if (!TextUtils.isEmpty(extra_vdo) && extra_vdo.toLowerCase(Locale.getDefault()).equals("y")
                    		&& URLUtil.isNetworkUrl(extra_eid))
                    {
                        Intent launchNavActivity = NavigationActivity.createVideoPlayerIntent(extra_eid, appContext);

                        // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a
                        // non-activity context. CLEAR_TOP drops any instance of the target
                        // activity, and the activities above it, that are already on the stack.
                        launchNavActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        appContext.startActivity(launchNavActivity);
                    }
                    else
                    {
                        // if valid extra_eid was provided it should be either Guide ID or direct URL
                        // NotificationRoutingActivity takes care of that
                        Intent launchNotificationActivity = NotificationRoutingActivity.createIntent(extra_eid, extra_cat, appContext);
                        launchNotificationActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        appContext.startActivity(launchNotificationActivity);
                    }
                }
                else
                {
                	// if no extra_eid provided, just try to open category
                    Intent launchNavActivity = NavigationActivity.createIntent(extra_cat, null, appContext);
                    // With no eid, the category is opened, and it may itself be null.
                    launchNavActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Each of the three routes launches exactly one activity, and the tap is then
                    // reported through the application object.
                    appContext.startActivity(launchNavActivity);
                }

                ((VerveApplication)appContext).getCAPI().reportTappingPushNotification();
    }
}
