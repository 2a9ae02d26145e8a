package com.valteno.android.googlemapslib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

final class TileUtils {

	public static int MINUTE_MILLIS = 60 * 1000;

    /**
     * Web Mercator tile index. Example: lat 0, lon 0, zoom 1 gives (1, 1). At latitude ±90 the tan
     * and cos terms diverge.
     */
    public static Point toTilePoint(final LatLng latLng,  final float zoom) {
        final double x = latLng.longitude * Math.PI / 180.0;
        // Convert to radians
        final double y = latLng.latitude * Math.PI / 180.0;
        final double y1 = Math.tan(y) + (1.0 / Math.cos(y));
        final double y2 = Math.log(y1);
        // Tile coordinates at the given zoom
        final int px = (int) Math.floor((x / Math.PI + 1.0) / 2.0 * Math.pow(2, zoom));
        final int py = (int) Math.floor((1.0 - y2 / Math.PI) / 2.0 * Math.pow(2, zoom));
        return new Point(px, py);
    }

	/**
	 * Time values for all layers will be synced to the specified primary layer.
	 * 
	 * @param timesByLayer collection of layers and their time values
	 * @param primaryLayer the layer name containing all the values to be used in any request
	 * @return the Swarm-normalized set of times
	 */
	public static HashMap<String, ArrayList<String>> alignTimes(HashMap<String, ArrayList<String>> timesByLayer, String primaryLayer) {
		// The primary list is stored as the same object. Each other layer gets one time per
		// primary time, and layers with no times are left out.
		HashMap<String, ArrayList<String>> normalized = new HashMap<String, ArrayList<String>>();

		// placeholder for layers to be normalized to the primary layer
		ArrayList<String> others = new ArrayList<String>(timesByLayer.keySet());
		if (others.contains(primaryLayer)){
			others.remove(primaryLayer);
		}

		// Get primary layer from time map; this will be used as the sync target for all other layers
		ArrayList<String> timesMaster = timesByLayer.get(primaryLayer);

		// Convert the times to Long so they are easier to compare
		ArrayList<Long> masterTimes = new ArrayList<Long>();
		// primaryLayer must be a key of timesByLayer.
		for (String time : timesMaster) {
			// parseUtcMillis never returns null; an unparsable string becomes 0.
			Long parsed = parseUtcMillis(time, "yyyy-MM-dd'T'HH:mm:ss");
			if (parsed != null) {
				masterTimes.add(parsed);
			}
		}

		// put the times for the primary layer at its index
		normalized.put(primaryLayer, timesMaster);

		for (String layerId : others) {
			// Collections of values for each layer
			ArrayList<String> timesForLayer = timesByLayer.get(layerId);

			// Convert the times to Long so they are easier to compare
			ArrayList<Long> layerTimes = new ArrayList<Long>();
			for (String time : timesForLayer) {
				Long parsed = parseUtcMillis(time, "yyyy-MM-dd'T'HH:mm:ss");
				if (parsed != null) {
					layerTimes.add(parsed);
				}
			}

			// Placeholder for the synced results
			ArrayList<String> normalizedList = null;

			if (layerTimes.size() > 0) {
				// Before any layer time is at or before a master time, the layer's first time is
				// used.
				Long winner = layerTimes.get(0);
				normalizedList = new ArrayList<String>();

				// The last layer time in list order that is not after the master time wins, so
				// layer lists should be ascending. Example: master [10,20,30] and layer [15,25]
				// give [15,15,25].
				for (Long master : masterTimes) {
					// pick the last layer time that is not after the master time;
					// otherwise the previous choice is kept
					for (Long other : layerTimes) {
						if (master >= other) {
							winner = other;
						}
					}
					// Format for Swarm
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
					// Formatting uses the same pattern and UTC as parsing, so values round-trip;
					// milliseconds are dropped.
					sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
					if (winner != null) {
						normalizedList.add(sdf.format(new Date(winner)));
					}
				}
			}
			if (normalizedList != null) {
				normalized.put(layerId, normalizedList);
			}
		}
		return normalized;
	}

	/**
	 * Returns the last `frames` times as UTC millis, oldest first. The list must hold at least
	 * `frames` entries.
	 */
	public static ArrayList<Long> latestTimes(HashMap<String, ArrayList<String>> layerTimes, String key, int frames) {
		ArrayList<String> baseTimes = (ArrayList<String>)layerTimes.get(key).clone();
		Collections.reverse(baseTimes); // newest first

		ArrayList<Long> timesUTC = new ArrayList<Long>();
		for (int i = 0; i < frames; i++) {
			String time = baseTimes.get(i);
			if (time != null) {
				Long parsed = parseUtcMillis(time, "yyyy-MM-dd'T'HH:mm:ss");
				timesUTC.add(parsed);
			}
		}
		Collections.reverse(timesUTC);
		return timesUTC;
	}

	/**
	 * Frame i takes the i-th newest time of each layer in `layers` order, and the list is reversed
	 * so the oldest frame comes first. Example: a=[t1,t2,t3], b=[u1,u2,u3], frames 2 give
	 * ["t2,u2","t3,u3"]. Each layer needs at least `frames` times.
	 */
	public static ArrayList<String> joinLayerTimes(HashMap<String, ArrayList<String>> layerTimes, String layers, int frames) {
		ArrayList<String> combo = new ArrayList<String>();
		for (int i = 0; i < frames; i++) {
			String[] keys = layers.split(",");
			ArrayList<String> builder = new ArrayList<String>();
			for (String key : keys) {
				ArrayList<String> timesForLayer = (ArrayList<String>) layerTimes.get(key).clone();
				Collections.reverse(timesForLayer); // newest first

				String time = timesForLayer.get(i);
				if (time != null) {
					builder.add(time);
				}
			}
			String joined = joinWithComma(builder);
			combo.add(joined);
		}
		Collections.reverse(combo);
		return combo;
	}

	/**
	 * Compile a list of strings into a comma-delimited string 
	 */
	private static String joinWithComma(ArrayList<String> set) {
		StringBuilder sb = new StringBuilder();
		Iterator<String> it = set.iterator();
		while (it.hasNext()) {
			sb.append(it.next());
			if (it.hasNext()) {
				sb.append(",");
			}
		}
		return sb.toString();
	}

	/**
	 * Returns null when the string does not parse.
	 */
	public static Date parseDate(String date, int tz, String format, TimeZone tzObj) {
		SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.US);
		dateFormat.setTimeZone(tzObj);
		ParsePosition pp = new ParsePosition(0);
		return dateFormat.parse(date, pp);
	}

	private static long parseUtcMillis(String dateTime, String format){
		long parsed = 0L;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(format);
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			parsed = sdf.parse(dateTime).getTime();
		} 
		catch (ParseException e) {

		}
		return parsed;
	}

	/**
	 * Returns null if the bitmap cannot be created and requests a GC, so a later try may succeed.
	 */
	public static Bitmap createBitmap(int width, int height, Bitmap.Config config) {
		Bitmap bmp = null;
		try {
			bmp = Bitmap.createBitmap(width, height, config);
		} 
		catch (final IllegalArgumentException e) {
		} 
		catch (final OutOfMemoryError e) {
		}
		if (bmp == null) {
			Runtime.getRuntime().gc();
		}
		return bmp;
	}

	/**
	 * Returns null on bad data or when memory runs out.
	 */
	public static Bitmap decodeBitmap(byte[] data, int offset, int length) {
		Bitmap bitmap = null;
		try {
			final BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inDither = false;
			opts.inPurgeable = true;
			opts.inInputShareable = true;
			opts.inTempStorage = new byte[16 * 1024];
			bitmap = BitmapFactory.decodeByteArray(data, 0, length, opts);
		} 
		catch (final IllegalArgumentException e) {
		} 
		catch (final OutOfMemoryError oom) {
		}
		if (bitmap == null) {
			Runtime.getRuntime().gc();
		}
		return bitmap;
	}

	// Google tile to bounds utilities

	private static double[] tileToMercator(double x, double y, final int zoom) {
		// Metres per pixel at this zoom: 2π·6378137/256 at zoom 0, halved with each zoom level.
		final double res = 156543.03392804097 / Math.pow(2.0, zoom);

		x = x * res - 20037508.342789244;
		// Both axes shift by half the world width, so pixel 0 lies at -20037508.34 m.
		y = y * res - 20037508.342789244;

		return new double[] { x, y };
	}

	/**
	 * Converts mercator projection coordinates to latitude/longitude
	 * 
	 * @param x coordinate
	 * @param y coordinate
	 * @return double[] representing a latitute/longitude, respectively
	 */
	private static double[] mercatorToLatLng(double x, double y) {
		final double originShift = 20037508.342789244;

		double lon = x / originShift * 180.0;
		double lat = y / originShift * 180.0;
		// Inverse Mercator; y of 0 gives latitude 0, and the world edge gives about ±85.05.
		lat = 180 / Math.PI * (2 * Math.atan(Math.exp(lat * Math.PI / 180.0)) - Math.PI / 2.0);

		return new double[] { lat, lon };
	}

	/**
	 * Converts tile numbers to a longitude/latitude bounding box
	 * 
	 * @param tilex tile column
	 * @param tiley tile row
	 * @param zoom Google Maps zoom level
	 * @return double[] representing a longitude/latitude bounding box of the given google tile
	 */
	public static double[] getTileBounds(final int tilex, final int tiley, final int zoom) {
		final int tileSize = 256;

		// Shifting by 8 multiplies by 256, the tile size, so tile 3 starts at pixel 768.
		final int px = tilex << 8;
		final int py = tiley << 8;

		final double[] min = tileToMercator(px, py, zoom);
		final double minx = min[0];
		final double miny = min[1];

		final double[] max = tileToMercator(px + tileSize, py + tileSize, zoom);
		final double maxx = max[0];
		final double maxy = max[1];

		double[] bounds = { minx, miny, maxx, maxy };

		final double[] ll = mercatorToLatLng(bounds[0], bounds[1]);
		final double[] ur = mercatorToLatLng(bounds[2], bounds[3]);

		// Order is lat, lon of the first corner, then lat, lon of the second. Zoom 0, tile 0,0
		// gives {-85.05, -180, 85.05, 180}.
		bounds = new double[] { ll[0], ll[1], ur[0], ur[1] };

		return bounds;
	}
}
