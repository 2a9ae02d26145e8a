/*
 * Keeps decoded bitmaps in an LRU cache bounded by estimated bytes, and on eviction keeps a weak
 * reference to each evicted bitmap together with its headers. When a later lookup misses, create
 * checks that weak map and, if the bitmap has not been garbage collected, returns it so it
 * re-enters the cache. cacheSize reports the LRU size plus the bytes of evicted bitmaps still
 * reachable.
 */
package si.garratia.inuit.android.io;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import si.garratia.inuit.android.util.Descriptor;
import si.garratia.inuit.android.util.DescriptorBuilder;

public class ImageMemoryCache extends LruCache<String, Descriptor<Bitmap>>
		implements Cache<String, Descriptor<Bitmap>> {

	private static final String LOG_TAG = "ImageMemoryCache";

	private static final boolean DEBUG = true;

	private Map<String, Descriptor<WeakReference<Bitmap>>> resurrectMap = new HashMap<String, Descriptor<WeakReference<Bitmap>>>();

	public ImageMemoryCache(int size) {
		super(size);
	}

	@Override
	protected int sizeOf(String key, Descriptor<Bitmap> value) {
		Bitmap bitmap = value.getValue();
		return sizeOf(bitmap);
	}

	/**
	 * Estimates four bytes per pixel, so a 100 by 50 bitmap counts as 20000; a descriptor without
	 * a bitmap costs nothing.
	 */
	private int sizeOf(Bitmap bitmap) {
		return bitmap != null ? (bitmap.getWidth() * bitmap.getHeight() * 4)
				: 0;
	}

	@Override
	protected synchronized void entryRemoved(boolean evicted, String key,
			Descriptor<Bitmap> oldValue, Descriptor<Bitmap> newValue) {
		// Only evictions are remembered; explicit removals and replacements leave the weak map
		// unchanged.
		if (evicted) {
			Bitmap bitmap = oldValue.getValue();

			if (bitmap != null) {
				DescriptorBuilder<WeakReference<Bitmap>> builder = new DescriptorBuilder<WeakReference<Bitmap>>();
				builder.addHeaders(oldValue);
				builder.setValue(new WeakReference<Bitmap>(bitmap));

				resurrectMap.put(key, builder.build());
			} else {
				resurrectMap.remove(key);
			}
		}
	}

	@Override
	public synchronized int cacheSize() {
		int outstading = 0;
		Iterator<Map.Entry<String, Descriptor<WeakReference<Bitmap>>>> it = resurrectMap
				.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, Descriptor<WeakReference<Bitmap>>> e = it.next();
			Descriptor<WeakReference<Bitmap>> d = e.getValue();
			Bitmap bitmap = d.getValue().get();
			// Collected entries are pruned while summing, so the count covers only bitmaps still
			// in memory.
			if (bitmap == null) {
				it.remove();
			} else {
				outstading += sizeOf(bitmap);
			}
		}

		return size() + outstading;
	}

	private synchronized void compact() {
		Iterator<Map.Entry<String, Descriptor<WeakReference<Bitmap>>>> it = resurrectMap
				.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, Descriptor<WeakReference<Bitmap>>> e = it.next();
			Descriptor<WeakReference<Bitmap>> d = e.getValue();
			Bitmap bitmap = d.getValue().get();
			if (bitmap == null) {
				if (DEBUG) {
					Log.d(LOG_TAG,
							"Image " + e.getKey()
									+ " was garbage collected");
				}
				it.remove();
			}
		}
	}

	@Override
	protected synchronized Descriptor<Bitmap> create(String key) {
		// Runs on a lookup miss; stale weak entries are dropped first, and the looked-up entry is
		// taken out of the weak map because a bitmap returned here goes back into the LRU cache,
		// otherwise the default create result is returned.
		compact();
		Descriptor<Bitmap> descriptor;
		Descriptor<WeakReference<Bitmap>> res = resurrectMap.remove(key);
		Bitmap bitmap = res == null ? null : res.getValue().get();
		if (bitmap != null) {
			if (DEBUG) {
				Log.d(LOG_TAG, "Resurrected image for " + key);
			}
			DescriptorBuilder<Bitmap> builder = new DescriptorBuilder<Bitmap>(
					bitmap);
			builder.addHeaders(res);
			descriptor = builder.build();
		} else {
			descriptor = super.create(key);
		}

		return descriptor;
	}

}
