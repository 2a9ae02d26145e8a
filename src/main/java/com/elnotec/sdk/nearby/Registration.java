/*
 * Holds one shared, lazily created registration record: a health flag set by the response
 * handlers, the current alias, and data point entries that can be turned into a JSON array. reset
 * drops the instance, so the next getInstance builds a new one and loads the alias again.
 */
package com.elnotec.sdk.nearby;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.elnotec.sdk.engine.EngineConfig;
import com.elnotec.sdk.logging.DataPoint;
import com.elnotec.system.exceptions.MissingApplicationIdException;

import java.util.ArrayList;

import org.json.JSONArray;

public final class Registration {

    // Singleton
    @Nullable private static Registration instance = null;

    // Health bit
    boolean registered = false;

    @Nullable String alias = null;

    @NonNull public ArrayList entries = new ArrayList();

    protected Registration() {
        super();
        loadAlias();
    }

    public static Registration getInstance() {
        if (instance == null) {
            instance = new Registration();
        }

        return instance;
    }

    /* Allows the singleton to be reset */
    public static void reset() {
        instance = null;
    }

    /**
     * EngineConfig.getInstance is called for its exception: with no application id the alias
     * becomes "UNKNOWN", otherwise it becomes the device id.
     */
    void loadAlias() {
        try {
            EngineConfig.getInstance();
            this.alias = EngineConfig.deviceId;
        } catch (MissingApplicationIdException e) {
            // No application id; fall back to a placeholder alias
            this.alias = "UNKNOWN";
        }
    }

    @Nullable
    public String getAlias() {
        // The alias can be null after a registration response without one; callers then see
        // "UNKNOWN".
        if (this.alias == null) return "UNKNOWN";
        return this.alias;
    }

    @NonNull
    public JSONArray entriesToJson() {
        JSONArray entriesJSON = new JSONArray();
        // The raw entries list must hold only DataPoint objects, or this cast fails while
        // iterating.
        for (DataPoint entry : (ArrayList<DataPoint>) this.entries) {
            entriesJSON.put(entry.toJson());
        }

        return entriesJSON;
    }
}
