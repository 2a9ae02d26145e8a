package com.garrotor.droid.journalcourier.data;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;

import com.garrotor.droid.journalcourier.common.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import si.garratia.inuit.android.io.IOUtil;
import si.garratia.inuit.android.ui.Utils;

/**
 * <p>
 * Simple implementation of file image cache. Cache is accessed with image url and in that way also can be used for lazy loading of images. Cache file
 * names are created from a hash of the image URL.
 * </p>
 * 
 */
public class ImageFileCache {

	private FileCache fileCache;
	private Resources resources;

	private final int retryCount;

	public ImageFileCache(FileCache fileCache, Resources resources, int retryCount) {
		this.fileCache = fileCache;
		this.resources = resources;
		this.retryCount = retryCount;
	}

	/**
	 * <p>
	 * Puts image to cache. Input stream is closed on return.
	 * </p>
	 */
	public Drawable put(String url, int width, int height, InputStream stream) throws Exception {
		// The URL hash serves as the file name, so the URL's characters never reach the file
		// system.
		String key = Utils.createHash(url);
		File cachedFile = fileCache.put(key, stream);
		if (cachedFile == null) { return null; }
		int inSampleSize = calculateInSampleSize(cachedFile, width, height);
		return loadImage(cachedFile, width, height, inSampleSize);
	}

	/**
	 * <p>
	 * Returns image drawable from cache by specified url. Returns null if image does not yet exists. Image is returned in its original size.
	 * </p>
	 */
	public Drawable get(String url) throws IOException {
		return get(url, -1, -1);
	}

	/**
	 * <p>
	 * Returns image drawable from cache by specified url. Returns null if image does not yet exists. Image is scaled to given width and height
	 * (maintaining aspect ratio). You can use -1 for one dimension and image will be scaled to the other dimension maintaining aspect ratio. If scale
	 * parameter is not specified (-1) real image will be returned.
	 * </p>
	 */
	public Drawable get(String url, int width, int height) throws IOException {
		Drawable drawable = null;
		String key = Utils.createHash(url);
		File cachedFile = fileCache.getFile(key);
		if (cachedFile == null || !cachedFile.exists()) return null;
		int inSampleSize = 1;
		try {
			// If the file cannot be opened here, decoding below fails too and the entry is
			// removed.
			inSampleSize = calculateInSampleSize(cachedFile, width, height);
		} catch (IOException e) {
			// file might be deleted, will be handled later on
		}
		// Clears the interrupt flag. A cancelled load returns null and keeps the file.
		if (!Thread.interrupted()) {
			try {
				drawable = loadImage(cachedFile, width, height, inSampleSize);
			} catch (Exception e) {
				// Any decode failure deletes the file, so a corrupt entry is not decoded again on
				// every request.
				fileCache.remove(key);
				Logger.logWarning("ImageFileCache - Invalid image in cache:" + url, e);
			}
		}
		return drawable;
	}

	private int calculateInSampleSize(File file, int width, int height) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Reads only the dimensions, without allocating pixels.
		options.inJustDecodeBounds = true;
		FileInputStream fis = new FileInputStream(file);
		BitmapFactory.decodeStream(fis, null, options);
		IOUtil.close(fis);

		int inSampleSize = 1;
		if (width > 0 || height > 0) {
			// Doubles while halving again keeps both sides at or above the target; a -1 side never
			// limits. E.g. 2000x1500 to 400x300 gives 4 (500x375), since 8 would yield 250 < 400.
			while (options.outWidth / inSampleSize / 2 >= width && options.outHeight / inSampleSize / 2 >= height) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}

	private Drawable loadImage(File file, int width, int height, int inSampleSize) throws Exception {
		return loadImage(file, width, height, inSampleSize, 0);
	}

	private Drawable loadImage(File file, int width, int height, int inSampleSize, int recursionCount) throws Exception {
		Drawable drawable;
		try {
			drawable = createDrawable(file, width, height, inSampleSize);
		} catch (OutOfMemoryError e) {
			// Each retry doubles inSampleSize, at most retryCount times, then the error is
			// rethrown.
			System.gc();
			System.gc();
			if (recursionCount < retryCount && !Thread.interrupted()) {
				Logger.logWarning("ImageLoader - Could not load image into memory with inSampleSize " + inSampleSize
						+ ", retrying:" + recursionCount, e);
				drawable = loadImage(file, width, height, inSampleSize * 2, recursionCount + 1);
			} else {
				throw e;
			}
		}
		return drawable;
	}

	private Drawable createDrawable(File file, int width, int height, int inSampleSize) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = inSampleSize;

		FileInputStream fis = new FileInputStream(file);
		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeStream(fis, null, options);
			if (bitmap == null) { throw new IllegalArgumentException("Not a valid image stream"); }
		} finally {
			IOUtil.close(fis);
		}

		if (width > 0 || height > 0) {
			// if either is negative we obtain it from the other using the image aspect ratio
			double ratio = (double) options.outWidth / (double) options.outHeight;
			if (width < 0) {
				width = (int) (height * ratio);
			}
			if (height < 0) {
				height = (int) (width / ratio);
			}
			if (Thread.interrupted()) {
				Logger.logWarning("ImageFileCache - image decoding interruppted - " + file.getName());
				return null;
			}
			// Scales and center-crops to exactly width x height, recycling the decoded bitmap.
			bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
		}
		if (bitmap == null) {
			Logger.logWarning("ImageFileCache - Could not decode image");
			return null;
		}
		return new BitmapDrawable(resources, bitmap);
	}

}
