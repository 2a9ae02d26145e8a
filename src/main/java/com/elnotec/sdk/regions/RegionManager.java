/*
 * Singleton that tracks beacon, named beacon and geofence regions by id and forwards inside and
 * outside callbacks to the registered beacon and geofence handlers. The update methods mark one
 * kind of region stale, re-add whatever the JSON lists and drop the rest, so existing region
 * objects keep their state across updates. Region states are written to a private file after each
 * reported transition. They are read back only when the service was restarted by the OS, then
 * applied as regions are first added.
 */
package com.elnotec.sdk.regions;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.elnotec.sdk.ELNOTECService;
import com.elnotec.sdk.logging.EventLogger2;
import com.elnotec.sdk.regions.beacon.BeaconRegion;
import com.elnotec.sdk.regions.beacon.BeaconRegionHandler;
import com.elnotec.sdk.regions.beacon.SimpleBeaconRegion;
import com.elnotec.sdk.regions.geofence.GeofenceRegion;
import com.elnotec.sdk.regions.geofence.GeofenceRegionHandler;
import com.elnotec.system.listeners.RegionListener;
import com.elnotec.system.logging.Log2;
import com.elnotec.system.regions.BeaconRegion2;
import com.elnotec.system.regions.Region;
import com.elnotec.system.regions.RegionEventHub;
import com.elnotec.system.regions.RegionState;
import com.elnotec.system.regions.RegionStatus;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RegionManager implements RegionListener {
    @Nullable public static RegionManager instance = null;
    /**
     * Maps regionId to Region for every kind of tracked region; the getters below filter it by
     * class.
     */
    @NonNull public HashMap regionsByName = new HashMap();
    /**
     * Maps regionId to the RegionState read back from the persisted file; each entry is consumed
     * and removed the first time a region with that id is added.
     */
    @NonNull public HashMap persistedStates = new HashMap();
    @NonNull public List beaconListeners = new ArrayList();
    @NonNull public List geofenceListeners = new ArrayList();
    public Runnable exitCheckTask;

    /**
     * Lazy singleton: the first call constructs the manager, which registers it with
     * RegionEventHub and starts the exit-check loop.
     */
    public static RegionManager getInstance() {
        if (instance == null) {
            instance = new RegionManager();
        }

        return instance;
    }

    protected RegionManager() {
        RegionEventHub.getInstance().listeners.add(this);
        exitCheckTask = new ExitCheckTask(this);
        // Handler() binds to the calling thread's Looper, so the manager must first be created on
        // a thread that has one; the first check runs ten seconds later.
        scheduleExitCheck();

        // States are loaded only after an OS restart; otherwise persistedStates stays empty and
        // added regions keep the state they were built with.
        if (ELNOTECService.restartedByOs) {
            try {
                FileInputStream persistedFileInputStream = ELNOTECService.appContext.openFileInput("persistedRegions.dat");
                ObjectInputStream objectInputStream = new ObjectInputStream(persistedFileInputStream);
                persistedStates = (HashMap) objectInputStream.readObject();
                objectInputStream.close();
                persistedFileInputStream.close();
            } catch (FileNotFoundException exception) {
                Log2.warn("No persisted regions file found");
            } catch (IOException exception) {
                Log2.warn("Can't read persisted region state file", exception);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each key of the JSON object names a SimpleBeaconRegion, and its value is ignored. For
     * example, with named regions A and B and keys {B, C}, B keeps its object and state, C is
     * added and A is dropped.
     */
    public final void updateNamedRegions(@NonNull JSONObject jsonObject) {
        Iterator i = jsonObject.keys();
        Iterator j = getNamedRegions().iterator();

        while (j.hasNext()) {
            SimpleBeaconRegion region = (SimpleBeaconRegion) j.next();
            region.stale = true;
        }

        while (i.hasNext()) {
            addRegion(new SimpleBeaconRegion((String) i.next()));
        }

        // Drops every region still flagged stale, which includes the marked ones that the JSON did
        // not list again.
        removeStaleRegions();
    }

    @NonNull
    public final List getNamedRegions() {
        ArrayList regions = new ArrayList();
        Iterator i = regionsByName.values().iterator();

        while (i.hasNext()) {
            Region region = (Region) i.next();
            if (region instanceof SimpleBeaconRegion) {
                regions.add((SimpleBeaconRegion) region);
            }
        }

        return regions;
    }

    /**
     * Same mark, re-add and sweep cycle for BeaconRegions built from the "beacon" entries; entries
     * of other types are skipped. A missing "type", "ibeacon", "uuid", "major" or "minor" throws
     * out of the method before the sweep, leaving the stale marks set.
     */
    public final void updateBeaconRegions(@NonNull JSONArray jsonArray) throws JSONException {
        Iterator i = getBeaconRegions().iterator();

        while (i.hasNext()) {
            BeaconRegion region = (BeaconRegion) i.next();
            region.stale = true;
        }

        for (int i1 = 0; i1 < jsonArray.length(); i1++) {
            if (jsonArray.getJSONObject(i1).getString("type").equalsIgnoreCase("beacon")) {
                JSONObject ibeacon = jsonArray.getJSONObject(i1).getJSONObject("ibeacon");
                String uuid = ibeacon.getString("uuid");
                int major = ibeacon.getInt("major");
                int minor = ibeacon.getInt("minor");
                // "is_app" defaults to true and "id" to an empty string when absent.
                boolean isApp = jsonArray.getJSONObject(i1).optBoolean("is_app", true);
                String id = jsonArray.getJSONObject(i1).optString("id");
                addRegion(new BeaconRegion(uuid, major, minor, id, isApp));
            }
        }

        removeStaleRegions();
    }

    @NonNull
    public final List getBeaconRegions() {
        ArrayList regions = new ArrayList();
        Iterator i = regionsByName.values().iterator();

        while (i.hasNext()) {
            Region region = (Region) i.next();
            if (region instanceof BeaconRegion) {
                regions.add((BeaconRegion) region);
            }
        }

        return regions;
    }

    /**
     * Like updateBeaconRegions but for "geofence" entries, except that an entry whose
     * GeofenceRegion constructor throws is logged and skipped instead of aborting the update; an
     * existing region with that entry's id then stays stale and is swept.
     */
    public final void updateGeofenceRegions(@NonNull JSONArray jsonArray) throws JSONException {
        Iterator i = getGeofenceRegions().iterator();

        while (i.hasNext()) {
            GeofenceRegion geofenceRegion = (GeofenceRegion) i.next();
            geofenceRegion.stale = true;
        }

        for (int i1 = 0; i1 < jsonArray.length(); i1++) {
            if (jsonArray.getJSONObject(i1).getString("type").equalsIgnoreCase("geofence")) {
                try {
                    addRegion(new GeofenceRegion(jsonArray.getJSONObject(i1)));
                } catch (JSONException exception) {
                    Log2.warn("Couldn't create geo region, json exception", exception);
                }
            }
        }

        removeStaleRegions();
    }

    @NonNull
    public final List getGeofenceRegions() {
        ArrayList regions = new ArrayList();
        Iterator i = regionsByName.values().iterator();

        while (i.hasNext()) {
            Region region = (Region) i.next();
            if (region instanceof GeofenceRegion) {
                regions.add((GeofenceRegion) region);
            }
        }

        return regions;
    }

    /**
     * Regions are keyed by regionId, so a second region with the same id never replaces the first:
     * the existing object and its state stay, and it is only unmarked as stale. A new region takes
     * its persisted state, if there is one, and that state is then removed so it is applied only
     * once.
     */
    private void addRegion(@Nullable Region region) {
        Region oldRegion = (Region) regionsByName.get(region.regionId);
        if (oldRegion == null) {
            //if state persisted, then apply to new region object
            if (null != persistedStates) {
                RegionState state = (RegionState) persistedStates.get(region.regionId);
                if (null != state) {
                    region.state = state;
                    persistedStates.remove(region.regionId);
                }
            }
            regionsByName.put(region.regionId, region);
        }
        else {
            Log2.verbose("Region already exists in manager, setting again would erroneously erase state");
            oldRegion.stale = false;
        }
    }

    /**
     * Returns false for unknown keys as well as for regions that are not INSIDE.
     */
    public final boolean isInside(String key) {
        Region region = (Region) regionsByName.get(key);
        return region != null && region.state == RegionState.INSIDE;
    }

    /**
     * Unknown keys read as inactive.
     */
    public final boolean isRegionActive(String key) {
        Region region = (Region) regionsByName.get(key);
        return region != null && region.active;
    }

    private Region getRegion(String key) {
        return (Region) regionsByName.get(key);
    }

    private void removeStaleRegions() {
        // Keys are collected first and removed afterwards, because removing from the map while
        // iterating its values view would throw ConcurrentModificationException.
        ArrayList staleKeys = new ArrayList();
        Iterator i = regionsByName.values().iterator();

        while (i.hasNext()) {
            Region region = (Region) i.next();
            if (region.stale) {
                staleKeys.add(region.regionId);
            }
        }

        i = staleKeys.iterator();

        while (i.hasNext()) {
            String key = (String) i.next();
            regionsByName.remove(key);
        }
    }

    /**
     * Listeners are told and states persisted only when the status evaluation returns ENTERED; a
     * STILL_INSIDE result is only logged, and an unknown key produces a warning.
     */
    @Override
    public final void onBeaconInside(String key) {
        BeaconRegion2 beaconRegion = (BeaconRegion2) getRegion(key);
        if (beaconRegion == null) {
            Log2.warn("InsideBeaconRegion: Couldn't find a region manager match for " + key);
        } else {
            if (refreshRegionStatus(beaconRegion) == RegionStatus.ENTERED) {
                Iterator i = beaconListeners.iterator();

                while (i.hasNext()) {
                    BeaconRegionHandler listener = (BeaconRegionHandler) i.next();
                    listener.onRegionEntered(beaconRegion);
                }

                persistRegions();
            }
        }
    }

    /**
     * A new Handler on the current thread's Looper posts the exit check after 10,000 ms;
     * ExitCheckTask calls this again at the end of each run, which keeps the loop going.
     */
    final void scheduleExitCheck() {
        Handler handler = new Handler();
        handler.postDelayed(exitCheckTask, 10000L);
    }

    @Override
    public final void onGeofenceInside(String regionId) {
        GeofenceRegion region = (GeofenceRegion) getRegion(regionId);
        if (region == null) {
            Log2.warn("RMan - InsideGeoRegion: Couldn't find a region manager match for " + regionId);
        } else {
            if (refreshRegionStatus(region) == RegionStatus.ENTERED) {
                Iterator i = geofenceListeners.iterator();

                while (i.hasNext()) {
                    GeofenceRegionHandler listener = (GeofenceRegionHandler) i.next();
                    listener.onRegionEntered(region);
                }

                persistRegions();
            }
        }
    }

    /**
     * Uses evaluateExitStatus instead of evaluateStatus; only a result equal to
     * RegionStatus.ENTERED notifies onRegionExited, persists states and runs
     * updateLocationService.
     */
    @Override
    public final void onGeofenceOutside(String regionId) {
        GeofenceRegion region = (GeofenceRegion) getRegion(regionId);
        if (region == null) {
            Log2.warn("RMan - OutsideGeoRegion: Couldn't find a region manager match for " + regionId);
        } else {
            int newStatus = region.evaluateExitStatus();
            if (newStatus == RegionStatus.ENTERED) {
                Log2.verbose("RMan - Region status updated, now inside: " + region.regionId);
            } else if (newStatus == RegionStatus.STILL_INSIDE) {
                Log2.verbose("RMan - Region status not updated, still inside: " + region.regionId);
            }

            if (newStatus == RegionStatus.ENTERED) {
                Iterator i = geofenceListeners.iterator();

                while (i.hasNext()) {
                    GeofenceRegionHandler listener = (GeofenceRegionHandler) i.next();
                    listener.onRegionExited(region);
                }

                persistRegions();
                updateLocationService();
            }
        }
    }

    /**
     * Flushes the event logger only when its current log reports itself stale; both exit paths
     * call this after reporting exits.
     */
    static void updateLocationService() {
        if (EventLogger2.getInstance().getCurrentLog().isStale()) {
            EventLogger2.getInstance().flushLogs();
        }
    }

    /**
     * Shared by the inside callbacks: evaluates the region's status, logs entry or still-inside
     * results and returns the status unchanged.
     */
    private static int refreshRegionStatus(@NonNull Region region) {
        int newStatus = region.evaluateStatus();
        if (newStatus == RegionStatus.ENTERED) {
            Log2.verbose("RMan - Region status updated, now inside: " + region.regionId);
        } else if (newStatus == RegionStatus.STILL_INSIDE) {
            Log2.verbose("RMan - Region status not updated, still inside: " + region.regionId);
        }

        return newStatus;
    }

    /**
     * Snapshots every regionId with its current state and overwrites the private file
     * persistedRegions.dat (mode 0 is Context.MODE_PRIVATE), which the constructor reads back
     * after an OS restart. persistedStates itself is not updated, and write failures are only
     * logged.
     */
    public final void persistRegions() {
        HashMap regionStates = new HashMap();

        Iterator keyIterator = regionsByName.keySet().iterator();

        while (keyIterator.hasNext()) {
            String key = (String) keyIterator.next();
            // Only the RegionState is stored, giving the id-to-state map that the constructor
            // reads back.
            regionStates.put(key, ((Region) regionsByName.get(key)).state);
        }

        FileOutputStream persistedFileOutputStream;
        ObjectOutputStream objectOutputStream;
        try {
            persistedFileOutputStream = ELNOTECService.appContext.openFileOutput("persistedRegions.dat", 0);
            objectOutputStream = new ObjectOutputStream(persistedFileOutputStream);
            objectOutputStream.writeObject(regionStates);
            objectOutputStream.flush();
            objectOutputStream.close();
            persistedFileOutputStream.close();
        } catch (IOException exception) {
            Log2.warn("Can't persist regionState", exception);
        }

    }
}
