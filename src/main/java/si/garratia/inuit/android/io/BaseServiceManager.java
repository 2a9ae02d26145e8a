package si.garratia.inuit.android.io;

import android.content.Context;
import android.util.Pair;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Base class for loading services
 *
 * @param <TService>        type of the managed services
 * @param <TRequestHandler> type of the request handler
 */
abstract class BaseServiceManager <TService extends BaseService<?, ?>, TRequestHandler> {
    /**
     * Pair list that associates services with their contexts
     */
    protected List<Pair<WeakReference<Context>, TService>> services = new ArrayList<Pair<WeakReference<Context>, TService>>();

    /**
     * Handler that should be used for processing request and caching results.
     */
    protected TRequestHandler requestHandler;

    /**
     * Retrieves the service instance associated with the input context if one is available.
     *
     * @param context Context bounded to a service
     * @return Service associated with provided context.
     */
    public synchronized TService get(Context context) {
        // Collected entries are dropped first, so a lookup never returns a service whose context
        // is gone.
        expunge();
        TService ret = null;
        for (Pair<WeakReference<Context>, TService> p : services) {
            // Contexts are matched by identity.
            if (p.first.get() == context) {
                ret = p.second;
                break;
            }
        }
        return ret;
    }

    /**
     * Called when context was destroyed.
     *
     * @param context context that was just destroyed
     */
    protected void contextDestroyed(Context context) {
        Iterator<Pair<WeakReference<Context>, TService>> it = services.iterator();
        while (it.hasNext()) {
            Pair<WeakReference<Context>, TService> pair = it.next();
            // Only the first matching entry is cleared. A cleared reference makes the expunge
            // below destroy that service even if the context object is still reachable.
            if (pair.first.get() == context) {
                pair.first.clear();
                break;
            }
        }
        expunge();
    }

    /**
     * Adds new service to the list.
     *
     * @param context context bounded to a service
     * @param service service soon to be bounded to a context
     */
    public synchronized void add(Context context, TService service) {
        // Stale services are destroyed before a new one is added, so the list does not grow with
        // dead entries.
        expunge();
        services.add(new Pair<WeakReference<Context>, TService>(new WeakReference<Context>(context), service));
    }

    /**
     * Removes and cleans up processing of services that have no more contexts bounded to them.
     */
    public synchronized void expunge() {
        Iterator<Pair<WeakReference<Context>, TService>> it = services.iterator();
        while (it.hasNext()) {
            Pair<WeakReference<Context>, TService> p = it.next();
            Context context = p.first.get();
            if (context == null) {
                // The service is destroyed before its entry is removed, which cancels its
                // processing once the context is gone.
                p.second.destroy();
                it.remove();
            }
        }
    }

    /**
     * Sets the request handler for this service.
     *
     * @param requestHandler event handler that must be used for processing requests (caching, background loading, etc.)
     */
    protected void setRequestHandler(TRequestHandler requestHandler) {
        this.requestHandler = requestHandler;
    }

    /**
     * Retrieves the request handler for current manager
     * @return request handler
     */
    public TRequestHandler getRequestHandler() {
        return requestHandler;
    }
}
