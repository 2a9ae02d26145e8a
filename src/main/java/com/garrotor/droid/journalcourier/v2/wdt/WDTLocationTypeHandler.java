/*
 * Decides which location mode the weather views should use by reading the dest query parameter
 * from the forecast block's XML URL and mapping it onto one of three string constants. Any value
 * that is missing, unreadable or not one of the three is logged and replaced with CURRENT, so
 * getLocationType always returns one of the constants.
 */
package com.garrotor.droid.journalcourier.v2.wdt;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.support.annotation.StringDef;

import com.garrotor.droid.journalcourier.common.EventLogger;
import com.garrotor.droid.journalcourier.v2.VerveApplication;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class WDTLocationTypeHandler {

    private static final String LOCATION_MODE = "dest";
    private EventLogger eventLogger;

    @LocationType
    public String getLocationType() {
        return readLocationType();
    }

    /* Reads the "dest" query parameter of the WDT static link, falling back to CURRENT. */
    @SuppressLint("DefaultLocale")
    @LocationType
    private String readLocationType() {
        @LocationType String mLocationType;
        // A null anywhere in this chain, including an absent dest parameter whose null value
        // reaches toLowerCase, raises NullPointerException and lands in the catch below.
        try {
            mLocationType = Uri.parse(VerveApplication.getInstance().getCAPI().getWDTForecastBlock().getXmlUrl())
                    .getQueryParameter(LOCATION_MODE);

            // Matching is case-insensitive, so a link with dest=LOCK yields LOCK; an unknown value
            // such as dest=home falls through to the default branch.
            switch (mLocationType.toLowerCase()) {
                case LocationType.PRIORITY:
                    return LocationType.PRIORITY;
                case LocationType.LOCK:
                    return LocationType.LOCK;
                case LocationType.CURRENT:
                    return LocationType.CURRENT;
                default:
                    eventLogger.logDebugWeather("WDTLocationTypeHandler-readLocationType", "Invalid value for \"dest\" in WDT static link! Setting default.");
                    break;
            }
        } catch (NullPointerException ne) {
            eventLogger.logDebugWeather("WDTLocationTypeHandler-readLocationType", "Cannot parse \"dest\" from WDT static link! Setting default.");
        }
        return LocationType.CURRENT;
    }

    /* Location control switch. */
    @StringDef({LocationType.PRIORITY, LocationType.LOCK, LocationType.CURRENT})
    @Retention(RetentionPolicy.SOURCE)
    public @interface LocationType {
        String PRIORITY = "priority";
        String LOCK = "lock";
        String CURRENT = "current";
    }

    public WDTLocationTypeHandler() {
        VerveApplication mApp = VerveApplication.getInstance();
        this.eventLogger = mApp.getEventLogger();
    }

}
