/*
 * Caches named files in one directory and keeps a running total of their bytes, optionally keeping
 * that total under a limit. The constructor creates the directory and adds up the sizes of
 * existing files; with a positive limit, it also records their names oldest-modified first in an
 * insertion-ordered set. put copies a stream into a file, returns a new stream over the saved
 * copy, and then deletes the earliest-recorded files until the total fits. get and getFile read
 * entries back. remove, clear, put and get are synchronized on the instance, and currentSize
 * changes only through them.
 */
package com.garrotor.capi;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;

public class FileCache {
    protected static final String LOG_TAG = "FileCache";
    private final File cacheDir;
    private final long maxSize;
    private long currentSize = 0;
    /**
     * Null when maxSize is not positive, which turns eviction off. The order is the order in which
     * names were written: put re-adds a name at the end, and get does not change the order.
     */
    private LinkedHashSet<String> lruMap;

    public FileCache(File cacheDir, long maxSize) {
        this.cacheDir = cacheDir;
        this.maxSize = maxSize;
        if (!cacheDir.exists() && !cacheDir.mkdirs()) {
            throw new IllegalStateException("Cannot create directory for cache. Directory: " + cacheDir);
        }
        File[] files = cacheDir.listFiles();
        if (maxSize > 0) {
            lruMap = new LinkedHashSet<String>();
            // Sorting by last-modified time in ascending order puts the oldest existing files
            // first, so they are evicted first.
            Arrays.sort(files, new Comparator<File>() {
                public int compare(File f1, File f2) {
                    long j1 = f1.lastModified();
                    long j2 = f2.lastModified();
                    return (j1 < j2 ? -1 : (j1 == j2 ? 0 : 1));
                }
            });
        }
        for (File f : files) {
            currentSize += f.length();
            if (lruMap != null) {
                lruMap.add(f.getName());
            }
        }
    }

    public FileCache(File cacheDir) {
        this(cacheDir, 0);
    }

    /**
     * A missing file counts as removed; its length is 0, so the total does not change. The method
     * returns false only when an existing file cannot be deleted.
     */
    public synchronized boolean remove(String name) {
        File target = new File(cacheDir, name);
        long len = target.length();
        boolean ret = false;
        if (!target.exists() || target.delete()) {
            currentSize -= len;
            if (lruMap != null) {
                lruMap.remove(name);
            }
            ret = true;
        } else {
            Logger.logWarning("Could not delete " + target);
        }
        return ret;
    }

    public synchronized void clear() {
        for (File entry : cacheDir.listFiles()) {
            FileUtil.purge(entry);
        }
        currentSize = 0;
    }

    public File getFile(String name) {
        return new File(cacheDir, name);
    }

    public synchronized InputStream put(String name, InputStream input) throws IOException {
        // Removing the old entry first subtracts its size before the new size is added, and takes
        // the name out of the order so it is appended at the end later. If removal fails, the
        // input is returned unread so the caller still gets the data.
        if (!remove(name)) {
            Logger.logWarning(name + " was not cached because we could not remove " + name);
            return input;
        }
        if (!cacheDir.exists() && !cacheDir.mkdirs()) {
            Logger.logWarning(name + " was not cached because the directory does not exist and can not be created");
            return input;
        }

        File target = new File(cacheDir, name);

        InputStream ret;
        try {
            byte[] buffer = new byte[4096];
            FileOutputStream out = new FileOutputStream(target);
            boolean successful = false;
            try {
                int read = input.read(buffer);
                while (read >= 0) {
                    out.write(buffer, 0, read);
                    read = input.read(buffer);
                }
                // The input is fully consumed at this point, so the caller reads the cached copy
                // through this new stream.
                ret = new BufferedInputStream(new FileInputStream(target), 8 * 1024);
                successful = true;
            } finally {
                try {
                    out.close();
                } catch (IOException e) { /* ignore */ }

                // Deletes a partly written file when the copy throws.
                if (!successful) {
                    remove(name);
                }
            }
            if (ret == null) {
                remove(name);
            }
        } finally {
            input.close();
        }
        currentSize += target.length();
        if (lruMap != null) {
            // evict least recently added entries until the cache fits
            while (currentSize > maxSize && !lruMap.isEmpty()) {
                String key = lruMap.iterator().next();
                Logger.logWarning("Cache limit exceeded " + currentSize + " > " + maxSize + ", delete lru -> " + key);
                if (!remove(key)) {
                    // If deletion fails, the name is still dropped from the order so the loop
                    // moves on instead of retrying the same file.
                    lruMap.remove(key);
                }
            }
            lruMap.add(name);
        }
        return ret;
    }

    /**
     * Returns null when the entry is missing; the caller must close the returned stream.
     */
    public synchronized InputStream get(String name) throws IOException {
        File target = new File(cacheDir, name);
        return target.exists() ? new FileInputStream(target) : null;
    }

}
