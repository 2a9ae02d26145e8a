package testsupport;

import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import standin.WeatherCities;

/**
 * Host support: Android's Geocoder asks the platform's geocoding service, which this host does not have. This shadow
 * answers from the cities the weather stand-ins know (stubs/data/weather/cities.json): a name (or "City, ST", or a
 * postal code) finds the cities it names, a point the city nearest to it, each as the address of its centre.
 */
@Implements(Geocoder.class)
public class ShadowGeocoder {

    private Locale locale = Locale.getDefault();

    @Implementation
    protected void __constructor__(android.content.Context context, Locale locale) {
        this.locale = locale;
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) throws IOException {
        return addresses(new WeatherCities().search(locationName), maxResults);
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
        JSONObject city = new WeatherCities().nearest(latitude, longitude);
        return addresses(city == null ? Collections.<JSONObject>emptyList() : Collections.singletonList(city),
                maxResults);
    }

    private List<Address> addresses(List<JSONObject> cities, int maxResults) {
        List<Address> addresses = new ArrayList<Address>();
        for (JSONObject city : cities.subList(0, Math.min(maxResults, cities.size()))) {
            Address address = new Address(locale);
            address.setLocality(city.optString("name"));
            address.setAdminArea(city.optString("region"));
            address.setPostalCode(city.optString("postal"));
            address.setCountryCode(city.optString("country"));
            address.setAddressLine(0, city.optString("name") + ", " + city.optString("state") + " "
                    + city.optString("postal") + ", " + city.optString("country"));
            address.setLatitude(city.optDouble("lat"));
            address.setLongitude(city.optDouble("lon"));
            addresses.add(address);
        }
        return addresses;
    }
}
