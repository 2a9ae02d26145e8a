package com.garrotor.advert.adattribution;

import android.location.Location;
import android.os.AsyncTask;

import com.garrotor.advert.internal.WakeLockManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Picks the regions to monitor when there are more than the platform allows: the nearest to the location (by
 * distance to their edge), the higher priority first among equally near ones, at most one batch.
 */
class GeofenceRegionsSortTask extends AsyncTask<Void, Void, List<GeofenceRegion>> {

    interface Listener {
        void onFinished(List<GeofenceRegion> regions);
    }

    private final List<GeofenceRegion> regions;
    private final Location location;
    private final short batchSize;
    private final Listener listener;
    private final int taskId;

    GeofenceRegionsSortTask(List<GeofenceRegion> regions, Location location, short batchSize, Listener listener, int taskId) {
        this.regions = new ArrayList<GeofenceRegion>(regions);
        this.location = location;
        this.batchSize = batchSize;
        this.listener = listener;
        this.taskId = taskId;
    }

    @Override
    protected void onPreExecute() {
        WakeLockManager.instance().addNewLockedTask(taskId);
    }

    @Override
    protected List<GeofenceRegion> doInBackground(Void... params) {
        Collections.sort(regions, new Comparator<GeofenceRegion>() {
            @Override
            public int compare(GeofenceRegion a, GeofenceRegion b) {
                int byDistance = Float.compare(distance(a), distance(b));
                return byDistance != 0 ? byDistance : b.getPriority() - a.getPriority();
            }
        });
        return new ArrayList<GeofenceRegion>(regions.subList(0, Math.min(batchSize, regions.size())));
    }

    private float distance(GeofenceRegion region) {
        float[] result = new float[1];
        Location.distanceBetween(location.getLatitude(), location.getLongitude(), region.getLatitude(),
                region.getLongitude(), result);
        return Math.max(0, result[0] - region.getRadius());
    }

    @Override
    protected void onPostExecute(List<GeofenceRegion> sorted) {
        listener.onFinished(sorted);
        WakeLockManager.instance().releaseLock(taskId);
    }
}
