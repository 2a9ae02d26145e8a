package com.belronor.android.framework.map.settings;

import android.content.Context;

import com.belronor.android.framework.map.settings.geodata.WSIMapGeoDataOverlaySettings;
import com.belronor.android.framework.map.settings.measurementunits.WSIMapMeasurementUnitsSettings;
import com.belronor.android.framework.map.settings.services.WSIMapServicesSettings;

import java.util.HashMap;
import java.util.Map;

/** Holds one instance of each settings group of a map; hands each out by its class. */
public class WSIMapSettingsManager {

    private final Map<Class<?>, Object> settings = new HashMap<Class<?>, Object>();

    public WSIMapSettingsManager(Context context) {
        settings.put(WSIMapMeasurementUnitsSettings.class, new WSIMapMeasurementUnitsSettings());
        settings.put(WSIMapServicesSettings.class, new WSIMapServicesSettings(context));
        settings.put(WSIMapGeoDataOverlaySettings.class, new WSIMapGeoDataOverlaySettings());
    }

    public <T> T getSettings(Class<T> type) {
        Object found = settings.get(type);
        if (found == null) {
            throw new IllegalArgumentException("No settings of type " + type.getName());
        }
        return type.cast(found);
    }
}
