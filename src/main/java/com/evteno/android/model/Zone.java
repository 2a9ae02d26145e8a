/*
 * Holds one string ID for a zone, made by the constructor or by withID.
 */
package com.evteno.android.model;

public class Zone {

    private String id;

    public static Zone withID(String id) {
        return new Zone(id);
    }

    public String getID() {
        return id;
    }

    public Zone(String id) {
        this.id = id;
    }
}
