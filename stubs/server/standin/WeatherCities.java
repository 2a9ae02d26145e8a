/*
 * The cities the weather stand-ins know (stubs/data/weather/cities.json): place, postal code, current conditions
 * and daily values in imperial units, and marine zone forecasts. Lookups by id, postal code, name or nearest point
 * (also for the host's geocoder, testsupport.ShadowGeocoder).
 */
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WeatherCities {

    final List<JSONObject> cities = new ArrayList<JSONObject>();
    final JSONObject conditions;
    final JSONObject marine;

    public WeatherCities() throws IOException {
        try {
            JSONObject data = new JSONObject(new String(
                    Files.readAllBytes(StandInServer.data("weather/cities.json").toPath()), StandardCharsets.UTF_8));
            JSONArray list = data.getJSONArray("cities");
            for (int i = 0; i < list.length(); i++) {
                cities.add(list.getJSONObject(i));
            }
            conditions = data.getJSONObject("conditions");
            marine = data.getJSONObject("marine");
        } catch (JSONException e) {
            throw new IOException("bad weather data", e);
        }
    }

    JSONObject byId(String id) {
        for (JSONObject city : cities) {
            if (city.optString("id").equals(id)) {
                return city;
            }
        }
        return null;
    }

    JSONObject byPostal(String postal) {
        for (JSONObject city : cities) {
            if (city.optString("postal").equals(postal)) {
                return city;
            }
        }
        return null;
    }

    /** Cities whose name starts with the query ("chi", "Chicago", "Chicago, IL"), or the one with that postal code. */
    public List<JSONObject> search(String query) {
        List<JSONObject> found = new ArrayList<JSONObject>();
        String[] parts = query.trim().toLowerCase(Locale.US).split("\\s*,\\s*");
        for (JSONObject city : cities) {
            boolean name = !parts[0].isEmpty() && city.optString("name").toLowerCase(Locale.US).startsWith(parts[0])
                    && (parts.length < 2 || city.optString("state").equalsIgnoreCase(parts[1]));
            if (name || city.optString("postal").equals(query.trim())) {
                found.add(city);
            }
        }
        return found;
    }

    public JSONObject nearest(double lat, double lon) {
        JSONObject best = null;
        double bestDistance = Double.MAX_VALUE;
        for (JSONObject city : cities) {
            double dLat = Math.toRadians(city.optDouble("lat") - lat);
            double dLon = Math.toRadians(city.optDouble("lon") - lon);
            double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat))
                    * Math.cos(Math.toRadians(city.optDouble("lat"))) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
            if (a < bestDistance) {
                bestDistance = a;
                best = city;
            }
        }
        return best;
    }

    JSONObject condition(String key) throws JSONException {
        return conditions.getJSONObject(key);
    }

    /** The city's local time now (its fixed UTC offset). */
    static Calendar localNow(JSONObject city) {
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
        now.add(Calendar.HOUR_OF_DAY, city.optInt("utcOffset"));
        return now;
    }

    /** Temperature over the day: lowest at 6, highest at 15. */
    static int temperatureAt(int hour, int lowF, int highF) {
        double phase = Math.cos((hour - 15) * Math.PI / 12);
        return (int) Math.round(lowF + (highF - lowF) * (phase + 1) / 2);
    }

    static int celsius(int fahrenheit) {
        return Math.round((fahrenheit - 32) * 5f / 9f);
    }

    static int kph(int mph) {
        return Math.round(mph * 1.609344f);
    }

    static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
