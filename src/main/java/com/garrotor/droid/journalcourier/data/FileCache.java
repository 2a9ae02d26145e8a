/*
 * Stores files in one directory under caller-supplied keys used as file names, and keeps a running
 * total of their bytes. With a positive size limit, a LinkedHashSet holds keys in eviction order,
 * and put removes keys from its front until the total fits. Mutating methods are synchronized on
 * the instance, while getFile only builds the path.
 */
package com.garrotor.droid.journalcourier.data;

import com.garrotor.droid.journalcourier.common.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;

/**
 * <p>
 * Generic file cache. Cache is accessed with a key that is used as the cache file name.
 * </p>
 * 
 * <p>
 * Cache is initialized with directory into which caches file are saved, and optionally with limit of cache size (size of all cached file). When we add
 * new file, old files are removed in a LRU fashion.
 * </p>
 * 
 */
public class FileCache {

	private final File cacheDir;
	private final long maxSize;
	/**
	 * Stays null when maxSize is zero or less, which turns eviction off.
	 */
	private LinkedHashSet<String> lruMap;
	private long currentSize = 0;

	public FileCache(File cacheDir) {
		this(cacheDir, 0);
	}

	public FileCache(File cacheDir, long maxSize) {
		this.cacheDir = cacheDir;
		this.maxSize = maxSize;
		if (!cacheDir.exists() && !cacheDir.mkdirs()) { throw new IllegalStateException("Cannot create directory for cache. Directory: " + cacheDir); }
		File[] files = cacheDir.listFiles();
		if (maxSize > 0) {
			lruMap = new LinkedHashSet<String>();
			// Oldest-modified files go first so they are added first and evicted first.
			Arrays.sort(files, new Comparator<File>() {

				@Override
				public int compare(File lhs, File rhs) {
					long len1 = lhs.lastModified();
					long len2 = rhs.lastModified();
					return len1 < len2 ? -1 : len1 == len2 ? 0 : 1;
				}
			});
		}
		for (File f : files) {
			currentSize += f.length();
			if (lruMap != null) lruMap.add(f.getName());
		}
	}

	public synchronized boolean remove(String key) {
		File file = new File(cacheDir, key);
		// The length is read before deleting, because it reads as zero afterwards; a missing key
		// subtracts zero and still returns true.
		long len = file.length();
		if (file.exists() && !file.delete()) {
			Logger.logWarning("FileCache - Could not delete " + file);
			return false;
		}
		currentSize -= len;
		if (lruMap != null) lruMap.remove(key);
		return true;
	}

	public synchronized void clear() {
		for (File entry : cacheDir.listFiles()) {
			FileUtil.purge(entry);
		}
		currentSize = 0;
	}

	public File getFile(String key) {
		return new File(cacheDir, key);
	}

	public synchronized File put(String key, InputStream data) throws IOException {
		// Removing first subtracts any old copy's size, so the total is not counted twice.
		if (!remove(key)) {
			Logger.logWarning("FileCache - " + key + " was not cached because we could not remove " + key);
			return null;
		}
		if (!cacheDir.exists() && !cacheDir.mkdirs()) {
			Logger.logWarning("FileCache - " + key + " was not cached because the directory does not exist and can not be created");
			return null;
		}
		File file = new File(cacheDir, key);
		try {
			boolean success = false;
			int count;
			byte[] buff = new byte[4096];
			FileOutputStream fos = new FileOutputStream(file);
			try {
				while ((count = data.read(buff)) >= 0) {
					fos.write(buff, 0, count);
				}
				success = true;
			} finally {
				try {
					fos.close();
				} catch (IOException e) {
				} finally {
					// A failed copy deletes the partial file, and the exception still propagates.
					if (!success) {
						file.delete();
					}
				}
			}

		} finally {
			data.close();
		}
		currentSize += file.length();
		if (lruMap != null) {
			// With maxSize 100, a total of 80 and a new 50-byte file, the total becomes 130, and
			// front keys are removed until it is 100 or less.
			while (currentSize > maxSize && !lruMap.isEmpty()) {
				String lru = lruMap.iterator().next();
				Logger.logDebug("FileCache - Cache limit exceeded " + currentSize + " > " + maxSize + ", delete lru -> " + lru);
				// A key that cannot be deleted is dropped anyway so the loop advances.
				if (!remove(lru)) lruMap.remove(lru);
			}
			// The key is added after the loop, so the new file is never evicted by its own put.
			lruMap.add(key);
		}
		return file;
	}
}
