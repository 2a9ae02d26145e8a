package com.garrotor.droid.journalcourier.data;

import com.garrotor.droid.journalcourier.common.Logger;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A sized-bound cache.
 */
public class LruCache<K,V> {
	
	public interface SizeEstimator<V> {
		public int sizeOf(V object);
	}
	
	public static class UniformItemEsimator<V> implements SizeEstimator<V> {
		public int sizeOf(V object) {
			return 1;
		}
	}
	
	private long max;
	private long current;
	private final SizeEstimator<V> estimator;
	/**
	 * The map keeps insertion order, not access order, so recency is tracked by re-inserting
	 * entries in put and get. This hook runs once per put and drops at most one eldest entry each
	 * time.
	 */
	private LinkedHashMap<K,V> cacheMap = new LinkedHashMap<K,V>() {
		@Override
		protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
			// current already includes the new value, because put adds its size before inserting.
			boolean remove = current>max;
			if(remove) {
				int size = estimator.sizeOf(eldest.getValue());
				Logger.logDebug("LruCache - Peak reached at " + size() + " items, size: " + current + ">" + max + ", removing: [" + eldest.getKey() + ", " + eldest.getValue() + "] to gain:" + size);
				current-=size;
			}
			return remove;
		}
	};
	
	public LruCache(long maxSize,SizeEstimator<V> estimator) {
		max = maxSize;
		this.estimator = estimator;
	}
	
	/**
	 * Each item counts as 1, so with maxCount 20 the 21st distinct put evicts the oldest entry,
	 * leaving 20.
	 */
	public LruCache(long maxCount) {
		this(maxCount,new UniformItemEsimator<V>());
	}
	
	public V put(K key,V value) {
		// NOTE: keys are checked against to remove recently accessed, so always make sure the key is removed first then put, if it already existed
		V r = remove(key);
		// This must happen before cacheMap.put, or removeEldestEntry would compare the old total
		// against max.
		current+=estimator.sizeOf(value);
		cacheMap.put(key,value); // NOTE: this will result in the entry being put last
		return r;
	}
	
	/**
	 * This counts as an access and moves the entry to the newest position.
	 */
	public V get(K key) {
		V r = remove(key);
		// if was not present then return
		if(r==null) return null;
		// add was present and move to back (although there was no change in size)
		put(key,r);
		return r;
	}
	
	/**
	 * Reads without changing eviction order.
	 */
	public V justGet(K key) {
		return cacheMap.get(key);
	}
	
	public V remove(K key) {
		V r = cacheMap.remove(key);
		if(r!=null) current-=estimator.sizeOf(r);
		return r;
	}
	
	public long cacheSize() {
		return current;
	}
	
	public int size() {
		return cacheMap.size();
	}
	
	public void clear() {
		cacheMap.clear();
		current = 0;
	}
}
