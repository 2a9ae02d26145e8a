/*
 * Wraps a FileCache so callers can use plain keys. Each method hashes the key with
 * Utils.createHash before calling the underlying cache, so put, get, getCacheAge and remove all
 * agree on the stored name.
 */
package com.garrotor.droid.journalcourier.v2.wdt.helpers;

import com.garrotor.droid.journalcourier.data.FileCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import si.garratia.inuit.android.ui.Utils;

public class WDTFileCache{

    private FileCache fileCache;

    public WDTFileCache(FileCache fileCache) {
        this.fileCache = fileCache;
    }

    public void put(String key, InputStream object) throws IOException {

        String cacheKey = Utils.createHash(key);
        fileCache.put(cacheKey, object);
    }

    /**
     * Returns the file's last-modified time in milliseconds, or 0 when no file exists for the key.
     */
    public long getCacheAge(String key) {

        String cacheKey = Utils.createHash(key);
        File file = fileCache.getFile(cacheKey);
        return file != null && file.exists() ?
                file.lastModified() : 0;
    }

    /**
     * Returns a new FileInputStream that the caller must close, or null when the key has no file.
     */
    public InputStream get(String key) throws IOException {

        String cacheKey = Utils.createHash(key);
        File defFile = fileCache.getFile(cacheKey);
        return defFile != null && defFile.exists() ? new FileInputStream(
                defFile) : null;
    }

    public boolean remove(String key) {
        String cacheKey = Utils.createHash(key);
        return fileCache.remove(cacheKey);
    }
}
