package com.garrotor.droid.journalcourier.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.widget.AbsListView;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.WeakHashMap;

import si.garratia.inuit.android.log.Logger;

/**
 * ImageLoader used to download, resize and retrieve images and
 * manage an image cache in real time.
 *
 * A simple way to use this to download images:
 * <pre>
 * {@code
 * imageLoader = ImageLoader.getInstance(context);
 * imageLoader.setImage(imageView, imageUrl, targetWidth, targetHeight, drawableResource);
 * ...
 * imageLoader.cancel(imageView); // Cancels the download and resets the image loader's references to the imageView object.
 * }
 * </pre>
 *
 * <p>
 * If you want to do it manually you can also use one of the get-methods like
 * {@link #getImage(String, int, int, ImageLoadListener)} or {@link #getImage(String, ImageLoadListener)}
 * </p>
 */
public class ImageLoader {
    
    private static final long IMAGE_MEMORY_CACHE_LIMIT_NORMAL = 6 * 1024 * 1024;
    private static final long IMAGE_MEMORY_CACHE_LIMIT_SMALL = 3 * 1024 * 1024;
    private static final long IMAGE_MEMORY_CACHE_LIMIT_LARGE = 10 * 1024 * 1024;
    private static final long MAX_CACHE_IMAGE_SIZE_NORMAL = 512 * 1024;
    private static final long MAX_CACHE_IMAGE_SIZE_LARGE = 2376000L;

    /**
     * If set as default drawable the image loader will not set specify a drawable at all
     */
    public static final int NO_DEFAULT_DRAWABLE = 0;

    /**
     * Calculated heap size in megabytes
     */
    private static final long appHeapSize = Runtime.getRuntime().maxMemory() / (1024 * 1024);
    /**
     * Heap size is in whole megabytes, truncated. Heaps up to 48 MB cap each cached image at 512
     * KB.
     */
    private static final long maxCacheImageSize = appHeapSize <= 48 ? MAX_CACHE_IMAGE_SIZE_NORMAL : MAX_CACHE_IMAGE_SIZE_LARGE;
    private static final int MAX_THREADS = 4;

    /**
     * Default image loader used through out the application. Can be obtained by calling {@link #getInstance(Context)}
     */
    protected static ImageLoader sharedInstance;

    /**
     * Assumes 4 bytes per pixel. Example: a 200x100 bitmap counts as 80000 bytes. Non-bitmap
     * drawables, or ones without a bitmap, count as a flat 1024.
     */
    private static LruCache.SizeEstimator<Drawable> IMAGE_SIZE_ESTIMATOR = new LruCache.SizeEstimator<Drawable>() {
        
        @Override
        public int sizeOf(Drawable object) {
            if ( object instanceof BitmapDrawable ) {
                final Bitmap bitmap = ( (BitmapDrawable) object ).getBitmap();
                if ( bitmap != null )
                    return bitmap.getHeight() * bitmap.getWidth() * 4;
            }
            return 1024;
        }
    };

    private ImageFileCache fileCache;
    /**
     * Example: a 32 MB heap gives a 6 MB memory cache, and a 64 MB heap gives 10 MB.
     */
    private LruCache<String, Drawable> cache = new LruCache<String, Drawable>(

            // We calulcate the max memory depending on the heap size set in the application.
            appHeapSize <= 24 ? IMAGE_MEMORY_CACHE_LIMIT_SMALL :
            appHeapSize <= 48 ? IMAGE_MEMORY_CACHE_LIMIT_NORMAL : IMAGE_MEMORY_CACHE_LIMIT_LARGE,

            IMAGE_SIZE_ESTIMATOR);

    private ThreadLatch latch = new ThreadLatch();
    private int threadCount = 0;
    private List<ImageRequest> pending = new LinkedList<ImageRequest>();
    private List<ImageRequest> processing = new LinkedList<ImageRequest>();
    private WeakHashMap<ImageView,ImageViewHandler> pendingImageViews = new WeakHashMap<ImageView, ImageViewHandler>();
    private Handler handler;
    private Queue<ImageRequest> finishedRequests = new LinkedList<ImageRequest>();
    private Runnable notifiyListenerRunnable = new NotifiyListenerRunnable();
    

    /**
     * Construct a new ImageLoader
     * @param fc Cache to use in combination with this image loader
     * @param ctx Context
     * @param retryCount Retry count handed to the image file cache
     */
    public ImageLoader(FileCache fc, Context ctx, int retryCount) {
        fileCache = new ImageFileCache(fc, ctx.getResources(), retryCount);
        // The Handler binds to the constructing thread's looper, where all listener notifications
        // run, so the loader must be created on the UI thread.
        handler = new Handler();
        Logger.d("ImageLoader - Detected VM Heap Size: " + appHeapSize + "MB");
    }

    /**
     * Calls {@link #ImageLoader(FileCache, Context, int)} with <code>0</code> as the retry count
     */
    public ImageLoader(FileCache fc, Context ctx) {
        this(fc, ctx, 0);
    }

    /**
     * Returns the shared instance of the ImageLoader that is used for all ImageViews in the application
     * @param ctx
     * @return shared ImageLoader object
     */
    public static ImageLoader getInstance(Context ctx) {
        // Not synchronized, so call it from the UI thread only, which the Handler also requires.
        // The application context keeps the shared instance from holding an activity.
        if (sharedInstance != null) {
            return sharedInstance;
        }
        final File cacheDir = ctx.getCacheDir();
        // 10 MB disk cache in the app's cache directory.
        FileCache cache = new FileCache(new File(cacheDir, "imageCache"), 10 * 1024 * 1024);
        sharedInstance = new ImageLoader(cache, ctx.getApplicationContext());

        return sharedInstance;
    }

    /**
     * Stops all running downloads
     */
    public void suspend() {
        latch.suspend();
    }

    /**
     * Resumes image downloads if suspended
     */
    public void resume() {
        latch.resume();
    }
    
    /**
     * Clears the memory cache. This can lead to problems if you are not holding strong references to any
     * used Drawable object, use it with caution.
     */
    public void clearMemoryCache() {
        cache.clear();
    }

    public void clearMemoryCache(String url) {
        // Removes only the unsized key; entries stored with a target size keep their "#w="
        // suffixed keys.
        cache.remove(url);
    }

    /**
     * Registers an {@link android.widget.AbsListView.OnScrollListener} that <code>suspends</code>
     * and <code>resumes</code> the image loader as the list scrolls
     * @param view List view that should stop the image loader
     */
    public void suspendOnScroll(AbsListView view) {
        // Resumes first so a loader left suspended by another list's scroll does not stay stopped.
        // setOnScrollListener replaces any scroll listener already set on the view.
        resume();
        view.setOnScrollListener(new AbsListView.OnScrollListener() {
            
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
                    suspend();
                else
                    resume();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    /**
     * Registers a {@link RecyclerView.OnScrollListener} that <code>suspends</code>
     * and <code>resumes</code> the image loader as the list scrolls
     * @param view Recycler view that should stop the image loader
     */
    public void suspendOnScroll(RecyclerView view) {
        resume();
        // Replaces any scroll listener set earlier through setOnScrollListener.
        view.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
                    suspend();
                else
                    resume();
            }
        });
    }

    /**
     * Creates a new LazyBitmapDrawable that loads the image at <code>url</code> into this drawable. The
     * drawable has no defined target size.
     * @param url URL to load
     * @return a drawable that automatically loads the url specified, the drawable takes care if the loading
     *  is already done.
     */
    public Drawable createLazyDrawable(String url) {
        return new LazyBitmapDrawable(this, url,
                ImageRequest.UNDEFINED_SIZE, ImageRequest.UNDEFINED_SIZE);
    }

    /**
     * Creates a new LazyBitmapDrawable that loads the image at <code>url</code> into this drawable, using
     * the given target size.
     * @param url URL to load
     * @param width width of drawable
     * @param height height of drawable
     * @return a drawable that automatically loads the url specified, the drawable takes care if the loading
     *  is already done.
     */
    public Drawable createLazyDrawable(String url, int width, int height) {
        return new LazyBitmapDrawable(this, url, width, height);
    }

    /**
     * Loads an image resource with max sizes
     * @param url
     * @param targetWidth
     * @param targetHeight
     * @param listener
     */
    public void getImage(String url, int targetWidth, int targetHeight, ImageLoadListener listener) {
        loadImage(url, targetWidth, targetHeight, listener);
    }

    /**
     * Loads an image resource with no size constraints
     * @param url
     * @param listener
     */
    public void getImage(String url, ImageLoadListener listener) {
        loadImage(url, ImageRequest.UNDEFINED_SIZE, ImageRequest.UNDEFINED_SIZE, listener);
    }

    /**
     * Loads an image with no constraints for size and without having a specified default drawable.
     * @param view
     * @param url
     */
    public void setImage(ImageView view, String url) {
        setImage(view, url, NO_DEFAULT_DRAWABLE);
    }

    /**
     * Loads an image with no size constraints and a specified default drawable resource.
     * @param view
     * @param url
     * @param defaultDrawable
     */
    public void setImage(ImageView view, String url, int defaultDrawable) {
        setImage(view, url, ImageRequest.UNDEFINED_SIZE, ImageRequest.UNDEFINED_SIZE, defaultDrawable);
    }

    /**
     * Cancel an image request
     * @param view
     */
    public void cancel(ImageView view) {

        // The pending lock also guards pendingImageViews.
        synchronized (pending) {
            ImageViewHandler outstanding = pendingImageViews.get(view);
            if (outstanding != null) {
                pendingImageViews.remove(view);
                outstanding.cancel(); // cancel reference
                // The request leaves the queue only once no live listener remains; otherwise other
                // views still wait on it.
                if ( !outstanding.request.isAlive()) {
                    pending.remove(outstanding.request); // Could be wrong if other request is in queue, but
                    //  doesn't matter. if it is in the queue it will just not have any listeners any more and it will
                    // be ignored.
                }
            }
        }
    }

    /**
     * Loads an image with specified size constraints
     * @param view
     * @param url
     * @param targetWidth
     * @param targetHeight
     * @param defaultDrawable drawable resource shown while loading, or {@link #NO_DEFAULT_DRAWABLE}
     */
    public void setImage(ImageView view, String url, int targetWidth, int targetHeight, int defaultDrawable) {
        synchronized (pending) {
            ImageViewHandler outstanding = pendingImageViews.get(view);
            // A request for the same url and size keeps running and the view is left untouched.
            // Any other outstanding request for this view is canceled first.
            if (outstanding != null) {

                // check if the image in the existing request is for the same url
                // and the same size
                if (outstanding.request.url.equals(url) &&
                        outstanding.request.isSameTargetSize(targetWidth, targetHeight))
                    return;
                pendingImageViews.remove(view);
                outstanding.cancel(); // cancel reference
            }

            if ( !TextUtils.isEmpty(url) ) {
                ImageViewHandler request = new ImageViewHandler(view, url);
                // The map holds the handler strongly while the view lives, which keeps the
                // request's weak listener reference valid.
                pendingImageViews.put(view, request);
                // True only on a memory cache hit. In that case the listener has already run
                // synchronously and removed this handler from pendingImageViews, so a handler
                // without a request is never left in the map for cancel to use.
                boolean loaded = loadImage(url, targetWidth, targetHeight, request);
                if ( loaded )
                    return;
            }

            // Reached for an empty url or a cache miss, so the default shows while the image
            // loads. A request for the same url and size returned above without resetting the
            // view.
            if ( defaultDrawable != NO_DEFAULT_DRAWABLE) {
                Drawable def = view.getResources().getDrawable(defaultDrawable);
                view.setImageDrawable(def);
            }
        }
    }

    /**
     * Loads and image for the image load listener. It tries to fetch a cached version of the requested data.
     * If a cached version was found it is immediately reported back, if not the image url is added to the pending
     * list as specified in {@link com.garrotor.droid.journalcourier.data.ImageFileCache}
     * @param url
     * @param targetWidth
     * @param targetHeight
     * @param listener
     * @return
     */
    private boolean loadImage(String url, int targetWidth, int targetHeight, ImageLoadListener listener) {

        final Drawable cached = getCached(url, targetWidth, targetHeight);
        if (cached != null) {
            listener.onImageLoaded(url, cached);
        } else {
            final boolean startThread;
            synchronized (pending) {
                // do we already have a request for this url with the same target size, if so just add
                // the new listener
                for (ImageRequest existing : pending) {
                    if (url.equals(existing.url) && existing.isSameTargetSize(targetWidth, targetHeight)) {
                        // Listeners are held weakly, so the caller must keep its own strong
                        // reference; for ImageViewHandler that is the value in pendingImageViews.
                        // Only queued requests are shared here. A request already moved to
                        // processing is not found, and the url gets a second request.
                        existing.listeners.add(new WeakReference(listener));
                        if ( listener instanceof ImageViewHandler ) {
                            ( (ImageViewHandler) listener ).setRequest( existing );
                        }
                        return false;
                    }
                }

                ImageRequest newRequest = new ImageRequest(url, targetWidth, targetHeight, cache);
                newRequest.listeners.add(new WeakReference(listener));
                if ( listener instanceof ImageViewHandler ) {
                    ( (ImageViewHandler) listener ).setRequest( newRequest );
                }
                pending.add(newRequest);
                // A worker is started only when queued requests outnumber workers, capped at
                // MAX_THREADS. Example: 2 workers and 3 pending starts a third. threadCount is
                // raised inside the lock so concurrent callers cannot overshoot the cap.
                startThread = pending.size() > threadCount && threadCount < MAX_THREADS;
                if (startThread)
                    threadCount++;
                // Wakes one worker idling in pending.wait(500).
                pending.notify();
            }

            if (startThread) {
                runInNewThread(new ImageDownloader());
            }
        }

        return cached != null;
    }

    /**
     * Helper method to run a new thread
     * @param runnable
     */
    protected void runInNewThread(Runnable runnable) {
        Thread current = Thread.currentThread();
        Logger.d("ImageLoader - Starting new thread for image download, current count:" + threadCount);
        Thread th = new Thread(runnable);
        // One priority step below the calling thread, usually the UI thread, so downloads yield to
        // it.
        th.setPriority(current.getPriority() - 1);
        th.start();
    }

    /**
     * Helper method to run a runnable on the ui thread
     * @param runnable
     */
    protected void runOnUiThread(Runnable runnable) {
        handler.post(runnable);
    }

    /**
     * Returns the cached image
     * @param url
     * @param targetWidth
     * @param targetHeight
     * @return
     */
    private Drawable getCached(String url, int targetWidth, int targetHeight) {
        return cache.get(getCacheKey(url, targetWidth, targetHeight));
    }

    /**
     * Helper method to get a unique identifier of the url for the memory cache
     * @param url
     * @param targetWidth
     * @param targetHeight
     * @return
     */
    public static String getCacheKey(String url, int targetWidth, int targetHeight) {
        String ret = url;
        if (targetWidth > 0 || targetHeight > 0){
            ret += String.format("#w=%d&h=%d", targetWidth, targetHeight);
        }

        return ret;
    }

    /**
     * Downloads an image into the cache and returns the cached drawable
     * @param url
     * @param targetWidth
     * @param targetHeight
     * @return downloaded image drawable, null if the image was not found
     * @throws Exception
     */
    private Drawable downloadImage(String url, int targetWidth, int targetHeight) throws Exception {
        URL urlFinal = new URL(url);
        Drawable ret=null;

        HttpURLConnection httpURLConnection = (HttpURLConnection) urlFinal.openConnection();
        httpURLConnection.setRequestMethod("GET");
        httpURLConnection.setRequestProperty("Accept", "image/*");
        // 300000 ms is five minutes, for both connect and read.
        httpURLConnection.setConnectTimeout(300000);
        httpURLConnection.setReadTimeout(300000);
        InputStream inputStream = null;
        try {
            final int status = httpURLConnection.getResponseCode();
            // Only 2xx responses reach the file cache. Any other status returns null, which ends
            // as a load failure.
            if (status >= 200 && status < 300) {
                Logger.d("ImageLoader - Successfully dowloaded image from " + url);
                inputStream = httpURLConnection.getInputStream();
                // The drawable returned by the file cache is what listeners receive.
                ret = fileCache.put(url, targetWidth, targetHeight, inputStream);
            } else {
                Logger.d("ImageLoader - Image not loaded because the server returned status code:" + status + ", url: " + url);
            }
        } finally {
            // Closed and disconnected on every path, including exceptions from the file cache.
            if (inputStream != null)
                inputStream.close();
            httpURLConnection.disconnect();
        }

        return ret;
    }

    /**
     * Request for loading an image
     */
    private static class ImageRequest implements Runnable {

        /**
         * With -1 for both sizes the cache key stays the plain url.
         */
        public static final int UNDEFINED_SIZE = -1;

        private int targetWidth;
        private int targetHeight;
        private Drawable drawable;
        private List<WeakReference<ImageLoadListener>> listeners = Collections.synchronizedList(new ArrayList<WeakReference<ImageLoadListener>>());
        private LruCache<String, Drawable> cache;
        public String url;
        private volatile boolean canceled = false;
        private Throwable cause;
        public volatile Thread executorThread;

        public ImageRequest(String url, int targetWidth, int targetHeight, LruCache<String, Drawable> cache) {
            this.url = url;
            this.targetWidth = targetWidth;
            this.targetHeight = targetHeight;
            this.cache = cache;
        }

        /**
         * Remove request from the list of listeners. If the listener list is empty request loading the
         * image is cancelled.
         *
         * @param listener
         */
        public void removeListener(ImageLoadListener listener) {

            synchronized (listeners) {
                Iterator<WeakReference<ImageLoadListener>> it = listeners.iterator();
                while (it.hasNext()) {
                    WeakReference<ImageLoadListener> listenerRef = it.next();
                    ImageLoadListener ref = listenerRef.get();
                    // Also prunes references whose listener was already collected.
                    if (ref == listener || ref == null) {
                        it.remove();
                    }
                }

                // Once true it stays true, and isAlive then returns false whatever listeners are
                // added later.
                canceled |= listeners.isEmpty();

                synchronized (this) {
                    if ( canceled && executorThread!= null ) {
                        Log.w("ImageLoader", "Download canceled: " + url);
                        executorThread.interrupt();
                    }
                }
            }
        }

        public int getTargetWidth() {
            return targetWidth;
        }

        public int getTargetHeight() {
            return targetHeight;
        }

        public boolean isSameTargetSize(int tw, int th) {
            return this.targetWidth == tw && this.targetHeight == th;
        }

        /**
         * Check if request is alive, means that the listeners point to living objects.
         * If there are no listeners the request is cancelled
         * @return
         */
        public boolean isAlive() {
            // A canceled request is dead; otherwise it is alive only while at least one weakly
            // held listener still exists.
            boolean alive = !canceled;
            if ( alive ) {
                alive = false;
                synchronized ( listeners ) {
                    for (WeakReference<ImageLoadListener> listenerRef : listeners) {
                        ImageLoadListener listener = listenerRef.get();
                        if (listener != null) {
                            alive = true;
                            break;
                        }
                    }
                }
            }
            return alive;
        }

        public void setImageLoadFailed(Throwable cause) {
            this.cause = cause;
        }

        public void setImageLoaded(Drawable drawable) {
            this.drawable = drawable;
        }

        public void notifyImageLoaded() {
            synchronized ( listeners ) {
                for (WeakReference<ImageLoadListener> listenerRef : listeners) {
                    ImageLoadListener listener = listenerRef.get();
                    if (listener != null)
                        listener.onImageLoaded(url, drawable);
                }
            }
        }

        public void notifyImageLoadFailed() {
            synchronized ( listeners ) {
                for (WeakReference<ImageLoadListener> listenerRef : listeners) {
                    ImageLoadListener listener = listenerRef.get();
                    if (listener != null)
                        listener.onImageLoadFailed(url, cause);
                }
            }
        }

        /**
         * Runs on the UI thread from NotifiyListenerRunnable, and only once per request, since it
         * drops its cache reference at the end. A null drawable is reported as a failure.
         */
        @Override
        public void run() {
            // inform the listeners that the image is loaded
            if ( drawable != null ) {
                Logger.d("ImageLoader - [" + hashCode() + "] ImageView success for:" + url);
                long size = IMAGE_SIZE_ESTIMATOR.sizeOf(drawable);
                // Bitmaps count 4 bytes per pixel. With the 512 KB limit, a 400x300 image (480000
                // bytes) is cached, while a 400x400 one (640000) is still delivered but not
                // cached.
                if ( size < maxCacheImageSize ) {
                    cache.put(getCacheKey(url, targetWidth, targetHeight), drawable);
                } else {
                    Logger.w("ImageLoader - [" + hashCode() + "] Image too big (" + size + ") for cache. Url:" + url);
                }

                notifyImageLoaded();
            } else {
                Logger.w("ImageLoader - [" + hashCode() + "] loading failed", cause);
                notifyImageLoadFailed();
            }

            // prevent memory leak
            cache = null;
        }
    }

    /**
     * Internal implementation of an image loader listener to handle images for ImageViews, adding
     * necessary functionality to unregister pending image requests when the ImageView is restarted.
     */
    private class ImageViewHandler implements ImageLoadListener {

        public WeakReference<ImageView> target;
        private ImageRequest request;

        public ImageViewHandler(ImageView view, String url) {
            this.target = new WeakReference<ImageView>(view);
        }

        public void setRequest(ImageRequest request) {
            this.request = request;
        }

        public void cancel() {
            request.removeListener(this);
        }

        @Override
        public void onImageLoadFailed(String url, Throwable cause) {
            clearReferences();
            Logger.d("ImageLoader - [" + this.hashCode() + "] Could not retrieve image from:" + url);
        }

        @Override
        public void onImageLoaded(String url, Drawable drawable) {
            clearReferences();
            // target is weak, so a pending download never keeps a view alive.
            final ImageView iv = target.get();
            if (iv != null)
                iv.setImageDrawable(drawable);
        }

        /**
         * Removes all references to the image view, called either when the image load was successful
         * or has failed to load
         */
        private void clearReferences() {
            // Read before locking. If the view is already gone, iv is null and only entries with a
            // null key are removed.
            final ImageView iv = target.get();
            synchronized (pending) {
                Iterator<Map.Entry<ImageView, ImageViewHandler>> it = pendingImageViews.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<ImageView, ImageViewHandler> entry = it.next();
                    if (entry.getKey() == iv || entry.getKey() == null) {
                        it.remove();
                    }
                }
            }
        }

    }

    private class ImageDownloader implements Runnable {

        @Override
        public void run() {

            try {
                loop();
            } finally {
                // This mirrors the start rule in loadImage. Without it, a request queued after
                // loop() saw an empty list would wait until the next loadImage call.
                final boolean restart;
                synchronized (pending) {
                    threadCount--;
                    // a request may have been queued while this worker was leaving
                    restart = pending.size() > threadCount && threadCount < MAX_THREADS;
                    if (restart)
                        threadCount++;
                }
                if (restart)
                    runInNewThread(new ImageDownloader());
            }
        }

        /**
         * Blocking version to load pending urls
         */
        public void loop() {

            while (true) {
                try {
                    // Blocks while the loader is suspended. An interrupt here ends this worker;
                    // run() then starts a replacement if work is still queued.
                    latch.await();
                } catch (InterruptedException e) {
                    Thread.interrupted();
                    return;
                }

                ImageRequest request = fetchNext();
                if (request != null) {
                    int processingCount;
                    try {
                        Drawable drawable = download(request);
                        request.setImageLoaded(drawable);
                    } catch ( Throwable cause ) {
                        // download() catches its own exceptions and returns null, so only errors
                        // escaping it land here. For all other failures cause stays null, and
                        // listeners get onImageLoadFailed with a null cause.
                        request.setImageLoadFailed( cause );
                    }

                    synchronized (pending) {
                        processing.remove(request);
                        processingCount = processing.size();
                    }

                    synchronized (finishedRequests) {
                        // The notifier drains the whole queue, so extra posted runnables just find
                        // it empty.
                        finishedRequests.add(request);

                        // notify right away when nothing else is processing,
                        // otherwise batch notifications with a short delay
                        if (processingCount > 0)
                            handler.postDelayed(notifiyListenerRunnable, 50);
                        else
                            handler.post(notifiyListenerRunnable);
                    }

                } else {
                    // no job fetch new, we are probably done with all
                    // image downloads.
                    try {
                        synchronized (pending) {
                            // Waits at most 500 ms for the notify in loadImage. The worker ends
                            // only if the queue is still empty afterwards.
                            pending.wait(500);
                        }
                    } catch (InterruptedException e) {
                        Logger.w("ImageFileCache - interuptted while waiting for next job");
                        Thread.interrupted();
                        return;
                    }
                    synchronized (pending) {
                        if (pending.isEmpty())
                            return;
                    }
                }

            }
        }

        /**
         * Fetches next available image request from the pending queue
         *
         * @return Next request to process
         */
        private ImageRequest fetchNext() {
            ImageRequest ret = null;
            synchronized (pending) {
                while (ret == null) {
                    // Requests are taken in FIFO order. Dead ones, canceled or without a live
                    // listener, are dropped here without being downloaded.
                    ImageRequest next = pending.isEmpty() ? null : pending.get(0);
                    if (next == null)
                        break;

                    pending.remove(next);

                    // make sure that the image view target is still referenced by the image loader otherwise
                    // there is no need to download stuff
                    if (next.isAlive()) {
                        // Added inside the same lock, so processing.size() in loop() counts this
                        // request until its download ends.
                        processing.add(next);
                        ret = next;
                    } else {
                        Logger.d("ImageLoader - Image request expired, we saved some bytes :) " + next.url);
                    }
                }
            }

            return ret;
        }

        public Drawable download(ImageRequest imageRequest) throws IOException {
            Drawable ret = null;
            // Published under the request's lock so removeListener can interrupt a download
            // already running for a request that has lost all its listeners.
            synchronized (imageRequest) {
                imageRequest.executorThread = Thread.currentThread();
            }
            try {
                try {
                    ret = fileCache.get(imageRequest.url, imageRequest.getTargetWidth(), imageRequest.getTargetHeight());
                } catch (IOException e) {
                    Logger.w("ImageLoader - Failed to open image from file cache", e);
                }

                // download if it is not in the cache, and if not canceled
                if ( ret == null && imageRequest.isAlive()) {
                    try {
                        Logger.d("ImageLoader - download image: " + imageRequest.url);
                        ret = downloadImage(imageRequest.url, imageRequest.getTargetWidth(), imageRequest.getTargetHeight());
                    } catch (IOException e) {
                        Logger.w("ImageLoader - Failed to download image from file cache", e);
                    } catch (URISyntaxException e) {
                        Logger.w("ImageLoader - Invalid image url: " + imageRequest.url, e);
                    } catch (Exception e) {
                        Logger.w("ImageLoader - Could not download image: " + imageRequest.url, e);
                    }
                }
            } catch (OutOfMemoryError e) {
                // The memory cache is cleared on the UI thread, where ImageRequest.run also writes
                // to it. This request then ends with a null drawable and is reported as failed.
                Logger.w("ImageLoader - Could not load image into memory: " + imageRequest.url + ", current count:" + cache.size(), e);

                // Something happened, log and clear the cache.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Logger.w("ImageLoader - Cleared image cache");
                        cache.clear();
                        System.gc();
                        System.gc();
                    }
                });
            } finally {
                // The flag is cleared under the same lock removeListener uses to interrupt. A late
                // cancel interrupt is either discarded here or finds executorThread null. Without
                // this the flag could carry into the next request, or make latch.await end the
                // worker.
                synchronized (imageRequest) {
                    // reset the interrupted state of the thread
                    Thread.interrupted();
                    imageRequest.executorThread = null;
                }
            }

            return ret;
        }
    }

    private class NotifiyListenerRunnable implements Runnable {

        @Override
        public void run() {
            // Runs on the UI thread. A worker adding to finishedRequests blocks until every
            // drained request has notified its listeners.
            synchronized (finishedRequests) {
                if (!finishedRequests.isEmpty()) {
                    Logger.d("Notifiying " + finishedRequests.size() + " requests");
                    ImageRequest ir = finishedRequests.poll();
                    while (ir != null) {
                        ir.run();
                        ir = finishedRequests.poll();
                    }
                }
            }
        }
    }
}
