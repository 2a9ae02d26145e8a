package com.valteno.android.googlemapslib;

import com.google.android.gms.maps.model.UrlTileProvider;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

final class SwarmTileProvider extends UrlTileProvider {

	private int timeSteps = 1;
	private String primaryLayer;
	private String layers;
	private String style;
	private String latestTime;

	/**
	 * Provides data to render Google Map tiles from a Swarm server.
	 * 
	 * @param width ignored; tiles are always 256 pixels wide
	 * @param height ignored; tiles are always 256 pixels high
	 * @param primaryLayer The layer used to align all time requests.
	 * @param layers The comma-separated list of layers to be shown on the map.
	 * @param style Swarm style to render the request.
	 * @param timeMap Map populated with layer ids and their associated times; used to find
	 * the latest available (and synced) frames and use them in the request.
	 */
	public SwarmTileProvider(int width, int height, String primaryLayer, String layers, String style, HashMap<String, ArrayList<String>> timeMap){
		super(256,256);
		this.primaryLayer = primaryLayer;
		this.layers = layers;
		this.style = style;
		
		HashMap<String, ArrayList<String>> aligned = TileUtils.alignTimes(timeMap, this.primaryLayer);
		ArrayList<String> latest = TileUtils.joinLayerTimes(aligned, this.layers, timeSteps); // Get time for each layer
		this.latestTime = latest.get(latest.size() - 1);
	}

	// Get tile's URL
	@Override
	public final URL getTileUrl(int x, int y, int z) {
		String request = "";

		String[] layerArray = layers.split(",");
		String host = WDTSwarmManager.getInstance().getHost();

		String styleString = "";
		if (layerArray.length == 1) {
			if (style != null && style.length() > 0) styleString = String.format("?STYLE=%s", style);
			request = String.format(Locale.US, "https://%s/swarmweb/tile/%s/%s/%d/%d/%d.png%s", host, layers, latestTime, z, x, y, styleString);
		}
		else {
			if (style != null && style.length() > 0) styleString = String.format("&STYLES=%s", style);
			request = String.format(Locale.US, "https://%s/swarmweb/comptile/%d/%d/%d.png?LAYERS=%s&TIMES=%s%s", host, z, x, y, layers, latestTime, styleString);
		}

		URL url = null;

		try {
			url = new URL(request);
		} 
		catch (MalformedURLException e) {

		}

		return url;
	}
}
