package si.garratia.inuit.android.io;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.Pair;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import si.garratia.inuit.android.util.Descriptor;

/**
 * A manager on top of many {@link ImageService} instances that utilizes a main memory cache for
 * storing most recent bitmap objects in the memory. A disk cache also exists to keep Bitmaps even
 * after cleaning the memory.
 */
public class ImageServiceManager extends BaseServiceManager<ImageService, ImageRequestHandler> {

    /**
     * Logging mechanism
     */
    private static final String LOG_TAG = "ImageServiceManager";

    /**
     * An instance of the main static service manager
     */
    private static ImageServiceManager SHARED_INSTANCE;

    /**
     * An instance of a memory cache
     */
    private final Cache<String, Descriptor<Bitmap>> memoryCache;

    /**
     * A synchronized getter method to get the service manager instance.
     * 
     * @return An instance of the {@link ImageServiceManager} class.
     */
    public static synchronized ImageServiceManager getInstance(Context context) {
        if (SHARED_INSTANCE == null) {
            // Stores the application context, so the singleton never holds an Activity.
            SHARED_INSTANCE = new ImageServiceManager(context.getApplicationContext());
        }
        return SHARED_INSTANCE;
    }

    /**
     * Should be called when a specific Android {@link Context} object is destroyed. This helps to
     * remove the {@link WeakReference} to that specific {@link Context} object that was used to
     * instantiate the {@link ImageService} instance and also to drop the reference to the
     * {@link ImageService} instance if not needed anymore.
     * 
     * @param ctx The Android {@link Context} object.
     */
    public static void onContextDestroyed(Context ctx) {
        // This creates the manager if it does not exist yet.
        ImageServiceManager instance = ImageServiceManager.getInstance(ctx);
        instance.contextDestroyed(ctx);
    }

    /**
     * Private constructor of the <code>ImageServiceManager</code>.
     * 
     * @param ctx A context used to init the service.
     */
    private ImageServiceManager(Context ctx) {
        // Instantiate a new memory cache
        long maxHeap = Runtime.getRuntime().maxMemory();
        // The property value is used as-is. A non-numeric value throws NumberFormatException, and
        // the cast to int keeps only values that fit in an int.
        String maxImgCacheSize = System.getProperty("MaxImageCacheSize");
        if (maxImgCacheSize == null) {
            // Give 20% of the max android app VM heap to the image cache
            maxHeap *= 0.2;
        } else {
            maxHeap = Long.parseLong(maxImgCacheSize);
        }
        this.memoryCache = new ImageMemoryCache((int) maxHeap);

        // Instantiate the file cache
        String maxFileCacheSize = System.getProperty("MaxImageFileCacheSize");
        // Default is 20 MiB (20971520). The property must parse as an int.
        int fileCacheSize = maxFileCacheSize == null ? 20 * 1024 * 1024 : Integer.parseInt(maxFileCacheSize);
        // Disk cache lives in the "bm" folder under the app cache directory.
        File cacheDir = new File(ctx.getCacheDir(), "bm");

        // Request handler
        FileStorage fileCache = new FileStorage(cacheDir, fileCacheSize);
        ImageRequestHandler bmpRequestHandler = new ImageRequestHandler(memoryCache, fileCache);
        this.setRequestHandler(bmpRequestHandler);
    }

    /**
     * Returns the memory cache used by this manager
     * 
     * @return The memory cache
     */
    public synchronized Cache<String, Descriptor<Bitmap>> getMemoryCache() {
        return this.memoryCache;
    }

    /**
     * Called from the system when low memory state is reached.
     */
    public void onLowMemory() {
        memoryCache.cacheSize();

        List<Pair<WeakReference<Context>, ImageService>> services;
        synchronized (this) {
            // expunge runs under the manager lock.
            Log.d(LOG_TAG, "Reached memory low. Memory occupied by bitmaps:" + memoryCache.cacheSize());
            expunge();
            // The list is copied under the lock so that no lock is held while each service blocks
            // in onMemoryLow waiting for its handler.
            services = new ArrayList<Pair<WeakReference<Context>, ImageService>>(this.services);
        }

        // Notify all of the services that could be attached to the
        // activities that belong to this manager
        for (Pair<WeakReference<Context>, ImageService> service : services) {
            // Runs sequentially, so this call returns only after every service has processed the
            // low memory state.
            service.second.onMemoryLow();
        }

        // Run the garbage collector
        System.gc();
    }
}
