/*
 * Stand-in for the WDT Swarm tile service: valid_frames lists the latest frame times (UTC, oldest first) of each
 * product asked for, stepped as stubs/data/swarm/products.json says; tile and comptile answer a 256-pixel PNG,
 * tinted by the layers, for frame times the products have. The frame list needs the app's Basic authorization
 * (the tiles don't: Google Maps' UrlTileProvider sends none). The tile requests are kept for tests.
 */
package standin;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SwarmService implements StandInServer.Service {

    private static final String TILE = "swarmweb/tile/";
    private static final String COMPTILE = "swarmweb/comptile/";

    private final List<String> tileRequests = Collections.synchronizedList(new ArrayList<String>());

    @Override
    public String path() {
        return "/swarm/";
    }

    /** The tile requests received, as "layers times z/x/y". */
    public List<String> tileRequests() {
        synchronized (tileRequests) {
            return new ArrayList<String>(tileRequests);
        }
    }

    @Override
    public void handle(StandInServer.Request request) throws IOException {
        try {
            JSONObject data = new JSONObject(new String(
                    Files.readAllBytes(StandInServer.data("swarm/products.json").toPath()), StandardCharsets.UTF_8));
            String authorization = request.header("Authorization");
            if (request.path.equals("swarmweb/valid_frames")
                    && (authorization == null || !authorization.matches("Basic \\S+"))) {
                request.send(401, "text/plain", "authorization required");
            } else if (request.path.equals("swarmweb/valid_frames")) {
                JSONObject frames = new JSONObject();
                for (String product : String.valueOf(request.query.get("products")).split(",")) {
                    if (data.getJSONObject("products").has(product)) {
                        frames.put(product, new JSONArray(frames(data, product)));
                    }
                }
                request.send(200, "application/json", frames.toString());
            } else if (request.path.startsWith(TILE) && request.path.endsWith(".png")) {
                String[] parts = request.path.substring(TILE.length(), request.path.length() - 4).split("/");
                tile(request, data, parts[0], parts[1], parts[2] + "/" + parts[3] + "/" + parts[4]);
            } else if (request.path.startsWith(COMPTILE) && request.path.endsWith(".png")) {
                tile(request, data, request.query.get("LAYERS"), request.query.get("TIMES"),
                        request.path.substring(COMPTILE.length(), request.path.length() - 4));
            } else {
                request.send(404, "text/plain", "not found");
            }
        } catch (JSONException | RuntimeException e) {
            request.send(400, "text/plain", e.toString());
        }
    }

    private void tile(StandInServer.Request request, JSONObject data, String layers, String times, String zxy)
            throws IOException, JSONException {
        String[] layerList = layers.split(",");
        String[] timeList = times.split(",");
        if (layerList.length != timeList.length) {
            request.send(400, "text/plain", "one time a layer");
            return;
        }
        int red = 0;
        int green = 0;
        int blue = 0;
        for (int i = 0; i < layerList.length; i++) {
            if (!data.getJSONObject("products").has(layerList[i]) || !frames(data, layerList[i]).contains(timeList[i])) {
                request.send(404, "text/plain", "no frame " + timeList[i] + " of " + layerList[i]);
                return;
            }
            Color color = Color.decode(data.getJSONObject("products").getJSONObject(layerList[i]).getString("color"));
            red = Math.max(red, color.getRed());
            green = Math.max(green, color.getGreen());
            blue = Math.max(blue, color.getBlue());
        }
        tileRequests.add(layers + " " + times + " " + zxy);
        BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
        int argb = new Color(red, green, blue, 96).getRGB();
        for (int y = 0; y < 256; y++) {
            for (int x = 0; x < 256; x++) {
                image.setRGB(x, y, argb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        request.send(200, "image/png", png.toByteArray());
    }

    /** The product's latest frame times, oldest first. */
    private static List<String> frames(JSONObject data, String product) throws JSONException {
        long step = data.getJSONObject("products").getJSONObject(product).getLong("stepMinutes") * 60000L;
        int count = data.getInt("frames");
        long latest = System.currentTimeMillis() / step * step;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        List<String> times = new ArrayList<String>();
        for (int i = count - 1; i >= 0; i--) {
            times.add(format.format(new Date(latest - i * step)));
        }
        return times;
    }
}
