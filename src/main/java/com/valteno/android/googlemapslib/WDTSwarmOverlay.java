/*
 * Shows a weather layer on the map either as a live tile overlay or as an animated loop of
 * stitched ground-overlay frames. updateOverlayParams starts a FrameTimesTask; when its times
 * arrive and differ from the last set, rebuild removes whatever is shown and either adds a tile
 * overlay or starts a FrameBuilder whose frames arrive through onFrameAvailable. The first frame
 * received starts a 500 ms handler loop that shows one frame overlay at a time and reports its
 * date. The Handler binds to the constructing thread, so that thread needs a looper.
 */
package com.valteno.android.googlemapslib;

import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v4.util.LruCache;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

public final class WDTSwarmOverlay implements FrameTimesListener, FrameListener {
	
	private GoogleMap map;
	private WDTSwarmOverlayListener listener;
	
    private float transparency;
    
    private TileOverlay tileOverlay;
    /**
     * Frame overlays keyed "frame" plus the frame number, sized to numFrames when created.
     */
    private LruCache<String, GroundOverlay> frameOverlays;
    private LruCache<String, BitmapDescriptor> frameBitmaps;
    private FrameBuilder tileTask;
    
    private String baseLayer;
    private String layerStyle;
    private String layerParams;
    
    private ArrayList<Long> frameTimestamps;
    private HashMap<String, ArrayList<String>> frameTimes;
    private FrameTimesTask timesTask;
    
    private int frameIndex;
    /**
     * Frames received from the current build, including ones that produced no overlay.
     */
    private int processedFrames;
    private int numFrames;
    private boolean animating;
    
    private GroundOverlay visibleFrame;
    
    private Handler handler;
    private static boolean enabled = false; // animate by swapping images on one overlay instead of toggling per-frame overlays
	
	public WDTSwarmOverlay(GoogleMap inMap, WDTSwarmOverlayListener inListener) {
		
		map = inMap;
		listener = inListener;
		
		transparency = 0;
		
		frameIndex = 0;
		processedFrames = 0;
		numFrames = 6;
		animating = false;
		
		handler = new Handler();
	}
	
	public final int getNumAnimationFrames() {
		
		return numFrames;
	}
	
	public final void setNumAnimationFrames(int inNumFrames) {
		
		// Only 2 to 8 are accepted; other values are ignored. The count is used by the next
		// rebuild.
		if (inNumFrames > 1 && inNumFrames <= 8) {
			numFrames = inNumFrames;
		}
	}
	
	public final void setAnimating(boolean inAnimating) {
		
		animating = inAnimating;
		
		// Switching mode only rebuilds once times are known; before that, the first times result
		// does it.
		if (frameTimes != null) {
			rebuild();
		}
	}
	
	public final void setTransparency(float inTransparency) {
	    
		if (inTransparency < 0)
			inTransparency = 0;
		if (inTransparency > 1)
			inTransparency = 1;
		
		transparency = inTransparency;
		setTransparencyForGroundOverlay(inTransparency);
	}
	
	public final void setTransparencyForGroundOverlay(float inTransparency) {
		
		if (frameOverlays != null) {
			
			// LruCache.get reorders entries, so keys are copied from a snapshot before looping.
			ArrayList<String> keys = new ArrayList<String>(frameOverlays.snapshot().keySet());
			GroundOverlay overlay;
			
			for (String key : keys) {
				
				overlay = frameOverlays.get(key);
				overlay.setTransparency(inTransparency);
			}
		}
	}
	
	public final void updateOverlayParams(String inBaseLayer, String inLayerParams, String inLayerStyle) {
		
		baseLayer = inBaseLayer;
		layerParams = inLayerParams;
		layerStyle = inLayerStyle;
		
		timesTask = new FrameTimesTask(this, layerParams);
		timesTask.execute();
	}
	
	private void notifyDateChanged() {
		
		// Static mode reports the latest base-layer time, parsed as UTC; animated mode reports the
		// timestamp at the current frame index.
		if (!animating) {
			
			ArrayList<String> times = frameTimes.get(baseLayer);
			if (times != null) {
				
				Date date = TileUtils.parseDate(times.get(times.size() - 1), 0, "yyyy-MM-dd'T'HH:mm:ss", TimeZone.getTimeZone("UTC"));
				if (listener != null) {
					listener.onOverlayDateChanged(date);
				}
			}
		}
		else {
			
			Long time = frameTimestamps.get(frameIndex);
			if (listener != null) {
				listener.onOverlayDateChanged(new Date(time));
			}
		}
	}
	
	public final void cameraChangedTo(CameraPosition inCameraPos) {
		
		// Camera moves are ignored while a frame build is still running.
		if (animating && frameTimes != null && tileTask == null) {
			rebuild();
		}
	}
	
	private void rebuild() {
		
		remove();
		
		if (animating) {
			
			if (listener != null) {
				listener.onOverlayFrameProcessed(0, numFrames);
			}
			
			tileTask = new FrameBuilder(map, baseLayer, layerParams, layerStyle, frameTimes, numFrames);
			tileTask.start(this);
		}
		else {
			
			TileOverlayOptions options = new TileOverlayOptions().zIndex(100);
			// Static mode uses a 256-pixel tile provider drawn at z-index 100.
			TileProvider provider = new SwarmTileProvider(256, 256, baseLayer, layerParams, layerStyle, frameTimes);
			
			options.tileProvider(provider);
			tileOverlay = map.addTileOverlay(options);
			
			notifyDateChanged();
		}
	}
	
	private void cancelTileTask() {
		
		if (tileTask != null) {
			
			// Clearing the builder's listener makes it recycle or drop any further frames instead
			// of delivering them.
			tileTask.start(null);
			tileTask = null;
		}
	}
	
	public final void remove() {
	    
		cancelTileTask();
		frameIndex = 0;
		processedFrames = 0;
		
		handler.removeCallbacks(animationRunnable);
		// Dropping the times task makes onFrameTimesTaskDidComplete ignore a result still in
		// flight.
		timesTask = null;
		
		if (tileOverlay != null) {
			
			tileOverlay.remove();
			tileOverlay = null;
		}
		if (frameOverlays != null) {
			
			ArrayList<String> keys = new ArrayList<String>(frameOverlays.snapshot().keySet());
			
			for (String key : keys) {
				
				GroundOverlay overlay = frameOverlays.get(key);
				overlay.remove();
			}
			
			frameOverlays.evictAll();
			frameOverlays = null;
		}
	}
	
	private Runnable animationRunnable = new Runnable() {
		
		@Override
		public final void run() {
			
			boolean useGifs = enabled;
			++frameIndex;
			
			if (!useGifs) { //GroundOverlays
				
				// The index wraps at the overlay count: with 3 frames it goes 1, 2, then back to
				// 0, and only the overlay whose key matches is shown.
				if (frameIndex == frameOverlays.size()) {
					frameIndex = 0;
				}
				
				GroundOverlay overlay;
				for (int i = 0; i < frameOverlays.size(); ++i) {
					
					overlay = frameOverlays.get("frame" + i);
					if (overlay != null) {
						
						overlay.setVisible(i == frameIndex);
						notifyDateChanged();
					}
				}
				
				// The loop reposts itself until remove() clears the callback.
				handler.postDelayed(animationRunnable, 500);
			}
			else { //BitmapDescriptors
				
				if (frameIndex == frameBitmaps.size()) {
					frameIndex = 0;
				}
				
				BitmapDescriptor frame = frameBitmaps.get("frame" + frameIndex);
				if (frame != null) {
					
					if (visibleFrame != null) {
						
						visibleFrame.setImage(frame);
						notifyDateChanged();
					}
				}
				
				handler.postDelayed(animationRunnable, 500);
			}
		}
	};

	@Override
	public final void onImageTimesAvailable(ArrayList<Long> inImageTimes) {
		
		// A shallow copy, so later changes to the builder's list do not affect the indexes used
		// here.
		frameTimestamps = (ArrayList<Long>)inImageTimes.clone();
	}
	
	@Override
	public final void onFrameAvailable(Bitmap inBitmap, int inFrameNum, LatLngBounds inBounds) {
		
		// A null builder means this build was cancelled or already finished, so late frames are
		// ignored.
		if (tileTask != null) {
			
			++processedFrames;
			if (listener != null) {
				listener.onOverlayFrameProcessed(processedFrames, numFrames);
			}
			
			// Once every frame is counted the builder is cleared, which also lets cameraChangedTo
			// rebuild again.
			if (processedFrames == numFrames) {
				cancelTileTask();
			}
			
			GroundOverlay overlay = null;
			if (inBitmap != null) {
				
				try {
					
					GroundOverlayOptions options = new GroundOverlayOptions().zIndex(100);
					// Anchored at the top-left corner and hidden until the animation loop shows
					// it.
					options.image(BitmapDescriptorFactory.fromBitmap(inBitmap)).anchor(0, 0).positionFromBounds(inBounds);
					
					overlay = map.addGroundOverlay(options);
					if (overlay != null) {
						overlay.setVisible(false);
					}
				}
				catch (OutOfMemoryError error) {
					
					// A frame that runs out of memory is skipped.
					overlay = null;
				}
			}
			
			if (overlay != null) {
				
				// The first overlay creates the cache and starts the animation loop.
				if (frameOverlays == null) {
					
					frameOverlays = new LruCache<String, GroundOverlay>(numFrames);
					
					handler.postDelayed(animationRunnable, 500);
				}
				
				frameOverlays.put("frame" + inFrameNum, overlay);
				overlay.setTransparency(transparency);
			}
		}
	}
	
	@Override
	public final void onFrameTimesTaskDidComplete(HashMap<String, ArrayList<String>> inValidTimes) {
		
		if (timesTask != null) {
			
			timesTask = null;
			// HashMap equality compares contents, and the first result always differs from null,
			// so an identical refresh leaves the shown layer alone.
			boolean refreshLayer = !inValidTimes.equals(frameTimes);
			
			frameTimes = (HashMap<String, ArrayList<String>>)inValidTimes.clone();
			if (refreshLayer) {
				rebuild();
			}
		}
	}
	
	@Override
	public final void onFrameTimesTaskDidFail() {
		
		if (listener != null) {
			listener.onOverlayCreationFailed();
		}
	}
}
