/*
 * Converts string values into dates, ints, longs, floats and booleans for any ValueSource whose
 * subclass supplies getValue. Each getter asks getValue with a null default, so a missing key, an
 * empty string or a value that fails to parse all return the caller's default. Parse failures are
 * logged as warnings and not thrown, so callers never see a parse exception.
 */
package com.garrotor.capi;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

abstract class AbstractValueSource implements ValueSource {

    /**
     * Shared by all instances. The English locale makes day and month names parse the same way on
     * any device. The k field is hour-of-day 1 to 24, and single-letter m and s also accept
     * one-digit minutes and seconds, so "Tue, 05 Mar 2013 24:3:7 GMT" parses.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy k:m:s zzz", Locale.ENGLISH);

    @Override
    public Date getDate(String key, Date defValue) {
        Date date = defValue;

        String val = getValue(key, null);
        if (val != null && val.length() != 0) {

            try {
                date = dateFormat.parse(val);
            } catch (ParseException pe) {
                Logger.logWarning("Could not parse date:" + val, pe);
            }
        }

        return date;
    }

    @Override
    public int getInt(String key, int defValue) {
        int res = defValue;
        String val = getValue(key, null);

        if (val != null && val.length() != 0) {
            try {
                res = Integer.parseInt(val);
            } catch (NumberFormatException nfe) {
                Logger.logWarning("Failed to parse integer value:" + val, nfe);
            }
        }
        return res;
    }

    @Override
    public long getLong(String key, long defValue) {
        long res = defValue;
        String val = getValue(key, null);

        if (val != null && val.length() != 0) {
            try {
                res = Long.parseLong(val);
            } catch (NumberFormatException nfe) {
                Logger.logWarning("Failed to parse integer value:" + val, nfe);
            }
        }
        return res;
    }

    @Override
    public float getFloat(String key, float defValue) {
        float res = defValue;
        String val = getValue(key, null);

        if (val != null && val.length() != 0) {
            try {
                res = Float.parseFloat(val);
            } catch (NumberFormatException nfe) {
                Logger.logWarning("Failed to parse float value:" + val, nfe);
            }
        }
        return res;

    } 

    @Override
    public boolean getBoolean(String key, boolean defValue) {
        boolean res = defValue;
        String val = getValue(key, null);

        if (val != null && val.length() != 0) {
            // Only "1" or a case-insensitive "true" yields true. Any other non-empty text, such as
            // "yes" or "0", yields false, not defValue.
            res = "1".equals(val) || Boolean.parseBoolean(val);
        }
        return res;
    }
}
