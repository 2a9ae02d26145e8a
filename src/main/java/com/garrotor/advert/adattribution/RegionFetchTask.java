package com.garrotor.advert.adattribution;

import android.content.Context;
import android.os.AsyncTask;

import com.garrotor.advert.internal.WakeLockManager;

import java.util.List;

/**
 * Reads all the regions the last waypoint query stored, under the task's wake lock.
 */
class RegionFetchTask extends AsyncTask<Void, Void, List<GeofenceRegion>> {
    private final Context context;
    private final RegionsListener listener;
    private final int taskId;

    RegionFetchTask(Context context, RegionsListener listener, int taskId) {
        this.context = context;
        this.listener = listener;
        this.taskId = taskId;
    }

    @Override
    protected void onPreExecute() {
        WakeLockManager.instance().addNewLockedTask(taskId);
    }

    @Override
    protected List<GeofenceRegion> doInBackground(Void... params) {
        return GeofenceDatabase.getInstance(context).getRegions();
    }

    @Override
    protected void onPostExecute(List<GeofenceRegion> regions) {
        listener.onRegionsLoaded(regions);
        WakeLockManager.instance().releaseLock(taskId);
    }
}
