package com.garrotor.advert.adattribution;

import android.content.Context;
import android.os.AsyncTask;

import java.util.List;

/**
 * Stores ad-attribution events in the database, in the background, until they are posted.
 */
public class EventStoreTask extends AsyncTask<Void, Void, Void> {
    private final Context context;
    private final List<GeofenceEvent> events;

    public EventStoreTask(Context context, List<GeofenceEvent> events) {
        this.context = context.getApplicationContext();
        this.events = events;
    }

    @Override
    protected Void doInBackground(Void... params) {
        GeofenceDatabase.getInstance(context).addEvents(events);
        return null;
    }
}
