package si.garratia.inuit.android.io;

import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import si.garratia.inuit.android.util.Descriptor;
import si.garratia.inuit.android.util.LockMap;

/**
 * Base class for handling async loading of remote or local content
 *
 * @param <TRequest> generic type of the request being loaded
 * @param <TResult>  generic type of the result value
 */
abstract class BaseService<TRequest extends BaseRequest<?, TResult>, TResult> {

    private static final String LOG_TAG = "BaseService";
    /**
     * Runnable for checking pending requests.
     */
    protected Runnable notifyPending = new Runnable() {
        @Override
        public void run() {
            checkPending();
        }
    };
    /**
     * Runnable for checking finished requests.
     */
    protected Runnable notifyFinished = new Runnable() {
        @Override
        public void run() {
            checkFinished();
        }
    };
    /**
     * List of requests that are currently bound to a certain context.
     */
    protected List<TRequest> boundRequests = new ArrayList<TRequest>();
    /**
     * Pending requests.
     */
    protected List<TRequest> pendingRequests = new ArrayList<TRequest>();
    /**
     * Requests that are currently being executed.
     */
    protected List<TRequest> executingRequests = new ArrayList<TRequest>();
    /**
     * List of finished requests (will be dispatched to UI thread as notifications).
     */
    protected Queue<FinishedResponse<TRequest, TResult>> finishedRequests = new LinkedList<FinishedResponse<TRequest, TResult>>();
    /**
     * Mechanism for suspending and resuming processing threads.
     */
    private ThreadLatch suspendLatch = new ThreadLatch();
    /**
     * Handler for notifications
     */
    protected Handler handler = new Handler();
    /**
     * Lock for idle threads. Threads will be notified from this lock when new requests are
     * queued.
     */
    private Object idleThreadLock = new Object();
    /**
     * Active download threads.
     */
    private List<Thread> threads = new ArrayList<Thread>();
    /**
     * Lock of requests based on their URL. This ensures that we can only process one item with the
     * same URL at a time.
     */
    protected LockMap<String> requestLocks = new LockMap<String>();
    /**
     * Request handler.
     */
    protected final BaseRequestHandler<TRequest, ?, TResult> requestHandler;

    /**
     * Base service constructor.
     *
     * @param requestHandler Handler for processing the request.
     */
    public BaseService(BaseRequestHandler<TRequest, ?, TResult> requestHandler) {
        this.requestHandler = requestHandler;
        // The latch starts resumed, so the first worker threads do not wait on it.
        suspendLatch.resume();
    }

    /**
     * Destroys the service and cleans all of it's resources.
     */
    public final synchronized void destroy() {
        // Resuming first releases any worker parked on the latch before onDestroy() runs.
        resume();
        onDestroy();
        boundRequests.clear();
    }

    /**
     * Implementation specific resource deallocation.
     */
    protected abstract void onDestroy();

    /**
     * Creates a remote request object. This request can later be executed or closed if not needed
     * anymore.
     *
     * @param owner Owner activity bounded to this request.
     * @param url   URL for the remote file that needs to be loaded.
     * @return Remote request object.
     */
    public final synchronized TRequest createRequest(Object owner, String url) {
        TRequest r = onCreateRequest(owner, url);
        // Bound requests are what getRequestForOwner() searches; cancel() drops them again.
        boundRequests.add(r);
        return r;
    }

    /**
     * Bridge method for implementation specific request creation handling.
     *
     * @param owner Owner activity bounded to this request.
     * @param url   URL for the remote file that needs to be loaded.
     * @return Remote request object.
     */
    protected abstract TRequest onCreateRequest(Object owner, String url);

    /**
     * Retrieves the first bound request related to the provided owner.
     *
     * @param owner Owner activity of a request.
     * @return Request bound to the owner or null if there is none.
     */
    public synchronized TRequest getRequestForOwner(Object owner) {
        if (owner != null) {
            for (TRequest request : boundRequests) {
                // Owners are compared by identity, not equals().
                if (request.getOwner() == owner) {
                    return request;
                }
            }
        }
        return null;
    }

    /**
     * Resume processing of the loader queue.
     */
    public void resume() {
        suspendLatch.resume();
        // Threads that found the queue suspended requeued their request and exited, so new threads
        // must be started after resuming.
        handler.post(notifyPending);
    }

    /**
     * Suspend processing of the loader queue.
     */
    public void suspend() {
        suspendLatch.suspend();
    }

    /**
     * Gets next pending request from the pending list.
     *
     * @return next pending request
     */
    protected synchronized TRequest takeRequest() {
        // The queue is FIFO; requeued requests go to index 0 and are taken first.
        TRequest ret = null;
        Iterator<TRequest> it = pendingRequests.iterator();
        if (it.hasNext()) {
            ret = it.next();
            it.remove();
        }
        return ret;
    }

    /**
     * Checks for pending requests and creates new execution threads while fewer than max are
     * currently running.
     */
    private synchronized void checkPending() {
        // At most one new thread is started per pending request, up to the maximum. Example: max
        // 3, 2 threads and 5 pending start only 1 thread.
        int pendingCount = pendingRequests.size();
        int max = getMaxThreadCount();
        while (threads.size() < max && pendingCount > 0) {
            Thread t = new TRequestExecutorThread();
            threads.add(t);
            t.start();
            pendingCount--;
        }
    }

    /**
     * Checks for finished requests and notifies their request listeners.
     */
    private void checkFinished() {
        List<FinishedResponse<TRequest, TResult>> responses;
        // The queue is copied and cleared under the lock, and listeners run outside it, so
        // callbacks may call execute() or cancel() without deadlocking.
        synchronized (this) {
            responses = new ArrayList<FinishedResponse<TRequest, TResult>>(finishedRequests);
            finishedRequests.clear();
        }
        for (FinishedResponse<TRequest, TResult> result : responses) {
            TRequest r = result.getRequest();
            // Results for requests that were canceled or whose owner is gone are dropped without
            // notice.
            if (r.isValid()) {
                r.onRequestFinished(result.getResult(), result.getError());
            }
        }
    }

    /**
     * Cancels the pending or executing request.
     *
     * @param request request to cancel if still valid
     */
    public synchronized void cancel(TRequest request) {
        // Pending requests are simply dequeued; only a request that is already executing needs the
        // handler to stop its work and connection.
        boundRequests.remove(request);
        pendingRequests.remove(request);
        boolean wasExecuting = executingRequests.remove(request);
        if (wasExecuting) {
            requestHandler.cancel(request);
        }
    }

    /**
     * Queues load of the provided request into the background thread.
     *
     * @param request request to queue to loading
     */
    public synchronized void execute(TRequest request) {
        // The same request cannot be queued twice while it is pending or running.
        if (pendingRequests.contains(request) || executingRequests.contains(request)) {
            throw new IllegalArgumentException("Request in process:" + request);
        }
        pendingRequests.add(request);
        // The started callback fires on the caller's thread when the request is queued, not when a
        // worker picks it up.
        request.onRequestLoadingStarted();
        if (pendingRequests.size() == 1 || threads.size() == 0) {
            handler.post(notifyPending);
        }
        // Wakes one idle worker that is waiting for new work, so it can take the request without a
        // new thread.
        synchronized (idleThreadLock) {
            idleThreadLock.notify();
        }
    }

    /**
     * Processes a single request and notifying its listener.
     *
     * @param request request to be processed
     */
    private void processRequest(TRequest request) {
        long startTime = System.currentTimeMillis();
        FinishedResponse<TRequest, TResult> response = null;
        synchronized (this) {
            // The request is marked executing before waiting for the URL lock, so cancel() can
            // reach the handler even while the request is blocked there.
            executingRequests.add(request);
        }
        String url = request.getUrl();
        try {
            // Requests with the same URL are processed one at a time across all threads; the lock
            // is released in finally.
            requestLocks.acquire(url);
            Descriptor<TResult> result = requestHandler.processRequest(request);
            if (request.isValid()) {
                response = onProcessRequestFinished(request, result);
            }
        } catch (OutOfMemoryError e) {
            // The queue is suspended so that other workers stop taking new work after memory runs
            // out; it stays suspended until resume().
            suspend();
            // The default returns null, so no response is delivered for that request.
            response = onProcessRequestOutOfMemory(request, e);
        } catch (Throwable e) {
            Log.i(LOG_TAG, "Exception while processing " + request, e);
            response = FinishedResponse.createError(request, e);
        } finally {
            requestLocks.release(url);
            synchronized (this) {
                executingRequests.remove(request);
                if (response != null) {
                    if (request.isValid()) {
                        // Only the first response in an empty queue schedules delivery; later ones
                        // join the same batch. Example: with other requests still busy, delivery
                        // waits 100 ms, otherwise it happens at once.
                        finishedRequests.add(response);
                        if (finishedRequests.size() == 1) {
                            // batch responses when more requests are still in progress
                            boolean hasMore = executingRequests.size() + pendingRequests.size() > 0;
                            handler.postDelayed(notifyFinished, hasMore ? Constants.LOADER_BATCH_DELAY : 0);
                        }
                    }
                }
            }
            long endTime = System.currentTimeMillis();
            Log.d(LOG_TAG, "It took " + (endTime - startTime) + " ms to process " + request);
        }
    }

    /**
     * Called when processing was finished.
     *
     * @param request Executed request.
     * @param entity  Entity created from the request.
     * @return Finished response instance.
     */
    protected FinishedResponse<TRequest, TResult> onProcessRequestFinished(TRequest request, Descriptor<TResult> entity) {
        FinishedResponse<TRequest, TResult> result;
        if (entity == null) {
            result = FinishedResponse.createError(request, new IOException("Could not save file"));
        } else {
            result = FinishedResponse.createSuccess(request, entity);
        }
        return result;
    }

    /**
     * Allows sub-classes to react to out of memory error.
     *
     * @param request Request that failed with out of memory error.
     * @param e       Error that caused the failure.
     * @return Finished response instance to deliver to requestor.
     */
    protected FinishedResponse<TRequest, TResult> onProcessRequestOutOfMemory(TRequest request, Throwable e) {
        return null;
    }

    /**
     * Allows sub-classes to determine maximum number of concurrently running requests.
     *
     * @return Maximum number of concurrently running requests.
     */
    protected abstract int getMaxThreadCount();

    /**
     * Executor thread that will process the request.
     */
    private class TRequestExecutorThread extends Thread {

        public TRequestExecutorThread() {
            super();
            setName("RequestProcessingThread");
        }

        @Override
        public void run() {
            try {
                // A worker exits when it finds the queue empty twice in a row with an idle wait in
                // between, up to 5000 ms. A fresh thread that finds nothing at first exits
                // immediately.
                boolean noPending = true;
                while (true) {
                    TRequest request = null;
                    synchronized (BaseService.this) {
                        if (!pendingRequests.isEmpty()) {
                            request = takeRequest();
                        }
                    }
                    if (request != null) {
                        noPending = false;
                        try {
                            // Blocks while the queue is suspended, for up to the idle timeout.
                            suspendLatch.await(Constants.LOADER_IDLE_THREAD_TIMEOUT);
                            if (suspendLatch.isSuspended()) {
                                synchronized (BaseService.this) {
                                    // The request goes back to the head of the queue, so it keeps
                                    // its place for the threads started by resume().
                                    pendingRequests.add(0, request);
                                }
                                break;
                            }
                        } catch (InterruptedException e) {
                            Log.w(LOG_TAG, "File processing thread was interrupted", e);
                            break;
                        }
                        processRequest(request);
                        continue;
                    } else {
                        if (noPending) {
                            break;
                        }
                        noPending = true;
                    }
                    synchronized (idleThreadLock) {
                        try {
                            idleThreadLock.wait(Constants.LOADER_IDLE_THREAD_TIMEOUT);
                        } catch (InterruptedException e) {
                            Log.w(LOG_TAG, "File processing thread was interrupted", e);
                            break;
                        }
                    }
                }
            } finally {
                // The thread is always removed from the list, so checkPending() can start a
                // replacement.
                synchronized (BaseService.this) {
                    threads.remove(this);
                }
            }
        }
    }

}
