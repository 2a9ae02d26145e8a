/* Stand-in for the WSI map framework's base map types (the framework is not available), with the Google map type each shows. */
package com.belronor.android.framework.map;

import com.google.android.gms.maps.GoogleMap;

public enum WSIMapType {
    NONE(GoogleMap.MAP_TYPE_NONE),
    NORMAL(GoogleMap.MAP_TYPE_NORMAL),
    SATELLITE(GoogleMap.MAP_TYPE_SATELLITE),
    TERRAIN(GoogleMap.MAP_TYPE_TERRAIN),
    HYBRID(GoogleMap.MAP_TYPE_HYBRID);

    final int googleMapType;

    WSIMapType(int googleMapType) {
        this.googleMapType = googleMapType;
    }
}
