package com.garrotor.advert.internal.mraidtypes;

import android.content.Intent;
import android.provider.CalendarContract;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An MRAID calendar event (mraid.createCalendarEvent, W3C calendar format): description, location, summary, start
 * and end (ISO 8601); turned into the calendar app's insert intent.
 */
public class CalendarEvent {

    private static final String[] DATE_FORMATS = {"yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mmXXX",
            "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mmZ", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd'T'HH:mm", "yyyy-MM-dd"};

    private String description;
    private String location;
    private String summary;
    private Date start;
    private Date end;

    public CalendarEvent() {
    }

    /** Reads the event; refuses one without a description or a start. */
    public void parseFromJson(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        description = object.getString("description");
        location = object.optString("location", null);
        summary = object.optString("summary", null);
        start = parseDate(object.getString("start"));
        end = object.has("end") ? parseDate(object.getString("end")) : null;
    }

    public Intent createCalendarIntent() {
        Intent intent = new Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI);
        intent.putExtra(CalendarContract.Events.TITLE, description);
        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, start.getTime());
        if (end != null) {
            intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end.getTime());
        }
        if (location != null) {
            intent.putExtra(CalendarContract.Events.EVENT_LOCATION, location);
        }
        if (summary != null) {
            intent.putExtra(CalendarContract.Events.DESCRIPTION, summary);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    private static Date parseDate(String value) throws JSONException {
        for (String format : DATE_FORMATS) {
            try {
                return new SimpleDateFormat(format, Locale.US).parse(value);
            } catch (ParseException e) {
                // try the next format
            } catch (IllegalArgumentException e) {
                // pattern letter not supported here, try the next format
            }
        }
        throw new JSONException("invalid date: " + value);
    }
}
