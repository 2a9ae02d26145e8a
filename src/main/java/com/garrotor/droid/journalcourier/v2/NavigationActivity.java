package com.garrotor.droid.journalcourier.v2;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SlidingPaneLayout;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrotor.capi.CapiStatusListener;
import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.capi.HierarchyListener;
import com.garrotor.capi.Locale;
import com.garrotor.capi.PartnerModules;
import com.garrotor.capi.SearchListener;
import com.garrotor.capi.SearchRequest;
import com.garrotor.capi.SearchResponse;
import com.garrotor.capi.UserPreferences;
import com.garrotor.capi.VerveError;
import com.garrotor.droid.journalcourier.Configuration;
import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.ads.MediationAdView;
import com.garrotor.droid.journalcourier.animation.AnimRelativeLayout;
import com.garrotor.droid.journalcourier.common.BreakingNewsHandler;
import com.garrotor.droid.journalcourier.common.EventLogger;
import com.garrotor.droid.journalcourier.common.Logger;
import com.garrotor.droid.journalcourier.managers.SettingsManager;
import com.garrotor.droid.journalcourier.pushnotifications.VervePushUtils;
import com.garrotor.droid.journalcourier.v2.accuweather.AccuWeatherFragment;
import com.garrotor.droid.journalcourier.v2.adpreview.AdPreviewParametersActivity;
import com.garrotor.droid.journalcourier.v2.diagnostics.EventLoggerActivity;
import com.garrotor.droid.journalcourier.v2.flexibleui.FlexibleUiHandler;
import com.garrotor.droid.journalcourier.v2.flexibleui.PatternNewsFragment;
import com.garrotor.droid.journalcourier.v2.flexibleui.cssviews.CssImageButton;
import com.garrotor.droid.journalcourier.v2.flexibleui.diagnostics.CSSDiagnosticsActivity;
import com.garrotor.droid.journalcourier.v2.fragments.MenuFragment;
import com.garrotor.droid.journalcourier.v2.fragments.NewsFragment;
import com.garrotor.droid.journalcourier.v2.fragments.NewsListFragment;
import com.garrotor.droid.journalcourier.v2.fragments.NewsPhotoCentricFragment;
import com.garrotor.droid.journalcourier.v2.fragments.NewsSummariesFragment;
import com.garrotor.droid.journalcourier.v2.fragments.StaticLinkFragment;
import com.garrotor.droid.journalcourier.v2.fragments.SubmitStoryFragment;
import com.garrotor.droid.journalcourier.v2.fragments.VerveFragment;
import com.garrotor.droid.journalcourier.v2.paywall.PaywallUtils;
import com.garrotor.droid.journalcourier.v2.qapreview.QAPreviewActivity;
import com.garrotor.droid.journalcourier.v2.rateapp.RateApp;
import com.garrotor.droid.journalcourier.v2.videoplayer.VideoPlayerParams;
import com.garrotor.droid.journalcourier.v2.wdt.fragments.WDTForecastFragment;
import com.garrotor.droid.journalcourier.v2.weather.VerveWeatherFragment;
import com.garrotor.droid.journalcourier.v2.weather.WeatherIconView;
import com.garrotor.droid.journalcourier.v2.wsiweather.WsiForecastFragment;
import com.garrotor.droid.journalcourier.v2.wsiweather.WsiRadarFragment;
import com.garrotor.droid.journalcourier.v2.wsiweather.WsiRadarParameters;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

/**
 * Navigation activity with the slide menu and the content fragment
 */
public class NavigationActivity extends VerveFragmentActivity implements CapiStatusListener, SlidingPaneLayout.PanelSlideListener {
    /**
     * Tags under which the content and menu fragments are added; onVCreate finds existing
     * fragments by tag after recreation, and replaceContentFragment treats TAG_CONTENT_FRAGMENT as
     * the tag that never blocks a replacement.
     */
    public static final String TAG_CONTENT_FRAGMENT = "content";
    public static final String TAG_MENU_FRAGMENT = "menu";
    /**
     * Extras read in onVCreate and forwarded by showSplashScreenAndReRegister; onVCreate removes
     * the boolean one after use, so a recreated activity does not start the same video again.
     */
    public static final String INTENT_VIDEO_URL = "NavigationActivity.videoUrl";
    public static final String INTENT_PLAY_VIDEO_FROM_PUSH_NOTIFICATION = "NavigationActivity.playVideoFromPushNotification";
    /**
     * The value carries another class's prefix; createIntent, showSplashScreenAndReRegister and
     * onVCreate all use this constant, so a change to it reaches all three.
     */
    public static final String INTENT_RICH_PUSH_MESSAGE_ID = "NotificationRoutingActivity.RichPushMessageId";

    /**
     * Saved-state keys written in onVSaveInstanceState and read back in onVCreate and
     * showSplashScreenAndReRegister.
     */
    private static final String SAVED_CONTENT_KEY = "saved_state_fragment_key";
    private static final String SAVED_MENU_SEARCH_SHOWN_KEY = "searchMenuShown";
    private static final String SAVED_MENU_SLIDE_SHOWN_KEY = "slideMenuShown";
    /**
     * Intent extras for restoring the menu position; onVCreate applies them only when both ids are
     * greater than zero.
     */
    private static final String RECOVER_ACTIVE_BLOCK_ID_KEY = "recoverActiveBlockId";
    private static final String RECOVER_SELECTED_BLOCK_ID_KEY = "recoverSelectedBlockId";
    private static final String SAVED_MENU_ACTIVE_BLOCK_KEY = "menuActiveBlockId";
    private static final String SAVED_MENU_SELECTED_BLOCK_KEY = "menuSelectedBlockId";
    private static final String OPEN_RICH_PUSH_NOTIFICATION = "NavigationActivity.OpenRichPushNotification";
    /**
     * Each of the three forecast fragment kinds gets its own tag so replaceContentFragment can
     * tell that the same kind is already showing and skip the swap.
     */
    private static final String TAG_ACCU_FRAGMENT = "TAG_ACCU_FRAGMENT";
    private static final String TAG_WSI_FRAGMENT = "WSI_FORECAST";
    private static final String TAG_WDT_FRAGMENT = "TAG_WDT_FRAGMENT";
    /**
     * Extra that carries the selected tab of the tabbed forecast fragment across the restart made
     * after a hierarchy update.
     */
    private static final String WDT_TAB_SAVED_STATE = "WDTTabSavedState";
    private static final long RUN_BLUE_KAI_PERIOD = 3 * 24 * 60 * 60 * 1000; //milliseconds in 3 days

    /**
     * Request code for the settings screen, matched in onVActivityResult together with the result
     * codes from SettingsActivity.
     */
    private static final int CODE_SHOW_SETTINGS = 1310;

    // auto refresh breaking news bar setting
    private static final long DEFAULT_AUTO_REFRESH_BREAKING_NEWS_SECS = 5 * 60; // 5 minutes

    /**
     * Broadcast action that triggers an immediate breaking news bar refresh; the receiver listens
     * only between onVResume and onVPause.
     */
    public static final String ACTION_REFRESH_BREAKING_NEWS_BAR = NavigationActivity.class.getName() + ".REFRESH_BREAKING_NEWS_BAR";

    /**
     * Root of the menu tree, read once in onVCreate; it may be null, and getMenuActiveBlock,
     * getMenuSelectedBlock and getMenuList each handle that case.
     */
    private DisplayBlock menuHierarchy;
    /**
     * Current active and selected menu blocks; when null, their getters fall back to the root and
     * to the first leaf block.
     */
    private DisplayBlock menuActiveBlock;
    private DisplayBlock menuSelectedBlock;
    /**
     * Ancestors of the active and selected blocks, root first and without the block itself; the
     * searches set them to null, and the getters turn null into a new empty stack.
     */
    private Stack<DisplayBlock> menuActiveParentBlockStack;
    private Stack<DisplayBlock> menuSelectedParentBlockStack;
    /**
     * Leaf blocks in depth-first order, built on the first call to getMenuList and reused after
     * that.
     */
    private List<DisplayBlock> menuList;

    /**
     * Fragment this class last placed in R.id.news_placeholder; the refresh methods choose their
     * behaviour from its runtime type.
     */
    private VerveFragment contentFragment;
    private MenuFragment menuFragment;
    private SlideMenuHelper slideMenuHelper;
    private View linkButtonsContainer;

    private TextView textLeft;
    private WeatherIconView weatherIcon;
    private AnimRelativeLayout topBar;
    private EditText searchText;
    private ImageButton closeSearch;
    /**
     * True while the top bar shows the search view; it changes only when the AnimRelativeLayout
     * reports that the switch took place.
     */
    private boolean searchMenuShown;
    /**
     * Set by invalidateContentFragment; onPanelClosed then replaces the content once and clears
     * the flag.
     */
    private boolean contentFragmentInvalidated;
    private MediationAdView adView;
    /**
     * Set in onVPause and cleared in onVResume; late local search results and hierarchy updates
     * check it before touching the screen.
     */
    private boolean isPaused = false;
    private AlertDialog pushNotificationsDialog;
    private EventLogger eventLogger;
    private BreakingNewsHandler breakingNewsHandler;
    /**
     * True when the activity was started with a rich push message id, and kept across recreation
     * through the saved state.
     */
    private boolean openRichPushNotification;
    /**
     * Tag for the content fragment; createContentFragment sets it as a side effect, and onVCreate
     * may first restore it from the saved state for the fragment lookup.
     */
    private String TAG_FRAGMENT = "";
    private WebView blueKaiWebView;
    /**
     * isRefreshingHierarchy stops a second hierarchy fetch while one is running;
     * isHierarchyRefreshNeeded records an update that arrived while paused so onVResume can run
     * it.
     */
    private boolean isRefreshingHierarchy = false;
    private boolean isHierarchyRefreshNeeded = false;
    /**
     * Latest offset reported by the breaking news handler, kept so each new content fragment can
     * start with it.
     */
    private int scrollableOffset = 0;

    // Handler for the periodic breaking news bar refresh
    private Handler autoRefreshBNBHandler = new Handler();
    /**
     * Non-null while the timed bar refresh cycle is running; enableAutoRefreshBreakingNewsBar
     * checks it so a second cycle is not started.
     */
    private Runnable autoRefreshBNBRunnable;
    // Refreshes the breaking news bar on broadcast
    private BroadcastReceiver refreshBreakingNewsBarReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.logDebug("Broadcast received - refresh breaking news bar!");
            refreshBreakingNewsBar();
        }
    };

    /**
     * Called by the menu's search action: it opens the search bar, toggles the slide menu, then
     * focuses the text field and asks for the soft keyboard.
     */
    private MenuFragment.SearchCallback searchCallback = new MenuFragment.SearchCallback() {

        @Override
        public void onSearch() {
            openSearch();
            slideMenuHelper.toggle();

            if (searchText != null) {
                // Posted to the view's message queue, so the focus and keyboard request run after
                // the current event has been handled.
                searchText.post(new Runnable() {

                    @Override
                    public void run() {
                        searchText.requestFocus();
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(searchText, InputMethodManager.SHOW_IMPLICIT);
                    }
                });
            }
        }
    };

    /**
     * While true, getContentFragmentDisplayBlock returns the live streaming block;
     * showLiveStreamingStaticLink sets it and replaceContentFragment clears it.
     */
    private boolean isShowingLiveStreamingDisplayBlock;

    /**
     * Creates intent that navigates to the block with the specified name
     *
     * @param navigateToBlockName name of the block that will be automatically browsed to
     * @param richPushMessageId   an ID of rich push message.This field can be null.
     * @param context             the context
     * @return a newly created intent
     */
    public static Intent createIntent(String navigateToBlockName, String richPushMessageId, Context context) {
        // The block name key is a literal that onVCreate and showSplashScreenAndReRegister also
        // use. The rich push id is added only when it is non-null and non-empty, which matches the
        // isEmpty check in onVCreate.
        Intent intent = new Intent(context, NavigationActivity.class);
        intent.putExtra("NotificationRoutingActivity.NavigationBlockName", navigateToBlockName);
        if (!TextUtils.isEmpty(richPushMessageId))
            intent.putExtra(INTENT_RICH_PUSH_MESSAGE_ID, richPushMessageId);
        return intent;
    }

    /**
     * Creates an intent to restore the active and selected menu blocks
     *
     * @param activeBlockId   id of the block to set as active
     * @param selectedBlockId id of the block to set as selected
     * @param context         the context
     * @return a newly created intent
     */
    public static Intent createIntent(int activeBlockId, int selectedBlockId, Context context) {
        // onVCreate applies these ids only when both are above zero; if either is zero or less, it
        // goes on to the saved state.
        Intent intent = new Intent(context, NavigationActivity.class);
        intent.putExtra(RECOVER_ACTIVE_BLOCK_ID_KEY, activeBlockId);
        intent.putExtra(RECOVER_SELECTED_BLOCK_ID_KEY, selectedBlockId);
        return intent;
    }

    /**
     * Creates an intent that clears the search state and brings navigation activity to the top of the activity stack
     *
     * @param context the context
     * @return newly created intent
     */
    public static Intent createIntentForReset(Context context) {
        // The shared search state is cleared when this intent is built, not when it is delivered;
        // FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing instance in the task.
        VerveApplication.getInstance().getCAPI().setSearchDisplayBlock(null);
        VerveApplication.getInstance().getCAPI().setSearchContentItems(null);

        Intent intent = new Intent(context, NavigationActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * Creates intent to open navigation screen to play the video from its url
     *
     * @param url     url of the video
     * @param context the context
     * @return a newly created intent
     */
    public static Intent createVideoPlayerIntent(String url, Context context) {
        // onVCreate checks this boolean before block names or recovery ids, so a video intent
        // takes precedence over them.
        Intent intent = new Intent(context, NavigationActivity.class);
        intent.putExtra(INTENT_PLAY_VIDEO_FROM_PUSH_NOTIFICATION, true);
        intent.putExtra(INTENT_VIDEO_URL, url);
        return intent;
    }

    private Intent createIntentForHierarchyUpdate() {
        // Carries the current menu position, so the new instance started after the hierarchy
        // refetch can find the same blocks by id in the new tree.
        Intent intent = new Intent(NavigationActivity.this, NavigationActivity.class);
        intent.putExtra(RECOVER_ACTIVE_BLOCK_ID_KEY, menuActiveBlock.getId());
        intent.putExtra(RECOVER_SELECTED_BLOCK_ID_KEY, menuSelectedBlock.getId());
        // Requests the no-transition animation state, passed by enum constant name under a literal
        // key.
        intent.putExtra("FragmentActivity.ApplayTransitionAnimation", TransitionAnimationStates.ANIMATION_NO_TRANSITION.name());
        if (contentFragment instanceof WDTForecastFragment) {
            // Only the tabbed forecast fragment has a tab to keep; onVCreate passes this extra
            // back to it through setSelectedTab.
            intent.putExtra(WDT_TAB_SAVED_STATE, ((WDTForecastFragment)contentFragment).getSelectedTab());
        }
        // Clears activities above this one so the relaunched NavigationActivity ends up on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    @Override
    public void showSplashScreenAndReRegister(Bundle savedInstanceState) {
        // Forwards the routing extras to the splash screen with the same precedence as onVCreate:
        // a video first, then a block name, then saved-state ids. The rich push id is forwarded on
        // its own; finish() then removes this instance.
        Intent intent = SplashActivity.createIntent(this);
        if (getIntent().hasExtra(INTENT_PLAY_VIDEO_FROM_PUSH_NOTIFICATION)) {
            intent.putExtra(INTENT_PLAY_VIDEO_FROM_PUSH_NOTIFICATION, getIntent().getBooleanExtra(INTENT_PLAY_VIDEO_FROM_PUSH_NOTIFICATION, false));
            intent.putExtra(INTENT_VIDEO_URL, getIntent().getStringExtra(INTENT_VIDEO_URL));
        } else if (getIntent().hasExtra("NotificationRoutingActivity.NavigationBlockName")) {
            intent.putExtra("NotificationRoutingActivity.NavigationBlockName", getIntent().getStringExtra("NotificationRoutingActivity.NavigationBlockName"));
        } else if (savedInstanceState != null) {
            // Saved ids become recovery extras, which onVCreate in the next NavigationActivity
            // reads once the splash screen routes back here.
            intent.putExtra(RECOVER_ACTIVE_BLOCK_ID_KEY, savedInstanceState.getInt(SAVED_MENU_ACTIVE_BLOCK_KEY, 0));
            intent.putExtra(RECOVER_SELECTED_BLOCK_ID_KEY, savedInstanceState.getInt(SAVED_MENU_SELECTED_BLOCK_KEY, 0));
        }
        if (getIntent().hasExtra(INTENT_RICH_PUSH_MESSAGE_ID)) {
            intent.putExtra(INTENT_RICH_PUSH_MESSAGE_ID, getIntent().getStringExtra(INTENT_RICH_PUSH_MESSAGE_ID));
        }
        startActivity(intent);
        finish();
    }

    @Override
    protected void onVCreate(Bundle savedInstanceState) {
        super.onVCreate(savedInstanceState);

        // The layout must be set before any findViewById call below.
        setContentView(R.layout.navigation_activity);

        eventLogger = VerveApplication.getInstance().getEventLogger();
        // The hierarchy is read once here; the menu searches below and createSearchBlock all use
        // this copy.
        menuHierarchy = VerveApplication.getInstance().getCAPI().getMenuHierarchy();

        boolean playVideoFromPush = getIntent().getBooleanExtra(INTENT_PLAY_VIDEO_FROM_PUSH_NOTIFICATION, false);
        String navigateToBlockName = getIntent().getStringExtra("NotificationRoutingActivity.NavigationBlockName");
        int recoverActiveBlockId = getIntent().getIntExtra(RECOVER_ACTIVE_BLOCK_ID_KEY, 0);
        int recoverSelectedBlockId = getIntent().getIntExtra(RECOVER_SELECTED_BLOCK_ID_KEY, 0);

        // Only the first matching source is applied. Each extra is removed once used, so a later
        // recreation, which sees the same intent, falls back to the saved state instead.
        if (playVideoFromPush) {
            getIntent().removeExtra(INTENT_PLAY_VIDEO_FROM_PUSH_NOTIFICATION);
            String url = getIntent().getStringExtra(INTENT_VIDEO_URL);
            startPlayingVideo(url);
        } else if (navigateToBlockName != null) {
            // The name match ignores case; when it matches a group, the first leaf under that
            // group is selected. The active block is left to its default.
            setMenuSelectedBlock(navigateToBlockName, false, menuHierarchy);
            getIntent().removeExtra("NotificationRoutingActivity.NavigationBlockName");
        } else if (recoverActiveBlockId > 0 && recoverSelectedBlockId > 0) {
            // The active block is set first, then the selected one; each search rebuilds its own
            // ancestor stack.
            setMenuActiveBlock(recoverActiveBlockId, menuHierarchy);
            setMenuSelectedBlock(recoverSelectedBlockId, menuHierarchy);
            getIntent().removeExtra(RECOVER_ACTIVE_BLOCK_ID_KEY);
            getIntent().removeExtra(RECOVER_SELECTED_BLOCK_ID_KEY);
        } else if (savedInstanceState != null) {
            int menuActiveBlockId = savedInstanceState.getInt(SAVED_MENU_ACTIVE_BLOCK_KEY, 0);
            int menuSelectedBlockId = savedInstanceState.getInt(SAVED_MENU_SELECTED_BLOCK_KEY, 0);
            // Restores the tag so the lookup below finds the fragment the fragment manager kept;
            // without a saved value it defaults to TAG_CONTENT_FRAGMENT.
            TAG_FRAGMENT = savedInstanceState.getString(SAVED_CONTENT_KEY, TAG_CONTENT_FRAGMENT);
            if (menuActiveBlockId > 0 && menuSelectedBlockId > 0) {
                setMenuActiveBlock(menuActiveBlockId, menuHierarchy);
                setMenuSelectedBlock(menuSelectedBlockId, menuHierarchy);
            }
        }

        // banner ad view
        adView = (MediationAdView) findViewById(R.id.adview_bottom);

        // Stores each new offset for fragments created later, and passes it straight to the
        // current fragment when that is one of the three types that take an offset.
        BreakingNewsHandler.OnSizeChanged onSizeChanged = new BreakingNewsHandler.OnSizeChanged() {
            @Override
            public void onSizeChanged(int offset) {
                scrollableOffset = offset;
                if (contentFragment != null) {
                    if (contentFragment instanceof NewsFragment) {
                        ((NewsFragment) contentFragment).setScrollableOffset(offset);
                    } else if (contentFragment instanceof VerveWeatherFragment) {
                        ((VerveWeatherFragment) contentFragment).setScrollableOffset(offset);
                    } else if (contentFragment instanceof WsiRadarFragment) {
                        ((WsiRadarFragment) contentFragment).setScrollableOffset(offset);
                    }
                }
            }
        };

        // The news bar lives under the root view and reports height changes through onSizeChanged.
        breakingNewsHandler = new BreakingNewsHandler(this, findViewById(R.id.navigationRootView), R.id.recyclerViewBreakingNews, onSizeChanged);

        // News frame
        VerveFragment replacer = (VerveFragment) getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT);

        // With no fragment under the tag, a new one is built. createContentFragment runs before
        // the add call reads TAG_FRAGMENT, so the fragment is added under its new tag. A detached
        // fragment is attached again instead of rebuilt.
        if (replacer == null) {
            replacer = createContentFragment();
            getAnimatedFragmentTransaction().add(R.id.news_placeholder, replacer, TAG_FRAGMENT).commit();
        } else if (replacer.isDetached()) {
            getAnimatedFragmentTransaction().attach(replacer).commit();
        }

        // Must be set before refreshTitle, refreshAd and the other methods that branch on the
        // fragment type.
        contentFragment = replacer;

        // The extra is null unless the intent came from createIntentForHierarchyUpdate.
        if (contentFragment instanceof WDTForecastFragment) {
            ((WDTForecastFragment)contentFragment).setSelectedTab(getIntent().getStringExtra(WDT_TAB_SAVED_STATE));
        }

        // Same find-or-create rule as for the content fragment, using the fixed menu tag.
        menuFragment = (MenuFragment) getSupportFragmentManager().findFragmentByTag(TAG_MENU_FRAGMENT);

        if (menuFragment == null) {
            menuFragment = new MenuFragment();
            getAnimatedFragmentTransaction().add(R.id.menu_placeholder, menuFragment, TAG_MENU_FRAGMENT).commit();
        } else if (menuFragment.isDetached()) {
            getAnimatedFragmentTransaction().attach(menuFragment).commit();
        }

        // Set every time, also on a reused menu fragment, because searchCallback belongs to this
        // activity instance.
        menuFragment.setSearchCallback(searchCallback);

        // Reopens the slide menu only if it was open when the state was saved.
        boolean showMenuOnStart = (savedInstanceState != null && savedInstanceState.getBoolean(SAVED_MENU_SLIDE_SHOWN_KEY, false));
        slideMenuHelper = new SlideMenuHelper(this, showMenuOnStart);
        slideMenuHelper.getPanel().setPanelSlideListener(this);

        textLeft = (TextView) findViewById(R.id.textLeft);
        linkButtonsContainer = findViewById(R.id.link_buttons_container);

        weatherIcon = (WeatherIconView) findViewById(R.id.weatherIcon);

        // For each known provider: copies the ancestor stack stored in the API object, selects
        // that provider's forecast block, refreshes the menu lists and replaces the content. The
        // stack is cloned so later pushes onto menuSelectedParentBlockStack leave the stored one
        // unchanged. An unknown provider returns with nothing changed.
        weatherIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VerveApplication.getInstance().getCAPI().reportWeatherIconTapped();
                switch (weatherIcon.getWeatherProvider()) {
                    case ACCUWEATHER:
                        setMenuSelectedParentBlockStack((Stack<DisplayBlock>) VerveApplication.getInstance().getCAPI().getAccuWeatherParentBlockStack().clone());
                        setMenuSelectedBlock(VerveApplication.getInstance().getCAPI().getAccuWeatherBlock());
                        menuFragment.refreshMenuLists();
                        break;
                    case WSI:
                        setMenuSelectedParentBlockStack((Stack<DisplayBlock>) VerveApplication.getInstance().getCAPI().getWsiForecastParentBlockStack().clone());
                        setMenuSelectedBlock(VerveApplication.getInstance().getCAPI().getWsiForecastBlock());
                        menuFragment.refreshMenuLists();
                        break;
                    case WDT:
                        setMenuSelectedParentBlockStack((Stack<DisplayBlock>) VerveApplication.getInstance().getCAPI().getWDTForecastParentBlockStack().clone());
                        setMenuSelectedBlock(VerveApplication.getInstance().getCAPI().getWDTForecastBlock());
                        menuFragment.refreshMenuLists();
                        break;
                    default:
                        return;
                }
                replaceContentFragment();
            }
        });

        // Called after contentFragment is set, since it branches on the fragment type.
        refreshTitle();

        ImageButton buttonMenu = (CssImageButton) findViewById(R.id.hamburger_button_menu);

        buttonMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the search bar is up, the menu button does nothing.
                if (!searchMenuShown) {
                    slideMenuHelper.toggle();
                }
            }
        });

        // Search
        topBar = (AnimRelativeLayout) findViewById(R.id.topbar);
        View searchBar = findViewById(R.id.toptitle_search);

        // A restored search bar is switched in without animation, and searchMenuShown is set
        // directly to match.
        if (savedInstanceState != null && savedInstanceState.getBoolean(SAVED_MENU_SEARCH_SHOWN_KEY, false)) {
            searchMenuShown = true;
            topBar.showSecondWithoutAnimation();
        } else {
            searchMenuShown = false;
        }

        ImageView searchIcon = (ImageView) searchBar.findViewById(R.id.search_icon);

        // Resolves the hint colour attribute from the theme to a colour resource, then tints the
        // search icon with it.
        TypedValue searchIconColor = new TypedValue();
        getTheme().resolveAttribute(R.attr.titleSearchTextColorHint, searchIconColor, true);

        searchIcon.setColorFilter(getResources().getColor(searchIconColor.resourceId), PorterDuff.Mode.SRC_ATOP);

        searchText = (EditText) searchBar.findViewById(R.id.search_text);
        // The search action hides the keyboard, moves focus to the close button and runs the
        // search. It returns true only for that action, so other editor actions keep their default
        // handling.
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    // closeSearch is assigned further down, but the listener only runs after
                    // onVCreate has returned, so it is set by then.
                    closeSearch.requestFocus();
                    doSearch(searchText.getText().toString());
                    handled = true;
                }
                return handled;
            }
        });

        ImageButton goButton = (ImageButton) searchBar.findViewById(R.id.button_go);
        // Same steps as the keyboard search action, started by the go button.
        goButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                closeSearch.requestFocus();
                doSearch(searchText.getText().toString());
            }
        });

        closeSearch = (ImageButton) searchBar.findViewById(R.id.button_close);
        closeSearch.setFocusable(false);
        closeSearch.setFocusableInTouchMode(false);

        closeSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Must be read before closeSearch(true) clears the search block; afterwards
                // getContentFragmentDisplayBlock returns the menu block. The content is replaced
                // only if search results were showing.
                boolean isSearchContentShown = getContentFragmentDisplayBlock().getType().contains("search");
                closeSearch(true);
                if (isSearchContentShown) {
                    replaceContentFragment();
                }
            }
        });

        enableNetworkStatusHandler();

        // Registers this activity for API status events; onVDestroy removes it only if it is still
        // the registered listener.
        VerveApplication.getInstance().getCAPI().setCapiStatusListener(this);
        // After recreation the saved flag wins, even when the intent still has a message id.
        if (savedInstanceState != null) {
            openRichPushNotification = savedInstanceState.getBoolean(OPEN_RICH_PUSH_NOTIFICATION);
        } else if (!TextUtils.isEmpty(getIntent().getStringExtra(INTENT_RICH_PUSH_MESSAGE_ID))) {
            openRichPushNotification = true;
        }

        if (CookieConsentHandler.showBanner()) {
            CookieConsentHandler consentHandler = new CookieConsentHandler();
            consentHandler.handleBanner(findViewById(R.id.navigationRootView));
        }

        // Applies the headers for whichever block the content now shows.
        VerveApplication.getInstance().getFlexibleUiHandler().applyHeaders(this, getContentFragmentDisplayBlock());

        if (RateApp.shouldShowRateDialog()) {
            RateApp.showRateDialogFragment(this);
        }
    }

    @Override
    protected void onVSaveInstanceState(Bundle outState) {
        super.onVSaveInstanceState(outState);
        // Goes through the getters, so null fields are saved as the root and the first leaf block.
        outState.putInt(SAVED_MENU_ACTIVE_BLOCK_KEY, getMenuActiveBlock().getId());
        outState.putInt(SAVED_MENU_SELECTED_BLOCK_KEY, getMenuSelectedBlock().getId());
        outState.putBoolean(SAVED_MENU_SLIDE_SHOWN_KEY, slideMenuHelper.isMenuShown());
        outState.putBoolean(SAVED_MENU_SEARCH_SHOWN_KEY, searchMenuShown);
        outState.putBoolean(OPEN_RICH_PUSH_NOTIFICATION, openRichPushNotification);
        // Saved so onVCreate can find the same fragment under this tag.
        outState.putString(SAVED_CONTENT_KEY, contentFragment.getTag());
    }

    public void refreshTitle() {
        // The title is the name of the shown block. Static link screens hide the weather icon and
        // show the link buttons; all others refresh the icon and hide the buttons.
        DisplayBlock block = getContentFragmentDisplayBlock();
        textLeft.setText(block.getName());

        if (contentFragment instanceof StaticLinkFragment) {
            weatherIcon.setVisibility(View.GONE);
            linkButtonsContainer.setVisibility(View.VISIBLE);
        } else {
            weatherIcon.refreshWeatherIcon();
            linkButtonsContainer.setVisibility(View.GONE);
        }
    }

    public void openSearch() {
        // searchMenuShown becomes true only if showSecond reports that the view was switched.
        if (!searchMenuShown) {
            boolean viewShown = topBar.showSecond();
            if (viewShown) {
                searchMenuShown = true;
            }
        }
    }

    public void closeSearch(boolean animate) {
        // When the bar switches back, the keyboard is hidden, the text is cleared and the shared
        // search block and items are set to null. The caller decides whether to replace the
        // content.
        if (searchMenuShown) {
            boolean viewShown;
            if (animate) {
                viewShown = topBar.showFirst();
            } else {
                viewShown = topBar.showFirstWithoutAnimation();
            }
            if (viewShown) {
                searchMenuShown = false;
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(closeSearch.getWindowToken(), 0);
                closeSearch.requestFocus();

                searchText.setText("");

                VerveApplication.getInstance().getCAPI().setSearchDisplayBlock(null);
                VerveApplication.getInstance().getCAPI().setSearchContentItems(null);
            }
        }
    }

    private void doSearch(String query) {
        // Chooses by the two settings: local disabled with online enabled goes straight online;
        // local enabled searches on the device, and may then go online; local disabled with online
        // optional shows an empty results page with a search-more entry. Any other pair does
        // nothing.
        VerveUtils.SearchOption searchOption = VerveUtils.getSearchOption();
        VerveUtils.SearchOption onlineSearchOption = VerveUtils.getOnlineSearchOption();

        if (searchOption == VerveUtils.SearchOption.DISABLED && onlineSearchOption == VerveUtils.SearchOption.ENABLED) {
            doDirectOnlineSearch(query);
        } else if (searchOption == VerveUtils.SearchOption.ENABLED) {
            // perform search

            query = query.trim();
            // An empty query after trimming does nothing, and no progress dialog is shown.
            if (query.length() > 0) {
                VerveUtils.showProgressDialog(getResources().getString(R.string.local_searching_), "", this);
                final DisplayBlock searchBlock = createSearchBlock(query);
                // The local search passes a null block, while doOnlineSearch passes menuHierarchy.
                SearchRequest searchRequest = new SearchRequest(null, query);
                searchRequest.setSearchOffline(true);
                VerveApplication.getInstance().getCAPI().search(searchRequest, new SearchListener() {

                    @Override
                    public void onSearchFinished(SearchResponse result) {
                        VerveUtils.closeProgressDialog();
                        // The dialog is always closed, but results are dropped when the activity
                        // was paused or the search bar closed while the search ran.
                        if (!isPaused && searchMenuShown) {
                            List<ContentItem> searchItems = result.getItems();
                            handleSearchFragment(searchItems, searchBlock);
                            VerveApplication.getInstance().getCAPI().reportCustomPageview(null, null, PartnerModules.SEARCH);
                            handleAutomaticOnlineSearch();
                        } else {
                            Logger.logDebug("Search finished - too late!");
                        }
                    }

                    @Override
                    public void onSearchFailed(VerveError reason) {
                        VerveUtils.closeProgressDialog();
                        if (!isPaused && searchMenuShown) {

                            // A failed local search is shown as an empty list, so the search-more
                            // entry and the automatic online search can still follow.
                            List<ContentItem> searchItems = new ArrayList<ContentItem>();

                            handleSearchFragment(searchItems, searchBlock);
                            handleAutomaticOnlineSearch();
                        } else {
                            Logger.logDebug("Search finished - too late!");
                        }
                    }
                });
            }
        } else if (searchOption == VerveUtils.SearchOption.DISABLED && onlineSearchOption == VerveUtils.SearchOption.OPTIONAL) {
            // The query is not trimmed on this path, and no empty-query check is made before the
            // results page is shown.
            List<ContentItem> searchItems = new ArrayList<ContentItem>();
            DisplayBlock searchBlock = createSearchBlock(query);
            handleSearchFragment(searchItems, searchBlock);
            VerveApplication.getInstance().getCAPI().reportCustomPageview(null, null, PartnerModules.SEARCH);
        }
    }

    private void handleSearchFragment(List<ContentItem> searchItems, DisplayBlock searchBlock) {
        // The items and the block must be stored before replaceContentFragment, which reads the
        // block through getContentFragmentDisplayBlock and picks the list fragment from its
        // "search" type.
        addOnlineSearchItem(searchItems);
        VerveApplication.getInstance().getCAPI().setSearchDisplayBlock(searchBlock);
        VerveApplication.getInstance().getCAPI().setSearchContentItems(searchItems);
        replaceContentFragment();
    }

    private DisplayBlock createSearchBlock(String query) {
        // Builds a block that is not part of the menu tree. The query is kept as the URL's q
        // parameter, which doOnlineSearch reads back: the query rain gives a URL ending in
        // ?q=rain. The "search" type makes createContentFragment choose a news list fragment and
        // makes the close button replace the content.
        DisplayBlock searchBlock = new DisplayBlock();
        searchBlock.setId(0);
        searchBlock.setAdCategoryId(999);
        searchBlock.setName(VerveApplication.getInstance().getString(R.string.search_results));
        searchBlock.setPartnerModuleId(PartnerModules.SEARCH);
        searchBlock.setParentId(menuHierarchy.getId());
        searchBlock.setType("search");
        searchBlock.setContentType("");
        searchBlock.setIconStyle("Search.png");
        searchBlock.setDisplayOrder(0);
        searchBlock.setXmlUrl("http://wlappurl/search?q=" + query);
        return searchBlock;
    }

    private void addOnlineSearchItem(List<ContentItem> searchItems) {
        VerveUtils.SearchOption onlineSearchOption = VerveUtils.getOnlineSearchOption();
        if (onlineSearchOption == VerveUtils.SearchOption.OPTIONAL) {
            // A placeholder item known only by its external id; it is appended last, which is
            // where removeSearchMoreItem looks for it.
            ContentItem searchMore = new ContentItem();
            searchMore.setExternalId("searchMore");
            searchItems.add(searchMore);
        }
    }

    private void handleAutomaticOnlineSearch() {
        // Starts the online search right after local results only when online search is ENABLED;
        // with OPTIONAL the user starts it through the search-more item.
        final VerveUtils.SearchOption onlineSearchOption = VerveUtils.getOnlineSearchOption();
        if (onlineSearchOption == VerveUtils.SearchOption.ENABLED) {
            doOnlineSearch();
        }
    }

    private void doDirectOnlineSearch(String query) {
        // Shows an empty results page first, so the online results have a search list to be
        // appended to.
        query = query.trim();
        if (query.length() > 0) {
            DisplayBlock searchBlock = createSearchBlock(query);
            List<ContentItem> searchItems = new ArrayList<ContentItem>();
            handleSearchFragment(searchItems, searchBlock);
            VerveApplication.getInstance().getCAPI().reportCustomPageview(null, null, PartnerModules.SEARCH);
            handleAutomaticOnlineSearch();
        }
    }

    public void doOnlineSearch() {
        // Reads the query back from the stored search block's URL and does nothing when no search
        // block is set. The search-more item is removed before the request so appended results do
        // not end up after it.
        DisplayBlock displayBlock = VerveApplication.getInstance().getCAPI().getSearchDisplayBlock();
        if (displayBlock != null) {
            Uri blockUri = Uri.parse(displayBlock.getXmlUrl());
            String query = blockUri.getQueryParameter("q");
            if (query.length() > 0) {
                VerveUtils.showProgressDialog(getResources().getString(R.string.online_searching_), "", this);
                removeSearchMoreItem();
                SearchRequest searchRequest = new SearchRequest(menuHierarchy, query);
                searchRequest.setSearchOffline(false);
                VerveApplication.getInstance().getCAPI().search(searchRequest, new SearchListener() {
                    @Override
                    public void onSearchFinished(SearchResponse result) {
                        VerveUtils.closeProgressDialog();
                        // get result and append to current displayed
                        List<ContentItem> onlineSearchItems = result.getItems();
                        appendOnlineSearchItems(onlineSearchItems);
                        VerveApplication.getInstance().getCAPI().reportCustomPageview(null, null, PartnerModules.SEARCH);
                    }

                    @Override
                    public void onSearchFailed(VerveError reason) {
                        // On failure an error dialog is shown; the list keeps its local results,
                        // and the search-more item has already been removed.
                        VerveUtils.closeProgressDialog();
                        String message = VerveUtils.getErrorString(reason, NavigationActivity.this);
                        VerveUtils.showDialogOK(getString(R.string.error_title), message, NavigationActivity.this);
                    }
                });
            }
        }
    }

    private void removeSearchMoreItem() {
        // check if last item is Search more
        final List<ContentItem> searchItems = VerveApplication.getInstance().getCAPI().getSearchContentItems();
        // Removes the item only if it is last in the list, then refreshes the visible list.
        if (searchItems.size() > 0 && "searchMore".equals(searchItems.get(searchItems.size() - 1).getExternalId())) {
            // remove it
            searchItems.remove(searchItems.size() - 1);
            refreshList();
        }
    }

    private void appendOnlineSearchItems(List<ContentItem> onlineSearchItems) {
        final List<ContentItem> searchItems = VerveApplication.getInstance().getCAPI().getSearchContentItems();
        if (searchItems != null) {
            // Whether the list had items is taken before the append, and is passed on to the
            // pattern fragment.
            boolean addToPattern = searchItems.size() > 0;
            List<ContentItem> itemsToAppend = new ArrayList<ContentItem>();

            // remove duplicate items (same GUID)
            for (ContentItem onlineItem : onlineSearchItems) {
                // An online item is skipped when an item already in the list has the same GUID; an
                // item with a null GUID is always added. Example: existing g1, g2 and online g2,
                // g3, null add only g3 and the null-GUID item.
                boolean searchItemFound = false;
                if (onlineItem.getGuid() != null) {
                    for (ContentItem offlineItem : searchItems) {
                        if (onlineItem.getGuid().equals(offlineItem.getGuid())) {
                            searchItemFound = true;
                            break;
                        }
                    }
                }
                if (!searchItemFound) {
                    // append item
                    itemsToAppend.add(onlineItem);
                }
            }

            // The new items are added in place to the list held by the API object, after the loop,
            // so they are never compared with each other.
            searchItems.addAll(itemsToAppend);

            // The pattern fragment receives only the new items, while the other list fragments
            // redraw from the shared list in refreshList.
            if (contentFragment instanceof PatternNewsFragment) {
                ((PatternNewsFragment) contentFragment).initOnlineSearchItems(itemsToAppend, addToPattern);
            }

            refreshList();
        }
    }


    public Stack<DisplayBlock> getMenuActiveParentBlockStack() {
        // Created on demand, since the searches set this field to null before filling it.
        if (menuActiveParentBlockStack == null) {
            menuActiveParentBlockStack = new Stack<>();
        }
        return menuActiveParentBlockStack;
    }

    public Stack<DisplayBlock> getMenuSelectedParentBlockStack() {
        if (menuSelectedParentBlockStack == null) {
            menuSelectedParentBlockStack = new Stack<>();
        }
        return menuSelectedParentBlockStack;
    }

    public void setMenuSelectedParentBlockStack(Stack<DisplayBlock> stack) {
        // The given stack itself is stored, not a copy, so later pushes change the caller's stack
        // as well.
        menuSelectedParentBlockStack = stack;
    }

    public DisplayBlock getMenuActiveBlock() {
        // Falls back to the root and stores it; with no hierarchy it returns a new empty block
        // each call and stores nothing.
        if (menuActiveBlock == null) {
            if (menuHierarchy == null) {
                return new DisplayBlock();
            }
            menuActiveBlock = menuHierarchy;
        }
        return menuActiveBlock;
    }

    public void setMenuActiveBlock(DisplayBlock block) {
        menuActiveBlock = block;
    }

    public boolean setMenuActiveBlock(int activeBlockId, DisplayBlock activeBlockParent) {
        // Depth-first search by id. The matched block clears the stack, and each ancestor inserts
        // itself at index 0 while the recursion unwinds. Example: root 1 > group 5 > leaf 9,
        // searching 9, ends with the stack [1, 5]. If nothing matches, the fields and stack are
        // left unchanged and false is returned.
        boolean result = true;
        if (activeBlockParent.getId() == activeBlockId) {
            menuActiveParentBlockStack = null;
            menuActiveBlock = activeBlockParent;
        } else {
            for (DisplayBlock childBlock : activeBlockParent.getDisplayBlocks()) {
                if (setMenuActiveBlock(activeBlockId, childBlock)) {
                    getMenuActiveParentBlockStack().add(0, activeBlockParent);
                    return result;
                }
            }
            result = false;
        }
        return result;
    }

    public DisplayBlock getMenuSelectedBlock() {
        // Falls back to the first leaf in depth-first order, stored through
        // selectFirstNonGroupBlock; with no hierarchy or no result it returns a new empty block
        // without storing it.
        if (menuSelectedBlock == null) {
            if (menuHierarchy == null || !selectFirstNonGroupBlock(menuHierarchy)) {
                return new DisplayBlock();
            }
        }
        return menuSelectedBlock;
    }

    private boolean selectFirstNonGroupBlock(DisplayBlock block) {
        // Selects the first block with no children, found depth-first, and builds its root-first
        // ancestor stack the same way as setMenuActiveBlock.
        boolean result = true;
        if (block.getDisplayBlocks().size() == 0) {
            menuSelectedParentBlockStack = null;
            menuSelectedBlock = block;
        } else {
            for (DisplayBlock childBlock : block.getDisplayBlocks()) {
                if (selectFirstNonGroupBlock(childBlock)) {
                    getMenuSelectedParentBlockStack().add(0, block);
                    return result;
                }
            }
            result = false;
        }
        return result;
    }

    public void setMenuSelectedBlock(DisplayBlock block) {
        menuSelectedBlock = block;
    }

    public boolean setMenuSelectedBlock(int selectedBlockId, DisplayBlock selectedBlockParent) {
        // Same depth-first id search and root-first stack rebuild as setMenuActiveBlock, applied
        // to the selected block and its stack.
        boolean result = true;
        if (selectedBlockParent.getId() == selectedBlockId) {
            menuSelectedParentBlockStack = null;
            menuSelectedBlock = selectedBlockParent;
        } else {
            for (DisplayBlock childBlock : selectedBlockParent.getDisplayBlocks()) {
                if (setMenuSelectedBlock(selectedBlockId, childBlock)) {
                    getMenuSelectedParentBlockStack().add(0, selectedBlockParent);
                    return result;
                }
            }
            result = false;
        }
        return result;
    }

    public boolean setMenuSelectedBlock(String selectedBlockName, boolean selectedBlockNameMatched, DisplayBlock selectedBlockParent) {
        // A name match, ignoring case, is passed down to all children, so only a leaf at or under
        // the matched block can be selected. Example: a match on group "Sports" with leaves A and
        // B selects A. A leaf whose own name matches is selected directly.
        boolean result = true;
        if (selectedBlockName.equalsIgnoreCase(selectedBlockParent.getName())) {
            selectedBlockNameMatched = true;
        }
        if (selectedBlockNameMatched && selectedBlockParent.getDisplayBlocks().size() == 0) {
            menuSelectedParentBlockStack = null;
            menuSelectedBlock = selectedBlockParent;
        } else {
            for (DisplayBlock childBlock : selectedBlockParent.getDisplayBlocks()) {
                if (setMenuSelectedBlock(selectedBlockName, selectedBlockNameMatched, childBlock)) {
                    getMenuSelectedParentBlockStack().add(0, selectedBlockParent);
                    return result;
                }
            }
            result = false;
        }
        return result;
    }

    public List<DisplayBlock> getMenuList() {
        // Built once from menuHierarchy; if the hierarchy is null the list stays empty.
        if (menuList == null) {
            menuList = new ArrayList<>();
            if (menuHierarchy != null) {
                addAllNonGroupBlocksToTheList(menuHierarchy, menuList);
            }
        }
        return menuList;
    }

    private void addAllNonGroupBlocksToTheList(DisplayBlock parent, List<DisplayBlock> result) {
        // Adds only childless blocks, in depth-first order, so groups never appear in the list.
        if (parent.getDisplayBlocks().size() == 0) {
            result.add(parent);
        } else {
            for (DisplayBlock child : parent.getDisplayBlocks()) {
                addAllNonGroupBlocksToTheList(child, result);
            }
        }
    }

    public DisplayBlock getContentFragmentDisplayBlock() {
        // The search block comes first, then the live streaming block while its flag is set, then
        // the selected menu block.
        return VerveApplication.getInstance().getCAPI().getSearchDisplayBlock() != null ? VerveApplication.getInstance().getCAPI().getSearchDisplayBlock() :
                isShowingLiveStreamingDisplayBlock ? VerveApplication.getInstance().getCAPI().getLiveStreamingDisplayBlock() : getMenuSelectedBlock();
    }

    public View getLinkButtonsContainer() {
        return linkButtonsContainer;
    }

    public MenuFragment getMenuFragment() {
        return menuFragment;
    }

    public SlideMenuHelper getSlideMenuHelper() {
        return slideMenuHelper;
    }

    public VerveFragment getContentFragment() {
        return contentFragment;
    }

    private VerveFragment createContentFragment() {
        // Picks the fragment class from substrings of the block type and content type, checked in
        // the order written. The checks are case-sensitive, so "savedVideos" does not match
        // "video" and "savedPhotos" does not match "photo".
        DisplayBlock block = getContentFragmentDisplayBlock();
        String type = block.getType();
        String cType = block.getContentType();
        VerveFragment fragment = null;
        boolean videoGalleryAsEditorial = VerveUtils.isVideoGalleryAsEditorialEnabledCPROV();
        // Editorial content and news, saved-news and search types use the list layout chosen in
        // settings; with the video-gallery-as-editorial setting on, video types do too.
        if ("Editorial".equals(cType) || type.contains("contentModule") || type.contains("NewsModule") || type.contains("savedNews") ||
                type.contains("search") ||
                (videoGalleryAsEditorial && (type.contains("video") || type.contains("savedVideos")))
                ) {
            switch (SettingsManager.getInstance().getCategoryLayoutMode()) {
                case PHOTO:
                    fragment = new NewsPhotoCentricFragment();
                    break;

                case SUMMARIES:
                    fragment = new NewsSummariesFragment();
                    break;

                case CSS:
                    fragment = new PatternNewsFragment();
                    break;

                default:
                    fragment = new NewsListFragment();
                    break;
            }
        } else if (type.contains("video") || type.contains("savedVideos") || type.contains("photo")) {
            if (SettingsManager.getInstance().getCategoryLayoutMode() == SettingsManager.CategoryLayoutMode.CSS) {
                fragment = new PatternNewsFragment();
            } else {
                fragment = new NewsPhotoCentricFragment();
            }
        } else if (type.contains("savedPhotos")) {
            // Saved photos always use the pattern fragment; outside CSS mode the flexible UI
            // handler is initialised first.
            if (SettingsManager.getInstance().getCategoryLayoutMode() != SettingsManager.CategoryLayoutMode.CSS) {
                VerveApplication.getInstance().getFlexibleUiHandler().initialize(getApplicationContext());
            }

            fragment = new PatternNewsFragment();
        } else if (type.contains("staticLink")) {
            // Static links get a fragment chosen from the block URL.
            fragment = createStaticLinkFragment(block);
        } else {
            Logger.logWarning("Unsupported block type:" + type + ", cType:" + cType);
        }

        // The forecast fragments, which only createStaticLinkFragment returns, get their own tags,
        // and every other fragment gets TAG_CONTENT_FRAGMENT. An unsupported type ends with a
        // plain VerveFragment under the content tag.
        if (fragment != null) {
            if (fragment instanceof AccuWeatherFragment) {
                TAG_FRAGMENT = TAG_ACCU_FRAGMENT;
            } else if (fragment instanceof WsiForecastFragment) {
                TAG_FRAGMENT = TAG_WSI_FRAGMENT;
            } else if (fragment instanceof WDTForecastFragment)
                TAG_FRAGMENT = TAG_WDT_FRAGMENT;
            else
                TAG_FRAGMENT = TAG_CONTENT_FRAGMENT;
        } else {
            TAG_FRAGMENT = TAG_CONTENT_FRAGMENT;
            fragment = new VerveFragment();
        }

        return fragment;
    }

    private VerveFragment createStaticLinkFragment(DisplayBlock block) {
        // Only URLs containing the "wlappurl" marker map to built-in screens, with the first
        // marker found in the order written; anything left unmatched becomes a StaticLinkFragment.
        String url = block.getXmlUrl();
        VerveFragment fragment = null;

        if (url.contains("wlappurl")) {
            if (url.contains("accuweather")) {
                fragment = new AccuWeatherFragment();
            } else if (url.contains("wsiforecast")) {
                fragment = new WsiForecastFragment();
            } else if (url.contains("wsiradar")) {
                // If instance throws before fragment is assigned, fragment stays null and the
                // fallback below makes a StaticLinkFragment.
                try {
                    fragment = WsiRadarFragment.instance(false);
                    ((WsiRadarFragment) fragment).setUriQuery(Uri.parse(url).getQuery());
                } catch (WsiRadarParameters.WsiRadarParametersException ignored) {
                }
            } else if (url.contains("wsitraffic")) {
                try {
                    fragment = WsiRadarFragment.instance(true);
                    ((WsiRadarFragment) fragment).setUriQuery(Uri.parse(url).getQuery());
                } catch (WsiRadarParameters.WsiRadarParametersException ignored) {
                }
            } else if (url.contains("wdtweather")) {
                fragment = new WDTForecastFragment();
            } else if (url.contains("usernews")) {
                fragment = new SubmitStoryFragment();
            } else {
                // Other marked URLs go to the publisher configuration, which may return its own
                // fragment or null.
                Uri uri = Uri.parse(url);
                Configuration configuration = VerveApplication.getInstance().getConfiguration();
                VerveFragment customFragment = configuration.getPublisher().getFragmentFor(uri);
                if (customFragment != null) {
                    fragment = customFragment;
                }
            }
        }

        if (fragment == null) {
            fragment = new StaticLinkFragment();
        }

        return fragment;
    }

    public void replaceContentFragment() {
        // The flag is cleared first so createContentFragment builds from the search or menu block,
        // not the live streaming block.
        isShowingLiveStreamingDisplayBlock = false;
        VerveFragment fragment = createContentFragment();
        // TAG_FRAGMENT has just been set by createContentFragment. If the current fragment has a
        // forecast tag equal to the new one, the same screen is already showing and nothing is
        // replaced; the new fragment is discarded.
        if (contentFragment != null && !contentFragment.getTag().equals(TAG_CONTENT_FRAGMENT) && contentFragment.getTag().equals(TAG_FRAGMENT))
            return;

        DisplayBlock block = getContentFragmentDisplayBlock();
        String type = block.getType();

        // The stored bar offset is passed to news fragments, except for saved-content types, and
        // to weather fragments.
        if (fragment instanceof NewsFragment && !type.contains("savedVideos") && !type.contains("savedPhotos") && !type.contains("savedNews")) {
            ((NewsFragment) fragment).setScrollableOffset(scrollableOffset);
        } else if (fragment instanceof VerveWeatherFragment) {
            ((VerveWeatherFragment) fragment).setScrollableOffset(scrollableOffset);
        }

        contentFragment = fragment;

        // The fragment is added under TAG_FRAGMENT, which onVSaveInstanceState saves through
        // getTag.
        getAnimatedFragmentTransaction()
                .replace(R.id.news_placeholder, fragment, TAG_FRAGMENT)
                .commit();
        // Runs the commit now instead of later, so the new fragment is already added when the
        // refreshes below run.
        getSupportFragmentManager().executePendingTransactions();

        refreshTitle();

        // Refresh the BreakingNewsBar
        refreshBreakingNewsBar();

        // Refresh ad
        refreshAd(false);

        // The block is reported to the API and its headers applied after the title, bar and ad are
        // refreshed.
        VerveApplication.getInstance().getCAPI().reportContentChanged(getContentFragmentDisplayBlock(), this);
        VerveApplication.getInstance().getFlexibleUiHandler().applyHeaders(this, getContentFragmentDisplayBlock());
    }

    public void showSettings() {
        // The result comes back to onVActivityResult under CODE_SHOW_SETTINGS.
        Intent intent = SettingsActivity.createIntent(this);
        startActivityForResult(intent, CODE_SHOW_SETTINGS);
    }

    @Override
    protected void onVActivityResult(int requestCode, int resultCode, Intent data) {
        // A restart result from settings goes to the splash screen without calling super. Any
        // other settings result updates push when configured, refreshes the weather icon and calls
        // super. Results from other requests go to the tabbed forecast fragment when it is
        // showing.
        if (requestCode == CODE_SHOW_SETTINGS && resultCode == SettingsActivity.CODE_RESTART_APP) {
            showSplashScreenAndReRegister(null);
        }else if (requestCode == CODE_SHOW_SETTINGS) {
            // Push is switched on or off to match the stored setting; tags are updated when the
            // first push configuration is valid, or when push is on and the second one is valid.
            if (VervePushUtils.isPushConfigured() && resultCode == SettingsActivity.CODE_UPDATE_PUSH_NOTIFICATIONS) {
                boolean pushEnabled = SettingsManager.getInstance().isPushEnabled();
                VervePushUtils.enablePushNotifications(pushEnabled);
                if (VervePushUtils.isUAPushConfigValid() || (pushEnabled && VervePushUtils.isParsePushConfigValid()))
                    VervePushUtils.updatePushTags();
            }
            refreshWeatherOnSettingsChange();
            super.onVActivityResult(requestCode, resultCode, data);

        } else {
            if (contentFragment instanceof WDTForecastFragment) {
                contentFragment.onVActivityResult(requestCode, resultCode, data);
                weatherIcon.refreshWeatherIconFromCache();
            } else {
                refreshWeatherOnSettingsChange();
            }
            super.onVActivityResult(requestCode, resultCode, data);
        }
    }

    private void refreshWeatherOnSettingsChange() {
        // Only the two forecast fragments that can change location settings cause a cached weather
        // icon refresh.
        if (contentFragment instanceof WDTForecastFragment || contentFragment instanceof WsiForecastFragment) {
            weatherIcon.refreshWeatherIconFromCache();
        }
    }

    @Override
    protected void onVStart() {
        super.onVStart();

        // Push and tag setup runs when either push configuration is valid. The listener passed
        // here runs initializePushAndTags again from takeOffSuccess.
        if ((VervePushUtils.isUAPushConfigValid() && VerveApplication.getInstance().isUAirshipTakeOffSuccess(new UrbanAirshipTakeOffSuccessListener()))
                || VervePushUtils.isParsePushConfigValid()) {
            initializePushAndTags();
        }

        PaywallUtils.initPaywall();
    }

    @Override
    protected void onVResume(boolean resumingFromFullscreenAd) {
        super.onVResume(resumingFromFullscreenAd);

        // Cleared before the refreshes so late search results and hierarchy updates are accepted
        // again.
        isPaused = false;

        adView.onResume();

        refreshTitle();

        // Refresh the BreakingNewsBar
        refreshBreakingNewsBar();

        // Only refresh the Ad if we are not resuming from a fullscreen ad
        if (!resumingFromFullscreenAd) {
            // Refresh ad
            refreshAd(false);
        }

        // start refreshing breaking news bar
        enableAutoRefreshBreakingNewsBar();

        // setup broadcast receiver
        IntentFilter breakingNewsBarIF = new IntentFilter();
        breakingNewsBarIF.addAction(ACTION_REFRESH_BREAKING_NEWS_BAR);
        // Registered here and unregistered in onVPause, so broadcasts are received only while the
        // activity is resumed.
        registerReceiver(refreshBreakingNewsBarReceiver, breakingNewsBarIF);

        // Runs only when the time since the last run is long enough; see addAndRunBlueKai.
        addAndRunBlueKai();

        // A hierarchy update that arrived while paused runs now. Otherwise, once registered, the
        // live streaming item is requested if its handler exists.
        if (isHierarchyRefreshNeeded) {
            hiearachyUpdated();
        } else if (VerveApplication.getInstance().getCAPI().isRegistered() && liveStreamingItemHandler != null) {
            liveStreamingItemHandler.requestLiveStreamingItem();
        }

        // At most one diagnostics screen opens per resume; its flag is cleared before it is
        // started, so returning here does not open it again.
        if (SettingsManager.getInstance().isShowAdPreviewParametersOnDeepLink()) {
            SettingsManager.getInstance().setShowAdPreviewParametersOnDeepLink(false);
            startActivity(new Intent(this, AdPreviewParametersActivity.class));
        } else if (SettingsManager.getInstance().isShowQAPreviewOnDeepLink()) {
            SettingsManager.getInstance().setShowQAPreviewOnDeepLink(false);
            startActivity(new Intent(this, QAPreviewActivity.class));
        } else if (SettingsManager.getInstance().isCSSDiagnosticsOnDeepLink()) {
            SettingsManager.getInstance().setShowCSSDiagnosticsOnDeepLink(false);
            startActivity(new Intent(this, CSSDiagnosticsActivity.class));
        } else if (SettingsManager.getInstance().isShowEventLogsOnDeepLink()) {
            SettingsManager.getInstance().setShowEventLogsOnDeepLink(false);
            startActivity(new Intent(this, EventLoggerActivity.class));
        }

        // Each forecast fragment reloads its data on every resume.
        if (contentFragment != null) {
            if (contentFragment instanceof WsiForecastFragment) {
                ((WsiForecastFragment) contentFragment).refreshWeatherData();
            } else if (contentFragment instanceof AccuWeatherFragment) {
                ((AccuWeatherFragment) contentFragment).refreshWeatherData();
            } else if (contentFragment instanceof WDTForecastFragment) {
                ((WDTForecastFragment) contentFragment).refreshWeatherData();
            }
        }
        CookieConsentHandler.hideBanner(getWindow().getDecorView().getRootView());

        FlexibleUiHandler flexibleUiHandler = VerveApplication.getInstance().getFlexibleUiHandler();
        // Status bar colour follows the block currently shown.
        flexibleUiHandler.applyStatusBarColor(this, getContentFragmentDisplayBlock());
    }

    @Override
    protected void onVPause() {
        super.onVPause();

        // Set before the other pause steps so search callbacks and hierarchy updates that arrive
        // from now on are deferred or dropped.
        isPaused = true;

        adView.onPause();

        // stop refreshing breaking news bar
        disableAutoRefreshBreakingNewsBar();

        // Pairs with the registerReceiver call in onVResume.
        unregisterReceiver(refreshBreakingNewsBarReceiver);

        // The web view added in onVResume is removed and destroyed here.
        removeBlueKai();
    }

    @Override
    protected void onVStop() {
        super.onVStop();
        // The first-time push dialog is dismissed when the activity stops, and the reference is
        // dropped.
        if (pushNotificationsDialog != null) {
            if (pushNotificationsDialog.isShowing())
                pushNotificationsDialog.dismiss();
            pushNotificationsDialog = null;
        }
    }

    @Override
    protected void onVDestroy() {
        super.onVDestroy();

        // Releases the news bar handler and the ad view, and stops network status updates.
        if (breakingNewsHandler != null) {
            breakingNewsHandler.destroyHandler();
        }

        adView.onDestroy();

        disableNetworkStatusHandler();
        // A newer instance registers itself in onVCreate; this check leaves that registration in
        // place.
        if (VerveApplication.getInstance().getCAPI().getCapiStatusListener() == this) {
            VerveApplication.getInstance().getCAPI().setCapiStatusListener(null);
        }
    }

    @Override
    public void onNetworkStatusChanged(boolean networkAvailable) {
        // Network status changes go straight to the content fragment.
        contentFragment.onNetworkStatusChanged(networkAvailable);
    }

    @Override
    public Object onGetSystemService(String name) {
        // Delegates to the content fragment and returns null when there is none.
        return contentFragment != null ? contentFragment.onGetSystemService(name) : null;
    }

    @Override
    public void onBackPressed() {
        // Back closes the open menu first. Otherwise a static link fragment may consume the press
        // when onBackKeyPressed returns true, and in every other case the activity finishes.
        if (slideMenuHelper.isMenuShown()) {
            slideMenuHelper.hideMenu();
        } else if (!(contentFragment instanceof StaticLinkFragment) || !((StaticLinkFragment) contentFragment).onBackKeyPressed()) {
            finish();
        }
    }


    public boolean isListingScreen() {
        // The four list fragment types; refreshAd uses this for the landscape ad rule and passes
        // it to loadBannerAd.
        return contentFragment instanceof NewsListFragment ||
                contentFragment instanceof NewsPhotoCentricFragment ||
                contentFragment instanceof NewsSummariesFragment ||
                contentFragment instanceof PatternNewsFragment;
    }

    private void refreshList() {
        // Redraws the list after the shared search items change; other fragment types are left
        // alone.
        if (contentFragment instanceof NewsListFragment) {
            ((NewsListFragment) contentFragment).refreshView();
        } else if (contentFragment instanceof NewsPhotoCentricFragment) {
            ((NewsPhotoCentricFragment) contentFragment).refreshView();
        } else if (contentFragment instanceof NewsSummariesFragment) {
            ((NewsSummariesFragment) contentFragment).refreshView();
        } else if (contentFragment instanceof PatternNewsFragment) {
            ((PatternNewsFragment) contentFragment).refreshView();
        }
    }

    public void refreshAd(boolean useOldIfEmpty) {
        // The ad is hidden and cleared on static links whose URL lacks the display suffix, on the
        // submit-story screen, and on listing screens in landscape unless allowLandscapeAds is
        // true. Everything else shows it and loads a banner for the current block.
        DisplayBlock displayBlock = getContentFragmentDisplayBlock();

        boolean isStaticLinkScreen = false;
        boolean noAdScreen = false;
        boolean listingScreen = isListingScreen();

        if (contentFragment instanceof StaticLinkFragment) {
            isStaticLinkScreen = true;
        } else if (contentFragment instanceof SubmitStoryFragment) {
            noAdScreen = true;
        }

        // Static links whose url ends with the display suffix show the ad
        boolean showAd = false;
        String xmlUrl = displayBlock.getXmlUrl();
        // The URL is lowercased before the suffix check, so the match ignores case.
        if (isStaticLinkScreen && !TextUtils.isEmpty(xmlUrl) && xmlUrl.toLowerCase().endsWith(getString(R.string.static_link_url_display_suffix))) {
            showAd = true;
        }


        if ((isStaticLinkScreen && !showAd) || // no ad for static links without the display suffix
                noAdScreen || // no ad on submit story screen
                (listingScreen && !getResources().getBoolean(R.bool.allowLandscapeAds) && getResources().getConfiguration().orientation == 2)) // no landscape mode ads (if not allowed by resource definition)
        {
            adView.clear(true);
            adView.setVisibility(View.GONE);
        } else {
            adView.setVisibility(View.VISIBLE);

            // The touch view is taken from news and weather fragments; for others an optional
            // fragment class is looked up by name under the app's package. Any reflection failure
            // is logged, and touchView stays null.
            View touchView = null;
            if (contentFragment != null) {
                if (contentFragment instanceof NewsFragment) {
                    touchView = ((NewsFragment) contentFragment).getViewForTouchInteraction();
                } else if (contentFragment instanceof VerveWeatherFragment) {
                    touchView = ((VerveWeatherFragment) contentFragment).getViewForTouchInteraction();
                } else {
                    try {

                        Class<?> nbcforecastFragmentClass = Class.forName(getApplicationContext().getPackageName() + ".opt.nbcforecast.NbcfrorecastFragment");
                        if (nbcforecastFragmentClass.isAssignableFrom(contentFragment.getClass())) {
                            Method method = nbcforecastFragmentClass.cast(contentFragment).getClass().getMethod("getViewForTouchInteraction");
                            touchView = (View) method.invoke(nbcforecastFragmentClass.cast(contentFragment));
                        }

                    } catch (ClassNotFoundException e) {
                        Logger.logDebug("NbcforecastFragment not found!");
                    } catch (NoSuchMethodException e) {
                        Logger.logDebug("getViewForTouchInteraction() - no method found!");
                    } catch (InvocationTargetException e) {
                        Logger.logDebug("getViewForTouchInteraction() - Invocation target exception!");
                    } catch (IllegalAccessException e) {
                        Logger.logDebug("getViewForTouchInteraction() - Illegal access exception!");
                    }
                }
            }

            // The block, the listing flag, the reuse option and the touch view all go to the ad
            // view.
            adView.loadBannerAd(displayBlock, null, listingScreen, useOldIfEmpty, touchView);
        }
    }

    public void refreshBreakingNewsBar() {
        // The bar is hidden on the submit-story screen and for the three saved-content types; on
        // every other screen breaking news is requested again.
        DisplayBlock displayBlock = getContentFragmentDisplayBlock();

        boolean noNewsBarScreen = false;

        if (contentFragment instanceof SubmitStoryFragment) {
            noNewsBarScreen = true;
        }

        if (displayBlock.getType().contains("savedNews") || displayBlock.getType().contains("savedPhotos") || displayBlock.getType().contains("savedVideos")) {
            noNewsBarScreen = true;
        }

        if (noNewsBarScreen) {
            breakingNewsHandler.hideBar();
        } else {
            breakingNewsHandler.requestBreakingNewsAndShowBar();
        }
    }

    public DisplayBlock getVisibleBreakingNewsBarDisplayBlock() {
        return breakingNewsHandler.getVisibleBreakingNewsBarDisplayBlock();
    }

    public ContentItem getVisibleBreakingNewsBarContentItem() {
        return breakingNewsHandler.getVisibleBreakingNewsBarContentItem();
    }

    private void enableAutoRefreshBreakingNewsBar() {
        // Starts the cycle only when none is running; onVResume calls this every time.
        if (autoRefreshBNBRunnable == null)
            autoRefreshBreakingNewsBar();
    }

    private void disableAutoRefreshBreakingNewsBar() {
        // Removes the pending task and clears the field so a later enable can start a new cycle.
        if (autoRefreshBNBRunnable != null) {
            autoRefreshBNBHandler.removeCallbacks(autoRefreshBNBRunnable);
            autoRefreshBNBRunnable = null;
        }
    }

    private void autoRefreshBreakingNewsBar() {
        // The interval is read again on each cycle. A missing or non-positive preference uses 300
        // seconds, which is 300,000 ms and logged as 5 minutes. A preference of 90 gives 90,000 ms
        // but is logged as 1 minute because of integer division.
        long refresh_secs = VerveApplication.getInstance().getCAPI().getUserPreferences().getLong("breaking_news_autorefresh_secs", 0L);
        if (refresh_secs <= 0) {
            refresh_secs = DEFAULT_AUTO_REFRESH_BREAKING_NEWS_SECS;
        }

        final long refresh_millis = refresh_secs * 1000;

        // Each run refreshes the bar and schedules a new runnable, which is stored in the field so
        // disableAutoRefreshBreakingNewsBar removes the latest one.
        autoRefreshBNBRunnable = new Runnable() {

            @Override
            public void run() {
                Logger.logDebug("automatically refresh breaking news bar! (every " + (refresh_millis / 1000 / 60) + " minutes)");
                refreshBreakingNewsBar();
                autoRefreshBreakingNewsBar();
            }
        };
        autoRefreshBNBHandler.postDelayed(autoRefreshBNBRunnable, refresh_millis);
    }

    private void initializePushAndTags() {
        // Reads a comma-separated tag list from user preferences, parses each entry into a tag, a
        // display name and a default state, stores them in settings, then offers the first-time
        // push dialog and syncs tags.
        String[] ua_tags = null;
        UserPreferences prefs_user = VerveApplication.getInstance().getCAPI().getUserPreferences();

        String tagsKey = VervePushUtils.getTagsKeyString();

        ArrayList<String> uaTags = new ArrayList<>();
        ArrayList<String> uaTagNames = new ArrayList<>();

        // When the main key has no value, the fallback key is used for both the lookup and the
        // isEmpty checks below.
        String tagsConfig = prefs_user.getValue(tagsKey, "");
        if (TextUtils.isEmpty(tagsConfig)) {
            tagsKey = VervePushUtils.getTagsFallbackKeyString();
            tagsConfig = prefs_user.getValue(tagsKey, "");
        }

        // Commas with any spaces around them separate entries: "a , b,c" gives a, b and c.
        String[] splitted = tagsConfig.split("\\s*,\\s*");

        // Entries are tag|name|on-or-off, tag|name, tag|on-or-off or tag. Examples:
        // "news|Local|off" gives tag news, name Local, disabled; "sports|on" gives name sports,
        // enabled; "traffic" gives name traffic.
        if (VervePushUtils.isParsePushConfigValid()) {
            if (!TextUtils.isEmpty(tagsKey)) {
                String uaTagName, uaTag;
                boolean tagEnabled, pipe;

                for (int i = 0, len = splitted.length; i < len; i++) {
                    tagEnabled = true;
                    pipe = splitted[i].contains("|");
                    String[] nameOptions = splitted[i].split("\\|");
                    if (nameOptions.length == 3) {
                        uaTagName = nameOptions[1];
                        tagEnabled = isPushTagEnabledByDefault(nameOptions[2]);
                    } else if (nameOptions.length == 2) {
                        if (!"on".equalsIgnoreCase(nameOptions[1]) && !"off".equalsIgnoreCase(nameOptions[1])) {
                            uaTagName = nameOptions[1];
                        } else {
                            tagEnabled = isPushTagEnabledByDefault(nameOptions[1]);
                            uaTagName = nameOptions[0];
                        }
                    } else if (nameOptions.length == 1) {
                        // In this branch a trailing pipe, as in "alerts|", splits to one part and
                        // gives an empty display name.
                        if (pipe) {
                            uaTagName = "";
                        } else {
                            uaTagName = nameOptions[0];
                        }
                    } else {
                        uaTagName = "";
                    }

                    // An entry of only "|" splits to zero parts, so the tag is the empty name.
                    if (nameOptions.length > 0) {
                        uaTag = nameOptions[0];
                    } else {
                        uaTag = uaTagName;
                    }
                    uaTags.add(uaTag);
                    uaTagNames.add(uaTagName);
                    handleDefaultPushTagOption(uaTag, tagEnabled);
                }
                ua_tags = uaTags.toArray(new String[uaTags.size()]);
            }
        } else if (VervePushUtils.isUAPushConfigValid()) {
            // Same entry format as the branch above, except a trailing pipe keeps the tag as the
            // display name.
            if (!TextUtils.isEmpty(tagsKey)) {
                String uaTagName, uaTag;
                boolean tagEnabled;

                for (int i = 0, len = splitted.length; i < len; i++) {
                    tagEnabled = true;
                    String[] nameOptions = splitted[i].split("\\|");
                    if (nameOptions.length == 3) {
                        uaTagName = nameOptions[1];
                        tagEnabled = isPushTagEnabledByDefault(nameOptions[2]);
                    } else if (nameOptions.length == 2) {
                        if (!"on".equalsIgnoreCase(nameOptions[1]) && !"off".equalsIgnoreCase(nameOptions[1])) {
                            uaTagName = nameOptions[1];
                        } else {
                            tagEnabled = isPushTagEnabledByDefault(nameOptions[1]);
                            uaTagName = nameOptions[0];
                        }
                    } else {
                        uaTagName = nameOptions[0];
                    }

                    uaTag = nameOptions[0];
                    uaTags.add(uaTag);
                    uaTagNames.add(uaTagName);

                    handleDefaultPushTagOption(uaTag, tagEnabled);
                }
                ua_tags = uaTags.toArray(new String[uaTags.size()]);
            }
        }

        // Tags and names are stored as parallel lists in the same order; ua_tags stays null when
        // no branch above ran.
        SettingsManager.getInstance().setPushNotificationTags(ua_tags);
        SettingsManager.getInstance().setPushNotificationTagsNames(uaTags, uaTagNames);

        // The dialog and tag sync run after the tags are stored, since initPushTags reads them
        // from settings.
        handlePush();

        initPushTags();
    }

    private boolean isPushTagEnabledByDefault(String option) {
        // Only "off" disables a tag. "on" enables it, and any other text also enables it but logs
        // a warning.
        boolean tagEnabled = true;
        if ("on".equalsIgnoreCase(option) || "off".equalsIgnoreCase(option)) {
            tagEnabled = "off".equalsIgnoreCase(option) ? false : true;
        } else {
            Logger.logDebug("Not valid on or off option for push tags configuration!");
            eventLogger.logWarningPush("NavigationActivity-isPushTagEnabledByDefault", "Not valid on or off option for push tags configuration!");
        }
        return tagEnabled;
    }

    private void handleDefaultPushTagOption(String uaTag, boolean enabledByDefault) {
        // Writes the default only when no value is stored for the tag, so an earlier user choice
        // is kept.
        if (!SettingsManager.getInstance().isPushNotificationTagEnabledOptionAvailable(uaTag)) {
            SettingsManager.getInstance().setPushNotificationTag(uaTag, enabledByDefault);
        }
    }

    @Override
    public void reregistrationRequired() {
        // The current locale is stored for the next registration before the splash screen starts.
        Locale locale = VerveApplication.getInstance().getCAPI().getLocale();
        VerveApplication.getInstance().getCAPI().setReRegisterLocale(locale);
        showSplashScreenAndReRegister(null);
    }

    @Override
    public void updateAvailable() {
        // The app name is put into the format string of the update message.
        VerveUtils.showDialogOK("", String.format(getResources().getString(R.string.update_available), getResources().getString(R.string.app_name)), this);
    }

    @Override
    public void hiearachyUpdated() {
        // While paused, the update is deferred to onVResume; while a fetch runs, it is ignored.
        // Otherwise the hierarchy is cleared and fetched again.
        if (isPaused) {
            Logger.logDebug("update hierarchy ignored - refresh will be done when NavigationActivity is resumed");
            isHierarchyRefreshNeeded = true;
        } else if (isRefreshingHierarchy) {
            Logger.logDebug("update hierarchy ignored - already refreshing!");
        } else {
            isRefreshingHierarchy = true;
            isHierarchyRefreshNeeded = false;

            eventLogger.logDebugContent("NavigationActivity-hiearachyUpdated", "update hierarchy");
            VerveUtils.showProgressDialogAndLockOrientation(getString(R.string.refreshing_, getString(R.string.menu_header).toLowerCase()), "", this);

            VerveApplication.getInstance().getCAPI().clearHierarchy();
            VerveApplication.getInstance().getCAPI().ensureHierarchy(new HierarchyListener() {

                @Override
                public void onHierarchyRecieved(DisplayBlock rootBlock) {
                    VerveUtils.closeProgressDialog();
                    isRefreshingHierarchy = false;

                    // On success the activity restarts with the current active and selected ids,
                    // so the menu position is restored in the new tree.
                    Intent intent = createIntentForHierarchyUpdate();

                    RateApp.onAppHierarchyUpdate();

                    startActivity(intent);
                }

                @Override
                public void onHierarchyFailed(final VerveError reason) {
                    VerveUtils.closeProgressDialog();
                    isRefreshingHierarchy = false;
                    // On failure the app returns to the splash screen to register again.
                    showSplashScreenAndReRegister(null);
                }
            });
        }
    }

    private void handlePush() {
        // The question is asked only while the first-time flag is set; yes, no and cancel each go
        // through handleFirstTimePush, which clears the flag, so it is asked once.
        if (VervePushUtils.isPushConfigured()) {
            if (SettingsManager.getInstance().isFirstTimePushNotificaitons()) {
                pushNotificationsDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.push_notifications)
                        .setMessage(R.string.do_you_want_to_enable_notifications)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                handleFirstTimePush(true);
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                handleFirstTimePush(false);
                                dialog.dismiss();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                handleFirstTimePush(false);
                                dialog.dismiss();
                            }
                        })
                        .create();

                pushNotificationsDialog.show();
            }
        } else {
            eventLogger.logWarningConfig("NavigationActivity-handlePush", "Push Notifications not configured.");
        }
    }

    private void handleFirstTimePush(boolean enable) {
        // The flag is cleared before push is switched on or off.
        SettingsManager.getInstance().setFirstTimePushNotifications(false);
        VervePushUtils.enablePushNotifications(enable);
    }

    private void initPushTags() {
        // App tags that are neither in the stored set nor marked as added are added and enabled.
        // Example: app tags a, b, c with a stored and b marked added adds only c. With no app
        // tags, the stored set is emptied. The set from getPushTags is changed in place before
        // updatePushTags.
        Set<String> storedUATagsSet = VervePushUtils.getPushTags();
        String[] appTags = SettingsManager.getInstance().getPushTags();

        if (appTags != null && appTags.length > 0) {
            SettingsManager.getInstance().removeUnusedUsedPushTags(appTags);

            HashSet<String> tagsToAddLocally = new HashSet<>();
            for (String tag : appTags) {
                if (!storedUATagsSet.contains(tag) && !SettingsManager.getInstance().isPushTagAdded(tag))
                    tagsToAddLocally.add(tag);
            }

            if (tagsToAddLocally.size() > 0) {
                for (String localTag : tagsToAddLocally) {
                    storedUATagsSet.add(localTag);
                    SettingsManager.getInstance().setPushNotificationTag(localTag, true);
                }
            }
        } else {
            storedUATagsSet.clear();
        }

        VervePushUtils.updatePushTags();
    }

    private void addAndRunBlueKai() {
        // Runs when enabled, online, and more than RUN_BLUE_KAI_PERIOD since the last run.
        // Example: a run 2 days ago gives 172,800,000 ms, not over 259,200,000, so it is skipped;
        // after 4 days, 345,600,000 ms, it runs.
        boolean enabledBlueKai = VerveUtils.isBluekaiEnabledCPROV();
        long lastBlueKai = SettingsManager.getInstance().getBlueKaiLast();
        long currentTime = new Date().getTime();
        long interval = currentTime - lastBlueKai;

        if (enabledBlueKai && interval > RUN_BLUE_KAI_PERIOD && VerveUtils.checkForNetworkConnectivity(getApplicationContext())) {
            blueKaiWebView = new WebView(this);
            VerveUtils.handleLollipopWebViewChanges(blueKaiWebView);
            blueKaiWebView.getSettings().setJavaScriptEnabled(true);
            ((RelativeLayout) findViewById(R.id.bluekai_placeholder)).addView(blueKaiWebView);
            eventLogger.logDebugConfig("NavigationActivity-addAndRunBlueKai", "BlueKai webview added");
            String html = VerveUtils.readAsset("v2_bluekai.html");
            // The asset's placeholder is replaced with the device id before the page loads.
            html = html.replace("###UID###", VerveApplication.getInstance().getCAPI().getDeviceId());
            blueKaiWebView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
            // The run time is stored right after loading, which starts the next waiting period.
            SettingsManager.getInstance().setBlueKaiLast(new Date().getTime());
        }
    }

    private void removeBlueKai() {
        // Removed from its placeholder and destroyed; the field is cleared so a second call does
        // nothing.
        if (blueKaiWebView != null) {
            ((RelativeLayout) findViewById(R.id.bluekai_placeholder)).removeView(blueKaiWebView);
            eventLogger.logDebugContent("NavigationActivity-removeBlueKai", "BlueKai webview removed");
            blueKaiWebView.destroy();
            blueKaiWebView = null;
        }
    }

    /**
     * Runs push and tag setup again from takeOffSuccess.
     */
    private final class UrbanAirshipTakeOffSuccessListener implements UrbanAirshipTakeOffListener {
        @Override
        public void takeOffSuccess() {
            initializePushAndTags();
        }
    }

    @Override
    public void onPanelOpened(View panel) { }

    @Override
    public void onPanelSlide(View panel, float slideOffset) { }

    @Override
    public void onPanelClosed(View panel) {
        // Replaces the content after the menu has closed, when invalidateContentFragment was
        // called while it was open.
        if (contentFragmentInvalidated) {
            replaceContentFragment();
            contentFragmentInvalidated = false;
        }
    }

    public void invalidateContentFragment() {
        // Defers the swap to onPanelClosed instead of replacing the content at once.
        contentFragmentInvalidated = true;
    }

    private FragmentTransaction getAnimatedFragmentTransaction() {
        // Every fragment add, attach and replace in this class uses these fade animations.
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.fullscreen_fade_in, R.anim.fullscreen_fade_out);
        return fragmentTransaction;
    }

    private void startPlayingVideo(String videoUrl) {
        // A null URL is only logged; any exception from the player goes to handleVideoPlayerError.
        if (videoUrl == null) {
            eventLogger.logDebugContent("NavigationActivity-startPlayingVideo", "Cannot play video - url, it is null");
        } else {
            eventLogger.logDebugContent("NavigationActivity-startPlayingVideo", "Video trying to play: " + videoUrl);
            try {
                VerveUtils.playVideo(new VideoPlayerParams("Video", videoUrl, "", null), this);
            } catch (Exception e) {
                handleVideoPlayerError(e, videoUrl);
            }
        }
    }

    private void handleVideoPlayerError(Exception e, String videoUrl) {
        eventLogger.logErrorContent("NavigationActivity-handleVideoPlayerError", "Video player error: " + e.getMessage());
        // A valid URL offers the video-failed options dialog; an invalid one shows an error
        // message.
        if (URLUtil.isValidUrl(videoUrl)) {
            VerveUtils.showDialogVideoFailedOptions(videoUrl, this);
        } else {
            VerveUtils.showDialogOK(getString(R.string.video_error), getString(R.string.video_error_not_valid_url), this);
        }
    }

    public void showLiveStreamingStaticLink(String deliveryValue) {
        // The flag makes getContentFragmentDisplayBlock return the live streaming block until
        // replaceContentFragment clears it. The fragment goes in under TAG_CONTENT_FRAGMENT, and
        // the title bar is set up like a static link screen.
        isShowingLiveStreamingDisplayBlock = true;
        contentFragment = StaticLinkFragment.createLiveStreamingFragment(this, deliveryValue);
        getAnimatedFragmentTransaction().replace(R.id.news_placeholder, contentFragment, TAG_CONTENT_FRAGMENT).commit();
        DisplayBlock block = VerveApplication.getInstance().getCAPI().getLiveStreamingDisplayBlock();
        textLeft.setText(block.getName());
        weatherIcon.setVisibility(View.GONE);
        linkButtonsContainer.setVisibility(View.VISIBLE);
        refreshBreakingNewsBar();
        refreshAd(false);
        VerveApplication.getInstance().getCAPI().reportContentChanged(block, this);
    }

    public void showHighlightedStaticLink(DisplayBlock highlightDisplayBlock) {
        // The link fragment is swapped in under TAG_CONTENT_FRAGMENT, the block is selected by id,
        // and the menu is moved to it before the title, bar and ad are refreshed.
        contentFragment = createStaticLinkFragment(highlightDisplayBlock);
        getAnimatedFragmentTransaction().replace(R.id.news_placeholder, contentFragment, TAG_CONTENT_FRAGMENT).commit();
        setMenuSelectedBlock(highlightDisplayBlock.getId(), menuHierarchy);
        navigateToMenuItem(highlightDisplayBlock);
        refreshTitle();
        refreshBreakingNewsBar();
        refreshAd(false);
        VerveApplication.getInstance().getCAPI().reportContentChanged(highlightDisplayBlock, this);
    }

    public void navigateToMenuItem(DisplayBlock block) {
        // Walks up through parent ids until the root or a missing block, building a root-first
        // path without the root. Example: block 9 with parent 5 under root 1 gives 5, 9; each is
        // pushed onto the selected stack and clicked in the menu.
        ArrayList<DisplayBlock> blocks = new ArrayList<>();
        DisplayBlock currentBlock = block;
        while (currentBlock != null && currentBlock.getId() != menuHierarchy.getId()) {
            blocks.add(0, currentBlock);
            currentBlock = VerveApplication.getInstance().getCAPI().findBlockById(currentBlock.getParentId());
        }
        for (DisplayBlock tmpBlock : blocks) {
            getMenuSelectedParentBlockStack().push(tmpBlock);
            menuFragment.handleItemClick(tmpBlock);
        }
        menuFragment.refreshMenuLists();
    }

    @Override
    protected boolean isHandlingLiveStreamingItem() {
        // This activity always reports that it handles live streaming items.
        return true;
    }
}
