package com.garrotor.advert.adattribution;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garrotor.advert.internal.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ad-attribution database: the regions of the last waypoint query (with which of them are monitored) and the
 * events not yet posted.
 */
public final class GeofenceDatabase extends SQLiteOpenHelper {

    private static final String NAME = "verve_geofences.db";
    private static final int VERSION = 1;
    private static GeofenceDatabase instance;

    private final Context appContext;

    private GeofenceDatabase(Context appContext) {
        super(appContext, NAME, null, VERSION);
        this.appContext = appContext;
    }

    /** The database of the application (one per application object). */
    public static synchronized GeofenceDatabase getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.appContext != appContext) {
            instance = new GeofenceDatabase(appContext);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE regions (id TEXT PRIMARY KEY, name TEXT, guid TEXT, major INTEGER, minor INTEGER, "
                + "rssi TEXT, latitude REAL, longitude REAL, radius REAL, segment_id INTEGER, priority INTEGER, "
                + "monitored INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, json TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS regions");
        db.execSQL("DROP TABLE IF EXISTS events");
        onCreate(db);
    }

    /** Replaces the stored regions by the waypoints of a query; regions still there keep their monitored flag. */
    public synchronized void saveRegions(List<Object> regions) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            List<String> monitored = Arrays.asList(idsOf(getMonitoredRegions()));
            db.delete("regions", null, null);
            for (Object object : regions == null ? new ArrayList<Object>() : regions) {
                GeofenceRegion region = (GeofenceRegion) object;
                ContentValues values = new ContentValues();
                values.put("id", region.getId());
                values.put("name", region.getName());
                values.put("latitude", region.getLatitude());
                values.put("longitude", region.getLongitude());
                values.put("radius", region.getRadius());
                values.put("segment_id", region.getSegmentId());
                values.put("priority", region.getPriority());
                values.put("monitored", monitored.contains(region.getId()) ? 1 : 0);
                if (region instanceof BeaconRegion) {
                    BeaconRegion beacon = (BeaconRegion) region;
                    values.put("guid", beacon.getGuid());
                    values.put("major", beacon.getMajorNumber());
                    values.put("minor", beacon.getMinorNumber());
                    values.put("rssi", beacon.getRssi());
                }
                db.insertWithOnConflict("regions", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Marks the regions with these ids as monitored, and all others as not. */
    public synchronized void updateMonitoredRegions(String[] ids) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues off = new ContentValues();
            off.put("monitored", 0);
            db.update("regions", off, null, null);
            ContentValues on = new ContentValues();
            on.put("monitored", 1);
            for (String id : ids == null ? new String[0] : ids) {
                db.update("regions", on, "id = ?", new String[] {id});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public synchronized List<GeofenceRegion> getRegions() {
        return queryRegions(null);
    }

    public synchronized List<GeofenceRegion> getMonitoredRegions() {
        return queryRegions("monitored = 1");
    }

    public synchronized List<GeofenceRegion> getInactiveRegions() {
        return queryRegions("monitored = 0");
    }

    private List<GeofenceRegion> queryRegions(String where) {
        List<GeofenceRegion> regions = new ArrayList<GeofenceRegion>();
        Cursor cursor = getReadableDatabase().query("regions", null, where, null, null, null, "priority DESC");
        try {
            while (cursor.moveToNext()) {
                String id = cursor.getString(cursor.getColumnIndexOrThrow("id"));
                String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                String guid = cursor.getString(cursor.getColumnIndexOrThrow("guid"));
                String rssi = cursor.getString(cursor.getColumnIndexOrThrow("rssi"));
                double latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("latitude"));
                double longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("longitude"));
                float radius = cursor.getFloat(cursor.getColumnIndexOrThrow("radius"));
                int segmentId = cursor.getInt(cursor.getColumnIndexOrThrow("segment_id"));
                int priority = cursor.getInt(cursor.getColumnIndexOrThrow("priority"));
                if (guid == null && rssi == null) {
                    regions.add(new GeofenceRegion(id, name, latitude, longitude, radius, segmentId, priority));
                } else {
                    regions.add(new BeaconRegion(id, name, guid, cursor.getInt(cursor.getColumnIndexOrThrow("major")),
                            cursor.getInt(cursor.getColumnIndexOrThrow("minor")), rssi, latitude, longitude, radius,
                            segmentId, priority));
                }
            }
        } finally {
            cursor.close();
        }
        return regions;
    }

    public synchronized void addEvents(List<GeofenceEvent> events) {
        SQLiteDatabase db = getWritableDatabase();
        for (GeofenceEvent event : events) {
            try {
                ContentValues values = new ContentValues();
                values.put("json", event.toJson().toString());
                db.insert("events", null, values);
            } catch (JSONException e) {
                Logger.logWarning("GeofenceDatabase - event not stored: " + e.getMessage());
            }
        }
    }

    /** The stored events by their row id, oldest first. */
    public synchronized LinkedHashMap<Integer, JSONObject> getEvents() {
        LinkedHashMap<Integer, JSONObject> events = new LinkedHashMap<Integer, JSONObject>();
        Cursor cursor = getReadableDatabase().query("events", null, null, null, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                try {
                    events.put(cursor.getInt(0), new JSONObject(cursor.getString(1)));
                } catch (JSONException e) {
                    Logger.logWarning("GeofenceDatabase - event unreadable: " + e.getMessage());
                }
            }
        } finally {
            cursor.close();
        }
        return events;
    }

    public synchronized void deleteEvents(Integer[] ids) {
        SQLiteDatabase db = getWritableDatabase();
        for (Integer id : ids) {
            db.delete("events", "_id = ?", new String[] {String.valueOf(id)});
        }
    }

    private static String[] idsOf(List<GeofenceRegion> regions) {
        String[] ids = new String[regions.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = regions.get(i).getId();
        }
        return ids;
    }
}
