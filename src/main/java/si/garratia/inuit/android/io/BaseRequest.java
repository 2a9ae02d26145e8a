package si.garratia.inuit.android.io;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import si.garratia.inuit.android.util.Descriptor;

/**
 * Base request class
 *
 * @param <TService> type of the handler for this request
 * @param <TResult>  type of the result object.
 */
abstract class BaseRequest<TService, TResult> {

    private static final String LOG_TAG = "BaseRequest";
    /**
     * Status flag
     */
    protected boolean isLoading;
    /**
     * Status flag
     */
    protected boolean canceled;
    /**
     * URL of the file to be downloaded
     */
    protected final String url;
    /**
     * Listener used to notify of the success/failure/cancelation of the task
     */
    private LoaderRequestListener<TResult> listener;
    /**
     * Weak reference to the owing activity
     */
    protected final WeakReference<Object> owner;
    /**
     * Error resource
     */
    protected int errorResourceId;
    /**
     * Flag indicating if the connection should be closed on cancel.
     */
    private boolean closeConnectionOnCancel = true;
    /**
     * Attributes map. Allows sub-classes to custom settings into request.
     */
    protected Map<String, String> attributes = new HashMap<String, String>();
    /**
     * Reference to parent object
     */
    protected final TService service;

    /**
     * Request constructor.
     *
     * @param service the file loader that will handle this request
     * @param owner   the owner activity bounded to this request (preventing context leaks)
     * @param url     url of the file to be downloaded
     */
    public BaseRequest(TService service, Object owner, String url) {
        // The owner is held weakly so that a queued or running request does not keep an activity
        // alive; once the owner is collected, isValid() returns false.
        this.url = url;
        this.owner = new WeakReference<Object>(owner);
        this.service = service;
    }

    /**
     * Sets the file loader listener, that will be notified of all important events
     *
     * @param listener listener, can be null
     */
    protected synchronized void setListener(LoaderRequestListener<TResult> listener) {
        // A null listener turns off all callbacks; the request is still processed.
        this.listener = listener;
    }

    /**
     * Retrieves the attribute with the specified key.
     *
     * @param name Attribute name.
     * @return Attribute value or <code>null</code> if attribute does not exist.
     */
    public synchronized String getAttribute(String name) {
        return attributes.get(name);
    }

    /**
     * Sets the attribute with the specified key.
     *
     * @param name      Name of the attribute which is set.
     * @param attribute Attribute value.
     */
    public synchronized void setAttribute(String name, String attribute) {
        attributes.put(name, attribute);
    }

    /**
     * Initiates load for this request.
     *
     * @return False if couldn't give request to loader.
     */
    public abstract boolean load();

    /**
     * If set to true, the connection of this request will be closed when the request is canceled.
     * If set to false, the request will only be detached from processing.
     *
     * @param value Whether connection should be actively closed on request abort.
     */
    public synchronized void setCloseConnectionOnCancel(boolean value) {
        closeConnectionOnCancel = value;
    }

    /**
     * Checks if connection will be closed when download is canceled.
     *
     * @return True if connection will be closed.
     * @see #setCloseConnectionOnCancel(boolean)
     */
    public synchronized boolean isCloseConnectionOnCancel() {
        return closeConnectionOnCancel;
    }

    /**
     * Creates the url connection to this particular resource.
     *
     * @return Url connection.
     * @throws IOException
     */
    public URLConnection createUrlConnection() throws IOException {
        String url2;
        // Only the URL read happens under the request monitor.
        synchronized (this) {
            url2 = this.url;
        }
        // The connection is opened outside the monitor, so a slow open does not block cancel(),
        // isValid() or the listener callbacks, which all need this lock.
        return new URL(url2).openConnection();
    }

    /**
     * Retrieves the url from which the resource will be downloaded.
     *
     * @return Url of the resource.
     */
    public synchronized String getUrl() {
        return url;
    }

    /**
     * Retrieves the owner bound to this request.
     *
     * @return Owner of the request or null if it no longer exists.
     */
    public synchronized Object getOwner() {
        return owner.get();
    }

    /**
     * Error resource id for this request
     *
     * @return resource id that will be used if this request fails
     */
    public int getErrorResourceId() {
        synchronized (this) {
            return errorResourceId;
        }
    }

    /**
     * Sets the error resource for this request.
     *
     * @param errorResourceId resource id that will be used if this request fails
     */
    public BaseRequest<TService, TResult> setErrorResourceId(int errorResourceId) {
        // Returns this so that calls can be chained after creation.
        synchronized (this) {
            this.errorResourceId = errorResourceId;
            return this;
        }
    }

    /**
     * Checks if current request is valid
     *
     * @return true if still valid, false otherwise
     */
    public synchronized boolean isValid() {
        // A request stops being valid when it is canceled or when its owner has been garbage
        // collected.
        return !canceled && owner.get() != null;
    }

    /**
     * Cancels the request. All listeners bounded to this request will be notified by
     * {@link si.garratia.inuit.android.io.BaseRequest.LoaderRequestListener#onLoadingCanceled()}
     */
    public void cancel() {
        // The flag is flipped under the lock, so only the first of several concurrent or repeated
        // cancel() calls goes on to cancelInService().
        boolean cancel = false;
        synchronized (this) {
            if (!canceled) {
                canceled = true;
                cancel = true;
            }
        }
        // The service-side cancel runs without this request's monitor held, so that lock is not
        // held across the service's own locking.
        if (cancel) {
            cancelInService();
        }
    }

    /**
     * Implementation dependent cancelation.
     */
    protected abstract void cancelInService();

    /**
     * Called when request processing has started
     */
    protected synchronized void onRequestLoadingStarted() {
        // Runs while holding the request monitor; a listener that blocks here also blocks cancel()
        // and isValid().
        if (listener != null) {
            listener.onLoadingStarted();
        }
    }

    /**
     * Called when request processing has finished. Depending if everything went fine or not, this will call
     * {@link si.garratia.inuit.android.io.BaseRequest.LoaderRequestListener#onLoaded(si.garratia.inuit.android.util.Descriptor)}
     * or {@link si.garratia.inuit.android.io.BaseRequest.LoaderRequestListener#onLoadFailed(Throwable)}
     *
     * @param descriptor result of processing the request or null in case of an error.
     * @param error      error that occurred (if any) during processing.
     */
    protected synchronized void onRequestFinished(Descriptor<TResult> descriptor, Throwable error) {
        // Cancellation wins over both the result and the error: a canceled request only ever gets
        // onLoadingCanceled(), even if loading finished.
        isLoading = false;
        if (canceled) {
            if (listener != null) {
                listener.onLoadingCanceled();
            }
        } else {
            if (listener != null) {
                // A null error means success, and the descriptor is passed on as is, even if it is
                // null.
                if (error == null) {
                    listener.onLoaded(descriptor);
                } else {
                    listener.onLoadFailed(error);
                }
            }
        }
    }

    /**
     * Provides callbacks about request loading state
     *
     * @param <TResult> Result type that the calling class expects
     */
    interface LoaderRequestListener<TResult> {
        /**
         * Called when request loading has started
         */
        void onLoadingStarted();

        /**
         * Called when result load was successful
         *
         * @param descriptor descriptor holding the result
         */
        void onLoaded(Descriptor<TResult> descriptor);

        /**
         * Called when, for whatever reason, the loading failed
         *
         * @param exception exception that was thrown while loading the request result
         */
        void onLoadFailed(Throwable exception);

        /**
         * Called when request was explicitly canceled
         */
        void onLoadingCanceled();
    }
}
