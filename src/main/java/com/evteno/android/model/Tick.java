/*
 * Holds a single string ID; withID is shorthand for the constructor.
 */
package com.evteno.android.model;

public class Tick {
    private String id;

    public static Tick withID(String id) {
        return new Tick(id);
    }

    public String getID() {
        return id;
    }

    public Tick(String id) {
        this.id = id;
    }
}
