/*
 * Maps three Android permission strings to enum constants; fromValue does the reverse by a linear
 * scan and returns null for a null or unknown string.
 */
package com.garrotor.advert.permissions;

public enum Permission {
    FINE_LOCATION("android.permission.ACCESS_FINE_LOCATION"),
    COARSE_LOCATION("android.permission.ACCESS_COARSE_LOCATION"),
    WRITE_STORAGE ("android.permission.WRITE_EXTERNAL_STORAGE");

    public String getValue() {
        return permissionName;
    }

    private final String permissionName;

    Permission(String permissionName) {
        this.permissionName = permissionName;
    }

    public static Permission fromValue(String permissionName) {
        for (Permission p : Permission.values()) {
            if (p.permissionName.equals(permissionName)) {
                return p;
            }
        }
        return null;
    }
}
