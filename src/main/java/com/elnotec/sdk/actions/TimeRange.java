/*
 * Holds an optional validity window read from the JSON keys s and e. Each is a UTC timestamp with
 * milliseconds that is turned into epoch milliseconds.
 */
package com.elnotec.sdk.actions;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public final class TimeRange
{

    /**
     * Null means the range is open on that side.
     */
    @Nullable
     Long start;
    @Nullable
     Long end;

    public TimeRange(@NonNull JSONObject jsonobject)
        throws JSONException
    {
        try
        {
            // optString returns an empty string for a missing key, so an absent or empty value
            // leaves the bound null.
            if (!jsonobject.optString("s").equals(""))
            {
                start = Long.valueOf(parseDateMillis(jsonobject.getString("s")));
            } else
            {
                start = null;
            }
            if (!jsonobject.optString("e").equals(""))
            {
                end = Long.valueOf(parseDateMillis(jsonobject.getString("e")));
            } else
            {
                end = null;
            }
        }
        catch (ParseException parseexception)
        {
            // Parse errors surface as JSONException, the same type the constructor already
            // declares.
            throw new JSONException("Couldn't parse valid time date");
        }
    }

    private static long parseDateMillis(String s)
        throws ParseException
    {
        // A new formatter is made on each call; SimpleDateFormat instances hold mutable state and
        // are not thread-safe to share.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
        // the trailing 'Z' marks UTC times
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.parse(s).getTime();
    }
}
