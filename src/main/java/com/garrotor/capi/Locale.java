package com.garrotor.capi;

/**
 * An edition (locale) of the content a device registers for.
 */
public class Locale {

    private final String key;
    private final String name;
    private final int displayOrder;
    private final String iconUrl;

    public Locale(String key, String name, int displayOrder, String iconUrl) {
        this.key = key;
        this.name = name;
        this.displayOrder = displayOrder;
        this.iconUrl = iconUrl;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public int getDisplayOrder() {
        return displayOrder;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    @Override
    public String toString() {
        return name;
    }
}
