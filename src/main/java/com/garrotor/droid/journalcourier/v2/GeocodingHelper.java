/*
 * Turns coordinates or a free-text place query into display labels and WDTLocation entries using
 * the Android Geocoder, which the constructor creates once with an English locale. Each public
 * method asks for up to LOCATION_MAX_RESULTS candidate addresses. It keeps only the ones that have
 * both a locality and a country code. It labels each one as its city plus a state code for US
 * addresses, or its city plus its country code otherwise. US state codes are read from the text of
 * an address line by getStateFromAddress, and US addresses that yield no state are skipped.
 */
package com.garrotor.droid.journalcourier.v2;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.text.TextUtils;

import com.garrotor.droid.journalcourier.v2.wdt.model.WDTForecastCity;
import com.garrotor.droid.journalcourier.v2.wdt.model.WDTLocation;

import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GeocodingHelper {

    /**
     * Compared with each address's country code to decide whether a state code is parsed from the
     * address line instead of using the country code.
     */
    private static final String US_COUNTRY_ABBREVIATION = "US";
    /**
     * The space comes before the comma, so a label reads like "Springfield ,IL" or "Paris ,FR".
     */
    private static final String LOCATION_COUNTRY_STATE_DELIMITER = " ,";
    private static final int LOCATION_MAX_RESULTS = 100;
    private Geocoder geocoder;

    public GeocodingHelper(Context context) {
        geocoder = new Geocoder(context, Locale.ENGLISH);
    }

    /**
     * Walks the addresses in the geocoder's order and returns the label of the first one that has
     * a locality and a country code. A US address whose first address line gives no state is
     * passed over. If nothing qualifies, including an empty list, NO_LOCATION_NAME is thrown. An
     * IOException from the geocoder goes to the caller unchanged.
     */
    public String getLocationName(double lat, double lng) throws IOException, GeocoderHelperException {

        if (geocoder == null) {
            throw new GeocoderHelperException("No Geocoder", ErrorType.NO_GEOCODER_INSTANCE);
        }

        List<Address> addresses = geocoder.getFromLocation(lat, lng, LOCATION_MAX_RESULTS);

        if (addresses.size() > 0) {
            for (Address a : addresses) {
                if (!TextUtils.isEmpty(a.getLocality()) && !TextUtils.isEmpty(a.getCountryCode())) {

                    String location = "";

                    location += a.getLocality();

                    if (a.getCountryCode().equals(US_COUNTRY_ABBREVIATION)) {
                        String state = getStateFromAddress(a.getAddressLine(0));
                        if (TextUtils.isEmpty(state))
                            continue;
                        location += LOCATION_COUNTRY_STATE_DELIMITER + state;
                    } else {
                        location += LOCATION_COUNTRY_STATE_DELIMITER + a.getCountryCode();
                    }

                    return location;
                }
            }
        }

        throw new GeocoderHelperException("No location", ErrorType.NO_LOCATION_NAME);
    }

    /**
     * Reverse-geocodes the coordinates into WDTLocation entries. An IOException from the geocoder
     * is printed and an empty list is returned instead of an error. The cast relies on
     * getWDTLocations building an ArrayList.
     */
    public ArrayList<WDTLocation> getLocationsForCoordinates(double lat, double lng) throws GeocoderHelperException {

        if (geocoder == null)
            throw new GeocoderHelperException("No Geocoder", ErrorType.NO_GEOCODER_INSTANCE);

        List<WDTLocation> returnedLocations = new ArrayList<>();

        try {
            List<Address> locations = getPossibleAddresses(lat, lng);

            returnedLocations = getWDTLocations(locations);
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return (ArrayList)returnedLocations;
    }

    /**
     * Same flow as getLocationsForCoordinates, but it forward-geocodes the query text. A geocoder
     * IOException again yields an empty list.
     */
    public ArrayList<WDTLocation> getLocationsForQuery(String queriedLocation) throws GeocoderHelperException {

        if (geocoder == null)
            throw new GeocoderHelperException("No Geocoder", ErrorType.NO_GEOCODER_INSTANCE);

        List<WDTLocation> returnedLocations = new ArrayList<>();

        try {
            List<Address> locations = getPossibleAddresses(queriedLocation);

            returnedLocations = getWDTLocations(locations);
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return (ArrayList)returnedLocations;

    }

    private List<Address> getPossibleAddresses(String query) throws IOException {
        return geocoder.getFromLocationName(query, LOCATION_MAX_RESULTS);
    }

    private List<Address> getPossibleAddresses(double lat, double lng) throws IOException {
        return geocoder.getFromLocation(lat, lng, LOCATION_MAX_RESULTS);
    }

    private List<WDTLocation> getWDTLocations(List<Address> addresses) {

        List<WDTLocation> locations = new ArrayList<>();

        for (Address a : addresses) {

            try {
                if (!TextUtils.isEmpty(a.getLocality()) && !TextUtils.isEmpty(a.getCountryCode())) {
                    WDTForecastCity location = new WDTForecastCity();

                    location.setCityName(a.getLocality());

                    if (a.getCountryCode().equals(US_COUNTRY_ABBREVIATION)) {
                        String state = getStateFromAddress(a.getAddressLine(0));

                        if (TextUtils.isEmpty(state)) {
                            state = getStateFromAddress(a.getAddressLine(1));
                        }

                        if (!TextUtils.isEmpty(state)) {
                            location.setStateAbbr(state);
                        } else {
                            continue;
                        }

                    } else {
                        location.setStateAbbr(a.getCountryCode());
                    }
                    location.setLatLng(a.getLatitude(), a.getLongitude());
                    locations.add(new WDTLocation(location));
                }
            } catch (NullPointerException ex) {
                ex.printStackTrace();
            }
        }
        return locations;
    }

    /**
     * Takes the second comma-separated field, trims it and returns its first two characters. For
     * example, "Springfield, IL 62701, USA" splits into "Springfield", " IL 62701" and " USA",
     * which gives "IL". A null line or a line without a comma returns null.
     */
    private String getStateFromAddress(String address) {
        if (address != null) {
            String[] split = address.split(",");

            if (split.length > 1) {
                return split[1].trim().substring(0, 2);
            }
        }

        return null;
    }

    /**
     * Carries one of the ErrorType codes with the message, so a caller can tell a missing geocoder
     * apart from an unresolved location.
     */
    private class GeocoderHelperException extends Exception {
        private int errorCode;

        public GeocoderHelperException(String detailMessage, @ErrorType int errorCode) {
            super(detailMessage);
            this.errorCode = errorCode;
        }

        public int getErrorCode() {
            return errorCode;
        }
    }

    /**
     * Source-retention int constants that are the allowed values for GeocoderHelperException's
     * error code.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ErrorType {
        int NO_LOCATION_NAME = 0;
        int NO_GEOCODER_INSTANCE = 1;
    }

    public interface GeocodingHelperLocationNameReceivedListener {
        void onLocationNameReceived();
    }

    public interface GeocodingHelperLocationsForQueryReceived {
        void onLocationsForQueryReceived();
    }
}
