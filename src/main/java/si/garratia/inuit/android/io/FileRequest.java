/*
 * Represents one file download submitted to a FileService and passes its lifecycle on to any
 * number of FileRequestListener objects. The request registers itself as its own loader listener,
 * so the started, loaded, failed and canceled callbacks arrive here, as do progress reports from
 * FileStorage. Each callback updates the PROGRESS attribute as a percentage string and then
 * notifies every listener. Listeners are cleared once the request finishes. Most public methods
 * synchronize on the request, so these updates don't interleave with load.
 */
package si.garratia.inuit.android.io;

import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import si.garratia.inuit.android.util.Descriptor;

public class FileRequest extends BaseRequest<FileService, File> implements FileProgressListener, BaseRequest.LoaderRequestListener<File> {

    /**
     * Attribute key set by FileRequestHandler when a resumed download is rejected; FileService
     * reads it and queues one fresh retry.
     */
    static final String FILEREQUEST_REDOWNLOAD = "InuitFRequestRedownload";
    /**
     * Attribute key marking that retry as already queued, so a second rejection finishes normally
     * instead of looping.
     */
    static final String FILEREQUEST_REDOWNLOAD_IN_PROGRESS = "InuitFRequestRedownloadInProgress";

    private static final String LOG_TAG = "FileRequest";
    /**
     * Attribute key holding progress as String.valueOf of a float from 0 to 100, for example
     * "50.0".
     */
    public static final String PROGRESS = "FileProgress";

    /**
     * Attribute key that callers set to group requests; FileService.getRequestsForId matches on
     * it.
     */
    public static final String UUID = "UUID";

    /**
     * Receives the file events; addFileLoadListener refuses duplicates.
     */
    private List<FileRequestListener> listeners = new ArrayList<>();

    public FileRequest(FileService service, Object owner, String url) {
        super(service, owner, url);
        // Routes the base class loader callbacks to the onLoaded, onLoadFailed and related methods
        // below.
        setListener(this);
    }

    /**
     * Starts the loading of a file.
     *
     * @return true if successfull submit to service, false otherwise
     */
    @Override
    public synchronized boolean load() {
        boolean result;
        if (isValid() && !wasCanceled()) {
            // A repeated call while loading submits nothing more but still reports true.
            if (!isLoading) {
                service.execute(this);
                isLoading = true;
            }
            result = true;
        } else {
            Log.w(LOG_TAG, "Trying to load a file on a invalid or canceled request");
            result = false;
        }
        return result;
    }

    /**
     * Add your listener for file loading status
     *
     * @param listener listener to add, ignored if already added
     * @return this request
     */
    public synchronized FileRequest addFileLoadListener(FileRequestListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        return this;
    }

    /**
     * Add resource id if there was an error during fetching data from server.
     *
     * @param resourceId Id of the resource
     * @return builder
     */
    @Override
    public FileRequest setErrorResourceId(int resourceId) {
        super.setErrorResourceId(resourceId);
        return this;
    }

    @Override
    public void cancel() {
        // Progress is reset before the superclass cancel runs.
        setProgress(0);
        super.cancel();
    }

    @Override
    protected void cancelInService() {
        service.cancel(this);
    }

    @Override
    public String toString() {
        // The identity hash tells apart requests for the same URL.
        return "[url: " + url + ", id:" + System.identityHashCode(this) + "]";
    }

    @Override
    public synchronized void onProgress(float progress) {
        // Stored first, so listeners can read the new value from the attribute when they are
        // called.
        setProgress(progress);
        for (FileRequestListener listener : listeners) {
            listener.onFileLoadingProgress(this);
        }
    }

    private synchronized void setProgress(float progress) {
        setAttribute(PROGRESS, String.valueOf(progress));
    }

    public synchronized boolean isLoading() {
        return isLoading;
    }

    public synchronized boolean wasCanceled() {
        return canceled;
    }

    @Override
    public synchronized boolean isValid() {
        // The request stays valid only while the owner reference still returns an object.
        return owner.get() != null;
    }

    @Override
    protected synchronized void onRequestFinished(Descriptor<File> result, Throwable error) {
        super.onRequestFinished(result, error);
        // Clearing happens after the superclass handling, so notifications sent during it still
        // reach the listeners and later events reach none.
        listeners.clear();
    }

    @Override
    public synchronized void onLoaded(Descriptor<File> result) {
        // 100 marks completion on the same 0 to 100 scale that FileStorage reports.
        setProgress(100);
        for (FileRequestListener listener : listeners) {
            listener.onFileLoaded(this, result);
        }
    }

    @Override
    public synchronized void onLoadFailed(Throwable error) {
        setProgress(0);
        for (FileRequestListener listener : listeners) {
            listener.onFileLoadFailed(this, error);
        }
    }

    @Override
    public synchronized void onLoadingStarted() {
        setProgress(0);
        for (FileRequestListener listener : listeners) {
            listener.onFileLoadingStarted(this);
        }
    }

    @Override
    public synchronized void onLoadingCanceled() {
        for (FileRequestListener listener : listeners) {
            listener.onFileLoadingCanceled(this);
        }
    }

}
