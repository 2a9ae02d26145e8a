/*
 * Implements the content API by turning each public call into a background task. Each call builds
 * an AbstractVerveTask; setupAndExecuteTask gives it the shared dispatcher, HTTP client, context,
 * app info, content model and preferences, then execute checks registration and queues it on a
 * single-thread executor. Registration state lives in the registration field and the atomic
 * dispatcher reference: registerWithVerve and reset clear both, and the registration task's
 * callback fills them and opens a page view session. Connectivity changes and setLocation push
 * session updates while registered. close is meant to be the last call.
 */
package com.garrotor.capi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import com.garrotor.advert.VerveAdApi;
import com.garrotor.advert.internal.ConnectionHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.http.client.HttpClient;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Implementation of the Verve Content API
 *
 */
public class VerveImpl implements Verve, CapiChangeListener {


    private Context context;
    /**
     * Created with no looper argument, so it is bound to the looper of the thread that constructs
     * this object; the task wrappers and notifyCapiStatus post their callbacks through it.
     */
    private Handler handler = new Handler();
    private ExecutorService backgroundExecutor;
    /**
     * Cleared by registerWithVerve and reset, set by the registration callback, and rebuilt from
     * the stored registration by ensureRegistered when it is null.
     */
    private AtomicReference<RequestDisptacher> requestDisptacher = new AtomicReference<RequestDisptacher>();
    private HttpClient httpClient;
    private ContentModel contentModel;
    private SharedPreferences preferences;
    private Location location;
    private CapiStatusListener capiStatusListener;
    /**
     * Once true, updateAvailable is reported at most once for the life of this instance; it is
     * only read and written inside the runnable posted to the handler.
     */
    private boolean updateNotified;


    /**
     * Track the connectivity through connectivity receiver.
     */
    private boolean connectivity = false;

    /**
     * Receiver for the network connectivity changes. If connectivity changed
     * then the current page view session is updated.
     */
    private BroadcastReceiver connectivityReciever;

    /**
     * The registration id inside it is cleared whenever registration is cleared and set again from
     * the API id once registration succeeds.
     */
    private final ApiInfo appInfo;

    private VerveAdApi adApi;

    /**
     * Registration information
     */
    private RegistrationInfo registration;

    /**
     * Sets up the individual subsystems: the ad api, the background executor,
     * the http client, the content model, the preferences and the receiver
     * for connectivity changes.
     *
     * @param context a valid context, cannot be null.
     * @param appInfo - info about registration such as verve id, application id, etc.
     * @param api     an optional (can be null) verve ad api used to show ads
     */
    private VerveImpl(final Context context, final ApiInfo appInfo, VerveAdApi api) {
        // Checked first because the context is used below for the ad api, the content model,
        // preferences and receiver registration.
        if (context == null)
            throw new IllegalArgumentException("Context must be non-null");

        this.adApi = api;
        // When no ad api is passed in, a default one is built from the same context.
        if (adApi == null)
            this.adApi = new VerveAdApi(context);
        this.appInfo = appInfo;

        this.context = context;
        // A single worker thread runs the queued tasks one at a time, in the order they were
        // submitted.
        this.backgroundExecutor = Executors.newSingleThreadExecutor();
        DefaultHttpClient httpclient = new DefaultHttpClient();

        // The default client is only a source for its scheme registry and parameters; the client
        // actually used is rebuilt below around a thread-safe connection manager.
        ClientConnectionManager conman = httpclient.getConnectionManager();
        HttpParams p = httpclient.getParams();

        // 5 * 60000 = 300000 ms; the same value is reused for the socket timeout and for the ad
        // api connection timeout.
        int timeoutConnection = 5 * 60000; // five minutes
        HttpConnectionParams.setConnectionTimeout(p, timeoutConnection);
        int timeoutSocket = 5 * 60000; // five minutes
        HttpConnectionParams.setSoTimeout(p, timeoutSocket);

        HttpClientParams.setCookiePolicy(p, CookiePolicy.BROWSER_COMPATIBILITY);

        // Replaces the default single-connection manager with a thread-safe pooled one so the one
        // client can serve requests from more than one thread.
        ClientConnectionManager ccm = new ThreadSafeClientConnManager(
                p, conman.getSchemeRegistry());
        this.httpClient = new DefaultHttpClient(ccm, p);
        this.contentModel = new ContentModelImpl(context);
        this.preferences = context.getSharedPreferences("verveapi", Context.MODE_PRIVATE);

        // The ad api gets the same connection timeout but its own accept-all cookie policy, not
        // the browser-compatible one of the content client.
        ConnectionHelper.ConnectionParams apiParams = new ConnectionHelper.ConnectionParams();
        apiParams.timeout = timeoutConnection;
        apiParams.cookiePolicy = com.garrotor.advert.internal.ConnectionHelper.CookiePolicy.ACCEPT_ALL;
        adApi.setConnectionParams(apiParams);

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        // Keeps the connectivity flag current and, while registered, sends a page view session
        // update with the new network info.
        connectivityReciever = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                if (!intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    Logger.assertTrue(false);
                } else {
                    // Connectivity is true unless the broadcast explicitly reports no
                    // connectivity; a missing extra counts as connected.
                    connectivity = !intent.getBooleanExtra(
                            ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                    NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                    if (connectivity) {
                        Logger.logDebug("Connected " + info.getTypeName() + ", state:" + info.getDetailedState());
                    } else
                        Logger.logDebug("No connectivity " + info.getTypeName() + ", state:" + info.getDetailedState());

                    if (isRegistered()) {
                        updatePageViewSession(info);
                    }
                }
            }
        };
        // The receiver stays registered until close unregisters it.
        context.registerReceiver(connectivityReciever, filter);
    }

    /**
     * @param context a valid application context, non-null.
     */
    public VerveImpl(Context context) {
        // Builds the API info from the context and lets the private constructor create a default
        // ad api.
        this(context, ApiInfo.createFromContext(context), null);
    }

    /**
     * Package-private so an ad api can be supplied from inside the package instead of the default
     * one.
     */
    VerveImpl(Context context, VerveAdApi adApi) {
        this(context, ApiInfo.createFromContext(context), adApi);
    }

    /**
     * @param context   a valid application context, non-null
     * @param verveId   a valid verve application id
     * @param version   the version reported to CAPI endpoints
     */
    public VerveImpl(Context context, String verveId, String version) {
        this(context, new ApiInfo(verveId, version, ""), null);
    }

    /**
     * @param context a valid application context, non-null.
     */
    public VerveImpl(Context context, ApiInfo app) {
        this(context, app, null);
    }

    /**
     * Implementation of this method will post the thread termination/shutdown.
     */
    public void close() {
        // The order matters: the page view session is flushed while the executor still accepts
        // tasks, then the receiver is removed so no new updates get queued, then the executor
        // drains.
        Logger.logDebug("Shuting down the API threads");
        // Queues a new session start, which flushes the open one; shutdown below still runs tasks
        // already in the queue, so this one is not lost.
        if (isRegistered()) {
            //flush open page view session
            startNewSession(registration);
        }

        context.unregisterReceiver(connectivityReciever);

        Logger.logDebug("Stopping background executor");
        backgroundExecutor.shutdown();
        try {
            Logger.logDebug("Awaiting termination");
            // Waits up to 5 seconds for queued tasks; past that, shutdownNow interrupts the
            // running task and drops the rest of the queue.
            if (!backgroundExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                Logger.logWarning("Forcing shutdown");
                backgroundExecutor.shutdownNow();
            }
        } catch (InterruptedException ie) {
            Logger.logDebug("Shutdown was interrupted");
            // (Re-)Cancel if current thread also interrupted
            backgroundExecutor.shutdownNow();
            // Preserve interrupt status
            Thread.currentThread().interrupt();
        }

        Logger.logDebug("Shutdown completed");
        // Closed last, after the executor has been told to stop, so queued tasks could still use
        // the model while draining.
        contentModel.close();
    }

    /**
     * Rebuilds the stored locale from separate preference keys; returns null when no locale key is
     * stored, and uses fallbacks for a missing name, display order or icon url.
     */
    public Locale getLocale() {
        String locId = preferences.getString("locale-key", null);
        Locale loc = null;

        if (locId != null) {
            loc = new Locale(locId,
                    preferences.getString("locale-name", "Unknown"),
                    preferences.getInt("locale-displayOrder", 0),
                    preferences.getString("locale-iconUrl", ""));
        }
        return loc;
    }

    public UserPreferences getUserPreferences() {
        // Null while no registration is held, for example between registerWithVerve and its
        // success callback.
        return registration == null ? null : registration.getPreferences();
    }

    public void setPrefrences(UserPreferences prefrerences) {
        // The subclass stores the server's result on the current registration before passing it on
        // to the base callback.
        final AbstractVerveTask<UserPreferences> task = new SetUserPreferencesTask(registration, prefrerences) {

            @Override
            public void finishedSuccessfully(UserPreferences result) {
                VerveImpl.this.registration.setPreferences(result);
                super.finishedSuccessfully(result);
            }
        };
        // Requires registration, so without one the task fails at once with "Not registered".
        setupAndExecuteTask(task, true);
    }

    public void getContetHierarchy(final HierarchyListener listener) {
        // Null base url and page are passed when not registered; execute then fails the task
        // before it can use them.
        HierachyTask task = new HierachyTask(listener, registration == null ? null : registration.getBaseUrl(), registration == null ? null : registration.getHierachyPage());
        setupAndExecuteTask(task, true);
    }

    public boolean isCachedHierarchyObsolete() {
        // Compares the cached hierarchy against the locale currently stored in preferences.
        return HierachyTask.isCacheObsolete(preferences, getLocale());
    }

    /**
     * Posts an asynchronous task for execution. NOTE: it probably
     * make sense to allow only certain implementations of Tasks for execution.
     *
     * @param task - task to post for background execution.
     */
    private <T> void execute(VerveTask<T> task, boolean requiresRegistration) {

        // Fails on the caller's thread, calling the task's failed method directly instead of going
        // through the handler.
        if (!isRegistered() && requiresRegistration == true) {
            task.failed(new IllegalStateException("Not registered"));
            return;
        }

        if (requiresRegistration) {
            // Recreates the shared dispatcher from the stored registration when the reference has
            // been cleared.
            ensureRegistered();
        }

        Logger.logDebug("Executing task:" + task.getClass().getCanonicalName() + " in " + backgroundExecutor.getClass());

        try {
            // Each task is wrapped together with the handler before it reaches the single worker
            // thread.
            backgroundExecutor.execute(new VerveTaskWrapper<T>(handler, task));
        } catch (RejectedExecutionException ex) {
            Logger.logWarning("Cannot schedule a new task", ex);
            task.failed(ex);
        }
    }

    /**
     * Perform registration (creation) of a person for a given locale
     * within verve content and advertizing system. Also note
     * that the listener whether null or non-null gets informed about processed
     * state in ui thread.
     *
     * @param locale   - locale, may be null.
     * @param listener - a callback wired to user interface to get status information.
     */
    public void registerWithVerve(Locale locale, final RegistrationListener listener) {
        // Clearing the state first makes isRegistered false while registration runs, so tasks that
        // need registration fail instead of using the old credentials.
        registration = null;
        requestDisptacher.set(null);
        appInfo.setRegistrationId(null);

        RegistrationTask task = new RegistrationTask(locale, listener) {
            // Called by the registration task with the new registration data; it restores all
            // cleared state and then opens a new page view session.
            protected void setupRegistrationInfo(RegistrationInfo registrationInfo) {

                VerveImpl.this.registration = registrationInfo;
                appInfo.setRegistrationId(VerveImpl.this.registration.getApiId());
                // The ad base url gets its query parameter "p" set to one of two values, chosen by
                // whether the ad api reports a tablet.
                VerveImpl.this.adApi.setBaseAdUrl(VerveUtils.replaceQueryParameter(registrationInfo.getAdBaseUrl(), "p", VerveImpl.this.adApi.isTablet() ? "apad" : "anap"));
                // The dispatcher is built from the new API id and auth token and shares this
                // object's HTTP client.
                VerveImpl.this.requestDisptacher.set(new RequestDispatcherImpl(registrationInfo.getApiId(), registrationInfo.getAuthToken(), httpClient, VerveImpl.this));

                // Runs after registration is stored, so isRegistered holds if the auth token is
                // non-null and the session task passes the registration check.
                startNewSession(registrationInfo);
            }
        };

        setupAndExecuteTask(task, false);
    }

    public void reset() {
        registration = null;
        requestDisptacher.set(null);
        // The reset task is queued without needing registration, and it is given the now-null
        // dispatcher.
        AbstractVerveTask<Void> task = new ResetTask();
        setupAndExecuteTask(task, false);

        appInfo.setRegistrationId(null);
    }

    private void startNewSession(RegistrationInfo regInfo) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);

        // The active network info may be null when there is no active network; it is passed to the
        // task as is.
        NetworkInfo info = cm.getActiveNetworkInfo();
        AbstractVerveTask<Void> task = new StartPageSessionTask(info, regInfo);
        setupAndExecuteTask(task, true);
    }

    /**
     * Called from the connectivity receiver; the check is repeated because registration can change
     * between the receiver's check and this call.
     */
    private void updatePageViewSession(NetworkInfo info) {

        // fork comms with page view session management
        if (isRegistered()) {
            Logger.assertTrue(isRegistered());
            // Passes the last location given to setLocation, which may be null.
            AbstractVerveTask<Void> task = new UpdatePageSessionTask(info, location);
            setupAndExecuteTask(task, true);
        }
    }

    public boolean isRegistered() {
        // Registration alone is not enough; a registration without an auth token counts as not
        // registered.
        return (registration != null && registration.getAuthToken() != null);
    }

    /**
     * Initiate the registration without a locale.
     *
     * @param listener a non-null callback
     */
    public void registerWithVerve(RegistrationListener listener) {
        registerWithVerve(null, listener);
    }

    public void getLocales(final LocaleListener listener) {
        AbstractVerveTask<List<Locale>> task = new GetLocalesTask(listener);
        setupAndExecuteTask(task, false);
    }

    /**
     * Mark an item as saved for the currently registered user.
     *
     * @param item  - item to save
     * @param video - whether the item is a video
     */
    public void save(ContentItem item, boolean video) {
        // Save and unsave do not require registration, so they are queued even when no user is
        // registered.
        AbstractVerveTask<Boolean> task = new SaveStoryTask(item, true, video);
        setupAndExecuteTask(task, false);
    }

    public void unsave(ContentItem item, boolean video) {
        AbstractVerveTask<Boolean> task = new SaveStoryTask(item, false, video);
        setupAndExecuteTask(task, false);
    }

    public void saveMedia(final MediaItem item, int thumbnailWidth, int thumbnailHeight, int fullImageWidth, int fullImageHeight) {
        AbstractVerveTask<Boolean> task = new SaveMediaTask(item, thumbnailWidth, thumbnailHeight, fullImageWidth, fullImageHeight);
        setupAndExecuteTask(task, false);
    }

    public void unsaveMedia(MediaItem item) {
        // Unsaving passes false and zero for every image dimension, since no images are needed to
        // unsave.
        AbstractVerveTask<Boolean> task = new SaveMediaTask(item, false, 0, 0, 0, 0);
        setupAndExecuteTask(task, false);
    }

    public void getMedia(final MediaListener listener, boolean saved) {
        AbstractVerveTask<List<MediaItem>> task = new GetMediaTask(listener, saved);
        setupAndExecuteTask(task, false);
    }

    public void getFullImagePath(final MediaListener listener, String thumbnailPath, int actualImageWidth, int actualImageHeight) {
        AbstractVerveTask<String> task = new GetFullImageTask(listener, thumbnailPath, actualImageWidth, actualImageHeight);
        setupAndExecuteTask(task, false);
    }

    public void isMediaSaved(final IsMediaSavedListener listener, String mediaId) {
        AbstractVerveTask<Boolean> task = new IsMediaSavedTask(listener, mediaId);
        setupAndExecuteTask(task, false);
    }


    public void getContent(ContentRequest[] requests, final ContentListener listener) {
        AbstractVerveTask<ContentResponse> task = new GetContentTask(listener, registration == null ? null : registration.getBaseUrl(), requests);
        setupAndExecuteTask(task, true);
    }

    public void getContent(ContentRequest request, final ContentListener listener) {
        // A single request is wrapped in a one-element array and handled like the batch form.
        AbstractVerveTask<ContentResponse> task = new GetContentTask(listener, registration == null ? null : registration.getBaseUrl(), new ContentRequest[]{request});
        setupAndExecuteTask(task, true);
    }

    public void getContent(ContentRequest[] requests, long preFetchMaxWaitMillis, final ContentListener listener) {
        AbstractVerveTask<ContentResponse> task = new GetContentTask(listener, registration == null ? null : registration.getBaseUrl(), preFetchMaxWaitMillis, requests);
        setupAndExecuteTask(task, true);
    }

    public void getContent(ContentRequest request, long preFetchMaxWaitMillis, final ContentListener listener) {
        AbstractVerveTask<ContentResponse> task = new GetContentTask(listener, registration == null ? null : registration.getBaseUrl(), preFetchMaxWaitMillis, new ContentRequest[]{request});
        setupAndExecuteTask(task, true);
    }


    public void getContentWithHighlight(final ContentRequest request, final ContentListener listener) {
        // -1 means no prefetch wait; it selects the GetContentTask constructor without a wait time
        // below.
        getContentWithHighlight(request, -1, listener);
    }

    public void getContentWithHighlight(final ContentRequest request, final long preFetchMaxWaitMillis, final ContentListener listener) {
        // Two steps: the hierarchy is loaded first, and only its callback builds and queues the
        // actual content request for the main block plus all highlighted blocks.
        getContetHierarchy(new HierarchyListener() {

            public void onHierarchyFailed(VerveError result) {
                listener.onContentFailed(result);

            }

            public void onHierarchyRecieved(DisplayBlock result) {

                // Registration may have been cleared while the hierarchy loaded; the listener then
                // gets no callback at all.
                if (registration == null) {
                    return;
                }

                String baseUrl = registration.getBaseUrl();
                List<ContentRequest> allRequests = new ArrayList<ContentRequest>();
                // The caller's request stays first in the list, ahead of the highlighted blocks.
                allRequests.add(request);

                List<DisplayBlock> highlightedBlocks = new ArrayList<DisplayBlock>();
                findHighlightedBlocks(highlightedBlocks, result);

                // Removal happens before sorting so the main block neither gets fetched twice nor
                // shifts the renumbered positions.
                removeMainBlock(request.getDisplayBlock().getId(), highlightedBlocks);

                sortByHightlightPosition(highlightedBlocks);
                fixHighlightPositions(highlightedBlocks);

                int itemCount = request.getItemCount();
                for (DisplayBlock b : highlightedBlocks) {
                    // Each highlighted block asks for the same item count as the main request.
                    allRequests.add(new ContentRequest(b, itemCount, 0));
                }

                AbstractVerveTask<ContentResponse> task;
                if (preFetchMaxWaitMillis == -1) {
                    task = new GetContentTask(listener, baseUrl, allRequests.toArray(new ContentRequest[allRequests.size()]));
                } else {
                    task = new GetContentTask(listener, baseUrl, preFetchMaxWaitMillis, allRequests.toArray(new ContentRequest[allRequests.size()]));
                }

                ((GetContentTask) task).setHandleHighlight(true);
                setupAndExecuteTask(task, true);
            }
        });
    }

    /**
     * Remove the main block from highlighted block list (not need to fetch highlight if this is the main
     * block
     *
     * @param blockId
     * @param blocks
     */
    private void removeMainBlock(int blockId, List<DisplayBlock> blocks) {
        // Only the first matching block is removed; the break is needed because iterating on after
        // a remove would throw a ConcurrentModificationException.
        for (DisplayBlock b : blocks) {
            if (b.getId() == blockId) {
                blocks.remove(b);
                break;
            }
        }
    }

    /**
     * Collect all blocks having highlight set
     *
     * @param blocks
     * @param dbIn
     */
    private void findHighlightedBlocks(List<DisplayBlock> blocks, DisplayBlock dbIn) {
        // Only positive positions count as highlights; zero and negative positions are skipped,
        // but their children are still searched.
        if (dbIn.getHighlightPosition() > 0) {
            blocks.add(dbIn);
        }
        // Depth-first: a parent is added before its descendants, so unsorted output follows tree
        // order.
        for (DisplayBlock b : dbIn.getDisplayBlocks()) {
            findHighlightedBlocks(blocks, b);
        }
    }

    /**
     * Fix the highlight positions when having more than one highlight having the same position value.
     * We simply increment the highlight for each block.
     *
     * @param blocks
     */
    void fixHighlightPositions(List<DisplayBlock> blocks) {

        // Expects the list already sorted ascending, and it changes the blocks in place. Example:
        // positions 2, 2, 3 become 2, 3, 4, because the second is raised to 3, and the third is
        // then compared with that new 3 and raised to 4.
        int size = blocks.size();
        if (size > 1) {
            DisplayBlock prev = blocks.get(0);
            for (int i = 1; i < size; i++) {
                int highlightPos = prev.getHighlightPosition();
                DisplayBlock cur = blocks.get(i);
                // Compares with the previous block's value after adjustment, so a collision that
                // is pushed forward keeps cascading.
                if (highlightPos >= cur.getHighlightPosition()) {
                    cur.setHightlightPosition(highlightPos + 1);
                }
                prev = cur;
            }
        }
    }

    /**
     * Sort the list of the Display block by the hightlight position (lowest hightlights first)
     *
     * @param blocks
     */
    void sortByHightlightPosition(List<DisplayBlock> blocks) {

        // Collections.sort is stable, so blocks with equal positions keep their tree order, and
        // fixHighlightPositions then bumps the later ones.
        Collections.sort(blocks, new Comparator<DisplayBlock>() {

            public int compare(DisplayBlock object1, DisplayBlock object2) {
                if (object1.getHighlightPosition() == object2.getHighlightPosition()) {
                    return 0;
                } else if (object1.getHighlightPosition() < object2.getHighlightPosition()) {
                    return -1;
                } else {
                    return 1;
                }
            }
        });
    }

    public void search(SearchRequest searchRequest, final SearchListener listener) {
        // not registered: the task fails with "Not registered" when it is executed
        AbstractVerveTask<SearchResponse> task = new SearchTask(listener, registration == null ? null : registration.getBaseUrl(), searchRequest);
        setupAndExecuteTask(task, true);
    }

    public void contentLookup(ContentLookupRequest lookupRequest, final ContentLookupListener listener) {
        AbstractVerveTask<ContentLookupResponse> task = new ContentLookupTask(listener, registration == null ? null : registration.getBaseUrl(), lookupRequest);
        setupAndExecuteTask(task, true);
    }

    public void queryLocation(final QueryLocationListener listener, double latitude, double longitude) {
        // Latitude and longitude lookup; the overload below takes a text query instead.
        AbstractVerveTask<QueryLocationResponse> task = new QueryLocationTask(listener, registration == null ? null : registration.getBaseUrl(), latitude, longitude);
        setupAndExecuteTask(task, true);
    }

    public void queryLocation(QueryLocationListener listener, String query) {
        AbstractVerveTask<QueryLocationResponse> task = new QueryLocationTask(listener, registration == null ? null : registration.getBaseUrl(), query);
        setupAndExecuteTask(task, true);
    }

    public void setLocation(Location location) {
        Logger.logDebug("Setting location:" + location);

        // Stored even when not registered, so later connectivity-driven session updates include
        // it.
        this.location = location;
        if (isRegistered()) {
            Logger.assertTrue(isRegistered());
            // Null network info is passed, since only the location changed.
            AbstractVerveTask<Void> task = new UpdatePageSessionTask(null, location);
            setupAndExecuteTask(task, true);
        }
    }

    /* (non-Javadoc)
     * @see com.garrotor.capi.Verve#getAdApi()
     */
    public VerveAdApi getAdApi() {
        return adApi;
    }

    public ApiInfo getApiInfo() {
        return appInfo;
    }

    /**
     * Precondition: registration is non-null; execute only calls this after isRegistered has held.
     */
    private void ensureRegistered() {
        if (requestDisptacher.get() == null) {
            appInfo.setRegistrationId(registration.getApiId());
            // The new dispatcher is only used by tasks set up after this point, since
            // setupAndExecuteTask reads the reference before execute runs.
            requestDisptacher.set(new RequestDispatcherImpl(registration.getApiId(), registration.getAuthToken(), httpClient, this));
        }
    }

    protected <T> void setupAndExecuteTask(AbstractVerveTask<T> task, boolean requiresRegistration) {

        // The dispatcher is read now, so it is null for tasks set up while not registered.
        task.setRequestDisptacher(requestDisptacher.get());
        task.setHttpClient(httpClient);
        task.setContext(context);
        task.setAppInfo(appInfo);
        task.setContentModel(contentModel);
        task.setApi(this);
        task.setPreferences(preferences);
        task.setCapiChangeListener(this);

        // Every task funnels through execute, which applies the registration check and the
        // single-thread queue.
        execute(task, requiresRegistration);
    }

    /* (non-Javadoc)
     * @see com.garrotor.capi.Verve#reportContentView(com.garrotor.capi.DisplayBlock, com.garrotor.capi.ContentItem)
     */
    public void reportContentView(DisplayBlock items, ContentItem item) {
        // A content view records the item guid, the block id and the item's partner module id.
        PageView v = new PageView(item.getGuid(), items.getId(), item.getPartnerModuleId());
        AbstractVerveTask<Void> task = new ReportPageViewTask(v);
        // Page view reports do not require registration.
        setupAndExecuteTask(task, false);
    }

    public void reportCustomView(String guid, Integer blockId, Integer partnerId) {
        PageView pv = new PageView(guid, blockId, partnerId);
        AbstractVerveTask<Void> task = new ReportPageViewTask(pv);
        setupAndExecuteTask(task, false);
    }


    public void reportContentListing(DisplayBlock blockId) {
        // A listing view carries no item guid, only the block id and the block's partner module
        // id.
        PageView pv = new PageView(null, blockId.getId(), blockId.getPartnerModuleId());
        AbstractVerveTask<Void> task = new ReportPageViewTask(pv);
        setupAndExecuteTask(task, false);
    }

    public void reportMediaView(ContentItem item, MediaItem media) {
    }

    public void flushPageviews() {
        if (isRegistered()) {
            Logger.logDebug("Flusing page view sessions");
            // Starting a new session is how the open page view session is flushed, just as in
            // close.
            startNewSession(registration);
        }
    }

    public CapiStatusListener getCapiStatusListener() {
        return capiStatusListener;
    }

    public void setCapiStatusListener(CapiStatusListener capiStatusListener) {
        this.capiStatusListener = capiStatusListener;
    }

    public void notifyCapiStatus(int status) {
        // Status is a bit set: 1 reregistration, 2 hierarchy update, 4 update available, 16
        // disabled. Example: 6 sets update and hierarchy update; 16 alone marks reregistration
        // required in preferences but triggers no reregistration callback.
        final boolean update = ((status & 4) == 4);
        final boolean hierUpdate = ((status & 2) == 2);
        final boolean rereg = ((status & 1) == 1);
        final boolean disabled = ((status & 16) == 16);

        if (hierUpdate) {
            Logger.logDebug("Hieararchy refresh");
            // Resets the stored hierarchy last-update value for the current locale to -1.
            HierachyTask.setLastUpdate(preferences, getLocale(), -1);
        }

        if (rereg || disabled) {
            Logger.logDebug("Reregistration required");
            // Persisted in preferences for the registration task; it is set for both the
            // reregistration and the disabled bits.
            RegistrationTask.setReregistrationRequired(preferences, true);
        }


        // Checked once to skip posting, and again inside the runnable because the listener may be
        // cleared before it runs on the handler's thread.
        if (capiStatusListener != null) {
            handler.post(new Runnable() {

                public void run() {
                    if (capiStatusListener != null) {
                        if (update && !updateNotified) {
                            updateNotified = true;
                            capiStatusListener.updateAvailable();
                        }
                        if (hierUpdate) {
                            capiStatusListener.hiearachyUpdated();
                        }
                        if (rereg) {
                            capiStatusListener.reregistrationRequired();
                        }
                    }
                }
            });
        }
    }

    public String getDeviceId() {
        DeviceIdUtils diu = new DeviceIdUtils();
        // Loads a device id kept in this API's preferences, or creates one there if none exists.
        return diu.loadOrCreateDeviceId(context, preferences);
    }

    /* (non-Javadoc)
     * @see com.garrotor.capi.Verve#getLiveStreamingItem(com.garrotor.capi.LiveStreamingItemListener, com.garrotor.capi.Locale)
     */
    public void getLiveStreamingItem(LiveStreamingItemListener listener,
                                     Locale locale) {
        // Unlike getLocales, this task needs registration and fails at once without it.
        AbstractVerveTask<LiveStreamingItem> task = new GetLiveStreamingItemTask(listener, locale);
        setupAndExecuteTask(task, true);
    }
}
