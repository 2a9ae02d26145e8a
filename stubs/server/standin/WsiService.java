/*
 * Stand-in for the WSI weather services: city search by name, "City, ST", zip code or coordinates (nearest city),
 * the weather report of a city (current observation and daily forecast, in both units), and the marine forecast
 * text of coastal zones by UGC code.
 */
package standin;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WsiService implements StandInServer.Service {

    private static final String CITIES = "/Locations/Cities/";
    private static final String REPORT = "/Weather/Report/";
    private static final String MARINE = "/Marine/Forecast/";

    @Override
    public String path() {
        return "/wsi/";
    }

    @Override
    public void handle(StandInServer.Request request) throws IOException {
        WeatherCities cities = new WeatherCities();
        String path = request.path;
        try {
            if (path.contains(CITIES)) {
                String[] query = path.substring(path.indexOf(CITIES) + CITIES.length()).split("/");
                request.send(200, "text/xml; charset=UTF-8", cityList(query.length == 2
                        ? Collections.singletonList(cities.nearest(Double.parseDouble(query[0]),
                                Double.parseDouble(query[1])))
                        : cities.search(query[0])));
            } else if (path.contains(REPORT)) {
                JSONObject city = cities.byId(path.substring(path.indexOf(REPORT) + REPORT.length()));
                if (city == null) {
                    request.send(404, "text/xml", "<Error>unknown city</Error>");
                } else {
                    request.send(200, "text/xml; charset=UTF-8", report(cities, city, days(request)));
                }
            } else if (path.contains(MARINE)) {
                marine(request, cities, path.substring(path.indexOf(MARINE) + MARINE.length()));
            } else {
                request.send(404, "text/plain", "not found");
            }
        } catch (JSONException | NumberFormatException e) {
            request.send(400, "text/plain", e.toString());
        }
    }

    /** The days asked for; leading digits only, as a locale may follow the value. */
    private static int days(StandInServer.Request request) {
        String days = String.valueOf(request.query.get("days")).replaceAll("^(\\d*).*$", "$1");
        return days.isEmpty() ? 10 : Integer.parseInt(days);
    }

    private static String cityList(List<JSONObject> found) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<Cities>");
        for (JSONObject city : found) {
            xml.append("<City Id=\"").append(city.optString("id")).append("\" Name=\"")
                    .append(WeatherCities.xml(city.optString("name"))).append("\" StateAbbr=\"")
                    .append(city.optString("state")).append("\" PreferredZipCode=\"").append(city.optString("postal"))
                    .append("\"/>");
        }
        return xml.append("</Cities>").toString();
    }

    private static String report(WeatherCities cities, JSONObject city, int days) throws JSONException {
        JSONObject current = city.getJSONObject("current");
        Calendar day = WeatherCities.localNow(city);
        int hour = day.get(Calendar.HOUR_OF_DAY);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<Cities><City Id=\"")
                .append(city.getString("id")).append("\" Name=\"").append(WeatherCities.xml(city.getString("name")))
                .append("\" StateAbbr=\"").append(city.getString("state")).append("\">");
        JSONObject condition = cities.condition(current.getString("condition"));
        xml.append("<CurrentObservation TempF=\"").append(current.getInt("tempF"))
                .append("\" TempC=\"").append(WeatherCities.celsius(current.getInt("tempF")))
                .append("\" FeelsLikeF=\"").append(current.getInt("feelsF"))
                .append("\" FeelsLikeC=\"").append(WeatherCities.celsius(current.getInt("feelsF")))
                .append("\" RelHumidity=\"").append(current.getInt("humidity"))
                .append("\" WndSpdMph=\"").append(current.getInt("windMph"))
                .append("\" IconCode=\"").append(condition.getInt("wsi"))
                .append("\" WndDirCardinal=\"").append(current.getString("windDir"))
                .append("\" TwentyFourHrPrecip=\"").append(String.format(Locale.US, "%.2f", current.getDouble("precipIn")))
                .append("\" Sky=\"").append(condition.getString("text"))
                .append("\" DayNight=\"").append(hour >= 7 && hour < 17 ? "D" : "N").append("\"/><DailyForecast>");
        SimpleDateFormat utc = new SimpleDateFormat("EEE, d MMM yyyy 12:00:00 'GMT'", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONArray daily = city.getJSONArray("daily");
        for (int i = 0; i < Math.min(days, daily.length()); i++, day.add(Calendar.DAY_OF_MONTH, 1)) {
            JSONObject values = daily.getJSONObject(i);
            JSONObject dayCondition = cities.condition(values.getString("condition"));
            xml.append("<Day ValidDateUtc=\"").append(utc.format(day.getTime()))
                    .append("\" HiTempF=\"").append(values.getInt("hiF"))
                    .append("\" LoTempF=\"").append(values.getInt("loF"))
                    .append("\" HiTempC=\"").append(WeatherCities.celsius(values.getInt("hiF")))
                    .append("\" LoTempC=\"").append(WeatherCities.celsius(values.getInt("loF")))
                    .append("\" IconCode=\"").append(dayCondition.getInt("wsi"))
                    .append("\" SkyText=\"").append(dayCondition.getString("text")).append("\"/>");
        }
        return xml.append("</DailyForecast></City></Cities>").toString();
    }

    private static void marine(StandInServer.Request request, WeatherCities cities, String codes)
            throws IOException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<Marine>");
        boolean found = false;
        for (String code : codes.split(",")) {
            if (cities.marine.has(code)) {
                found = true;
                xml.append("<Forecast Zone=\"").append(code).append("\"><ReportText>")
                        .append(WeatherCities.xml(cities.marine.optString(code))).append("</ReportText></Forecast>");
            }
        }
        if (found) {
            request.send(200, "text/xml; charset=UTF-8", xml.append("</Marine>").toString());
        } else {
            request.send(404, "text/xml", "<Error>unknown zone</Error>");
        }
    }
}
