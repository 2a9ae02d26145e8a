package si.garratia.inuit.android.io;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import si.garratia.inuit.android.util.Descriptor;

/**
 * Base request handler class that performs all basic work from load until error.
 *
 * @param <TRequest>           Request generic type
 * @param <TOptions>           Options generic type
 * @param <TResult>            Result generic type
 */
abstract class BaseRequestHandler<TRequest extends BaseRequest<?, ?>, TOptions extends ProcessingOptions, TResult> {

    protected static final String LOG_TAG = "BaseRequestHandler";
    /**
     * Map of outstanding requests currently being processed.
     */
    protected Map<TRequest, TOptions> outstandingRequests = new IdentityHashMap<TRequest, TOptions>();
    /**
     * File cache that optionally stores files.
     */
    protected final FileStorage fileStorage;

    /**
     * Base request handler constructor.
     *
     * @param fileCache Reference to file cache. Can be null if caching is not required.
     */
    public BaseRequestHandler(FileStorage fileCache) {
        super();
        fileStorage = fileCache;
    }

    /**
     * Cancels processing of a single request.
     *
     * @param request Request to cancel processing.
     */
    public void cancel(final TRequest request) {
        TOptions options;
        // Removing the entry is what marks the request as canceled; processRequest's finally block
        // then finds the entry missing.
        synchronized (outstandingRequests) {
            options = outstandingRequests.remove(request);
            if (options != null) {
                // Read before locking the options, so the request monitor is never taken while the
                // options monitor is held.
                boolean closeConnectionOnCancel = request.isCloseConnectionOnCancel();
                // This uses the same lock as downloadInitConnectionAndOptions(), so the connection
                // is either fully published or still null here.
                synchronized (options) {
                    onCancel(options);
                    // The connection is null if cancel comes before the download has created it;
                    // the download then stops at its isRequestValid() check instead.
                    if (options.connection != null && closeConnectionOnCancel) {
                        // Disconnecting can block on network I/O, so it runs on its own thread
                        // rather than under the outstandingRequests lock, which is often reached
                        // from inside the service lock.
                        Thread closeThread = new Thread(new DisconnectRunnable(options.connection));
                        closeThread.start();
                    }
                }
            }
        }
    }

    /**
     * Allows subclasses to modify information on cancel.
     *
     * @param options Options of the current download.
     */
    protected void onCancel(TOptions options) {
    }

    /**
     * Retrieves the locally stored file with the given name.
     *
     * @param name Name of the file to obtain from the storage.
     * @return Descriptor of the file, or null if no file storage is set.
     * @throws IOException
     */
    protected Descriptor<File> getLocalCache(String name) throws IOException {
        // Returns null when there is no storage, not only when the file is missing.
        return fileStorage == null ? null : fileStorage.get(name);
    }

    /**
     * Processes the current request and keeps track of it while it is outstanding.
     *
     * @param request Request to process.
     * @return Result of the request.
     * @throws Exception When on exception caused the request to fail.
     */
    @SuppressWarnings("unchecked")
    public Descriptor<TResult> processRequest(TRequest request) throws Exception {
        Descriptor<TResult> ret;
        try {
            // The options are registered before processing starts, so that cancel() can reach the
            // connection as soon as it exists.
            TOptions po = onProcessRequestCreateOptions();
            synchronized (outstandingRequests) {
                outstandingRequests.put(request, po);
            }
            ret = processRequest(request, po);
            Log.d(LOG_TAG, "Result from processing request: " + ret);
        } finally {
            synchronized (outstandingRequests) {
                // This runs on both success and exception. A missing entry means cancel() already
                // removed it; exceptions still propagate to the caller.
                boolean cancelled = outstandingRequests.remove(request) == null;
                if (cancelled) {
                    Log.d(LOG_TAG, "Executing request was cancled.");
                }
            }
        }
        return ret;
    }

    /**
     * Actual processing of the request.
     *
     * @param request Request that should be processed.
     * @param po      Options of the processing.
     * @return Result of the request.
     * @throws Exception
     */
    protected abstract Descriptor<TResult> processRequest(TRequest request, TOptions po) throws Exception;

    /**
     * Downloads the data of the request over HTTP.
     *
     * @param request Request that should be downloaded.
     * @param option  Options of current processing.
     * @return Descriptor for the requested file, or null if the request is no longer valid.
     * @throws Exception When exception occurs during download.
     */
    protected Descriptor<TResult> download(TRequest request, TOptions option) throws Exception {
        HttpURLConnection connection;
        // The cast assumes an http or https URL; any other scheme fails here with a
        // ClassCastException.
        connection = (HttpURLConnection) request.createUrlConnection();
        synchronized (option) {
            downloadInitConnectionAndOptions(connection, option);
        }
        connection.setInstanceFollowRedirects(true);
        InputStream in = null;
        Descriptor<TResult> ret;
        try {
            connection.connect();
            // Checked after connecting but before reading the body, so a canceled or orphaned
            // request does not download data.
            if (!isRequestValid(request)) {
                return null;
            }
            Map<String, List<String>> headers = connection.getHeaderFields();
            in = new BufferedInputStream(connection.getInputStream(), Constants.LOADER_BUFFER_SIZE);
            try {
                ret = handleDownload(request, option, in, headers);
            } catch (Throwable t) {
                // The stream is closed before rethrowing; the finally block still disconnects.
                in.close();
                throw t;
            }
            // A null result from handleDownload skips finalizeDownload() and is passed up as null.
            if (ret == null) {
                in.close();
                return null;
            }
            in.close();
        } finally {
            connection.disconnect();
        }
        // Runs after the connection has been released. The base check throws when the decoded
        // value is null, and that exception becomes the request's error.
        finalizeDownload(request, ret);
        return ret;

    }

    /**
     * Allows sub-classes to check result after request has been downloaded.
     *
     * @param request Request that was downloaded.
     * @param ret     Result of the request.
     */
    protected void finalizeDownload(TRequest request, Descriptor<TResult> ret) {
        if (ret.getValue() == null) {
            // Throwing here makes processRequest fail, so the listener gets onLoadFailed instead
            // of onLoaded with an empty value.
            throw new IllegalArgumentException("Could not decode: url");
        }
    }

    /**
     * Allows sub-classes to modify connection after establishing is and before downloading request
     * from the server.
     *
     * @param connection HTTP connection to the server.
     * @param option     Options of current processing.
     */
    protected void downloadInitConnectionAndOptions(HttpURLConnection connection, TOptions option) {
        // Subclasses that override this must still set option.connection, or cancel() cannot close
        // the connection.
        option.connection = connection;
    }

    /**
     * Checks if current request is valid.
     *
     * @param request Request to be verified
     * @return True if request is still valid.
     */
    protected boolean isRequestValid(TRequest request) {
        return request.isValid();
    }

    /**
     * Handles actual downloading of the request data.
     *
     * @param request       Request to be downloaded.
     * @param option        Options of current processing.
     * @param in            Data stream.
     * @param response      Connection headers.
     * @return Descriptor for requested file.
     * @throws IOException When downloading failed.
     */
    protected abstract Descriptor<TResult> handleDownload(TRequest request, TOptions option, InputStream in, Map<String, List<String>> response) throws IOException;

    /**
     * Creates options for the current processing.
     *
     * @return Options that are used for the current processing.
     */
    protected abstract TOptions onProcessRequestCreateOptions();

    private static class DisconnectRunnable implements Runnable {
        private HttpURLConnection conn;

        public DisconnectRunnable(HttpURLConnection conn) {
            this.conn = conn;
        }

        @Override
        public void run() {
            conn.disconnect();
        }

    }
}
