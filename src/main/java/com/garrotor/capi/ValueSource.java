package com.garrotor.capi;

import java.util.Date;

/**
 * A set of named values (a parsed element, a database row, stored preferences) that the model classes load
 * themselves from.
 */
interface ValueSource {

    String getValue(String key, String defValue);

    int getInt(String key, int defValue);

    long getLong(String key, long defValue);

    float getFloat(String key, float defValue);

    boolean getBoolean(String key, boolean defValue);

    Date getDate(String key, Date defValue);
}
