package com.valteno.android.googlemapslib;

import java.util.Locale;

final class TileRequest {

	private int tileX;
	private int tileY;
	private int zoom;
	private String layers;
	private String style;
	private String time;
	private String url;

	/**
	 * Parameters of a single tile request; the request URL is built from them.
	 * 
	 * @param x Tile position
	 * @param y Tile position
	 * @param zoom Google Maps zoom level
	 * @param layers Layers to include in the request
	 * @param style Swarm style
	 * @param time Timestep for the tile
	 */
	public TileRequest(int x, int y, int zoom, String layers, String style, String time) {
		this.url = null;

		this.tileX = x;
		this.tileY = y;
		this.zoom = zoom;
		this.layers = layers;
		this.style = style;
		this.time = time;

		// Determine which kind of request to use:
		// Tile service or component tile service
		String[] layerArray = this.layers.split(",");

		String host = WDTSwarmManager.getInstance().getHost();

		// Form a tile request based on the number of layers
		String styleString = "";
		if (layerArray.length == 1) {
			if (this.style != null && this.style.length() > 0) {
				styleString = String.format("?STYLE=%s", this.style);
			}
			this.url = String.format(Locale.US, "https://%s/swarmweb/tile/%s/%s/%d/%d/%d.png%s", host, this.layers, this.time, this.zoom, this.tileX, this.tileY, styleString);
		}
		else {
			if (this.style != null && this.style.length() > 0) {
				styleString = String.format("&STYLES=%s", this.style);
			}
			this.url = String.format(Locale.US, "https://%s/swarmweb/comptile/%d/%d/%d.png?LAYERS=%s&TIMES=%s%s", host, this.zoom, this.tileX, this.tileY, this.layers, this.time, styleString);
		}
	}

	public final int getTileX() {
		return tileX;
	}

	public final int getTileY() {
		return tileY;
	}

	public final int getZoom() {
		return zoom;
	}

	public final String getLayers() {
		return layers;
	}

	public final String getUrl() {
		return url;
	}

	public final String getTime() {
		return time;
	}

	@Override
	public final boolean equals(Object other) {
		boolean isEqual = false;

		if (this == other){
			isEqual = true;
		}
		else {
			if (other instanceof TileRequest) {
				TileRequest tile = (TileRequest) other;

				boolean xEq = this.tileX == tile.tileX;
				boolean yEq = this.tileY == tile.tileY;
				boolean zEq = this.zoom == tile.zoom;
				boolean lEq = this.layers.equals(tile.layers);
				boolean tEq = this.time.equals(tile.time);

				if (this.style != null) {
					isEqual = xEq && yEq && zEq && lEq && tEq && (this.style.equals(tile.style));
				}
				else{
					isEqual = xEq && yEq && zEq && lEq && tEq && tile.style == null;
				}
			}
		}

		return isEqual;
	}
}
