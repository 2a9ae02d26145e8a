/*
 * Stand-in for the AccuWeather widget service: weather-data.asp answers for a city found by coordinates (nearest),
 * location id or postal code, in imperial (metric=0) or metric (metric=1) units; city-find.asp lists the cities
 * matching a name or postal code.
 */
package standin;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AccuWeatherService implements StandInServer.Service {

    private static final String BASE = "widget/vervemobileweb/";
    private static final String ID_PREFIX = "cityId:";

    @Override
    public String path() {
        return "/accuweather/";
    }

    @Override
    public void handle(StandInServer.Request request) throws IOException {
        WeatherCities cities = new WeatherCities();
        try {
            if (request.path.equals(BASE + "weather-data.asp")) {
                JSONObject city = find(cities, request);
                if (city == null) {
                    request.send(404, "text/xml", "<error>unknown location</error>");
                } else {
                    request.send(200, "text/xml; charset=UTF-8",
                            weatherData(cities, city, "1".equals(request.query.get("metric"))));
                }
            } else if (request.path.equals(BASE + "city-find.asp")) {
                request.send(200, "text/xml; charset=UTF-8", cityList(cities.search(
                        String.valueOf(request.query.get("location")))));
            } else {
                request.send(404, "text/plain", "not found");
            }
        } catch (JSONException e) {
            request.send(500, "text/plain", e.toString());
        }
    }

    private static JSONObject find(WeatherCities cities, StandInServer.Request request) {
        String location = request.query.get("location");
        if (request.query.containsKey("slat") && request.query.containsKey("slon")) {
            return cities.nearest(Double.parseDouble(request.query.get("slat")),
                    Double.parseDouble(request.query.get("slon")));
        } else if (location != null && location.startsWith(ID_PREFIX)) {
            return cities.byId(location.substring(ID_PREFIX.length()));
        }
        return location != null ? cities.byPostal(location) : null;
    }

    private static String cityList(List<JSONObject> found) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<adc_database><citylist>");
        for (JSONObject city : found) {
            xml.append("<location city=\"").append(WeatherCities.xml(city.optString("name")))
                    .append("\" adminArea=\"").append(WeatherCities.xml(city.optString("region")))
                    .append("\" countryCode=\"").append(city.optString("country"))
                    .append("\" country=\"United States\" location=\"").append(ID_PREFIX).append(city.optString("id"))
                    .append("\"/>");
        }
        return xml.append("</citylist></adc_database>").toString();
    }

    private static String weatherData(WeatherCities cities, JSONObject city, boolean metric) throws JSONException {
        JSONObject current = city.getJSONObject("current");
        Calendar day = WeatherCities.localNow(city);
        int hour = day.get(Calendar.HOUR_OF_DAY);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<adc_database>");
        xml.append(metric ? "<units><temp>C</temp><dist>KM</dist><speed>KM/H</speed><pres>MB</pres><prec>MM</prec></units>"
                : "<units><temp>F</temp><dist>MI</dist><speed>MPH</speed><pres>IN</pres><prec>IN</prec></units>");
        xml.append("<local><cityId>").append(city.getString("id")).append("</cityId><city>")
                .append(WeatherCities.xml(city.getString("name"))).append("</city><adminArea>")
                .append(WeatherCities.xml(city.getString("region"))).append("</adminArea><country code=\"")
                .append(city.getString("country")).append("\">United States</country><postalCode>")
                .append(city.getString("postal")).append("</postalCode><lat>").append(city.getDouble("lat"))
                .append("</lat><lon>").append(city.getDouble("lon")).append("</lon></local>");
        JSONObject condition = cities.condition(current.getString("condition"));
        xml.append("<currentconditions daylight=\"").append(hour >= 7 && hour < 17).append("\">")
                .append("<temperature>").append(temperature(current.getInt("tempF"), metric)).append("</temperature>")
                .append("<realfeel>").append(temperature(current.getInt("feelsF"), metric)).append("</realfeel>")
                .append("<humidity>").append(current.getInt("humidity")).append("%</humidity>")
                .append("<weathertext>").append(condition.getString("text")).append("</weathertext>")
                .append("<weathericon>").append(String.format(Locale.US, "%02d", condition.getInt("accu")))
                .append("</weathericon><windspeed>").append(speed(current.getInt("windMph"), metric))
                .append("</windspeed><winddirection>").append(current.getString("windDir"))
                .append("</winddirection></currentconditions><forecast>");
        JSONArray daily = city.getJSONArray("daily");
        for (int i = 0; i < daily.length(); i++, day.add(Calendar.DAY_OF_MONTH, 1)) {
            JSONObject values = daily.getJSONObject(i);
            JSONObject dayCondition = cities.condition(values.getString("condition"));
            xml.append("<day number=\"").append(i + 1).append("\"><obsdate>")
                    .append(day.get(Calendar.MONTH) + 1).append('/').append(day.get(Calendar.DAY_OF_MONTH)).append('/')
                    .append(day.get(Calendar.YEAR)).append("</obsdate><daycode>")
                    .append(day.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.US)).append("</daycode>");
            for (String part : new String[] {"daytime", "nighttime"}) {
                int high = values.getInt("hiF");
                int low = values.getInt("loF");
                xml.append('<').append(part).append("><txtshort>").append(dayCondition.getString("text"))
                        .append("</txtshort><txtlong>").append(dayCondition.getString("text"))
                        .append(" with a chance of precipitation of ").append(values.getInt("pop"))
                        .append("%</txtlong><weathericon>").append(String.format(Locale.US, "%02d",
                                dayCondition.getInt("accu"))).append("</weathericon>")
                        .append("<hightemperature>").append(temperature(high, metric)).append("</hightemperature>")
                        .append("<lowtemperature>").append(temperature(low, metric)).append("</lowtemperature>")
                        .append("<realfeelhigh>").append(temperature(high - 2, metric)).append("</realfeelhigh>")
                        .append("<realfeellow>").append(temperature(low - 4, metric)).append("</realfeellow>")
                        .append("<windspeed>").append(speed(current.getInt("windMph"), metric)).append("</windspeed>")
                        .append("<winddirection>").append(current.getString("windDir")).append("</winddirection></")
                        .append(part).append('>');
            }
            xml.append("</day>");
        }
        return xml.append("</forecast></adc_database>").toString();
    }

    private static int temperature(int fahrenheit, boolean metric) {
        return metric ? WeatherCities.celsius(fahrenheit) : fahrenheit;
    }

    private static int speed(int mph, boolean metric) {
        return metric ? WeatherCities.kph(mph) : mph;
    }
}
