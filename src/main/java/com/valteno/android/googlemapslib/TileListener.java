package com.valteno.android.googlemapslib;

/**
 * Called on a TileLoader worker thread, once per task run, including when the download failed.
 */
interface TileListener {

	/**
	 * Called after a tile request has been handled, whether it was read from the cache
	 * or a download was attempted.
	 * 
	 * @param tile Tile request that was handled.
	 */
	void onTileLoaded(TileRequest tile);
}
