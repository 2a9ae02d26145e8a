package com.garrotor.droid.journalcourier.v2.wdt.model;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.v2.wdt.fragments.WDTLocationManagerFragment;

/**
 * Pairs a WDTForecastCity with a list view type and passes name, country, display name and
 * coordinate calls through to that city. One constructor builds an empty city whose display name
 * comes from resources; the others wrap a given city. Setters write straight into the wrapped
 * city, so a city passed in changes for every holder of it.
 */
public class WDTLocation {

    private WDTForecastCity city;
    private WDTLocationManagerFragment.ViewType viewType;


    /**
     * Only LOCATION_GPS and ADD_LOCATION_ITEM get a display name from string resources; any other
     * view type leaves every field of the new city null.
     */
    public WDTLocation(Context context, WDTLocationManagerFragment.ViewType viewType) {
        this.viewType = viewType;
        city = new WDTForecastCity();

        switch (viewType) {

            case LOCATION_GPS:

                city.setDisplayName(context.getResources().getString(R.string.wdt_location_gps));
                break;

            case ADD_LOCATION_ITEM:

                city.setDisplayName(context.getResources().getString(R.string.wdt_add_location));
                break;

        }
    }


    public WDTLocation(WDTForecastCity city) {
        this.city = city;
        this.viewType = WDTLocationManagerFragment.ViewType.LOCATION;
    }


    public WDTLocation(WDTForecastCity city, WDTLocationManagerFragment.ViewType viewType) {
        this.city = city;
        this.viewType = viewType;
    }


    public String getDisplayName() {
        return city.getDisplayName();
    }


    public String getLocationName() {
        return city.getCityName();
    }


    /**
     * Returns the city's state abbreviation.
     */
    public String getLocationCountry() {
        return city.getStateAbbr();
    }


    public LatLng getLocationCoordinates() {
        return city.getLatLng();
    }


    public WDTLocationManagerFragment.ViewType getViewType() {
        return viewType;
    }


    public void setLocationName(String name) {
        city.setCityName(name);
    }


    public void setCountry(String country) {
        city.setStateAbbr(country);
    }


    public void setDisplayName(String displayName) {
        city.setDisplayName(displayName);
    }


    /**
     * A string field is compared only when both sides hold a value, and a null on either side
     * counts as equal. For example, names "A" and "A" with countries null and "B" give true if the
     * view types match. The view types must always match.
     */
    @Override
    public boolean equals(Object o) {

        if (o == null || !(o instanceof WDTLocation))
            return false;

        WDTLocation loc = (WDTLocation) o;

        boolean nameIsSame = true;
        boolean countryIsSame = true;
        boolean displayNameIsSame = true;

        if (loc.getLocationName() != null && getLocationName() != null) {
            nameIsSame = getLocationName().equals(loc.getLocationName());
        }


        if (loc.getDisplayName() != null && getDisplayName() != null) {
            displayNameIsSame = getDisplayName().equals(loc.getDisplayName());
        }


        if (loc.getLocationCountry() != null && getLocationCountry() != null) {
            countryIsSame = getLocationCountry().equals(loc.getLocationCountry());
        }


        return nameIsSame && displayNameIsSame
                && countryIsSame && viewType == loc.viewType;
    }


    /**
     * Requires a name, coordinates and a state abbreviation, but not a display name. WDTLocation
     * has no coordinate setter, so the coordinates must already be on the city, and items built by
     * the Context constructor fail this check.
     */
    public boolean selfCheckOK() {
        return getLocationName() != null
                && getLocationCoordinates() != null
                && getLocationCountry() != null;
    }
}
