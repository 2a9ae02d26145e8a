/*
 * Holds the string keys shared across the engine: intent extra names, broadcast action names,
 * engine option names, and the field names for beacon and georegion data. The only computed values
 * are three broadcast actions built from a common prefix.
 */
package com.elnotec.sdk.external;

import android.support.annotation.NonNull;

/**
 * Constants used throughout the engine
 */
public class ROXConsts {

    public static final String EXTRA_MESSAGE_DATA = "message_data";
    public static final String EXTRA_MESSAGE_URL = "message_url";
    public static final String EXTRA_MESSAGE_TRIGGER = "trigger";
    public static final String EXTRA_MESSAGE_ACTION = "action";

    public static final String EXTRA_MESSAGE_PARCEL = "message_parcel";
    public static final String SIGNAL_EVENT = "signal_event";
    public static final String ACTION_EVENT = "action_event";
    /**
     * This is spelled out in full rather than built from BROADCAST_PREFIX, so changing the prefix
     * leaves this action unchanged.
     */
    public static final String ELNOTEC_EVENT_ACTION = "com.elnotec.sdk.elnotec_event";
    public static final String EXTRA_EVENT_DATA = "rox_event_data";

    public static final String BROADCAST_IDENTIFIER = "com.elnotec.broadcast";
    public static final String BROADCAST_PREFIX = "com.elnotec.sdk";
    /**
     * This is concatenated from BROADCAST_PREFIX, so it evaluates to
     * "com.elnotec.sdk.beacon_range_updated". The next two actions follow the same pattern.
     */
    public static final String BEACON_RANGE_UPDATE = BROADCAST_PREFIX + ".beacon_range_updated";
    public static final String MESSAGE_FIRED = BROADCAST_PREFIX + ".message_fired";
    public static final String WEBHOOK_POSTED = BROADCAST_PREFIX + ".webhook_posted";

    public static final String REMOTE_NOTIF = "com.elnotec.remote";
    public static final String EXTRA_ACTIVITY_INTENT = "notification_intent";
    public static final String EXTRA_BROADCAST_JSON = "broadcast_json";

    public static final String EXTRA_RANGE_DATA = "ranging_data";
    /**
     * From here down the fields are static but not final, so they are not compile-time constants.
     * Any runtime assignment changes the key seen by every later reader.
     */
    @NonNull
    public static String ENGINE_OPTIONS_MUTE_BLUETOOTH_OFF_ALERT = "mute_bluetooth_alert";
    @NonNull
    public static String ENGINE_OPTIONS_START_LOCATION_DEACTIVATED = "start_location_deactivated";
    @NonNull
    public static String ENGINE_OPTIONS_START_LIMIT_AD_TARGETING = "ad_targeting_limited";
    @NonNull
    public static String BEACON_ID = "beacon_id";
    @NonNull
    public static String BEACON_NAME = "beacon_name";
    @NonNull
    public static String BEACON_TAGS = "beacon_tags";
    @NonNull
    public static String PROXIMITY_VALUE = "proximity_value";
    @NonNull
    public static String PROXIMITY_STRING = "proximity_string";
    @NonNull
    public static String NotifGeoRegionId = "georegion_id";
    @NonNull
    public static String NotifGeoRegionLat = "georegion_lat";
    @NonNull
    public static String NotifGeoRegionLon = "georegion_lon";
    @NonNull
    public static String NotifGeoRegionRadius = "georegion_radius";
    @NonNull
    public static String NotifGeoRegionName = "georegion_name";
    @NonNull
    public static String NotifGeoRegionTags = "georegion_tags";
}
