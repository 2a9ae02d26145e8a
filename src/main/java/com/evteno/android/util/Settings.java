/*
 * Keeps app settings in one static SharedPreferences that initialize sets once, plus a storage
 * folder on disk. Until initialize has run, the preference getters return null, zero or the
 * default questions and the writers do nothing. Writers commit each change at once. Per-zone
 * values use keys built from a prefix and the zone ID, and cache times use cache plus a call
 * identifier.
 */
package com.evteno.android.util;

import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;

public class Settings {

    private static SharedPreferences preferences;

    public static File getStorageDirectory() {
        File storageDirectory;
        // External storage is used only while it is mounted; otherwise the folder goes under the
        // data directory.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            storageDirectory = new File(Environment.getExternalStorageDirectory(), "evteno");
        } else { // uses non-removeable nand
            storageDirectory = new File(Environment.getDataDirectory(), "evteno");
        }
        // mkdir creates only the last level of the path.
        if (! storageDirectory.isDirectory()) storageDirectory.mkdir();
        return storageDirectory;
    }

    public static File getImageCacheDirectory() {
        // Calling getStorageDirectory first creates the parent, so the single-level mkdir below
        // has a folder to work in.
        File cacheDirectory = new File(getStorageDirectory(), "imagecache");
        if (!cacheDirectory.isDirectory()) cacheDirectory.mkdir();
        return cacheDirectory;
    }

    public static SharedPreferences getPreferences() {
        return preferences;
    }

    public static boolean initialized() {
        return preferences != null;
    }

    public static void initialize(SharedPreferences prefs) {
        // Only the first call takes effect; later calls with other preferences are ignored, even
        // after wipe.
        if (preferences == null) {
            preferences = prefs;
        }
    }

    public static String userSessionID() {
        return preferences != null ? preferences.getString("u_uuid", null) : null;
    }

    public static void setUserSessionID(String sessionID) {
        if (preferences != null) preferences.edit().putString("u_uuid", sessionID).commit();
    }

    public static String userEmail() {
        return preferences != null ? preferences.getString("email", null) : null;
    }

    public static void setUserEmail(String email) {
        if (preferences != null) preferences.edit().putString("email", email).commit();
    }

    public static String userToken() {
        return preferences != null ? preferences.getString("userToken", null) : null;
    }

    public static void setUserToken(String token) {
        if (preferences != null) preferences.edit().putString("userToken", token).commit();
    }

    public static long getLatestCacheTime(String callIdentifier) {
        // Zero means never marked; for example identifier borders reads key cacheborders.
        return preferences != null ? preferences.getLong("cache"+callIdentifier, 0) : 0;
    }

    public static void markLatestCacheTime(String callIdentifier) {
        if (preferences != null) preferences.edit().putLong("cache"+callIdentifier, System.currentTimeMillis()).commit();
    }

    public static boolean cacheTimeExceeded(String callIdentifier) {
        Long latest = getLatestCacheTime(callIdentifier);
        // For example, marked at 1,000 ms and checked at 3,601,001 ms gives 3,600,001, over the
        // 3,600,000 limit, so true; a time never marked counts from zero and so is treated as
        // exceeded.
        return (System.currentTimeMillis() - latest) > 1000 * 60 * 60 /*1hr*/;
    }

    public static String getSecurityQuestions() {
        // Stored text wins when present; the built-in list is used when nothing was saved or
        // preferences are not set.
        return (preferences == null) ? getDefaultSecurityQuestions() :
                preferences.getString("securityQuestions", getDefaultSecurityQuestions());
    }

    public static void setSecurityQuestions(String val) {
        if (preferences != null) preferences.edit().putString("securityQuestions", val).commit();
    }

    public static String getDefaultSecurityQuestions() {
        return "{\"questions\": " +
                "[" +
                "{\"id\":\"1\",\"position\":\"1\",\"text\":\"What is your mother's middle name?\"}," +
                "{\"id\":\"2\",\"position\":\"2\",\"text\":\"What is your favorite childhood friend's name?\"}," +
                "{\"id\":\"3\",\"position\":\"3\",\"text\":\"What is the city where your father was born?\"}," +
                "{\"id\":\"4\",\"position\":\"4\",\"text\":\"What is the street you lived on in 3rd grade?\"}," +
                "{\"id\":\"5\",\"position\":\"5\",\"text\":\"What is your maternal grandmother's first name?\"}," +
                "{\"id\":\"6\",\"position\":\"6\",\"text\":\"What is your favorite teacher's last name?\"}," +
                "{\"id\":\"7\",\"position\":\"7\",\"text\":\"What is your favorite news publication?\"}" +
                "]" +
                "}";
    }

    public static String getAccessExpirationDate(String zoneID) {
        return preferences != null ?
                preferences.getString("zoneExpiration-"+zoneID, null) : null;
    }

    public static void setAccessExpirationDate(String zoneID, String dateString) {
        if (preferences != null)
            preferences.edit().putString("zoneExpiration-" + zoneID, dateString).commit();
    }

    public static String getTickThresholds(String zoneID) {
        return preferences != null ? preferences.getString("zoneWalls-"+zoneID, null) : null;
    }

    public static void setTickThresholds(String zoneID, String tickWalls) {
        if (preferences != null)
            preferences.edit().putString("zoneWalls-" + zoneID, tickWalls).commit();
    }

    public static int getTickCount(String zoneID) {
        // A missing key or unset preferences both give zero; for example zone z1 reads key
        // zoneTickCount-z1.
        return (preferences == null) ? 0 :
                preferences.getInt("zoneTickCount-"+zoneID, 0);
    }

    public static void setTickCount(String zoneID, int tickCount) {
        if (preferences != null)
            preferences.edit().putInt("zoneTickCount-" + zoneID, tickCount).commit();
    }

    public static void wipe() {
        // Clears every stored key, including session, token, zone values and cache times, but
        // keeps the preferences reference, so initialize stays a no-op.
        if (preferences != null) preferences.edit().clear().commit();
    }

}
