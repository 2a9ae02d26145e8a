package com.garrotor.droid.journalcourier.v2.wdt.model;

/** One radar overlay of the WDT map, as listed in the overlays plist. */
public class WDTLayer {
    private String id;
    private String layerName;
    private String layerStyle;
    private String displayName;


    public String getId() {
        return id;
    }


    public void setId(String id) {
        this.id = id;
    }


    public void setLayerName(String layerName) {
        this.layerName = layerName;
    }


    public void setLayerStyle(String layerStyle) {
        this.layerStyle = layerStyle;
    }


    public String getDisplayName() {
        return displayName;
    }


    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
