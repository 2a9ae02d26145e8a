/*
 * Renders one animation frame per frame name for the map's current view. start turns the visible
 * region's corners at the rounded-up zoom into a block of tile coordinates and queues one
 * TileRequest per tile per frame with the shared TileLoader. onTileLoaded groups arriving tiles by
 * time, and once a frame's block is complete, stitchTiles draws them into one bitmap and posts a
 * FrameDelivery to the main looper. The listener field doubles as a cancel flag: start(null) only
 * clears it.
 */
package com.valteno.android.googlemapslib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.HashMap;

final class FrameBuilder implements TileListener {
	
	private int tileRows;
	private int tileCols;
	
	/**
	 * Package-visible so FrameDelivery can check it when it runs; null means the build was
	 * cancelled.
	 */
	FrameListener listener;
	
	private Rect sourceRect;
	private Rect destRect;
	
	LatLngBounds bounds;
	private VisibleRegion visibleRegion;
	private Paint paint;
	
	private GoogleMap map;
	private ArrayList<Long> imageTimes;
	ArrayList<String> frameNames;
	
	private Point topLeft, bottomRight;
	
	private int frameCount;
	
	private String layerName;
	private String layerStyle;
	private String timeParam;
	
	private int zoom;
	private HashMap<String, ArrayList<TileRequest>> pendingTiles;
	
	public FrameBuilder(GoogleMap inMap, String inLayerName, String inJoinedFrameParams, 
			String inJoinedStyleParams, HashMap<String, ArrayList<String>> inTimesMap, int inNumFrames) {

		frameCount = inNumFrames;
		
		layerName = inLayerName;
		timeParam = inJoinedFrameParams;
		layerStyle = inJoinedStyleParams;
		
		map = inMap;
		
		paint = new Paint();
		sourceRect = new Rect();
		destRect = new Rect();
		
		inTimesMap = TileUtils.alignTimes(inTimesMap, layerName);
		
		imageTimes = TileUtils.latestTimes(inTimesMap, layerName, frameCount);
		frameNames = TileUtils.joinLayerTimes(inTimesMap, timeParam, frameCount);
	}

	public final void start(FrameListener inListener) {
	    
		listener = inListener;
		// Without a listener nothing is requested, and frames still in progress are recycled or
		// dropped.
		if (listener != null) {
			
			listener.onImageTimesAvailable(imageTimes);
			
			zoom = (int)Math.ceil(map.getCameraPosition().zoom);
			visibleRegion = map.getProjection().getVisibleRegion();
			
			LatLng northEast = visibleRegion.latLngBounds.northeast;
			LatLng southWest = visibleRegion.latLngBounds.southwest;
			
			// topLeft comes from the north-east corner and bottomRight from the south-west, so the
			// loops below run x from bottomRight.x to topLeft.x and y from topLeft.y to
			// bottomRight.y.
			topLeft = TileUtils.toTilePoint(northEast, zoom);
			bottomRight = TileUtils.toTilePoint(southWest, zoom);
			
			// Both ranges are inclusive: topLeft (5, 2) and bottomRight (3, 4) give 3 columns and
			// 3 rows, so each frame waits for 9 tiles.
			tileCols = (topLeft.x - bottomRight.x + 1);
			tileRows = (bottomRight.y - topLeft.y + 1);
			
			ArrayList<TileRequest> tasks = new ArrayList<TileRequest>();
			for (String frame : frameNames) {
				
				for (int x = bottomRight.x; x <= topLeft.x; ++x) {
					
					for (int y = topLeft.y; y <= bottomRight.y; ++y) {
						
						TileRequest task = new TileRequest(x, y, zoom, timeParam, layerStyle, frame);
						tasks.add(task);
					}
				}
			}
			
			double[] mercBot = TileUtils.getTileBounds(bottomRight.x, bottomRight.y, zoom);
			double[] mercTop = TileUtils.getTileBounds(topLeft.x, topLeft.y, zoom);
			
			bounds = new LatLngBounds(new LatLng(-mercBot[2], mercBot[1]), new LatLng(-mercTop[0], mercTop[3]));
			
			TileLoader loader = TileLoader.getInstance();
			loader.setListener(this);
			loader.updateTasks(tasks);
		}
	}

	@Override
	public final void onTileLoaded(TileRequest inTile) {

		int loadedSize = 0;
		int tileCount = (tileCols * tileRows);
		
		if (pendingTiles == null) {
			
			pendingTiles = new HashMap<String, ArrayList<TileRequest>>();
		}
		
		synchronized (pendingTiles) {
			
			ArrayList<TileRequest> tiles = pendingTiles.get(inTile.getTime());
			if (tiles == null) {
				
				tiles = new ArrayList<TileRequest>();
			}
			
			tiles.add(inTile);
			loadedSize = tiles.size();
			
			pendingTiles.put(inTile.getTime(), tiles);
			
			// The entry is removed before stitching so this list is stitched only once.
			if (loadedSize == tileCount) {
				
				pendingTiles.remove(inTile.getTime());
				stitchTiles(tiles);
			}
		}
	}
	
	private void stitchTiles(ArrayList<TileRequest> inTiles) {
		
		Bitmap.Config config = Bitmap.Config.ARGB_8888;
		// Each tile gets a 128-pixel cell, since shifting by 7 multiplies by 128, so 3 columns
		// give a 384-pixel-wide bitmap.
		int width = tileCols << 7;
		int height = tileRows << 7;
		
		Bitmap bitmap = TileUtils.createBitmap(width, height, config);
		if (bitmap != null) {
			
			Canvas canvas = new Canvas(bitmap);
			
			int tileX, tileY;
			int left, top;
			
			byte[] data;
			Bitmap tile;
			
			for (TileRequest fuzzyTile : inTiles) {
				
				tileX = fuzzyTile.getTileX();
				tileY = fuzzyTile.getTileY();
				
				// Cells are placed by distance from the block's first column and row: tile (4, 3)
				// in a block starting at (3, 2) lands at (128, 128).
				left = (tileX - bottomRight.x) << 7;
				top = (tileY - topLeft.y) << 7;
	            
				sourceRect.set(0, 0, 0 + 255, 0 + 255);
				destRect.set(left, top, left + 128, top + 128);
				
				// A tile missing from the cache or failing to decode leaves its cell undrawn.
				data = TileCache.readTile(fuzzyTile);
				if (data != null) {
					
					tile = TileUtils.decodeBitmap(data, 0, data.length);
					if (tile != null) {
						
						canvas.drawBitmap(tile, sourceRect, destRect, paint);
						tile.recycle();
					}
				}
			}
		}
		
		String time = inTiles.get(0).getTime();
		// With no listener the finished bitmap is recycled here; otherwise it is posted to the
		// main looper, where FrameDelivery checks the listener again before handing it over.
		if (listener == null && bitmap != null) {
			bitmap.recycle();
		}
		else {
			
			WDTSwarmManager manager = WDTSwarmManager.getInstance();
			
			Context context = manager.getContext();
			Handler handler = new Handler(context.getMainLooper());
			handler.post(new FrameDelivery(this, time, bitmap));
		}
	}
}
