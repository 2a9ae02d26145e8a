/*
 * Stand-in for the WDT forecast service: the plist forecast (location, current conditions, 12 hours, the coming
 * days) of the city nearest to the coordinates asked, in US units ("us", the only units the app asks for).
 */
package standin;

import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WdtService implements StandInServer.Service {

    @Override
    public String path() {
        return "/wdt/";
    }

    @Override
    public void handle(StandInServer.Request request) throws IOException {
        if (!request.path.equals("forecast") || !request.query.containsKey("lat") || !request.query.containsKey("lon")) {
            request.send(404, "text/plain", "not found");
            return;
        }
        if (!"us".equals(request.query.get("units"))) {
            request.send(400, "text/plain", "unknown units");
            return;
        }
        WeatherCities cities = new WeatherCities();
        try {
            JSONObject city = cities.nearest(Double.parseDouble(request.query.get("lat")),
                    Double.parseDouble(request.query.get("lon")));
            request.send(200, "application/xml; charset=UTF-8", forecast(cities, city));
        } catch (JSONException | NumberFormatException e) {
            request.send(400, "text/plain", e.toString());
        }
    }

    private static String forecast(WeatherCities cities, JSONObject city) throws JSONException {
        JSONObject current = city.getJSONObject("current");
        JSONArray daily = city.getJSONArray("daily");
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\"><dict>");
        xml.append("<key>units</key><dict>").append(string("us", "F, mph, in")).append("</dict>");
        xml.append("<key>location</key><dict>").append(string("city", city.getString("name")))
                .append(string("timezone", city.getString("timezone"))).append(string("region", city.getString("state")))
                .append(string("country", city.getString("country"))).append(real("lat", city.getDouble("lat")))
                .append(real("lon", city.getDouble("lon"))).append(real("utc_offset", city.getInt("utcOffset")))
                .append("</dict>");
        JSONObject condition = cities.condition(current.getString("condition"));
        xml.append("<key>current</key><dict>").append(string("wnd_dir", current.getString("windDir")))
                .append(string("wx", condition.getString("text"))).append(string("icon_code", condition.getString("wdt")))
                .append(string("sunrise", current.getString("sunrise"))).append(string("sunset", current.getString("sunset")))
                .append(integer("wnd_spd_mph", current.getInt("windMph"))).append(integer("temp_F", current.getInt("tempF")))
                .append(integer("rh", current.getInt("humidity"))).append(integer("apparent_temp_F", current.getInt("feelsF")))
                .append(integer("dewp_F", current.getInt("dewF"))).append(real("sfc_pres_in", current.getDouble("pressureIn")))
                .append("</dict>");
        Calendar time = WeatherCities.localNow(city);
        time.set(Calendar.MINUTE, 0);
        time.set(Calendar.SECOND, 0);
        long epoch = System.currentTimeMillis() / 3600000 * 3600;
        JSONObject today = daily.getJSONObject(0);
        xml.append("<key>hourly</key><array>");
        for (int i = 0; i < 12; i++, time.add(Calendar.HOUR_OF_DAY, 1), epoch += 3600) {
            int hour = time.get(Calendar.HOUR_OF_DAY);
            xml.append("<dict>").append(string("shorttime", (hour % 12 == 0 ? 12 : hour % 12) + (hour < 12 ? " AM" : " PM")))
                    .append(string("wnd_dir", current.getString("windDir")))
                    .append(string("icon_code", condition.getString("wdt")))
                    .append(string("epoch_UTC", String.valueOf(epoch)))
                    .append(integer("temp_F", WeatherCities.temperatureAt(hour, today.getInt("loF"), today.getInt("hiF"))))
                    .append(integer("wnd_spd_mph", current.getInt("windMph"))).append("</dict>");
        }
        xml.append("</array><key>daily</key><array>");
        Calendar day = WeatherCities.localNow(city);
        for (int i = 0; i < daily.length(); i++, day.add(Calendar.DAY_OF_MONTH, 1)) {
            JSONObject values = daily.getJSONObject(i);
            xml.append("<dict>").append(string("summary_date", String.format(Locale.US, "%02d/%02d/%04d",
                            day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH), day.get(Calendar.YEAR))))
                    .append(string("icon_code", cities.condition(values.getString("condition")).getString("wdt")))
                    .append(integer("max_temp_F", values.getInt("hiF"))).append(integer("min_temp_F", values.getInt("loF")))
                    .append(integer("pop", values.getInt("pop"))).append("</dict>");
        }
        return xml.append("</array></dict></plist>").toString();
    }

    private static String string(String key, String value) {
        return "<key>" + key + "</key><string>" + WeatherCities.xml(value) + "</string>";
    }

    private static String integer(String key, int value) {
        return "<key>" + key + "</key><integer>" + value + "</integer>";
    }

    private static String real(String key, double value) {
        return "<key>" + key + "</key><real>" + value + "</real>";
    }
}
