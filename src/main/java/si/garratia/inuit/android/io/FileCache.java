package si.garratia.inuit.android.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;

import com.garrotor.capi.FileUtil;

import si.garratia.inuit.android.log.Logger;

/**
 * Simple file cache
 */
public class FileCache {
    /**
     * File directory of the cache
     */
    private final File cacheDir;

    /**
     * Maximum allowed size of the cache
     */
    private final long maxSize;

    /**
     * Current size in bytes
     */
    private long currentSize = 0;


    /**
     * Cache files in the least recently used order when LRU cache is enabled
     */
    private LinkedHashSet<String> lruMap;

    /**
     * Standard constructor
     * @param cacheDir file cache path
     * @param maxSize maximum cache size (or 0 for no limit)
     */
    public FileCache(File cacheDir, long maxSize) {
        this.cacheDir = cacheDir;
        this.maxSize = maxSize;
        // Fails fast with an exception if the directory cannot be created.
        if (!cacheDir.exists()) {
            if (!cacheDir.mkdirs()) {
                throw new IllegalStateException("Cannot create directory for cache. Directory: " + cacheDir);
            }
        }
        File[] files = cacheDir.listFiles();

        // LRU tracking exists only when a limit is set; with 0 the cache never evicts anything.
        if(maxSize > 0) {
            lruMap = new LinkedHashSet<String>();

            // Files are sorted oldest-modified first, so the head of the LinkedHashSet is the
            // first file to be evicted.
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File lhs, File rhs) {
                    long len1 = lhs.lastModified();
                    long len2 = rhs.lastModified();
                    return len1 < len2 ? -1 : (len1 == len2 ? 0 : 1);
                }
            });
        }
        for (File f : files) {
            // Every existing file counts towards the size, whether or not LRU tracking is on.
            currentSize += f.length();
            if (lruMap != null) {
                lruMap.add(f.getName());
            }
        }
    }

    /**
     * Simplification of the upper constructor for those not using LRU sorting
     * 
     * @param cacheDir file cache path
     * 
     */
    public FileCache(File cacheDir) {
        this(cacheDir, 0);
    }

    /**
     * Remove a single file from cache
     *
     * @param name file to remove from cache
     * @return true on successful removal
     */
    public synchronized boolean remove(String name) {
        File f = new File(cacheDir, name);
        // The length is read before deleting. A missing file has length 0, so removing a name that
        // is not cached counts as success and leaves the size unchanged.
        long len = f.length();
        if (!f.exists() || f.delete()) {
            currentSize -= len;
            if (lruMap != null) {
                lruMap.remove(name);
            }
            return true;
        } else {
            Logger.w("FileCache - Could not delete " + f);
            return false;
        }

    }

    /**
     * Removes all files from cache
     */
    public synchronized void clear() {
        for (File entry : cacheDir.listFiles()) {
            FileUtil.purge(entry);
        }
        currentSize = 0;
    }

    /**
     * @param filename name of the desired file
     * @return the desired file inside the cache directory, does <b>NOT</b> check for residence
     *         of the desired file on the file system nor does it verify the file's validity
     */
    public File getFile(String filename) {
        return new File(cacheDir, filename);
    }

    /**
     * Puts a new entry in cache.
     *
     * @param name        name of the file to store on local file system
     * @param inputStream input stream from which the data is to be read
     * @return File that has been stored in cache
     * @throws IOException thrown when writing to the file system failed
     */
    public synchronized File put(String name, InputStream inputStream) throws IOException {
        // Any old copy is removed first, so its bytes are not counted twice; if it cannot be
        // deleted, nothing is written and null is returned.
        if (!remove(name)) {
            Logger.w("FileCache - " + name + " was not cached because we could not remove " + name);
            return null;
        }
        if (!cacheDir.exists()) {
            if (!cacheDir.mkdirs()) {
                Logger.w("FileCache - " + name + " was not cached because the directory does not exist and can not be created");
                return null;
            }
        }
        File file = new File(cacheDir, name);

        FileOutputStream out;
        boolean success;
        try {
            success = false;
            byte[] buffer = new byte[4096];
            out = new FileOutputStream(file);
            try {
                int count = inputStream.read(buffer);
                while (count >= 0) {
                    out.write(buffer, 0, count);
                    count = inputStream.read(buffer);
                }
                success = true;
            } finally {
                try {
                    out.close();
                } catch (IOException e) {
                    // ignore
                } finally {
                    // A partly written file is deleted when reading or writing fails, so no
                    // truncated entry stays; the exception still propagates and the size is not
                    // updated.
                    if (!success) {
                        file.delete();
                    }
                }
            }
        } finally {
            // The input stream is always closed here, even on failure, so the caller must not
            // reuse it.
            inputStream.close();
        }
        currentSize += file.length();
        if (lruMap != null) {
            // Eviction runs before the new name is added, so the file just written is never
            // evicted by this loop. Example: limit 1000, size 900, new 300 gives 1200, and the
            // oldest files are removed until the size is at most 1000 or none are left.
            while(currentSize > maxSize && !lruMap.isEmpty()) {
                String fileName = lruMap.iterator().next();
                Logger.d("FileCache - Cache limit exceeded " + currentSize + " > " + maxSize + ", delete lru -> " + fileName);
                // If removal fails, the name is still dropped from the order, so the loop moves on
                // instead of retrying the same file.
                if (!remove(fileName)) lruMap.remove(fileName);
            }
            // Names are ordered by when they were written; nothing shown here moves a name on
            // read.
            lruMap.add(name);
        }
        return file;
    }

}
