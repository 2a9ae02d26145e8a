/*
 * Reads values from the current row of an Android Cursor, looking each key up as a column name and
 * falling back to the caller's default when no such column exists. The cursor must already sit on
 * a row, since these getters only read it and never move it.
 */
package com.garrotor.capi;

import android.database.Cursor;

import java.util.Date;

/**
 * Implementation of {@link com.garrotor.capi.ValueSource} loads all values that can be represented
 * in a cursor such as sql request.
 */
class CursorSource extends AbstractValueSource {

    private final Cursor cursor;

    public CursorSource(Cursor cursor) {
        this.cursor = cursor;
    }

    @Override
    public Date getDate(String key, Date defaultValue) {
        int column = cursor.getColumnIndex(key);
        if (column >= 0) {
            // The stored long is taken as milliseconds since the epoch.
            long value = cursor.getLong(column);
            return new Date(value);
        } else {
            return defaultValue;
        }
    }

    @Override
    public String getValue(String key, String defaultValue) {
        int column = cursor.getColumnIndex(key);
        // Only a missing column gives defaultValue; a column that exists but holds NULL is read as
        // is.
        return column >= 0 ? cursor.getString(column) : defaultValue;
    }

    @Override
    public int getInt(String key, int defaultValue) {
        int column = cursor.getColumnIndex(key);
        return column >= 0 ? cursor.getInt(column) : defaultValue;
    }

    @Override
    public float getFloat(String key, float defaultValue) {
        int column = cursor.getColumnIndex(key);
        return column >= 0 ? cursor.getFloat(column) : defaultValue;
    }

    @Override
    public long getLong(String key, long defaultValue) {
        int column = cursor.getColumnIndex(key);
        return column >= 0 ? cursor.getLong(column) : defaultValue;
    }
}
