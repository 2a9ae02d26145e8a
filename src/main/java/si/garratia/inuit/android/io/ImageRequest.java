package si.garratia.inuit.android.io;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import si.garratia.inuit.android.util.Descriptor;

/**
 * Image request that is its own loader listener (set in the constructor) and forwards load events
 * to its ImageRequestListeners.
 */
public class ImageRequest extends
		BaseRequest<ImageService, Bitmap> implements
		BaseRequest.LoaderRequestListener<Bitmap> {

	private static final String LOG_TAG = "ImageRequest"; 
	
	/**
	 * Group that the request belongs to -- usable with
	 * {@link ImageService#setActiveGroup(String)}.
	 */
	public String group;

	/** Loading resource id -- this request will return a loading resource when downloading. */
	private int loadingResourceId;

	/** If the request includes maximum target image size. */
	private int maxWidth;

	/** If the request includes maximum target image size. */
	private int maxHeight;

	/** If the request includes target image size. */
	private int targetWidth;

	/** If the request includes target image size. */
	private int targetHeight;

	/** Which quality should the request use for decoding images. */
	private ImageQuality quality;

	/** Should cache images that need to be scaled */
	private boolean forceCaching;

	/** Ui image request listeners -- will be notified about download status. */
	private List<ImageRequestListener> listeners = new ArrayList<ImageRequestListener>();

	/** Listeners of the last finished load -- asked on low memory. */
	private List<ImageRequestListener> finishedListeners = new ArrayList<ImageRequestListener>();

	/**
	 * True after a load finished, until a new load starts or low memory asks for a reload.
	 */
	private boolean hasFinished;

	/**
	 * Set whenever a setting that changes the result changes or a listener is added; load() runs
	 * again only when this is set or forced. Starts true, so the first load always runs.
	 */
	private boolean needsToLoad = true;

	public ImageRequest(ImageService service,
			Object owner, String url) {
		super(service, owner, url);
		setListener(this);
	}

	/**
	 * Setup this image request's group. Active image request groups are defined
	 * in {@link ImageService} class by using
	 * {@link ImageService#setActiveGroup(String)}.
	 * 
	 * @param group
	 *            name of the group for this image.
	 * @return this instance for this image.
	 */
	public synchronized ImageRequest setGroup(String group) {
		this.group = group;
		return this;
	}

	/**
	 * Image requests group -- used to group image requests into groups.
	 * 
	 * @return request's group name.
	 */
	public synchronized String getGroup() {
		return group;
	}
	
	/**
	 * Prefetch an image by downloading it and storing it in the cache.
	 */
	public synchronized void prefetch() {
		// Flag read by ImageRequestHandler to store the file without decoding a bitmap. A request
		// that has already finished is not executed again.
		setAttribute("Inuit-Prefetch-Only", Boolean.TRUE.toString());
		if (!hasFinished) {
			service.execute(this);
		}
	}

	/**
	 * Load this request.
	 * 
	 * @return <code>true</code> if this request needed to be loaded.
	 */
	public synchronized boolean load(boolean force) {
		boolean ret = false;
		// A normal load clears the prefetch flag, so a request that was prefetched first still
		// gets a decoded bitmap.
		attributes.remove("Inuit-Prefetch-Only");
		if (!isValid()) {
			Log.w(LOG_TAG, "Trying to load an image on a invalid request");
		} else {
			if (needsToLoad || force) {
				ret = true;
			}

			// A load already in progress is not started twice, yet the return value still reports
			// that a load was needed.
			if (ret && !isLoading) {
				hasFinished = false;
				service.execute(this);
				isLoading = true;
				needsToLoad = false;
			}
		}

		return ret;
	}
	
	@Override
	public synchronized boolean load() {
		return load(false);
	}

	/**
	 * Add a new image listener to this request. The listener will get notified
	 * when image download status is changed.
	 * 
	 * @param listener
	 *            image request listener.
	 * @return this instance for chaining.
	 */
	public synchronized ImageRequest addImageLoadListener(
			ImageRequestListener listener) {
		// A new listener forces the next load() to run so that it also receives a result. A
		// listener already present is not added again.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
			needsToLoad = true;
		}
		return this;
	}

	@Override
	public ImageRequest setErrorResourceId(int newResourceId) {
		// Only the flag update holds the lock; the superclass setter runs outside it.
		synchronized (this) {
			needsToLoad = needsToLoad || (errorResourceId != newResourceId);
		}
		super.setErrorResourceId(newResourceId);
		return this;

	}

	/**
	 * Get currently assigned loading resource Id.
	 * 
	 * @return loading resource id.
	 */
	public synchronized int getLoadingResourceId() {
		return loadingResourceId;
	}

	/**
	 * Loading resource -- replaces the resource that is used when downloading
	 * the image.
	 * 
	 * @param loadingResourceId
	 *            loading resource id used while image is loaded
	 * @return this instance for chaining.
	 */
	public synchronized ImageRequest setLoadingResourceId(int loadingResourceId) {
		// Like the other setters, this marks the request for reload only when the value actually
		// changes.
		needsToLoad = needsToLoad
				|| this.loadingResourceId != loadingResourceId;
		this.loadingResourceId = loadingResourceId;
		return this;
	}

	@Override
	protected synchronized void onRequestFinished(Descriptor<Bitmap> result, Throwable error) {
		// The current listeners move to finishedListeners and the list is emptied, so each
		// listener gets one result per load. onMemoryLow may register them again.
		hasFinished = true;
		super.onRequestFinished(result, error);
		finishedListeners = new ArrayList<ImageRequestListener>(listeners);
		listeners.clear();
	}

	@Override
	protected void cancelInService() {
		service.cancel(this);
	}

	/**
	 * Acts only on finished requests. Every finished listener that returns true is registered
	 * again and marks the request for reload; if none does, the request stays finished.
	 */
	protected synchronized void onMemoryLow() {
		if (hasFinished) {
			for (ImageRequestListener l : finishedListeners) {
				if (l.onLowMemory(this)) {
					needsToLoad = true;
					if (!listeners.contains(l)) {
						listeners.add(l);
					}
				}
			}
			hasFinished = needsToLoad ? false : true;
		}
	}

	@Override
	public String toString() {
		// The identity hash tells apart requests for the same URL.
		return "[url: " + url + ", id:" + System.identityHashCode(this)
				+ ", target width/height: " + targetWidth + "," + targetHeight
				+ "]";
	}

	/**
	 * Assign maximum image size for target image. Default value is 0 -- meaning
	 * image size or decoded bitmap will not be resized.
	 * 
	 * @param maxWidth
	 *            maximum image width in pixels.
	 * @param maxHeight
	 *            maximum image height in pixels.
	 * @return this instance for chaining.
	 */
	public synchronized ImageRequest setMaxSize(int maxWidth, int maxHeight) {
		needsToLoad = needsToLoad || this.maxWidth != maxWidth
				|| this.maxHeight != maxHeight;
		this.maxWidth = maxWidth;
		this.maxHeight = maxHeight;
		return this;
	}

	/**
	 * Assign target image size. Default value is 0 -- meaning image size or
	 * decoded bitmap will not be resized.
	 * 
	 * @param targetWidth
	 *            target image width in pixels.
	 * @param targetHeight
	 *            target image height in pixels.
	 * @return this instance for chaining.
	 */
	public synchronized ImageRequest setTargetSize(int targetWidth,
			int targetHeight) {
		needsToLoad = needsToLoad || this.targetWidth != targetWidth
				|| this.targetHeight != targetHeight;
		this.targetWidth = targetWidth;
		this.targetHeight = targetHeight;
		return this;
	}

	/**
	 * If the image has defined any resize parameter the decoded image will not
	 * be put into the memory cache unless forced caching is enabled.
	 * 
	 * @return <code>true</code> if any scaling option is defined on this image.
	 */
	public synchronized boolean shouldScaleImage() {
		// Any positive size counts. 0 means the value is not set.
		return targetWidth > 0 || targetHeight > 0 || maxWidth > 0
				|| maxHeight > 0;
	}

	/**
	 * Get defined maximum image width -- if defined. If not defined value is
	 * <code>0</code>.
	 * 
	 * @return image's maximum width.
	 */
	public synchronized int getMaxWidth() {
		return maxWidth;
	}

	/**
	 * Get defined maximum image height -- if defined. If not defined value is
	 * <code>0</code>.
	 * 
	 * @return image's maximum height.
	 */
	public synchronized int getMaxHeight() {
		return maxHeight;
	}

	/**
	 * Get defined target image width -- if defined. If not defined value is
	 * <code>0</code>.
	 * 
	 * @return image's target width.
	 */
	public synchronized int getTargetWidth() {
		return targetWidth;
	}

	/**
	 * Get defined target image height -- if defined. If not defined value is
	 * <code>0</code>.
	 * 
	 * @return image's target height.
	 */
	public synchronized int getTargetHeight() {
		return targetHeight;
	}

	/**
	 * Image quality that will be used for the image -- <code>null</code> if
	 * not set.
	 * 
	 * @return image requests quality.
	 */
	public synchronized ImageQuality getQuality() {
		return quality;
	}

	/**
	 * Image quality that will be used for decoding the image. This defines
	 * the in memory representation. Note that
	 * {@link ImageQuality#Medium} and {@link ImageQuality#Low} will degrade the
	 * quality of image while {@link ImageQuality#High} will try to keep the
	 * best possible quality.
	 * 
	 * @param quality
	 *            image quality used for decoding the image.
	 * @return this instance for chaining.
	 */
	public synchronized ImageRequest setQuality(ImageQuality quality) {
		needsToLoad = needsToLoad || this.quality != quality;
		this.quality = quality;
		return this;
	}

	/**
	 * Are scaled images of this request also cached in memory.
	 * 
	 * @return <code>true</code> if scaled images use the memory cache.
	 */
	public synchronized boolean isForceCaching() {
		return forceCaching;
	}

	/**
	 * Allows images that will be scaled to be also cached in memory cache.
	 * Usually images that will be scaled will not be stored in memory cache to
	 * prevent the memory cache of beeing filled up with different sized images.
	 * This flag allows to force the caching of images that are scaled.
	 * 
	 * @param forceCaching
	 *            <code>true</code> if scaled images should be cached in
	 *            memory, <code>false</code> otherwise.
	 * @return this instance for chaining.
	 */
	public synchronized ImageRequest setForceCaching(boolean forceCaching) {
		needsToLoad = needsToLoad || this.forceCaching != forceCaching;
		this.forceCaching = forceCaching;
		return this;
	}

	@Override
	public synchronized void onLoaded(Descriptor<Bitmap> result) {
		// Listener callbacks run while this request's lock is held.
		for (ImageRequestListener l : listeners) {
			l.onImageLoaded(this, result);
		}
	}

	@Override
	public synchronized void onLoadFailed(Throwable error) {
		for (ImageRequestListener l : listeners) {
			l.onImageLoadFailed(this, error);
		}
	}

	@Override
	public synchronized void onLoadingStarted() {
		for (ImageRequestListener l : listeners) {
			l.onImageLoadingStarted(this);
		}

	}

	@Override
	public void onLoadingCanceled() {
	}


}
