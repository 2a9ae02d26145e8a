package com.belronor.android.framework.map.overlay.geodata.model;

import com.belronor.android.framework.map.settings.geodata.PolygonOverlayStyle;

/** A geodata item drawn as an area. */
public interface PolygonGeoOverlayItem extends GeoOverlayItem {

    PolygonOverlayStyle getStyle();
}
