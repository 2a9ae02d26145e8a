package com.garrotor.capi;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A JavaScript object literal found in a story's scripts: its members are nested objects and parameters.
 */
public class JsObject implements Serializable {

    private final JsObject parent;
    private final String name;
    private final List<Object> members = new ArrayList<Object>();

    public JsObject(JsObject parent, String name) {
        this.parent = parent;
        this.name = name;
    }

    public void addMember(Object member) {
        members.add(member);
    }

    public JsObject getParent() {
        return parent;
    }

    public List<Object> getMembers() {
        return members;
    }
}
