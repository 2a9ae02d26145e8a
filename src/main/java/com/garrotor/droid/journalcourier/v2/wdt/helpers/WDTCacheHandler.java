package com.garrotor.droid.journalcourier.v2.wdt.helpers;

import android.content.Context;

import com.garrotor.droid.journalcourier.data.FileCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Description of class :
 * Class is responsible for storing data locally in the application cache directory.
 * It handles weather data cache and image cache (Icons for weather, etc.).
 */

public class WDTCacheHandler {

    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes, the size limit handed to FileCache.
     */
    private static final int CACHE_SIZE = 10 * 1024 * 1024;
    private static final String CACHE_NAME = "WDTFileCache";

    private static WDTCacheHandler instance;
    private WDTFileCache fileCache;

    public WDTCacheHandler(FileCache fileCache) {
        this.fileCache = new WDTFileCache(fileCache);
    }

    /**
     * Only the first call creates the cache, under the app cache directory in a folder named
     * CACHE_NAME. Every later call returns that same instance, whatever context is passed.
     */
    public static WDTCacheHandler getInstance(Context ctx) {

        if (instance != null) {
            return instance;
        }

        File cacheDir = ctx.getCacheDir();
        FileCache cache = new FileCache(new File(cacheDir, CACHE_NAME), CACHE_SIZE);
        instance = new WDTCacheHandler(cache);

        return instance;
    }
    /**
     * Method put new object into file cache.
     *
     * @param key    Input parameter which represent key (like unique file name).
     * @param stream Input parameter which represent file stream.
     * @return Return true if put was successfully made.
     */

    public boolean put(String key, InputStream stream) {

        // Returns false only on IOException; any other exception propagates to the caller.
        boolean result = true;

        try {
            fileCache.put(key, stream);
        } catch (IOException e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Method returns required object from file cache.
     *
     * @param key Input parameter which represent key (like unique file name).
     * @return Return file stream, or null if not found.
     */

    public InputStream get(String key) {

        // Returns null both for a missing key and on IOException, so callers cannot tell the two
        // apart. A returned stream belongs to the caller, who must close it.
        try {

            return fileCache.get(key);

        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Method returns file cache lastModified time aka. age of cache.
     *
     * @param key Input parameter which represent key (like unique file name).
     * @return Return last modified time of the cached file, or 0 if not found.
     */

    public long getAge(String key) {
        // Returns the file's lastModified time in epoch milliseconds, or 0 when the key is not
        // cached.
        return fileCache.getCacheAge(key);
    }

    /**
     * Method return true if file deletion ended successfully.
     *
     * @param key Input parameter which represent key (like unique file name).
     * @return Return true if deletion ended successfully.
     */

    public boolean remove(String key) {
        return fileCache.remove(key);
    }
}
