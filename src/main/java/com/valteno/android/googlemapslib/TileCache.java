package com.valteno.android.googlemapslib;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Disk cache of tile PNGs in the app cache directory. knownTiles lists names written by this
 * process, so reads skip the disk for any other name.
 */
final class TileCache {

	/**
	 * Every access synchronizes on this map, both from the cleaner task and from reads and writes.
	 */
	static Map<String, String> knownTiles = new HashMap<String, String>();

	private static RepeatingTask cleaner;
	/**
	 * Every 5 minutes, files unmodified for over 3 minutes are purged, so a tile stays on disk for
	 * roughly 3 to 8 minutes.
	 */
	private static int cleanupIntervalMs = 5 * TileUtils.MINUTE_MILLIS;
	private static Runnable cleanupTask = new Runnable() {		
		@Override
		public void run() {
			// tiles older than this will be purged
			long expired = 3 * TileUtils.MINUTE_MILLIS;

			Context context = WDTSwarmManager.getInstance().getContext();
			File dir = context.getCacheDir();

			File[] files = dir.listFiles();
			long currentTimestamp = System.currentTimeMillis();
			for (int i = 0; i < files.length; i++) {
				long checked = files[i].lastModified();

				// Only names with the "iMap" prefix are touched; other cache files are left alone.
				if (files[i].getName().startsWith("iMap")) {
					if (currentTimestamp - checked > expired) {
						files[i].delete();
						synchronized (knownTiles) {
							// The name is dropped so that readTile stops reading a deleted file.
							knownTiles.remove(files[i].getName());
						}
					}
				}
			}			
		}
	};

	/**
	 * Attempts to write the supplied tile to the cache directory.
	 * 
	 * @param tile	The tile object which has all parameter data required to form the request
	 * @param data	The data returned from downloading the tile; it's just a PNG so write it into the cache for later
	 * @return true if successfully written
	 */
	public static boolean writeTile(TileRequest tile, byte[] data) {
		boolean completed = true;

		// The file name is built from zoom, x, y, layers and time; style is not part of it.
		// readTile builds the same format and must stay in step with this one.
		String fileName = String.format(Locale.US, "iMap%d-%d-%d-%s-%s.png", tile.getZoom(), tile.getTileX(), tile.getTileY(), tile.getLayers(), tile.getTime());

		// store the name of the tile so we can quickly verify later if the file exists or not
		String exists = "true";
		synchronized (knownTiles) {
			// The name is registered before the write and kept if the write fails; readTile then
			// finds no file and returns null.
			knownTiles.put(fileName, exists);
		}

		Context context = WDTSwarmManager.getInstance().getContext();
		File dir = context.getCacheDir();
		File file = new File(dir, fileName);
		FileOutputStream fileOutput = null;

		try {
			fileOutput = new FileOutputStream(file);
			fileOutput.write(data);
			fileOutput.close();
		} catch (FileNotFoundException e) {
			completed = false;
		} catch (IOException e) {
			completed = false;
		}

		return completed;
	}

	/**
	 * Returns the cached tile found for the given tile request.
	 * 
	 * @param tile	Tile request -- effectively a set of parameters that define an image and its source
	 * @return	byte array representing the cached tile, or null if the tile is not known to be cached
	 */
	public static byte[] readTile(TileRequest tile) {
		RandomAccessFile input = null;
		byte[] bitmap = null;

		// Cleanup is scheduled on the first read, not when the class loads.
		if (cleaner == null) {
			cleaner = new RepeatingTask(cleanupTask, cleanupIntervalMs, cleanupIntervalMs);
		}

		String fileName = String.format(Locale.US, "iMap%d-%d-%d-%s-%s.png", tile.getZoom(), tile.getTileX(), tile.getTileY(), tile.getLayers(), tile.getTime());

		// if the tile is already known to be in the cache, we don't have to try reading from the disk
		String exists = null;
		synchronized (knownTiles) {
			exists = knownTiles.get(fileName);
		}

		// Files left by an earlier process are not in knownTiles, so they are never read.
		if (exists != null){
			try {
				Context context = WDTSwarmManager.getInstance().getContext();
				File dir = context.getCacheDir();
				File file = new File(dir, fileName);
				input = new RandomAccessFile(file, "r");
				bitmap = new byte[(int)input.length()];
				input.readFully(bitmap);
			} 
			catch (FileNotFoundException e) {

			} 
			catch (IOException e) {
			}
			finally{
				if (input != null){
					try {
						input.close();
					} 
					catch (IOException e) {
					}
				}
			}
		}

		return bitmap;
	}
}
