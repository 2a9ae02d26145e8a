package si.garratia.inuit.android.io;

/**
 * Very simple caching interface -- allows usage of system provided and third-party caching
 * implementations
 *
 * @param <Key>   key of a cached object
 * @param <Value> value of a cached object
 */
public interface Cache<Key, Value> {
    /**
     * Retrieves data from cache.
     *
     * @param key cache key
     * @return null if not found; value of successfully cached
     */
    Value get(Key key);

    /**
     * Stores the data into cache or updates existing value.
     *
     * @param key   cache key
     * @param value value to be cached
     * @return value that has been cached
     */
    Value put(Key key, Value value);

    /**
     * Dispose everything that's in cache.
     */
    void evictAll();

    /**
     * Returns current number of items in the cache.
     *
     * @return size of the cache
     */
    int cacheSize();
}
