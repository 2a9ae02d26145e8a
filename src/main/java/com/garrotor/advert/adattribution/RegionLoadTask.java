package com.garrotor.advert.adattribution;

import android.content.Context;
import android.os.AsyncTask;

import java.util.List;

/**
 * Reads the regions that were monitored before (to monitor them again when the service starts).
 */
class RegionLoadTask extends AsyncTask<Void, Void, List<GeofenceRegion>> {
    private final Context context;
    private final RegionsListener listener;

    RegionLoadTask(Context context, RegionsListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected List<GeofenceRegion> doInBackground(Void... params) {
        return GeofenceDatabase.getInstance(context).getMonitoredRegions();
    }

    @Override
    protected void onPostExecute(List<GeofenceRegion> regions) {
        listener.onRegionsLoaded(regions);
    }
}
