package com.belronor.android.framework.settings;

/** The units the map shows values in: ENGLISH (mph, feet, °F) or METRIC (km/h, meters, °C). */
public enum MeasurementUnitsSystem {
    ENGLISH,
    METRIC
}
