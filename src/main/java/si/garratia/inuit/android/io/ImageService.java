package si.garratia.inuit.android.io;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import si.garratia.inuit.android.util.Descriptor;

/**
 * This is the main class for loading images from the server. This class uses efficient caching
 * scheme that first tries to load the image from a memory cache, then from the disk cache and
 * finally from the network.
 */
public class ImageService extends BaseService<ImageRequest, Bitmap> {

    private static final String LOG_TAG = "ImageService";
    /**
     * Request attribute marking that this request has already been retried
     */
    private static final String IMAGE_REQUEST_RETRIED = "Inuit-ImgReq-Retried";
    /**
     * Marker name for requests made for prefetching only
     */
    static final String IMAGE_REQUEST_PREFETCH = "Inuit-Prefetch-Only";

    private ImageServiceManager imageServiceManager;

    /**
     * The memory cache
     */
    private Cache<String, Descriptor<Bitmap>> memoryCache;

    /**
     * Image groups
     */
    private Map<String, Boolean> groups = new HashMap<String, Boolean>();

    public static synchronized ImageService get(Context ctx) {
        ImageServiceManager instance = ImageServiceManager.getInstance(ctx);
        ImageService sharedInstance = instance.get(ctx);
        if (sharedInstance == null) {
            sharedInstance = new ImageService(ctx, instance);
            instance.add(ctx, sharedInstance);
        }
        return sharedInstance;
    }

    public ImageService(Context ctx, ImageServiceManager instance) {
        super(instance.getRequestHandler());

        this.memoryCache = ImageServiceManager.getInstance(ctx).getMemoryCache();
        this.imageServiceManager = instance;
    }

    @Override
    protected ImageRequest onCreateRequest(Object owner, String uri) {
        return new ImageRequest(ImageService.this, owner, uri);
    }

    @Override
    protected void onDestroy() {
        Iterator<ImageRequest> it = pendingRequests.iterator();
        while (it.hasNext()) {
            ImageRequest rq = it.next();
            it.remove();
            rq.cancel();
        }
    }

    /**
     * Sets the specified image group to be a 'preferred image group'. The only images that will be
     * loaded until this group is active (<code>suspendGroup</code> is called for this group or
     * incoming request has <code>group</code> field different then <code>group</code>) will be
     * images with their group matching this group.
     *
     * @param group The group to set as an active group.
     */
    public synchronized void setActiveGroup(String group) {
        // Suspend all groups except the active group that is set to be.
        for (String groupII : groups.keySet()) {
            if (!groupII.equals(group)) {
                suspendGroup(groupII);
            }
        }

        resumeGroup(group);
    }

    /**
     * Suspends the specified group. Pending requests of a suspended group are not taken for
     * processing until the group is resumed.
     *
     * @param group The group name to suspend.
     */
    public synchronized void suspendGroup(String group) {
        groups.put(group, false);
    }

    /**
     * Resumes the specified group.
     *
     * @param group The specified group to resume.
     */
    public synchronized void resumeGroup(String group) {
        groups.put(group, true);
        ImageService.super.handler.post(notifyPending);
    }

    /**
     * Called from the main {@link ImageServiceManager} when low memory state is reported by the
     * system.
     */
    public void onMemoryLow() {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            doOnMemoryLow();
        } else {
            final Object lock = new Object();
            final boolean[] locked = new boolean[]{true};
            synchronized (lock) {
                locked[0] = handler.postAtFrontOfQueue(new Runnable() {

                    public void run() {
                        try {
                            doOnMemoryLow();
                        } finally {
                            // Acquire the lock and notify anyone waiting
                            synchronized (lock) {
                                // Mark the operation as finished
                                locked[0] = false;
                                // Notify anyone waiting for the execution to finish
                                lock.notify();
                            }
                        }
                    }
                });
            }

            synchronized (lock) {
                while (locked[0]) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        Log.w(LOG_TAG, "Interrupted while notifying low memory", e);
                    }
                }
            }
        }
    }

    /**
     * Actually what gets executed when this service goes into low memory
     */
    private void doOnMemoryLow() {
        for (Iterator<ImageRequest> iterator = boundRequests.iterator(); iterator.hasNext(); ) {
            ImageRequest request = iterator.next();
            // See if this request is still valid
            if (!request.isValid()) {
                iterator.remove();
                continue;
            }
            request.onMemoryLow();
        }
    }

    @Override
    public synchronized void execute(ImageRequest req) {
        Descriptor<Bitmap> image = memoryCache.get(req.getUrl());
        if (image != null) {
            req.onRequestFinished(image, null);
        } else {
            // This will schedule the request to the processing queue
            super.execute(req);
        }
    }

    /**
     * Polls a pending <code>ImageRequest</code> from the request queue that is ready to be
     * executed.
     *
     * @return A pending image request or null
     */
    protected synchronized ImageRequest takeRequest() {
        Iterator<ImageRequest> it = pendingRequests.iterator();
        while (it.hasNext()) {
            ImageRequest request = it.next();
            String group = request.getGroup();

            // Only the preferred group should be taken now
            if (group == null || Boolean.TRUE.equals(groups.get(group))) {
                it.remove();
                return request;
            }
        }

        return null;
    }

    @Override
    protected int getMaxThreadCount() {
        return 4;
    }

    protected FinishedResponse<ImageRequest, Bitmap> onProcessRequestOutOfMemory(ImageRequest request, Throwable trw) {
        // Retry the operation
        try {
            // Notify the main image service manager about this. This should hopefully free enough
            // memory for this retry mechanism to succeed
            imageServiceManager.onLowMemory();

            // Sanity check - see if we have already retried loading this image
            Boolean retried = Boolean.valueOf(request.getAttribute(IMAGE_REQUEST_RETRIED));
            if (!retried) {
                Log.w(LOG_TAG, "Retrying image download because of OOM");
                request.setAttribute(IMAGE_REQUEST_RETRIED, String.valueOf(true));
                // Give it another shot at the front of the queue
                synchronized (ImageService.this) {
                    pendingRequests.add(0, request);
                    handler.post(notifyPending);
                }
            } else {
                // Even after clearing the memory and dropping whatever was needed we can't execute
                // this. We have to return an error
                Log.w(LOG_TAG, "OOM " + request + " even after clearing up references", trw);
                return FinishedResponse.createError(request, trw);
            }
        } finally {
            resume();
        }
        return null;
    }
}
