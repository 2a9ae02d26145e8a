package com.belronor.android.framework.map.settings.measurementunits;

import com.belronor.android.framework.settings.MeasurementUnitsSystem;

/** The units system the map shows speeds, heights and temperatures in. */
public class WSIMapMeasurementUnitsSettings {

    private MeasurementUnitsSystem measurementUnitsSystem = MeasurementUnitsSystem.ENGLISH;

    public MeasurementUnitsSystem getMeasurementUnitsSystem() {
        return measurementUnitsSystem;
    }

    public void setMeasurementUnitsSystem(MeasurementUnitsSystem measurementUnitsSystem) {
        this.measurementUnitsSystem = measurementUnitsSystem;
    }

    public boolean isMetric() {
        return measurementUnitsSystem == MeasurementUnitsSystem.METRIC;
    }
}
