/*
 * Wraps the content API client held in `api` as one entry point for content, search, registration,
 * saved items and reporting, and keeps the state derived from the downloaded display-block
 * hierarchy. Most fetch methods first register the device when it is not registered and replay the
 * request from the registration callback. When a hierarchy arrives, setHierarchy appends
 * saved-item blocks, builds a menu copy without breaking, live-streaming and unhandled blocks,
 * indexes it by id, and finds the weather, radar, traffic and live-streaming blocks that later
 * loaders read. Breaking-news content and weather data are cached with age limits, interstitial
 * ads are gated by counters and intervals from user preferences, and report calls fan out to
 * registered pageview and video play handlers.
 */
package com.garrotor.droid.journalcourier.managers;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;

import com.garrotor.advert.VerveAdApi;
import com.garrotor.advert.VerveAdSDK;
import com.garrotor.capi.ApiInfo;
import com.garrotor.capi.CapiStatusListener;
import com.garrotor.capi.ContentItem;
import com.garrotor.capi.ContentListener;
import com.garrotor.capi.ContentLookupListener;
import com.garrotor.capi.ContentLookupRequest;
import com.garrotor.capi.ContentRequest;
import com.garrotor.capi.ContentResponse;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.capi.HierarchyListener;
import com.garrotor.capi.IsMediaSavedListener;
import com.garrotor.capi.LiveStreamingItem;
import com.garrotor.capi.LiveStreamingItemListener;
import com.garrotor.capi.Locale;
import com.garrotor.capi.LocaleListener;
import com.garrotor.capi.MediaItem;
import com.garrotor.capi.MediaListener;
import com.garrotor.capi.PartnerModules;
import com.garrotor.capi.RegistrationListener;
import com.garrotor.capi.SearchListener;
import com.garrotor.capi.SearchRequest;
import com.garrotor.capi.UserPreferences;
import com.garrotor.capi.Verve;
import com.garrotor.capi.VerveError;
import com.garrotor.capi.VerveImpl;
import com.garrotor.droid.journalcourier.Configuration;
import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.ads.MediationInterstitialAd;
import com.garrotor.droid.journalcourier.ads.MediationInterstitialAdAdapter;
import com.garrotor.droid.journalcourier.ads.MediationInterstitialAdListener;
import com.garrotor.droid.journalcourier.common.BreakingContentListener;
import com.garrotor.droid.journalcourier.common.Logger;
import com.garrotor.droid.journalcourier.v2.InvokeHelper;
import com.garrotor.droid.journalcourier.v2.VerveAppConfig;
import com.garrotor.droid.journalcourier.v2.VerveApplication;
import com.garrotor.droid.journalcourier.v2.VerveUtils;
import com.garrotor.droid.journalcourier.v2.VideoPlayerReportingActivity;
import com.garrotor.droid.journalcourier.v2.accuweather.AccuWeatherCity;
import com.garrotor.droid.journalcourier.v2.accuweather.AccuWeatherData;
import com.garrotor.droid.journalcourier.v2.accuweather.AccuWeatherDataListener;
import com.garrotor.droid.journalcourier.v2.accuweather.AccuWeatherDownloader;
import com.garrotor.droid.journalcourier.v2.fragments.VerveFragment;
import com.garrotor.droid.journalcourier.v2.videoplayer.VideoPlayHandler;
import com.garrotor.droid.journalcourier.v2.wdt.WDTException;
import com.garrotor.droid.journalcourier.v2.wdt.WDTLocationTypeHandler;
import com.garrotor.droid.journalcourier.v2.wdt.WDTWeatherDataListener;
import com.garrotor.droid.journalcourier.v2.wdt.WDTWeatherDownloader;
import com.garrotor.droid.journalcourier.v2.wdt.fragments.WDTLocationManagerFragment;
import com.garrotor.droid.journalcourier.v2.wdt.model.WDTForecastCity;
import com.garrotor.droid.journalcourier.v2.wdt.model.WDTLocation;
import com.garrotor.droid.journalcourier.v2.wdt.model.WDTWeatherData;
import com.garrotor.droid.journalcourier.v2.weather.WeatherData;
import com.garrotor.droid.journalcourier.v2.weather.WeatherDataListener;
import com.garrotor.droid.journalcourier.v2.wsiweather.WsiForecast;
import com.garrotor.droid.journalcourier.v2.wsiweather.WsiForecastCity;
import com.garrotor.droid.journalcourier.v2.wsiweather.WsiForecastLoadListener;
import com.garrotor.droid.journalcourier.v2.wsiweather.WsiForecastLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Stack;

/**
 * Fields are read and written without locks, apart from the two synchronized loadWDTWeatherData
 * overloads, so callbacks from `api` and the weather downloaders write the same fields that
 * ordinary callers read.
 */
public class ContentApiManager {

    /**
     * Block type that marks a live-streaming module. It is compared ignoring case, both when
     * findLiveStreamingBlock picks the block and when cleanUpBlocks drops it from the menu copy.
     */
    private static final String LIVE_STREAMING_BLOCK_TYPE = "liveStreamingModule";
    public static final String CONTENT_CACHE_UNIQUE_ID = "ContentApiManager.VerveActivityCacheId";
    /**
     * Substring that marks an xmlUrl as an in-app static link. A block counts as a weather, radar
     * or traffic block only when its url holds this marker and the matching name below.
     */
    private static final String WLAPPURL = "wlappurl";
    /**
     * Query parameter of a pseudo weather url. getLocation lower-cases its value and chooses the
     * location rule with it: current, lock or priority.
     */
    private static final String DEST_KEY = "dest";
    /**
     * Coordinate query parameters that getDefaultConfig reads, either from a pseudo url or from
     * the xmlUrl of the WDT forecast block.
     */
    private static final String LONGITUDE_KEY = "longitude";
    private static final String LATITUDE_KEY = "latitude";
    /**
     * Matched as a substring of the block type in cleanUpBlocks, so any type that holds this text
     * is treated as a static link.
     */
    private static final String STATIC_LINK = "staticLink";
    private static final String STATIC_LINK_ACCU = "accuweather";
    private static final String STATIC_LINK_WSI_TRAFFIC = "wsitraffic";
    private static final String STATIC_LINK_WSI_RADAR = "wsiradar";
    private static final String STATIC_LINK_WSI = "wsiforecast";
    private static final String STATIC_LINK_WDT = "wdtweather";
    
    /**
     * Client created once in the constructor. Every delegated call, registration and hierarchy
     * request goes through this instance.
     */
    private Verve api;
    /**
     * Full tree, including the added saved-item blocks. It stays null until setHierarchy runs and
     * again after clearHierarchy; ensureHierarchy uses null to decide whether to fetch.
     */
    private DisplayBlock hierarchy;
    /**
     * Cleaned copy built by cleanUpBlocks, used for the menu, for id lookup and for the weather
     * block search.
     */
    private DisplayBlock menuHierarchy;
    /**
     * Maps each block id in menuHierarchy to its block. Filled in pre-order, so when two blocks
     * share an id the later one in the walk replaces the earlier.
     */
    private Map<Integer, DisplayBlock> menuBlocks;
    /**
     * Ancestors of accuWeatherBlock, with the root at index 0 and the direct parent last. It stays
     * null when the match is the root itself, in which case the getter hands out an empty stack.
     */
    private Stack<DisplayBlock> accuWeatherParentBlockStack;
    private DisplayBlock accuWeatherBlock;
    /**
     * Payload paired with the time it was stored. Its age, measured against
     * REFRESH_WEATHER_DATA_PERIOD, decides whether loadAccuWeatherData downloads again.
     */
    private WeatherData cachedAccuWeatherData;
    private Stack<DisplayBlock> wdtForecastParentBlockStack;
    private WeatherData cachedWdtWeatherData;
    /**
     * Holds data loaded for an explicit pseudo url. It is kept apart from cachedWdtWeatherData so
     * that the default block and url-driven requests age on their own.
     */
    private WeatherData cachedWdtPseudoUrlWeatherData;
    private DisplayBlock wdtForecastBlock;
    /**
     * Supplies the dest value that getLocation uses when no url is given.
     */
    private WDTLocationTypeHandler locationTypeHandler;
    private Stack<DisplayBlock> wsiForecastParentBlockStack;
    private DisplayBlock wsiForecastBlock;
    private DisplayBlock wsiRadarBlock;
    private DisplayBlock wsiTrafficBlock;
    private WeatherData cachedWsiWeatherData;
    private DisplayBlock liveStreamingBlock;
    private LiveStreamingItem liveStreamingItem;


    /**
     * Breaking content modules found in the full hierarchy. getBreakingContent issues one content
     * request per entry.
     */
    private List<DisplayBlock> breakingDisplayBlocks;
    /**
     * Result of the last completed breaking load, with one entry per breaking block.
     */
    private List<BreakingContent> breakingContent;
    /**
     * Epoch milliseconds of the last completed breaking load. The value 0 makes the cache look
     * stale, which forces a reload.
     */
    private long breakingContentLastUpdate = 0;
    /**
     * 1 * 60 * 1000 = 60,000 ms.
     */
    private static final long REFRESH_BREAKING_NEWS_PERIOD = 1 * 60 * 1000; // 1 minute
    /**
     * 30 * 60 * 1000 = 1,800,000 ms.
     */
    private static final long REFRESH_WEATHER_DATA_PERIOD = 30 * 60 * 1000; // 30 minutes
    /**
     * True while breaking requests are outstanding. It is cleared only when the last of them
     * reports back.
     */
    private boolean breakingContentLoading = false;
    /**
     * While either flag is true, a further load call only logs and returns without calling its
     * listener. Each flag is cleared in both callbacks of its loader.
     */
    private boolean isAccuWeatherInProgress = false;
    private boolean isWsiWeatherInProgress = false;

    /**
     * Only stored and returned here; the registration calls in this class do not read it.
     */
    private Locale reregisterLocale;

    /**
     * Per-session object store keyed by the strings that addToCache returns.
     * clearCachedDataAndBlocks empties it.
     */
    private Map<String, ContentCache> cache = new HashMap<>();

    private DisplayBlock searchDisplayBlock;
    private List<ContentItem> searchContentItems;
    /**
     * Appended to by the init methods and never pruned here. Each report method loops over these
     * lists in the order the handlers were registered.
     */
    private List<PageviewHandler> pageviewHandlers = new ArrayList<>(1);
    private List<VideoPlayHandler> videoPlayHandlers = new ArrayList<>(1);

    /**
     * Holders that let a screen rebuilt after rotation reuse data it already had.
     * clearCachedDataAndBlocks nulls all of them.
     */
    private List<Locale> cachedLocalesOnOrientation;
    private ContentResponse cachedListContentOnOrientation;
    private DisplayBlock cachedShareDisplayBlockOnOrientation;
    private ContentItem cachedShareContentItemOnOrientation;

    private List<AccuWeatherCity> cachedAccuWeatherCitiesOnOrientation;
    /**
     * Stored and returned only; neither clear method touches it.
     */
    private String recoverAttachmentUri;

    // Interstitial advertisement control values
    private int count_content_changed = 0;
    /**
     * Incremented by reportMediaChanged and compared with gallery_interstitial_frequency. It is
     * reset to zero when a new interstitial request starts and by clearCachedDataAndBlocks.
     */
    private int count_media_changed = 0;
    /**
     * The splash and interstitial values below are defaults. initSplashAd and initInterstitialAd
     * overwrite them from user preferences when those exist.
     */
    private boolean splashad_active = true;
    private int splashad_timeout = 3000;
    private int splashad_duration = 4000;
    private int splashad_interval = 15 * 60 * 1000;
    /**
     * Epoch milliseconds of the last interstitial request. It is compared with
     * interstitial_timeout times the mediation chain length to drop requests that take too long.
     */
    private long interstitial_request_time = 0;
    private boolean interstitial_active = true;
    private int interstitial_timeout = 3000;
    private int interstitial_frequency = 5;
    private int interstitial_interval = 60 * 1000;
    private boolean gallery_interstitial_active = true;
    private int gallery_interstitial_frequency = 7;
    /**
     * Non-null while an interstitial request is pending. showInterstitialAd starts no second
     * request while it is set.
     */
    private MediationInterstitialAd interstitialAd;

    /**
     * Uses the application context, so the client does not hold on to any activity. No request is
     * sent here; registration happens lazily.
     */
    public ContentApiManager(Application application) {
        api = new VerveImpl(application.getApplicationContext(), VerveAppConfig.getAppRegKey(), VerveAppConfig.getAppRegVersion());
        locationTypeHandler = new WDTLocationTypeHandler();
    }

    /**
     * add object to cache
     * @param object
     * @return key of the cached object
     */
    public String addToCache(ContentCache object) {
        // The key joins the current milliseconds with a random long. For example, time 1234 and
        // random -5 give "1234-5". Putting in a duplicate key would replace the earlier entry.
        Random random = new Random();
        String uuid = String.valueOf(System.currentTimeMillis()) + String.valueOf(random.nextLong());
        cache.put(uuid, object);
        return uuid;
    }

    /**
     * get object from cache
     * @param uuid
     * @return cached object or null
     */
    public ContentCache getFromCache(String uuid) {
        // Returns null for an unknown key, for a removed key, or once clearCachedDataAndBlocks has
        // run.
        return cache.get(uuid);
    }

    /**
     * remove object from cache
     * @param uuid
     */
    public void removeFromCache(String uuid) {
        cache.remove(uuid);
    }

    /*
     * Delegated methods
     */
    public void setLocation(Location location) {
        api.setLocation(location);
    }

    public CapiStatusListener getCapiStatusListener() {
        return api.getCapiStatusListener();
    }

    public void setCapiStatusListener(CapiStatusListener listener) {
        api.setCapiStatusListener(listener);
    }

    public void reset() {
        this.api.reset();
    }

    public VerveAdApi getAdApi() {
        return api.getAdApi();
    }

    public ApiInfo getApiInfo() {
        return api.getApiInfo();
    }

    public String getDeviceId() {
        return api.getDeviceId();
    }

    public UserPreferences getUserPreferences() {
        // Before registration a new, empty preferences object is returned instead of the client's
        // one, so callers get a value to read either way.
        if (!isRegistered()) {
            return new UserPreferences();
        } else {
            return api.getUserPreferences();
        }
    }

    public Locale getLocale() {
        return api.getLocale();
    }

    public void getLocales(LocaleListener listener) {
        api.getLocales(listener);
    }

    public Locale getReRegisterLocale() {
        return reregisterLocale;
    }

    public void setReRegisterLocale(Locale locale) {
        this.reregisterLocale = locale;
    }

    public boolean isRegistered() {
        return api.isRegistered();
    }

    public void register(Locale selectedLocale, RegistrationListener listener) {
        // A null locale selects the overload without a locale.
        if (selectedLocale != null) {
            api.registerWithVerve(selectedLocale, listener);
        } else {
            api.registerWithVerve(listener);
        }
    }

    public void getContent(final ContentRequest request, final ContentListener listener) {
        // A period of 0 takes the branch below that calls the client without a refresh period.
        getContent(request, 0l, listener);
    }

    public void getContent(final ContentRequest request, final long refreshPeriodMs, final ContentListener listener) {
        
        // Unregistered devices register with the client's current locale first and issue the
        // request from the success callback. On that path the refresh period is not passed on.
        if (!isRegistered()) {
            this.register(api.getLocale(), new RegistrationListener() {
                @Override
                public void onRegistrationFinished() {
                    api.getContent(request, listener);
                    // Runs only after a deferred registration; it also reinitialises geofencing
                    // through setPartnerKeywordForConfiguration.
                    ContentApiManager.this.setPartnerKeywordForConfiguration();
                }

                @Override
                public void onRegistrationFailed(VerveError error) {
                    // Registration outcomes are mapped to fixed causes and the original error is
                    // not forwarded: a failure becomes RegistrationError, and a request for a
                    // locale becomes OopsSomethingWentWrong.
                    listener.onContentFailed(new VerveError(VerveError.Cause.RegistrationError));
                }

                @Override
                public void onRegistrationLocaleNeeded(List<Locale> locales) {
                    listener.onContentFailed(new VerveError(VerveError.Cause.OopsSomethingWentWrong));
                }
            });
        } else {
            if (refreshPeriodMs > 0) {
                api.getContent(request, refreshPeriodMs, listener);
            } else {
                api.getContent(request, listener);
            }
        }
    }

    public void getContentWithHighlight(final ContentRequest request, final long refreshPeriodMs, final ContentListener listener) {

        // Same register-then-request flow as getContent, calling the highlight variant of the
        // client. A refresh period is used only when the device is already registered.
        if (!isRegistered()) {
            this.register(api.getLocale(), new RegistrationListener() {
                @Override
                public void onRegistrationFinished() {
                    api.getContentWithHighlight(request, listener);
                    ContentApiManager.this.setPartnerKeywordForConfiguration();
                }

                @Override
                public void onRegistrationFailed(VerveError error) {
                    listener.onContentFailed(new VerveError(VerveError.Cause.RegistrationError));
                }

                @Override
                public void onRegistrationLocaleNeeded(List<Locale> locales) {
                    listener.onContentFailed(new VerveError(VerveError.Cause.OopsSomethingWentWrong));
                }
            });
        } else {
            if (refreshPeriodMs > 0) {
                api.getContentWithHighlight(request, refreshPeriodMs, listener);
            } else {
                api.getContentWithHighlight(request, listener);
            }
        }
    }

    public void search(final SearchRequest request, final SearchListener listener) {
        // Same register-then-request flow as getContent. Search has no refresh-period variant.
        if (!isRegistered()) {
            this.register(api.getLocale(), new RegistrationListener() {
                @Override
                public void onRegistrationFinished() {
                    api.search(request, listener);
                    ContentApiManager.this.setPartnerKeywordForConfiguration();
                }

                @Override
                public void onRegistrationFailed(VerveError error) {
                    listener.onSearchFailed(new VerveError(VerveError.Cause.RegistrationError));
                }

                @Override
                public void onRegistrationLocaleNeeded(List<Locale> locales) {
                    listener.onSearchFailed(new VerveError(VerveError.Cause.OopsSomethingWentWrong));
                }
            });
        } else {
            api.search(request, listener);
        }
    }

    public void contentLookup(final ContentLookupRequest request, final ContentLookupListener listener) {
        // Same register-then-request flow, with failures reported through onContentLookupFailed.
        if (!isRegistered()) {
            this.register(api.getLocale(), new RegistrationListener() {
                @Override
                public void onRegistrationFinished() {
                    api.contentLookup(request, listener);
                    ContentApiManager.this.setPartnerKeywordForConfiguration();
                }

                @Override
                public void onRegistrationFailed(VerveError error) {
                    listener.onContentLookupFailed(new VerveError(VerveError.Cause.RegistrationError));
                }

                @Override
                public void onRegistrationLocaleNeeded(List<Locale> locales) {
                    listener.onContentLookupFailed(new VerveError(VerveError.Cause.OopsSomethingWentWrong));
                }
            });
        } else {
            api.contentLookup(request, listener);
        }
    }
    
    public void saveContent(ContentItem item, boolean isVideo) {
        // After saving, the change time is stored so that saved lists can tell they are out of
        // date. Stories also update the matching item in the cached breaking content, so the
        // breaking bar shows the new saved state without a reload.
        api.save(item, isVideo);
        
        if (isVideo) {
            SettingsManager.getInstance().setSavedVideosLastChange(new Date().getTime());
        } else {
            SettingsManager.getInstance().setSavedNewsLastChange(new Date().getTime());
            setBreakingContentSaved(item, true);
        }
    }
    
    public void unsaveContent(ContentItem item, boolean isVideo) {
        // Mirror of saveContent that clears the saved flag on the cached breaking item.
        api.unsave(item, isVideo);
        
        if (isVideo) {
            SettingsManager.getInstance().setSavedVideosLastChange(new Date().getTime());
        } else {
            SettingsManager.getInstance().setSavedNewsLastChange(new Date().getTime());
            setBreakingContentSaved(item, false);
        }
    }
    
    public void getMedia(MediaListener listener, boolean getThumbs) {
        api.getMedia(listener, getThumbs);
    }

    public void saveMedia(MediaItem item, int thumbnailW, int thumbnailH, int imageW, int imageH) {
        // The thumbnail and image sizes are passed through unchanged. The photo change time is
        // recorded after the client call.
        api.saveMedia(item, thumbnailW, thumbnailH, imageW, imageH);
        SettingsManager.getInstance().setSavedPhotosLastChange(new Date().getTime());
    }
    
    public void unsaveMedia(MediaItem item) {
        api.unsaveMedia(item);
        SettingsManager.getInstance().setSavedPhotosLastChange(new Date().getTime());
    }

    public void isMediaSaved(IsMediaSavedListener listener, String fullImagePath) {
        api.isMediaSaved(listener, fullImagePath);
    }

    public void getFullImagePath(MediaListener listener, String itemId, int imageWidth, int imageHeight) {
        api.getFullImagePath(listener, itemId, imageWidth, imageHeight);
    }

    /**
     *
     * @return hierarchy or not
     */
    public boolean isHierarchyRequired() {
        // True only before the first setHierarchy and after clearHierarchy.
        return hierarchy == null;
    }
    
    /**
     * Check if Hierarchy is expired - because was cached
     * @return hierarchy is obsolete or not
     */
    public boolean isHierarchyObsolete() {
        // Also true while a hierarchy is in memory if the client reports its cached copy as
        // outdated. The in-memory tree is kept either way.
        return hierarchy == null || api.isCachedHierarchyObsolete();
    }
    
    /**
     * Gets DisplayBlock Hierarchy without breaking DisplayBlocks
     * @return menu hierarchy
     */
    public DisplayBlock getMenuHierarchy() {
        if (menuHierarchy == null) {
            // Throws until a hierarchy has been set through ensureHierarchy.
            throw new IllegalStateException("Ensure Hierarchy");
        }
        
        return menuHierarchy;
    }
    
    public Map<Integer, DisplayBlock> getMenuBlocks() {
        if (menuBlocks == null) {
            throw new IllegalStateException("Ensure Hierarchy");
        }
        
        return menuBlocks;
    }

    /**
     * Loads the hierarchy if it is not available yet, registering first if needed.
     * @param listener
     */
    public void ensureHierarchy(final HierarchyListener listener) {
        // With a hierarchy already in memory, the listener is called synchronously and nothing is
        // fetched.
        if (hierarchy != null) {
            listener.onHierarchyRecieved(hierarchy);
        } else {
            // The wrapper runs setHierarchy before forwarding, so the menu tree, block index and
            // weather blocks are ready when the caller's listener runs. It forwards the augmented
            // tree, which is the same object as result because addAdditionalBlocks returns its
            // argument.
            final HierarchyListener l = new HierarchyListener() {

                @Override
                public void onHierarchyRecieved(DisplayBlock result) {
                    setHierarchy(result);
                    listener.onHierarchyRecieved(hierarchy);
                }

                @Override
                public void onHierarchyFailed(VerveError error) {
                    listener.onHierarchyFailed(error);
                }
            };

            if (!isRegistered()) {
                this.register(api.getLocale(), new RegistrationListener() {
                    @Override
                    public void onRegistrationFinished() {
                        api.getContetHierarchy(l);
                        ContentApiManager.this.setPartnerKeywordForConfiguration();
                    }

                    @Override
                    public void onRegistrationFailed(VerveError error) {
                        listener.onHierarchyFailed(new VerveError(VerveError.Cause.RegistrationError));
                    }

                    @Override
                    public void onRegistrationLocaleNeeded(List<Locale> locales) {
                        listener.onHierarchyFailed(new VerveError(VerveError.Cause.OopsSomethingWentWrong));
                    }
                });
            } else {
                api.getContetHierarchy(l);
            }

        }
    }
    
    /**
     * Carries no data. After onLiveStreamingItemReceived, callers read the item through
     * getLiveStreamingItem.
     */
    public interface LiveStreamingItemCallback {
        void onLiveStreamingItemReceived();
        void onLiveStreamingItemFailed();
    }
    
    public void requestLieStreamingItem(final LiveStreamingItemCallback listener) {

        // On success the item is stored before the caller is told. A failure leaves any earlier
        // item in place and does not pass the exception on.
        final LiveStreamingItemListener l = new LiveStreamingItemListener() {

            @Override
            public void onLiveStreamingItemRecieved(LiveStreamingItem result) {
                liveStreamingItem = result;
                listener.onLiveStreamingItemReceived();
            }

            @Override
            public void onLiveStreamingItemFailed(Exception error) {
                listener.onLiveStreamingItemFailed();
            }
        };

        // Requested for the client's current locale.
        api.getLiveStreamingItem(l, getLocale());
    }

    private void setHierarchy(DisplayBlock hier) {
        // The order matters. Saved blocks are added first so the menu copy includes them. The
        // live-streaming block is looked for in the full tree, because cleanUpBlocks drops it from
        // the menu copy.
        hier = addAdditionalBlocks(hier);
        this.hierarchy = hier;

        // init LIVESTREAMING DisplayBlock
        findLiveStreamingBlock(this.hierarchy);

        // breaking DisplayBlocks are removed
        this.menuHierarchy = cleanUpBlocks(this.hierarchy);

        // menu DisplayBlocks
        this.menuBlocks = new HashMap<Integer, DisplayBlock>();
        // menuBlocks must be allocated just above, because fillMenuBlocks writes into it.
        fillMenuBlocks(this.menuHierarchy);
        
        // init WEATHER DisplayBlock
        findAccuWeatherBlock(this.menuHierarchy);
        // The weather, radar and traffic blocks are searched in the menu copy, so the stored
        // references point at cloned blocks. Each search keeps the first match in pre-order.
        findWsiForecastBlock(this.menuHierarchy);
        findWDTForecastBlock(this.menuHierarchy);
        findWsiRadarBlock(this.menuHierarchy);
        findWsiTrafficBlock(this.menuHierarchy);
        
        // init breaking DisplayBlock - hierarchy is needed
        setBreakingDisplayBlocks(this.hierarchy.getDisplayBlocks());
        
        // call setHierarchy for all pageview listeners
        for(PageviewHandler listener : pageviewHandlers) {
            // Handlers receive the full hierarchy, not the menu copy.
            listener.setHierarchy(this.hierarchy);
        }

        // init splash and interstitial ads
        initSplashAd();
        // Ad settings are reread from user preferences each time a hierarchy arrives, and any
        // pending interstitial reference is dropped.
        initInterstitialAd();
    }
    
    private DisplayBlock addAdditionalBlocks(DisplayBlock hier) {
        // find bottom most order number
        int lastOrder = -1;
        // Only direct children are scanned. For example, top-level orders 0, 3 and 2 give
        // lastOrder 3, so saved stories gets 4, saved photos 5 and saved videos 6. With no
        // children, lastOrder goes from -1 to 0.
        for(DisplayBlock db : hier.getDisplayBlocks()) {
            lastOrder = Math.max(db.getDisplayOrder(), lastOrder);
        }
        
        lastOrder ++;
        
        DisplayBlock savedStoriesBlock = new DisplayBlock();
        // The tree is changed in place. Saved-item blocks are appended as direct children of the
        // root and use the root id as their parent.
        savedStoriesBlock.setId(DisplayBlock.SAVED_STORIES_ID);
        savedStoriesBlock.setAdCategoryId(999);
        savedStoriesBlock.setName(VerveApplication.getInstance().getString(R.string.saved_stories));
        savedStoriesBlock.setPartnerModuleId(PartnerModules.SAVED_STORIES);
        savedStoriesBlock.setParentId(hier.getId());
        savedStoriesBlock.setType("savedNews");
        savedStoriesBlock.setContentType("");
        savedStoriesBlock.setIconStyle("EditorialSaved.png");
        savedStoriesBlock.setDisplayOrder(lastOrder);
        hier.addDisplayBlock(savedStoriesBlock);
        
        // The saved photos block is added only when some type in the tree holds the lowercase text
        // "photo". The check runs after saved stories is added, but "savedNews" does not match it.
        if (findPhotoGalleryBlock(hier)) {
            lastOrder ++;
            DisplayBlock savedPhotosBlock = new DisplayBlock();
            savedPhotosBlock.setId(DisplayBlock.SAVED_PICTURES_ID);
            savedPhotosBlock.setAdCategoryId(999);
            savedPhotosBlock.setName(VerveApplication.getInstance().getString(R.string.saved_photos));
            savedPhotosBlock.setPartnerModuleId(PartnerModules.SAVED_PHOTOS);
            savedPhotosBlock.setParentId(hier.getId());
            savedPhotosBlock.setType("savedPhotos");
            savedPhotosBlock.setContentType("");
            savedPhotosBlock.setIconStyle("PhotosSaved.png");
            savedPhotosBlock.setDisplayOrder(lastOrder);
            hier.addDisplayBlock(savedPhotosBlock);
        }
        
        // The saved videos check also walks the blocks added above. "savedPhotos" and "savedNews"
        // do not hold the lowercase text "video", so they do not trigger it.
        if (findVideoGalleryBlock(hier)) {
            lastOrder ++;
            DisplayBlock savedVideosBlock = new DisplayBlock();
            savedVideosBlock.setId(DisplayBlock.SAVED_VIDEOS_ID);
            savedVideosBlock.setAdCategoryId(999);
            savedVideosBlock.setName(VerveApplication.getInstance().getString(R.string.saved_videos));
            savedVideosBlock.setPartnerModuleId(PartnerModules.SAVED_VIDEOS);
            savedVideosBlock.setParentId(hier.getId());
            savedVideosBlock.setType("savedVideos");
            savedVideosBlock.setContentType("");
            savedVideosBlock.setIconStyle("VideoSaved.png");
            savedVideosBlock.setDisplayOrder(lastOrder);
            hier.addDisplayBlock(savedVideosBlock);
        }
        return hier;
    }

    private boolean findPhotoGalleryBlock(DisplayBlock block) {
        // Depth-first, case-sensitive substring test that includes the starting block and stops at
        // the first match.
        if (block.getType().contains("photo")) {
            return true;
        }
        for(DisplayBlock db : block.getDisplayBlocks()) {
            if (findPhotoGalleryBlock(db)) {
                return true;
            }
        }
        return false;
    }

    private boolean findVideoGalleryBlock(DisplayBlock block) {
        if (block.getType().contains("video")) {
            return true;
        }
        for(DisplayBlock db : block.getDisplayBlocks()) {
            if (findVideoGalleryBlock(db)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only children are filtered; the block passed in is always kept. The result starts from a
     * duplicate of db and receives the cleaned versions of the children that are kept.
     */
    private DisplayBlock cleanUpBlocks(DisplayBlock db) {
        // clone it
        DisplayBlock ret = db.duplicate();

        for(DisplayBlock b : db.getDisplayBlocks()) {
            // exclude breaking DisplayBlocks from menu
            if (b.isBreaking()) {
                Logger.logDebug("removed \"" + b.getName() + "\" from menu hierarchy - breaking block");
                continue;
            }

            // exclude liveStreamingModule DisplayBlocks from menu
            if (LIVE_STREAMING_BLOCK_TYPE.equalsIgnoreCase(b.getType())) {
                Logger.logDebug("removed \"" + b.getName() + "\" from menu hierarchy - live streaming block");
                continue;
            }
            
            // remove empty grouping blocks
            if (b.getType().contains("Grouping") && b.getDisplayBlocks().isEmpty()) {
                Logger.logDebug("removed \"" + b.getName() + "\" from menu hierarchy - empty grouping block");
                continue;
            }
            
            // remove static link DisplayBlocks which we do not recognize
            if (b.getType().contains(STATIC_LINK) && b.getXmlUrl().contains(WLAPPURL)) {
                String url = b.getXmlUrl();
                if (url.contains(STATIC_LINK_ACCU) || // weather DisplayBlock is important
                    url.contains(STATIC_LINK_WSI) || // weather DisplayBlock is important
                    url.contains(STATIC_LINK_WSI_RADAR) || // weather DisplayBlock is important
                    url.contains(STATIC_LINK_WSI_TRAFFIC) || // weather DisplayBlock is important
                    url.contains(STATIC_LINK_WDT) || // weather DisplayBlock is important
                    url.contains("usernews")) {

                    // known static link - keep it
                } else {
                    // other static links are kept only when a fragment for such content is available
                    Uri uri = Uri.parse(url);
                    VerveFragment customFragment = VerveApplication.getInstance().getConfiguration().getPublisher().getFragmentFor(uri);
                    if (customFragment == null) {
                        Logger.logDebug("removed \"" + b.getName() + "\" from menu hierarchy - we don't know how to handle: " + url);
                        continue;
                    }
                }
            }
            // clean whole sub-tree
            DisplayBlock cleanBlock = cleanUpBlocks(b);
            // re-add cleaned DisplayBlock
            ret.addDisplayBlock(cleanBlock);
        }

        return ret;
    }

    private void fillMenuBlocks(DisplayBlock db) {
        // Pre-order walk over the menu copy, so the root id is included.
        menuBlocks.put(db.getId(), db);
        for(DisplayBlock b : db.getDisplayBlocks()) {
            fillMenuBlocks(b);
        }
    }

    private boolean findAccuWeatherBlock(DisplayBlock db) {
        String url = db.getXmlUrl();
        // A null url never matches; the check needs both the in-app marker and the block name in
        // the url.
        if (url != null && url.contains(WLAPPURL) && url.contains(STATIC_LINK_ACCU)) {
            // Displayblock found
            accuWeatherParentBlockStack = null;
            accuWeatherBlock = db;
            return true;

        } else {
            for(DisplayBlock b : db.getDisplayBlocks()) {
                if (findAccuWeatherBlock(b)) {
                    // add parent to the stack
                    getAccuWeatherParentBlockStack().add(0, db);
                    return true;
                }
            }
        }

        return false;
    }

    private boolean findWDTForecastBlock(DisplayBlock db) {
        String url = db.getXmlUrl();
        // Same search and parent-stack build as findAccuWeatherBlock, for the WDT forecast link.
        if (url != null && url.contains(WLAPPURL) && url.contains(STATIC_LINK_WDT)) {
            // Displayblock found
            wdtForecastParentBlockStack = null;
            wdtForecastBlock = db;
            return true;

        } else {
            for(DisplayBlock b : db.getDisplayBlocks()) {
                if (findWDTForecastBlock(b)) {
                    // add parent to the stack
                    getWDTForecastParentBlockStack().add(0, db);
                    return true;
                }
            }
        }

        return false;
    }

    private boolean findWsiForecastBlock(DisplayBlock db) {
        String url = db.getXmlUrl();
        // Same search and parent-stack build as findAccuWeatherBlock, for the forecast link.
        if (url != null && url.contains(WLAPPURL) && url.contains(STATIC_LINK_WSI)) {
            // Displayblock found
            wsiForecastParentBlockStack = null;
            wsiForecastBlock = db;
            return true;

        } else {
            for(DisplayBlock b : db.getDisplayBlocks()) {
                if (findWsiForecastBlock(b)) {
                    // add parent to the stack
                    getWsiForecastParentBlockStack().add(0, db);
                    return true;
                }
            }
        }

        return false;
    }

    private boolean findWsiRadarBlock(DisplayBlock db) {
        String url = db.getXmlUrl();
        // Radar and traffic keep no parent stack; only the first matching block in pre-order is
        // stored.
        if (url != null && url.contains(WLAPPURL) && url.contains(STATIC_LINK_WSI_RADAR)) {
            wsiRadarBlock = db;
            return true;

        } else {
            for(DisplayBlock b : db.getDisplayBlocks()) {
                if (findWsiRadarBlock(b)) {
                    return true;
                }
            }
        }

        return false;
    }

    private boolean findWsiTrafficBlock(DisplayBlock db) {
        String url = db.getXmlUrl();
        if (url != null && url.contains(WLAPPURL) && url.contains(STATIC_LINK_WSI_TRAFFIC)) {
            wsiTrafficBlock = db;
            return true;
 
        } else {
            for(DisplayBlock b : db.getDisplayBlocks()) {
                if (findWsiTrafficBlock(b)) {
                    return true;
                }
            }
        }

        return false;
    }
    
    private boolean findLiveStreamingBlock(DisplayBlock db) {
        // The first live-streaming block in pre-order of the full tree wins. isLiveStreamAvailable
        // depends only on this field.
        if (LIVE_STREAMING_BLOCK_TYPE.equalsIgnoreCase(db.getType())) {
            this.liveStreamingBlock = db;
            return true;
        } else {
            for(DisplayBlock b : db.getDisplayBlocks()) {
                if (findLiveStreamingBlock(b)) {
                    return true;
                }
            }
        }
        return false;
    }

    public DisplayBlock getLiveStreamingDisplayBlock() {
        return liveStreamingBlock;
    }
    
    private void setBreakingDisplayBlocks(List<DisplayBlock> hierarchyTree) {
        // Searches the root's children, so the root itself is never picked.
        breakingDisplayBlocks = findBreakingDisplayBlocks(hierarchyTree);
    }

    private List<DisplayBlock> findBreakingDisplayBlocks(List<DisplayBlock> blockTree) {
        List<DisplayBlock> ret;

        // The empty list returned here is immutable, so callers must not add to it.
        if (blockTree.isEmpty()) {
            ret = Collections.emptyList();

        } else {
            ret = new ArrayList<>();
            for(DisplayBlock db: blockTree) {
                // A block qualifies only when it is breaking and its type equals "contentModule"
                // exactly. Its children are then not searched. Any other block, breaking or not,
                // is searched recursively.
                if (db.isBreaking() && "contentModule".equals(db.getType())) {
                    // add it and stop branch
                    ret.add(db);

                } else {
                    // continue searching
                    List<DisplayBlock> nested = findBreakingDisplayBlocks(db.getDisplayBlocks());
                    if (!nested.isEmpty()) {
                        ret.addAll(nested);
                    }
                }
            }
        }

        return ret;
    }

    /**
     * 
     * @param id
     * @return first DisplayBlock in hierarchy with this id
     */
    public DisplayBlock findBlockById(int id) {
        DisplayBlock ret = null;
        // Searches the menu copy, so blocks that cleanUpBlocks dropped are not found. Returns null
        // before a hierarchy exists.
        if (menuHierarchy != null) {
            ret = findBlockById(menuHierarchy, id);
        }
        return ret;
    }
    
    private DisplayBlock findBlockById(DisplayBlock sub, int id) {
        // Pre-order search that returns the first block with a matching id.
        if (sub.getId() == id) {
            return sub;
        }
        for(DisplayBlock child : sub.getDisplayBlocks()) {
            DisplayBlock result = findBlockById(child, id);
            if (result != null) {
                return result;
            }
        }
        return null;
    }
        
    public void getBreakingContent(final BreakingContentListener listener) {
        // While a load is running, the caller gets the last completed list, or an empty list, at
        // once. It is not told again when the running load finishes.
        if (breakingContentLoading) {
            listener.onContentRecieved(breakingContent != null ? breakingContent : new ArrayList<BreakingContent>());
            return;
        }
        
        // Cached content is reused while it is under 60,000 ms old. A list loaded 30,000 ms ago is
        // returned as is; one loaded 90,000 ms ago triggers a reload.
        if (breakingContent != null && (new Date().getTime() - breakingContentLastUpdate) < REFRESH_BREAKING_NEWS_PERIOD) {
            // use cached results
            Logger.logDebug("content for breaking news bar is up-to-date");
            listener.onContentRecieved(breakingContent);
            
        } else if (breakingDisplayBlocks != null && breakingDisplayBlocks.size() > 0) {
            Logger.logDebug("loading content for breaking news bar - breaking DisplayBlocks:" + breakingDisplayBlocks.size());
            breakingContentLoading = true;
            // load content for all breaking DisplayBlocks
            
            final int bc_total = breakingDisplayBlocks.size();
            // One request is issued per breaking block, and every callback appends to this shared
            // list. Entries are in arrival order, not block order.
            final List<BreakingContent> bc = new ArrayList<BreakingContent>();
            for(int i = 0; i < breakingDisplayBlocks.size(); i++) {
                final DisplayBlock block = breakingDisplayBlocks.get(i);
                getContent(new ContentRequest(block), new ContentListener() {
                    
                    @Override
                    public void onContentRecieved(ContentResponse response) {
                        // On success the block comes from the response. The failure branch below
                        // uses the block that was requested.
                        BreakingContent bcb = new BreakingContent(response.getDisplayBlock(), response.getItems());
                        bc.add(bcb);
                        
                        // Completion is counted by list size, so the last callback to arrive
                        // publishes the list, sets the timestamp and clears the loading flag.
                        if (bc.size() == bc_total) {
                            // all content finished
                            Logger.logDebug("loading content for breaking news bar finished");
                            breakingContent = bc;
                            breakingContentLastUpdate = new Date().getTime();
                            breakingContentLoading = false;
                            listener.onContentRecieved(breakingContent);
                        }
                    }
                    
                    @Override
                    public void onContentFailed(VerveError error) {
                        // A failure still adds an entry with no items, so the count reaches the
                        // total. With three blocks and one failure, the listener gets three
                        // entries, one of them empty.
                        BreakingContent bcb = new BreakingContent(block, new ArrayList<ContentItem>());
                        bc.add(bcb);

                        if (bc.size() == bc_total) {
                            // all content finished
                            Logger.logDebug("loading content for breaking news bar finished - 1 or more failed!!!");
                            breakingContent = bc;
                            breakingContentLastUpdate = new Date().getTime();
                            breakingContentLoading = false;
                            listener.onContentRecieved(breakingContent);
                        }
                        
                    }
                });
            }
            
        } else {
            Logger.logDebug("loading content for breaking news bar failed - no breaking DisplayBlock");
            // Reached when no hierarchy has been set or it holds no breaking content modules.
            listener.onContentFailed(new IllegalStateException("no breaking DisplayBlock"));
        }
    }

    /**
     * Static, so it holds no reference to the manager. It pairs a breaking block with the items
     * loaded for it.
     */
    public static class BreakingContent {
        private DisplayBlock displayBlock;
        private List<ContentItem> contentItems;

        public BreakingContent(DisplayBlock displayBlock, List<ContentItem> contentItems) {
            this.displayBlock = displayBlock;
            this.contentItems = contentItems;
        }

        public DisplayBlock getDisplayBlock() {
            return displayBlock;
        }

        public List<ContentItem> getContentItems() {
            return contentItems;
        }
    }

    /**
     * Inner class, so each instance holds a reference to its manager. Instances are stored through
     * addToCache and looked up by the returned key.
     */
    public class ContentCache {
        private final DisplayBlock block;
        private final List<ContentItem> items;

        public ContentCache(DisplayBlock block, List<ContentItem> items) {
            this.block = block;
            this.items = items;
        }

        public DisplayBlock getDisplayBlock() {
            return block;
        }

        public List<ContentItem> getContentItems() {
            return items;
        }
    }
    
    private void setBreakingContentSaved(ContentItem item, boolean saved) {
        // Items are matched by guid. The search stops at the first match across all blocks, so an
        // item that appears in two breaking blocks is updated only in the first.
        if (breakingContent != null) {
            // find ContentItem in cached breakingContent
            for(BreakingContent bc : breakingContent) {
                ContentItem bci = null;
                for(ContentItem i : bc.getContentItems()) {
                    if (i.getGuid().equals(item.getGuid())) {
                        bci = i;
                        break;
                    }
                }
                if (bci != null) {
                    // set saved
                    bci.setSaved(saved);
                    break;
                }
            }
        }
    }

    public void clearHierarchy() {
        // breaking content cache is cleared as well
        hierarchy = null;
        menuHierarchy = null;
        menuBlocks = null;
        breakingDisplayBlocks = null;
        breakingContent = null;
        breakingContentLastUpdate = 0;
        accuWeatherParentBlockStack = null;
        accuWeatherBlock = null;
        wsiForecastParentBlockStack = null;
        wsiForecastBlock = null;
        wsiRadarBlock = null;
        wdtForecastParentBlockStack = null;
        wdtForecastBlock = null;
        liveStreamingBlock = null;
        liveStreamingItem = null;

        // Also empties the object cache, the orientation holders, the weather caches and the
        // interstitial counters.
        clearCachedDataAndBlocks();
    }

    public void clearCachedDataAndBlocks() {
        searchDisplayBlock = null;
        searchContentItems = null;
        cache.clear();

        this.cachedLocalesOnOrientation = null;
        this.cachedListContentOnOrientation = null;
        this.cachedShareDisplayBlockOnOrientation = null;
        this.cachedShareContentItemOnOrientation = null;
        this.cachedAccuWeatherCitiesOnOrientation = null;

        this.cachedAccuWeatherData = null;
        this.cachedWsiWeatherData = null;
        this.cachedWdtWeatherData = null;

        // Zeroing the counters restarts the interstitial frequency count.
        this.count_content_changed = 0;
        this.count_media_changed = 0;
    }

    /**
     * Keeps search block between activities
     * @return search block
     */
    public DisplayBlock getSearchDisplayBlock() {
        return searchDisplayBlock;
    }

    /**
     * Keeps search block between activities
     * @param displayBlock
     */
    public void setSearchDisplayBlock(DisplayBlock displayBlock) {
        searchDisplayBlock = displayBlock;
    }

    /**
     * Keeps search items between activities
     * @return search items
     */
    public List<ContentItem> getSearchContentItems() {
        return searchContentItems;
    }

    /**
     * Keeps search items between activities
     * @param contentItems
     */
    public void setSearchContentItems(List<ContentItem> contentItems) {
        searchContentItems = contentItems;
    }

    /**
     * Plain holders; nothing in this class fills the orientation values, and
     * clearCachedDataAndBlocks nulls them.
     */
    public List<Locale> getCachedLocalesOnOrientation() {
        return cachedLocalesOnOrientation;
    }

    public void setCachedLocalesOnOrientation(List<Locale> cachedLocalesOnOrientation) {
        this.cachedLocalesOnOrientation = cachedLocalesOnOrientation;
    }

    public ContentResponse getCachedListContentOnOrientation() {
        return cachedListContentOnOrientation;
    }

    public void setCachedListContentOnOrientation(ContentResponse contentResponse) {
        this.cachedListContentOnOrientation = contentResponse;
    }

    public DisplayBlock getCachedShareDisplayBlockOnOrientation() {
        return cachedShareDisplayBlockOnOrientation;
    }

    public void setCachedShareDisplayBlockOnOrientation(DisplayBlock displayBlock) {
        this.cachedShareDisplayBlockOnOrientation = displayBlock;
    }

    public ContentItem getCachedShareContentItemOnOrientation() {
        return cachedShareContentItemOnOrientation;
    }

    public void setCachedShareContentItemOnOrientation(ContentItem contentItem) {
        this.cachedShareContentItemOnOrientation = contentItem;
    }

    public List<AccuWeatherCity> getCachedAccuWeatherCitiesOnOrientation() {
        return cachedAccuWeatherCitiesOnOrientation;
    }

    public void setCachedAccuWeatherCitiesOnOrientation(List<AccuWeatherCity> cachedAccuWeatherCitiesOnOrientation) {
        this.cachedAccuWeatherCitiesOnOrientation = cachedAccuWeatherCitiesOnOrientation;
    }

    public String getRecoverAttachmentUri() {
        return recoverAttachmentUri;
    }

    public void setRecoverAttachmentUri(String recoverAttachmentUri) {
        this.recoverAttachmentUri = recoverAttachmentUri;
    }

    public Stack<DisplayBlock> getAccuWeatherParentBlockStack() {
        // Created lazily. The find methods insert ancestors through this getter, and callers get
        // an empty stack rather than null.
        if (accuWeatherParentBlockStack == null) {
            accuWeatherParentBlockStack = new Stack<DisplayBlock>();
        }

        return accuWeatherParentBlockStack;
    }

    public DisplayBlock getAccuWeatherBlock() {
        return accuWeatherBlock;
    }

    public AccuWeatherData getCachedAccuWeatherData() {
        // The stored payload is the AccuWeatherData from the downloader callback, which makes the
        // cast hold.
        return cachedAccuWeatherData != null ? (AccuWeatherData) cachedAccuWeatherData.getData() : null;
    }

    public void loadAccuWeatherData(final boolean forceRefresh, final WeatherDataListener listener) {
        // we can't handle more calls on this method, we need to wait until operation is in progress
        if  (isAccuWeatherInProgress) {
            Logger.logDebug("loadAccuWeatherData already in progress.");

        } else {
            // With a listener, a missing block is reported and the call ends.
            if (accuWeatherBlock == null && listener != null) {
                listener.onWeatherDataFailed(new IllegalStateException("accuWeatherBlock is null"));
                return;
            }

            // Downloads when forced, when nothing is cached, or when the cache is at least
            // 1,800,000 ms old. Data stored 29 minutes ago is reported ready at once; data from 31
            // minutes ago is fetched again.
            if (forceRefresh ||
                    cachedAccuWeatherData == null ||
                    (new Date().getTime() - cachedAccuWeatherData.getLastUpdate().getTime()) >= REFRESH_WEATHER_DATA_PERIOD) {

                isAccuWeatherInProgress = true;

                // load forecast
                final AccuWeatherDataListener proxyListener = new AccuWeatherDataListener() {
                    @Override
                    public void onWeatherDataRecieved(AccuWeatherData data) {

                        // keep data
                        cachedAccuWeatherData = new WeatherData(new Date(), data);
                        isAccuWeatherInProgress = false;

                        // report finish
                        if (listener != null) {
                            listener.onWeatherDataReady();
                        }
                    }

                    @Override
                    public void onWeatherDataFailed(Exception ex) {
                        
                        // A forced refresh that fails discards the cache so the next call
                        // downloads. A failure that was not forced keeps the stale data.
                        if (forceRefresh) {
                            // reset if failed and forced
                            cachedAccuWeatherData = null;
                        }
                        isAccuWeatherInProgress = false;
                        
                        // report finish
                        if (listener != null) {
                            listener.onWeatherDataFailed(ex);
                        }
                    }
                };

                AccuWeatherDownloader downloader = new AccuWeatherDownloader();
                downloader.loadWeatherData(accuWeatherBlock, proxyListener);

            } else if (listener != null) {
                listener.onWeatherDataReady();
            }
        }
    }

    public Stack<DisplayBlock> getWDTForecastParentBlockStack() {
        if (wdtForecastParentBlockStack == null) {
            wdtForecastParentBlockStack = new Stack<DisplayBlock>();
        }
        return wdtForecastParentBlockStack;
    }

    public DisplayBlock getWDTForecastBlock() {
        return wdtForecastBlock;
    }

    public WDTWeatherData getCachedWDTWeatherData() {
        return cachedWdtWeatherData != null ? (WDTWeatherData) cachedWdtWeatherData.getData() : null;
    }
    
    public WDTWeatherData getCachedWDTPseudoWeatherData() {
        return cachedWdtPseudoUrlWeatherData != null ? (WDTWeatherData) cachedWdtPseudoUrlWeatherData.getData() : null;
    }

    /**
     * Delegates with no url, so results go to the default cache.
     */
    public synchronized void loadWDTWeatherData(final boolean forceRefresh, final WeatherDataListener listener) {
        loadWDTWeatherData(forceRefresh, listener, null);
    }

    public synchronized void loadWDTWeatherData(final boolean forceRefresh, final WeatherDataListener listener, final String url) {
        // Unlike the other loaders, no in-progress flag is kept, so overlapping calls each start a
        // download.
        if (wdtForecastBlock == null && listener != null) {
            listener.onWeatherDataFailed(new IllegalStateException("wdtForecastBlock is null"));
            return;
        }

        final WDTWeatherDownloader downloader = new WDTWeatherDownloader(VerveApplication.getInstance().getApplicationContext());
        final WDTWeatherDataListener proxyListener = new WDTWeatherDataListener() {
            @Override
            public void onSuccess(WDTWeatherData data) {
                // Results are stored by url: an empty url goes to the default cache, anything else
                // to the pseudo-url cache.
                if (TextUtils.isEmpty(url)) {
                    cachedWdtWeatherData = new WeatherData(new Date(), data);
                } else {
                    cachedWdtPseudoUrlWeatherData = new WeatherData(new Date(), data);
                }
                
                // report finish
                if (listener != null) {
                    listener.onWeatherDataReady();
                }
            }

            @Override
            public void onFailed(WDTException error) {
                // keep last known data
                if (TextUtils.isEmpty(url)) {
                    // A failure still stores the exception's last data with its timestamp, so the
                    // cache age follows that timestamp before the listener hears of the error.
                    cachedWdtWeatherData = new WeatherData(new Date(error.getTimestamp()), error.getLastWeatherData());
                } else {
                    cachedWdtPseudoUrlWeatherData = new WeatherData(new Date(error.getTimestamp()), error.getLastWeatherData());
                }
                
                // report finish
                if (listener != null) {
                    listener.onWeatherDataFailed(error);
                }
            }
        };
        
        // An explicit url downloads when its own cache is forced, missing or at least 1,800,000 ms
        // old. Otherwise control falls to the next test, which looks only at the default cache.
        // When that is fresh the caller is told ready, and when it is stale the url's location is
        // fetched again.
        if (!TextUtils.isEmpty(url) && 
                (forceRefresh || cachedWdtPseudoUrlWeatherData == null || 
                (new Date().getTime() - cachedWdtPseudoUrlWeatherData.getLastUpdate().getTime()) >= REFRESH_WEATHER_DATA_PERIOD)) {
            downloader.fetchWDTWeatherData(getLocation(url), proxyListener);
        } else if ( // fetch default DisplayBlock data
                !forceRefresh && 
                cachedWdtWeatherData != null && 
                (new Date().getTime() - cachedWdtWeatherData.getLastUpdate().getTime()) < REFRESH_WEATHER_DATA_PERIOD &&
                !VerveApplication.getInstance().isWeatherRefreshNeeded()
                ) {
            // report finish
            if (listener != null) {
                listener.onWeatherDataReady();
            }
        } else {
            downloader.fetchWDTWeatherData(getLocation(url), proxyListener);
        }
    }
    
    private WDTLocation getLocation(String url) {
        WDTLocation location = null;
        boolean isPseudo = false;
        String destProperty = null;
        if (!TextUtils.isEmpty(url)){
            // Html.fromHtml turns entities into characters, so "&amp;" in the stored url becomes
            // "&" before the dest parameter is parsed.
            url = Html.fromHtml(url).toString();
            isPseudo = true;
            destProperty = Uri.parse(url).getQueryParameter(DEST_KEY);
        } else {                
            destProperty = locationTypeHandler.getLocationType();
        }
        
        // A missing or empty dest means "current". Values are lower-cased, so "LOCK" selects the
        // lock case.
        if (!TextUtils.isEmpty(destProperty)) {
            destProperty = destProperty.toLowerCase();
        } else {
            destProperty = "current";
        }
        switch (destProperty) {
            // Unknown dest values share this branch. A saved selection with coordinates wins;
            // otherwise the last device location is used and tagged as GPS; otherwise the
            // configured default.
            case "current":
            default:
                if (isPseudo) {
                    location = SettingsManager.getInstance().getWDTSelectedPseudoLocation();
                    if (location != null && location.getLocationCoordinates() != null) {
                        // break leaves the switch and keeps the saved selection.
                        break;
                    }
                } else {
                    location = SettingsManager.getInstance().getWDTSelectedLocation();                    
                    if (location != null && location.getLocationCoordinates() != null) {
                        break;
                    }                
                }
                
                // if user hasn't manually selected location before, we'll try to locate device
                Location curLocation = VerveApplication.getInstance().getLastLocation();
                if (curLocation != null) {
                    location = new WDTLocation(createCity(curLocation.getLatitude(), 
                            curLocation.getLongitude()), WDTLocationManagerFragment.ViewType.LOCATION_GPS);
                } else {
                    // no last known device location available
                    location = getDefaultConfig(isPseudo, url);
                }           
                break;
            // Ignores any saved selection and device location.
            case "lock":
                // This location cannot be changed by the user
                location = getDefaultConfig(isPseudo, url);
                break;
            // Uses the saved selection when it has coordinates, else the configured default.
            // Unlike current, the device location is not tried.
            case "priority":
                if (isPseudo) {
                    location = SettingsManager.getInstance().getWDTSelectedPseudoLocation();                    
                    if (location == null || location.getLocationCoordinates() == null) {
                        // fall back to the configured location
                        location = getDefaultConfig(isPseudo, url);
                        break;
                    }
                } else {
                    location = SettingsManager.getInstance().getWDTSelectedLocation();
                    if (location == null || location.getLocationCoordinates() == null) {
                        location = getDefaultConfig(isPseudo, url);
                        break;
                    }
                }                 
                break;
        }
        return location;
    }
    
    private WDTLocation getDefaultConfig(boolean isPseudo, String url) {
        WDTLocation location = null;
        double lat = 0;
        double lng = 0;
        // A missing parameter makes parseDouble throw NullPointerException, and bad text throws
        // NumberFormatException. Either gives a city at 0, 0. For example,
        // "latitude=40.5&longitude=-74.2" gives 40.5 and -74.2, while dropping longitude gives 0,
        // 0.
        try {
            if (isPseudo) {
                lat = Double.parseDouble(Uri.parse(url).getQueryParameter(LATITUDE_KEY));
                lng = Double.parseDouble(Uri.parse(url).getQueryParameter(LONGITUDE_KEY));
            } else {                
                lat = Double.parseDouble(Uri.parse(VerveApplication.getInstance().getCAPI().getWDTForecastBlock().getXmlUrl()).getQueryParameter(LATITUDE_KEY));
                lng = Double.parseDouble(Uri.parse(VerveApplication.getInstance().getCAPI().getWDTForecastBlock().getXmlUrl()).getQueryParameter(LONGITUDE_KEY));
            }
            // Built without a view type, unlike the GPS location in getLocation.
            location = new WDTLocation(createCity(lat, lng));
        } catch (NumberFormatException | NullPointerException e) {
            location = new WDTLocation(createCity(0, 0));
        }
        return location;
    }
    
    private WDTForecastCity createCity(double lat, double lng) {
        WDTForecastCity city = new WDTForecastCity();
        city.setLatLng(lat, lng);
        return city;
    }

    public Stack<DisplayBlock> getWsiForecastParentBlockStack() {
        if (wsiForecastParentBlockStack == null) {
            wsiForecastParentBlockStack = new Stack<DisplayBlock>();
        }
        return wsiForecastParentBlockStack;
    }

    public DisplayBlock getWsiForecastBlock() {
        return wsiForecastBlock;
    }

    public DisplayBlock getWsiRadarBlock() {
        return wsiRadarBlock;
    }

    public DisplayBlock getWsiTrafficBlock() {
        return wsiTrafficBlock;
    }

    public WsiForecast getCachedWsiWeatherData() {
        return cachedWsiWeatherData != null ? (WsiForecast) cachedWsiWeatherData.getData() : null;
    }

    public void loadWsiWeatherData(final boolean forceRefresh, final WeatherDataListener listener) {
        // we can't handle more calls on this method, we need wait until operation is in progress
        if  (isWsiWeatherInProgress) {
            Logger.logDebug("loadWsiWeatherData already in progress!");

        } else {
            if (wsiForecastBlock == null && listener != null) {
                listener.onWeatherDataFailed(new IllegalStateException("wsiForecastBlock is null"));
            }

            // Besides force, a missing cache and a 1,800,000 ms age, an application-wide refresh
            // request also triggers a load.
            if (forceRefresh ||
                    cachedWsiWeatherData == null ||
                    (new Date().getTime() - cachedWsiWeatherData.getLastUpdate().getTime()) >= REFRESH_WEATHER_DATA_PERIOD ||
                    VerveApplication.getInstance().isWeatherRefreshNeeded()) {

                isWsiWeatherInProgress = true;
                final WsiForecastLoader loader = new WsiForecastLoader();
                WsiForecastLoadListener proxyListener = new WsiForecastLoadListener() {
                    @Override
                    public void retrievedCities(List<WsiForecastCity> cities) {
                        // Loading has two steps. A city search returns here; the first city is
                        // saved as the last city, and its forecast is loaded with this same
                        // listener. An empty result is sent to failed.
                        if (cities != null && cities.size() > 0) {
                            WsiForecastCity c = cities.get(0);

                            // keep city for optimized data loading
                            SettingsManager.getInstance().setWsiWeatherLastCity(c, true);

                            // load forecast
                            loader.loadForecast(c.getCityId(), this);

                        } else {
                            failed(new IllegalStateException("unknown weather location"));
                        }
                    }

                    @Override
                    public void finished(WsiForecast forecast) {

                        // keep data
                        cachedWsiWeatherData = new WeatherData(new Date(), forecast);
                        isWsiWeatherInProgress = false;

                        // report finish
                        if (listener != null) {
                            listener.onWeatherDataReady();
                        }
                    }

                    @Override
                    public void failed(Exception ex) {
                        // A forced refresh that fails discards the cache; otherwise stale data
                        // stays available.
                        if (forceRefresh) {
                            // reset if failed and forced
                            cachedWsiWeatherData = null;
                        }
                        isWsiWeatherInProgress = false;

                        // report finish
                        if (listener != null) {
                            listener.onWeatherDataFailed(ex);
                        }
                    }
                };

                // load WSI data using previously used city
                Location loc = VerveApplication.getInstance().getLastLocation();
                WsiForecastCity city = SettingsManager.getInstance().getWsiWeatherLastCity();
                boolean locationFallback = SettingsManager.getInstance().isWsiWeatherLocationFallback();

                // A saved city is used unless the fallback flag is set and a device location
                // exists. So city C with no fallback loads C directly, while C with fallback and
                // location L searches by L.
                if (city != null && (!locationFallback || loc == null)) {
                    // find forecast using city ID
                    loader.loadForecast(city.getCityId(), proxyListener);
                } else if (loc != null) {
                    // load City ID based on coordinates
                    loader.searchCities(loc, proxyListener);
                    // Clearing the flag after a coordinate search lets the next load reuse the
                    // city saved in retrievedCities.
                    SettingsManager.getInstance().setWsiWeatherLocationFallback(false);
                } else if (wsiForecastBlock != null) {
                    // load City ID based on zip code in settings (wsiForecastBlock xmlUrl)
                    String zip = Uri.parse(wsiForecastBlock.getXmlUrl()).getQueryParameter("loc");
                    loader.searchCities(zip, proxyListener);
                    SettingsManager.getInstance().setWsiWeatherLocationFallback(true);
                }

            } else if (listener != null) {
                listener.onWeatherDataReady();
            }
        }
    }

    public void initActiveGeoFencing() {
        // Pushes the current geofence and beacon switches to InvokeHelper, then sends a
        // reinit_adv_attribution notice to the support service.
        boolean isgeofenceenabled = VerveUtils.isGeofenceEnabled();
        boolean isibeaconenabled = VerveUtils.isIBeaconEnabled();

        Context cont = VerveApplication.getInstance().getApplicationContext();
        InvokeHelper.setGeofenceEnabled(cont, isgeofenceenabled);
        InvokeHelper.setIBeaconEnabled(cont, isibeaconenabled);
        InvokeHelper.notifySupportService(cont, "reinit_adv_attribution");
    }

    // Ad control

    public void initSplashAd() {
        // process values set for this device from CPROV system
        UserPreferences prefs_user = api.getUserPreferences();
        // Reads the client's preferences directly rather than through getUserPreferences. When
        // they are null, the current values are kept.
        if (prefs_user != null) {
            // check old non-standard responses from CPROV and fix values for splash ad
            splashad_active = VerveUtils.isSplashAdEnabledCPROV(prefs_user);

            // adjusting timeout value. It must be not less than 3000 ms
            splashad_timeout = prefs_user.getInt("splashad_timeout", 3000);
            // The timeout has a floor of 3000 ms, so a stored 1500 becomes 3000. Duration and
            // interval fall back to 4000 and 900,000 ms only when zero or negative.
            if (splashad_timeout < 3000) {
                splashad_timeout = 3000;
            }

            // default_value = 4000;
            splashad_duration = prefs_user.getInt("splashad_duration", 4000);
            if (splashad_duration <= 0) {
                splashad_duration = 4000;
            }
            // default_value = 15 * 60 * 1000 milliseconds;
            splashad_interval = prefs_user.getInt("splashad_interval", 15 * 60 * 1000);
            if (splashad_interval <= 0) {
                splashad_interval = 15 * 60 * 1000;
            }
        }
    }
    public boolean isSplashAdActive() {
        return splashad_active;
    }
    public int getSplashAdTimeout() {
        return splashad_timeout;
    }
    public int getSplashAdDuration() {
        return splashad_duration;
    }
    public int getSplashAdInterval() {
        return splashad_interval;
    }

    public void initInterstitialAd() {
        // Drops the reference to any pending interstitial without destroying it and clears the
        // request time, so the next showInterstitialAd starts fresh.
        interstitialAd = null;
        interstitial_request_time = 0;

        // process values set for this device from CPROV system
        UserPreferences prefs_user = api.getUserPreferences();
        if (prefs_user != null) {
            // check old non-standard responses from CPROV and fix values for normal interstitial ad
            interstitial_active = VerveUtils.isInterstitialAdEnabledCPROV(prefs_user);

            // adjust value if it is too low
            interstitial_timeout = prefs_user.getInt("interstitial_timeout", 3000);
            if (interstitial_timeout < 3000) {
                interstitial_timeout = 3000;
            }

            // default_value = 5;
            interstitial_frequency = prefs_user.getInt("interstitial_frequency", 5);
            // Only negative frequencies are replaced, so 0 is allowed. The trigger is count >
            // frequency, so 0 fires on every change and 5 fires on the sixth.
            if (interstitial_frequency < 0) {
                interstitial_frequency = 5;
            }
            // default_value = 60 * 1000 milliseconds;
            interstitial_interval = prefs_user.getInt("interstitial_interval", 60 * 1000);
            if (interstitial_interval <= 0) {
                interstitial_interval = 60 * 1000;
            }

            // default_value = true but ignore it if normal ad is disabled
            gallery_interstitial_active = VerveUtils.isGalleryInterstitialEnabledCPROV(prefs_user);
            // The gallery interstitial stays on only while the normal interstitial is on.
            gallery_interstitial_active = gallery_interstitial_active & interstitial_active;

            // default_value = 7;
            gallery_interstitial_frequency = prefs_user.getInt("gallery_interstitial_frequency", 7);
            if (gallery_interstitial_frequency < 0) {
                gallery_interstitial_frequency = 7;
            }
        }
    }
    public void reportContentChanged(DisplayBlock block, final Activity activity) {
        // count content changes
        count_content_changed ++;

        // show interstitial ad if enabled, only in content mode and if number of changes reached the allowed limit
        if (interstitial_active) {
            if (count_content_changed > interstitial_frequency) {
                showInterstitialAd(block, activity);
            }
        }
    }

    public void reportMediaChanged(DisplayBlock block, final Activity activity) {
        // count media changes
        count_media_changed ++;

        // show interstitial ad if enabled, only in gallery mode and if number of changes reached the allowed limit
        if (gallery_interstitial_active) {
            if (count_media_changed > gallery_interstitial_frequency) {
                showInterstitialAd(block, activity);
            }
        }
    }

    private void showInterstitialAd(final DisplayBlock block, final Activity activity) {
        long time_interval;
        // Without a block, nothing is requested and the counters keep rising.
        if (block == null) {
            // display block is unknown - cancel request for new ad.
            Logger.logDebug("Request for new interstitial ad canceled. Display block is unknown.");

        } else {
            // show interstitial only after the configured interval since the last interstitial ad was shown

            time_interval = new Date().getTime() - SettingsManager.getInstance().getInterstitialAdLast();
            // The gap is measured from the last time an ad was actually shown. With an interval of
            // 60,000 ms, an ad shown 45,000 ms ago cancels this request.
            if (time_interval > interstitial_interval) {

                if (interstitialAd != null) {
                    // check if old interstitial ad is still valid
                    // we cancel request if creating it took longer than interstitial timeout * number of ads in chain used in the mediation

                    long time_wait = new Date().getTime() - interstitial_request_time;
                    // With a 3000 ms timeout and a chain of three ads, a pending request older
                    // than 9000 ms is destroyed and replaced.
                    long time_timeout = interstitial_timeout * interstitialAd.getChainLength();
                    if (time_wait > time_timeout) {
                        interstitialAd.destroy();
                        interstitialAd = null;
                        Logger.logDebug("Request for old interstitial ad canceled. We waited too long!");
                    }
                }

                // Starting a request resets both counters, whether or not an ad ends up being
                // shown.
                if (interstitialAd == null) {
                    // reset counters
                    interstitialAd = new MediationInterstitialAd();
                    count_content_changed = 0;
                    count_media_changed = 0;

                    // remember time of ad request to make sure we can request new one immediately if necessary
                    interstitial_request_time = new Date().getTime();
                    interstitialAd.loadInterstitialAd(activity, block, new MediationInterstitialAdListener() {
                        @Override
                        public void onAdFailed() {
                            Logger.logWarning("Loading interstitial ad failed.");
                            // Clearing the reference lets the next qualifying change request
                            // again.
                            interstitialAd = null;
                        }

                        @Override
                        public void onAdFailed(Map<String, String> adTrackParams) {
                            onAdFailed();
                        }

                        @Override
                        public void onAdReady(MediationInterstitialAdAdapter interstitial) {
                            // The reference may already be null if a later call timed out and
                            // destroyed this request, or if initInterstitialAd ran; the ready ad
                            // is then ignored.
                            if (interstitialAd != null) {

                                long time_wait = new Date().getTime() - interstitial_request_time;
                                long time_timeout = interstitial_timeout * interstitialAd.getChainLength();

                                // ignore loaded ad if it came too late or the activity is not in the foreground anymore
                                if (time_wait < time_timeout && activity != null && !activity.isFinishing() &&
                                        (activity.hashCode() == VerveApplication.getInstance().getLastActivityInForegroundHash()) &&
                                        VerveApplication.getInstance().isInForeground() && !VerveApplication.getInstance().isPausedForSplashAd()) {
                                    // Shown only within the timeout, while the requesting activity
                                    // is not finishing and is still the last one in the
                                    // foreground, the app is in the foreground and no splash ad
                                    // has paused it.
                                    Logger.logDebug("Interstitial ad loaded and ready for display.");
                                    try {
                                        // The pause flag is set before showing. The last-shown
                                        // time is stored only if showing does not throw, so a
                                        // failed show does not hold off the next ad.
                                        VerveApplication.getInstance().setPausedForInterstitialAd(true);
                                        interstitial.showInterstitialAd();
                                        SettingsManager.getInstance().setInterstitialAdLast(new Date().getTime());
                                    } catch (Exception ex) {
                                        Logger.logWarning("Displaying interstitial ad failed.", ex);
                                        interstitialAd.destroy();
                                    }
                                } else {
                                    Logger.logDebug("Interstitial ad loaded and ready for display - too late!");
                                    interstitialAd.destroy();
                                }
                                // Cleared after every ready callback, shown or not, so a new
                                // request can start.
                                interstitialAd = null;
                            }
                        }
                    });

                    Logger.logDebug("Request for new interstitial ad.");

                } else {
                    Logger.logDebug("Request for new interstitial ad canceled. Request already in progress.");
                }

            } else {
                Logger.logDebug("Request for new interstitial ad canceled. It was shown " + time_interval + "ms ago.");
            }
        }
    }
    
    // Register pageview handlers which are defined only in the app configuration.
    public void initPageviewHandlers(Configuration config) {
        // Each handler is initialised with the application and the client before it is added. A
        // second call appends the handlers again, and they then receive each report twice.
        for (PageviewHandler handler : config.getPageviewHandlers()) {
            handler.init(VerveApplication.getInstance(), api);
            pageviewHandlers.add(handler);
        }
    }
    
    public void reportCustomPageview(String customUrl, Integer pageDisplayBlockId, Integer pageContentId) {
        // All report methods below forward their arguments unchanged to every registered handler
        // in registration order; with no handlers they do nothing.
        for(PageviewHandler handler : pageviewHandlers) {
            handler.reportCustomPageview(customUrl, pageDisplayBlockId, pageContentId);
        }
    }

    public void reportPageView(DisplayBlock displayBlock, ContentItem item, boolean onSwipe,
            DisplayBlock visibleBrakingBlock, SettingsManager.CategoryLayoutMode categorylayout) {
        for(PageviewHandler handler : pageviewHandlers) {
            handler.reportPageview(displayBlock, item, onSwipe, visibleBrakingBlock, categorylayout);
        }
    }

    public void reportMediaThumbsView(DisplayBlock db, ContentItem item) {
        for(PageviewHandler handler : pageviewHandlers) {
            handler.reportMediaThumbsView(db, item);
        }
    }

    public void reportMediaView(DisplayBlock displayBlock, ContentItem item, MediaItem mItem,
            boolean onSwipeToMedia, int swipeToPosition, boolean onSwipe) {
        for (PageviewHandler handler : pageviewHandlers) {
            handler.reportMediaView(displayBlock, item, mItem, onSwipeToMedia, swipeToPosition, onSwipe);
        }
    }

    public void reportVideoPlay(String videoUrl, DisplayBlock displayBlock, ContentItem item, MediaItem mItem,
            boolean onSwipeToMedia, int swipeToPosition, PageviewHandler.VideoAction action) {
        for (PageviewHandler handler : pageviewHandlers) {
            handler.reportVideoPlay(videoUrl, displayBlock, item, mItem, onSwipeToMedia, swipeToPosition, action);
        }
    }

    public void reportSharing(final DisplayBlock displayBlock, ContentItem item, String shareType) {
        for(PageviewHandler handler : pageviewHandlers) {
            handler.reportShare(displayBlock, item, shareType);
        }
    }

    public void reportCommenting(DisplayBlock displayBlock, ContentItem item) {
        for(PageviewHandler handler : pageviewHandlers) {
            handler.reportComment(displayBlock, item);
        }
    }

    public void reportSavingStory(DisplayBlock displayBlock, ContentItem item) {
        for(PageviewHandler handler : pageviewHandlers) {
            handler.reportSaveStory(displayBlock, item);
        }
    }

    public void reportSavingVideo(DisplayBlock displayBlock, ContentItem item, int swipeToPosition) {
        for(PageviewHandler handler : pageviewHandlers) {
            handler.reportSaveVideo(displayBlock, item, swipeToPosition);
        }
    }

    public void reportSavingPhoto(DisplayBlock displayBlock, ContentItem item, MediaItem mItem,
            int swipeToPosition) {
        for(PageviewHandler handler : pageviewHandlers) {
            handler.reportSavePhoto(displayBlock, item, mItem, swipeToPosition);
        }
    }

    public void reportStaticLinking(DisplayBlock displayBlock, ContentItem item, String url,
            DisplayBlock visibleBrakingBlock) {
        for (PageviewHandler handler : pageviewHandlers) {
            handler.reportStaticLink(displayBlock, item, url, visibleBrakingBlock);
        }
    }

    public void reportTappingBreakingNewsBar(DisplayBlock displayBlock, ContentItem item) {
        for(PageviewHandler handler : pageviewHandlers) {
            handler.reportTappingBreakingNewsBar(displayBlock, item);
        }
    }

    public void reportTappingPushNotification() {
        for(PageviewHandler handler : pageviewHandlers) {
            handler.reportTappingPushNotification();
        }
    }

    public void reportSplashAdRequest() {
        for(PageviewHandler handler : pageviewHandlers) {
            handler.reportSplashAdRequest();
        }
    }

    public void reportInterstitialAdRequest(boolean onSwipe) {
        for(PageviewHandler handler : pageviewHandlers) {
            handler.reportInterstitialAdRequest(onSwipe);
        }
    }

    public void reportMenuOpen() {
        for(PageviewHandler handler : pageviewHandlers) {
            handler.reportMenuOpen();
        }
    }

    public void reportLiveStreamingTapped() {
        for(PageviewHandler handler : pageviewHandlers) {
            handler.reportLiveStreamingTapped();
        }
    }

    public void reportWeatherIconTapped() {
        for(PageviewHandler handler : pageviewHandlers) {
            handler.reportWeatherIconTapped();
        }
    }

    public void reportLocationDialog(PageviewHandler.AllowLocationAction action) {
        for(PageviewHandler handler : pageviewHandlers) {
            handler.reportAllowLocationDialog(action);
        }
    }

    public void reportRateAppAction(PageviewHandler.RateAppAction action) {
        for(PageviewHandler handler : pageviewHandlers) {
            handler.reportRateApp(action);
        }
    }

    /**
     * Flushing goes to the client directly, not to the handlers.
     */
    public void flushPageviews() {
        Logger.logDebug("Flushing page reports");
        api.flushPageviews();
    }

    public void resetPageViewHandlers() {
        // Resets each handler but keeps the list, so they stay registered.
        for (PageviewHandler handler : pageviewHandlers) {
            handler.reset();
        }
    }

    // Register video play handlers which are defined only in the app configuration.
    public void initVideoPlayHandlers(Configuration config) {
        // Same pattern as initPageviewHandlers; handlers are initialised with the client alone.
        for (VideoPlayHandler handler : config.getVideoPlayHandlers()) {
            handler.init(api);
            videoPlayHandlers.add(handler);
        }
    }

    public void reportOnActivityCreate(VideoPlayerReportingActivity videoPlayActivity) {
        // The video methods below forward to every video play handler in registration order.
        for(VideoPlayHandler handler : videoPlayHandlers) {
            handler.reportOnActivityCreate(videoPlayActivity);
        }
    }

    public void reportOnActivityResume(VideoPlayerReportingActivity videoPlayActivity) {
        for(VideoPlayHandler handler : videoPlayHandlers) {
            handler.reportOnActivityResume(videoPlayActivity);
        }
    }

    public void reportOnActivityPause(VideoPlayerReportingActivity videoPlayActivity) {
        for(VideoPlayHandler handler : videoPlayHandlers) {
            handler.reportOnActivityPause(videoPlayActivity);
        }
    }

    public void reportOnActivityDestroy(VideoPlayerReportingActivity videoPlayActivity) {
        for(VideoPlayHandler handler : videoPlayHandlers) {
            handler.reportOnActivityDestroy(videoPlayActivity);
        }
    }

    public void reportOnVideoPlay() {
        for(VideoPlayHandler handler : videoPlayHandlers) {
            handler.reportOnVideoPlay();
        }
    }

    public void reportOnVideoResume(boolean isResumeBuffering) {
        for(VideoPlayHandler handler : videoPlayHandlers) {
            handler.reportOnVideoResume(isResumeBuffering);
        }
    }

    public void reportOnVideoPause() {
        for(VideoPlayHandler handler : videoPlayHandlers) {
            handler.reportOnVideoPause();
        }
    }

    public void reportOnVideoPlayEnd() {
        for(VideoPlayHandler handler : videoPlayHandlers) {
            handler.reportOnVideoPlayEnd();
        }
    }

    public void reportOnVideoError(String error) {
        for(VideoPlayHandler handler : videoPlayHandlers) {
            handler.reportOnVideoError(error);
        }
    }

    public void reportOnBufferingStart() {
        for(VideoPlayHandler handler : videoPlayHandlers) {
            handler.reportOnBufferingStart();
        }
    }

    public void reportOnBufferingEnd() {
        for(VideoPlayHandler handler : videoPlayHandlers) {
            handler.reportOnBufferingEnd();
        }
    }

    public void reportOnSeekStart(int currentTimeMillis) {
        for(VideoPlayHandler handler : videoPlayHandlers) {
            handler.reportOnSeekStart(currentTimeMillis);
        }
    }

    public void reportOnSeekEnd(int currentTimeMillis) {
        for(VideoPlayHandler handler : videoPlayHandlers) {
            handler.reportOnSeekEnd(currentTimeMillis);
        }
    }
    
    /**
     * Check if Live streams are available
     * @return true if a live streaming block exists
     */
    public boolean isLiveStreamAvailable() {
        // Depends on the block found in the hierarchy, not on whether an item has been loaded.
        return (liveStreamingBlock != null);
    }
    
    /**
     * Get LiveStreamingItem retrieved from server
     * @return live streaming item or null
     */
    public LiveStreamingItem getLiveStreamingItem() {
        return liveStreamingItem;
    }

    public void setPartnerKeywordForConfiguration() {
        // The keyword is parsed from the ad API base url and set only when the ad SDK instance
        // exists and the result is not empty. Geofencing is reinitialised in every case.
        VerveAdSDK sdk = VerveAdSDK.instance();
        if (sdk != null) {
            String partnerKeyword = VerveUtils.parsePartnerKeyword(getAdApi().getBaseAdUrl());
            if (!TextUtils.isEmpty(partnerKeyword)) {
                InvokeHelper.setPartnerKeyword(partnerKeyword);
            }
        }
        initActiveGeoFencing();
    }
}
