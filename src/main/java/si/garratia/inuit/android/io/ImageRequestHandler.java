/*
 * Turns an image request into a bitmap descriptor: the memory cache is checked by URL, then a
 * locally stored file, and only then is the image downloaded. With file storage, downloaded bodies
 * are written there and decoded from the file; without it they are decoded straight from the
 * network stream. Requests marked "Inuit-Prefetch-Only" only make sure the file is stored and get
 * no bitmap. The prefetch flag is an instance field written in handleDownload and read in
 * finalizeDownload.
 */
package si.garratia.inuit.android.io;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileLock;
import java.util.List;
import java.util.Map;

import si.garratia.inuit.android.util.Descriptor;
import si.garratia.inuit.android.util.DescriptorBuilder;
import si.garratia.inuit.android.util.SizeCalculator;

/**
 * Image request downloader/loader. When a file storage is available the image
 * is first stored on the file system.
 */
public class ImageRequestHandler extends
		BaseRequestHandler<ImageRequest, ImageProcessingOptions, Bitmap> {

	private static final String LOG_TAG = "ImageRequestHandler";

	/** Memory cache of downloaded resources. */
	private Cache<String, Descriptor<Bitmap>> memoryCache;

	/** If downloaded resource should just be present on file system.*/ 
	private boolean downloadPrefetch = false;

	public ImageRequestHandler(Cache<String, Descriptor<Bitmap>> memoryCache,
			FileStorage fileCache) {
		super(fileCache);
		this.memoryCache = memoryCache;
	}

	@Override
	protected void onCancel(ImageProcessingOptions option) {
		super.onCancel(option);
		// Asks a decode already running with these options to stop early, which is why each
		// processing run gets its own options object.
		option.bitmapOptions.requestCancelDecode();
	}

	@Override
	protected ImageProcessingOptions onProcessRequestCreateOptions() {
		ImageProcessingOptions po = new ImageProcessingOptions();
		po.bitmapOptions = new BitmapFactory.Options();
		return po;
	}

	@Override
	protected Descriptor<Bitmap> processRequest(ImageRequest request,
			ImageProcessingOptions option) throws Exception {
		String url = request.getUrl();
		// The key is the URL alone, so scaled or lower quality variants would share one entry;
		// this is why scaled images are cached only when forced.
		Descriptor<Bitmap> cached = memoryCache.get(request.getUrl());
		if (cached == null) {
			// no image was yet loaded or is not in memory any more
			// first lets try to load from cache otherwise download it
			Descriptor<File> f = getLocalCache(url);
			if (f != null && f.getValue().exists()) {
				Bitmap bitmap = null;
				boolean prefetch = Boolean.valueOf(request.getAttribute("Inuit-Prefetch-Only"));
				if (!prefetch) {
					FileInputStream fis = new FileInputStream(f.getValue());
					try {
						// A shared lock over the whole file, held until decoding ends, so readers
						// can overlap but an exclusive lock on the same file cannot.
						FileLock lock = fis.getChannel().lock(0, Long.MAX_VALUE, true);
						try {
							if (request.shouldScaleImage()) {
								BitmapFactory.Options o = new BitmapFactory.Options();
								o.inJustDecodeBounds = true;
								BitmapFactory.decodeStream(fis, null, o);
								option.bitmapOptions.inSampleSize = calculateInSampleSize(
										request, o);
								// The bounds-only pass moved the stream forward; rewinding the
								// channel lets the real decode start at the first byte.
								fis.getChannel().position(0);
							}
		
							setQuality(request, option.bitmapOptions);
		
							bitmap = BitmapFactory.decodeStream(fis, null,
									option.bitmapOptions);
						} finally {
							lock.release();
						}
					} finally {
						fis.close();
					}
					if (bitmap == null) {
						// A stored file that cannot be decoded is reported as an error rather than
						// downloaded again.
						throw new IllegalArgumentException("Could not decode: url");
					}
				}

				DescriptorBuilder<Bitmap> db = new DescriptorBuilder<Bitmap>(
						bitmap);
				db.addHeaders(f);
				Descriptor<Bitmap> ret = db.build();
				// Only full-size images, or scaled ones with forced caching, enter the memory
				// cache; a prefetch has a null bitmap and is skipped.
				if (!prefetch && ret.getValue() != null	&& (!request.shouldScaleImage() || request.isForceCaching()) ) {
					memoryCache.put(request.getUrl(), ret);
				}
				cached = ret;
			} else {
				cached = download(request, option);
			}
		}
		return cached;
	}

	@Override
	protected Descriptor<Bitmap> handleDownload(ImageRequest request,
			ImageProcessingOptions option, InputStream in,
			Map<String, List<String>> headerFields) throws IOException {
		downloadPrefetch = Boolean.valueOf(request.getAttribute("Inuit-Prefetch-Only"));
		DescriptorBuilder<Bitmap> builder = new DescriptorBuilder<Bitmap>();
		// no image found download it
		Bitmap bm = null;
		if (fileStorage != null) {
			DescriptorBuilder<InputStream> db = new DescriptorBuilder<InputStream>();
			db.addHttpHeaders(headerFields);
			db.setValue(in);
			// The body is handed to the file storage with the HTTP headers, and the stored file's
			// headers are copied into the result.
			Descriptor<File> bc = fileStorage.put(request
					.getUrl(), db.build());
			builder.addHeaders(bc);

			if (!downloadPrefetch && request.isValid()) {
				String fileName = bc.getValue().getAbsolutePath();
				if (request.shouldScaleImage()) {
					BitmapFactory.Options o = new BitmapFactory.Options();
					o.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(fileName, o);
					option.bitmapOptions.inSampleSize = calculateInSampleSize(request,
							o);
				}
	
				setQuality(request, option.bitmapOptions);
	
				bm = BitmapFactory.decodeFile(fileName,
						option.bitmapOptions);
			}
		} else {

			// Without file storage the stream cannot be rewound for a bounds pass, so the full
			// image is decoded and then scaled with resizeImage.
			setQuality(request, option.bitmapOptions);

			bm = BitmapFactory.decodeStream(in, null,
					option.bitmapOptions);
			if (bm != null) {
				bm = resizeImage(request, bm, option.bitmapOptions);
			}
		}

		builder.setValue(bm);
		builder.addHttpHeaders(headerFields);
		Descriptor<Bitmap> ret = builder.build();
		// Returns null for a normal request that produced no bitmap or is no longer valid;
		// prefetches always return the descriptor.
		if (!downloadPrefetch && (ret.getValue() == null || !request.isValid())) { 
			// image was not decoded or the request is no longer valid
			ret = null;
		}
		return ret;
	}

	@Override
	protected void finalizeDownload(ImageRequest request, Descriptor<Bitmap> ret) {
		if (!downloadPrefetch && ret.getValue() == null) {
			throw new IllegalArgumentException("Could not decode: url");
		}
			
		// Unlike the stored-file path, forced caching is not consulted here, so scaled downloads
		// do not enter the memory cache.
		if (!downloadPrefetch && !request.shouldScaleImage() && ret.getValue() != null) {
			memoryCache.put(request.getUrl(), ret);
		}
	}

	/**
	 * A null quality leaves the decoder defaults; Medium gives RGB_565 with dithering, Low
	 * ARGB_4444 with dithering, and High or any other value ARGB_8888.
	 */
	private void setQuality(ImageRequest request, BitmapFactory.Options options) {
		if (request.getQuality() != null) {
			switch (request.getQuality()) {
			case Medium:
				options.inDither = true;
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				break;
			case Low:
				options.inDither = true;
				options.inPreferredConfig = Bitmap.Config.ARGB_4444;
				break;
			case High:
			default:
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				break;
			}
		}
	}

	private int calculateInSampleSize(ImageRequest request,
			BitmapFactory.Options options) {
		// Sample size 1 decodes at full size; with scaling, SizeCalculator picks it from the max,
		// target and source dimensions.
		int power = 1;
		if (request.shouldScaleImage()) {
			power = SizeCalculator.calculateInSampleSize(
					request.getMaxWidth(), request.getMaxHeight(),
					request.getTargetWidth(), request.getTargetHeight(),
					options.outWidth, options.outHeight);
		}
		return power;
	}

	private Bitmap resizeImage(ImageRequest request, Bitmap bitmap,
			BitmapFactory.Options sourceOptions) {

		Rect size = SizeCalculator.calculateImageSize(request.getMaxWidth(),
				request.getMaxHeight(), request.getTargetWidth(),
				request.getTargetHeight(), sourceOptions.outWidth,
				sourceOptions.outHeight);

		// The scaled copy is made only when both dimensions shrink; otherwise the decoded bitmap
		// is returned unchanged.
		if ((size.width() < sourceOptions.outWidth)
				&& (size.height() < sourceOptions.outHeight)) {
			return Bitmap.createScaledBitmap(bitmap, size.width(),
					size.height(), true);
		}

		return bitmap;
	}

}
