/*
 * Turns a CSS-like style sheet into visual settings for the app's Android views: the side menu,
 * headers, section grids, collection cells, story screens, web views and badges. initialize reads
 * a default and a provided sheet from assets, merges them into the shared styleSheet, and
 * registers a main PatternViewsHandler whose adapter chooses grid layout specs for each display
 * block. Most apply and get methods build a selector path on a CSSRules.Builder from that
 * styleSheet plus the block's or the current section's attributes, then hand the built rules to
 * views found by id. Selectors are pushed and popped so sibling views share a common prefix. Most
 * methods return early, or return null or empty rules, once deinitialize has cleared the sheet,
 * and initialize must run before any method that reads currentPatternViewsHandler. A diagnostics
 * path fetches remote CSS, rebuilds styleSheet from it and restarts NavigationActivity.
 */
package com.garrotor.droid.journalcourier.v2.flexibleui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.common.BreakingNewsListAdapter;
import com.garrotor.droid.journalcourier.common.CornerBadgeView;
import com.garrotor.droid.journalcourier.common.StaticTextView;
import com.garrotor.droid.journalcourier.managers.SettingsManager;
import com.garrotor.droid.journalcourier.v2.NavigationActivity;
import com.garrotor.droid.journalcourier.v2.VerveApplication;
import com.garrotor.droid.journalcourier.v2.VerveUtils;
import com.garrotor.droid.journalcourier.v2.flexibleui.cssviews.CssFrameLayout;
import com.garrotor.droid.journalcourier.v2.flexibleui.cssviews.CssImageView;
import com.garrotor.droid.journalcourier.v2.flexibleui.cssviews.CssLinearLayout;
import com.garrotor.droid.journalcourier.v2.flexibleui.cssviews.CssRelativeLayout;
import com.garrotor.droid.journalcourier.v2.flexibleui.cssviews.CssScalableTextView;
import com.garrotor.droid.journalcourier.v2.flexibleui.cssviews.CssTextView;
import com.garrotor.droid.journalcourier.v2.flexibleui.cssviews.CssView;
import com.garrotor.droid.journalcourier.v2.flexibleui.cssviews.CssViewHelper;
import com.garrotor.droid.journalcourier.v2.flexibleui.cssviews.CssViewImpl;
import com.garrotor.droid.journalcourier.v2.flexibleui.cssviews.CssViewTypeRelativeLayout;
import com.garrotor.droid.journalcourier.v2.flexibleui.diagnostics.CSSAutoRefreshHandler;
import com.garrotor.droid.journalcourier.v2.weather.WeatherIconView;

import java.util.HashMap;

/**
 * Holds one active style sheet and a keyed set of pattern handlers for the whole UI. The
 * constructor can skip initialize so that asset reading waits until a Context is ready; until then
 * styleSheet and currentPatternViewsHandler are null.
 */
public class FlexibleUiHandler {

    /**
     * Both names are asset paths read through VerveUtils.readAsset. The provided sheet is merged
     * over the default one in initialize, and a remote sheet from diagnostics takes its place in
     * that merge.
     */
    private static final String PROVIDED_CSS_FILE = "style.css";
    private static final String DEFAULT_CSS_FILE = "default_style.css";

    /**
     * defaultStyleSheet stays the base of every merge, including remote refreshes and parse-error
     * fallbacks. styleSheet is the active sheet read by the apply and get methods, and it becomes
     * null after deinitialize.
     */
    private CSSStyleSheet defaultStyleSheet;
    private CSSStyleSheet styleSheet;
    /**
     * Raw text of the last provided or remote sheet. onSuccess compares incoming remote text with
     * it so an identical download neither rebuilds the sheet nor restarts the app.
     */
    private String cssString;

    /**
     * Pattern handlers by key. MAIN_HANDLER is stored by initialize and serves as the template
     * that switchPatternViewsHandler duplicates for new keys. The current handler supplies the
     * section CSS attributes used by the cell-level methods.
     */
    private HashMap<String, PatternViewsHandler<ContentItem>> patternViewsHandlers = new HashMap<>();
    private PatternViewsHandler<ContentItem> currentPatternViewsHandler;

    private static final String MAIN_HANDLER = "main_handler";

    /**
     * Created lazily on the first diagnostics refresh and kept so that later cancel and progress
     * checks reach the same instance.
     */
    private CSSAutoRefreshHandler autoRefreshHandler;

    /**
     * With init false nothing is read, so initialize must be called before any method that touches
     * styleSheet or currentPatternViewsHandler.
     */
    public FlexibleUiHandler(Context context, boolean init) {
        if (init)
            initialize(context);
    }

    /**
     * Builds both sheets, installs the layout adapter and registers it as the main handler.
     * Calling it again rebuilds the sheets, replaces the main handler entry and makes that entry
     * current, while keeping the other keys in the map.
     */
    public void initialize(Context context) {
        defaultStyleSheet = createDefaultStyleSheet(context);
        try {
            // If reading, parsing or merging the provided sheet throws, the default sheet is used
            // alone. The default sheet is built outside the try, so a failure there propagates to
            // the caller.
            styleSheet = defaultStyleSheet.styleSheetByMergingStyleSheet(createProvidedStyleSheet(context));
        } catch (Exception e) {
            Log.e("Verve", "CSS StyleSheet parse error!!!");
            styleSheet = defaultStyleSheet;
        }

        // The adapter resolves layout specs for each display block in three steps: special cases
        // by block type, then the section rules from the CSS, then getDefaultLayoutSpecs. The
        // context captured here is used to read the orientation on every call.
        PatternViewsHandlerAdapter cpro = new PatternViewsHandlerAdapter() {
            @Override
            public LayoutSpecs getLayoutSpecs(DisplayBlock displayBlock) {
                LayoutSpecs layoutSpecs = null;

                // Video blocks use the default pattern only while
                // VerveUtils.isVideoGalleryAsEditorialEnabledCPROV() is true. Otherwise
                // layoutSpecs stays null and the CSS lookup below decides their layout.
                if (displayBlock.getType().contains("video")) {
                    if (VerveUtils.isVideoGalleryAsEditorialEnabledCPROV()) {
                        layoutSpecs = getDefaultLayoutSpecs();
                    }
                }
                // Saved photos show four items per row in landscape
                // and three in portrait orientation.
                else if (displayBlock.getType().contains("savedPhotos")) {
                    boolean isLandscape = context.getResources().getConfiguration().orientation ==
                            Configuration.ORIENTATION_LANDSCAPE;
                    boolean isTablet = VerveUtils.isTablet();

                    // Example traces: a landscape tablet gives "4 16/9 title-below-photo repeat",
                    // and a portrait phone gives "3 4/3 photo-only repeat". Orientation is read on
                    // each call, so a rotation produces a new spec the next time this method runs.
                    layoutSpecs = LayoutSpecs.specWithStringSpecification(
                            String.format("%d %s %s repeat", isLandscape ? 4 : 3,
                                    isLandscape ? "16/9" : "4/3",
                                    isTablet ? "title-below-photo" : "photo-only"));
                }

                // Layout fallback order: with no sheet, LayoutSpecs.defaultSpecs() is used. With a
                // sheet, the layout from the "section" screen rules is used, and when those rules
                // carry no layout, getDefaultLayoutSpecs is used.
                if (layoutSpecs == null) {
                    if (styleSheet == null) {
                        layoutSpecs = LayoutSpecs.defaultSpecs();
                    } else {
                        // Rules are matched with the block's own CSS attributes and the section
                        // screen, and they are built with the application context rather than an
                        // activity context.
                        CSSRules rules = new CSSRules.Builder(styleSheet, CssViewHelper.createCSSAttributes(displayBlock))
                                .add(CSSElement.CSSKind.SCREEN, "section")
                                .build(context.getApplicationContext());

                        layoutSpecs = rules.getLayout();

                        if (layoutSpecs == null) {
                            layoutSpecs = getDefaultLayoutSpecs();
                        }
                    }
                }

                return layoutSpecs;
            }

            @Override
            public LayoutSpecs getDefaultLayoutSpecs() {
                // Tablets get one or two columns of 240px thumbnail-with-body cells; a landscape
                // tablet, for example, gets "2 240px thumbnail-on-right-with-body repeat". Phones
                // get a fixed two-part pattern.
                String patternStr;

                if (VerveUtils.isTablet()) {
                    boolean isLandscape = context.getResources().getConfiguration().orientation ==
                            Configuration.ORIENTATION_LANDSCAPE;

                    patternStr = String.format("%s 240px thumbnail-on-right-with-body repeat",
                            isLandscape ? "2" : "1");
                } else {
                    // On phones, one title-over-photo cell at 16:8 comes first, followed by
                    // repeating 120px thumbnail rows.
                    patternStr = "1 16:8 title-over-photo, 1 120px thumbnail-on-right repeat";
                }

                return LayoutSpecs.specWithStringSpecification(patternStr);
            }

        };

        // A fresh main handler replaces any earlier MAIN_HANDLER entry and becomes current.
        // Handlers that were duplicated earlier under other keys keep the old adapter's copy.
        currentPatternViewsHandler = new PatternViewsHandler<>();
        currentPatternViewsHandler.setAdapter(cpro);
        patternViewsHandlers.put(MAIN_HANDLER, currentPatternViewsHandler);
    }

    /**
     * Returns the handler stored under key, making it current. An unknown key gets a duplicate of
     * the main handler, which is stored and made current, so every call with the same key returns
     * the same instance afterwards.
     */
    public PatternViewsHandler<ContentItem> switchPatternViewsHandler(String key) {
        if (patternViewsHandlers.containsKey(key)) {
            currentPatternViewsHandler = patternViewsHandlers.get(key);
        } else {
            PatternViewsHandler<ContentItem> newHandler = patternViewsHandlers.get(MAIN_HANDLER).duplicate();
            patternViewsHandlers.put(key, newHandler);
            currentPatternViewsHandler = newHandler;
        }
        return currentPatternViewsHandler;
    }

    public PatternViewsHandler<ContentItem> getCurrentPatternViewsHandler() {
        return currentPatternViewsHandler;
    }

    /**
     * Removing a key only resets current to the main handler when exactly one entry is left. While
     * other keys remain, current is left unchanged, including when it was the handler just
     * removed.
     */
    public void removePatternViewsHandler(String selected) {
        patternViewsHandlers.remove(selected);
        if (patternViewsHandlers.size() == 1)
            currentPatternViewsHandler = patternViewsHandlers.get(MAIN_HANDLER);
    }

    /**
     * Only styleSheet is cleared. Handlers, defaultStyleSheet and cssString stay, so the layout
     * adapter falls back to LayoutSpecs.defaultSpecs() and most apply methods become no-ops until
     * initialize runs again.
     */
    public void deinitialize() {
        styleSheet = null;
    }

    /**
     * cssString is assigned before parsing, so it holds the asset text even when the CSSStyleSheet
     * constructor then throws and initialize falls back to the default sheet.
     */
    private CSSStyleSheet createProvidedStyleSheet(Context context) {
        cssString = VerveUtils.readAsset(PROVIDED_CSS_FILE);
        return new CSSStyleSheet(context, cssString);
    }

    private CSSStyleSheet createDefaultStyleSheet(Context context) {
        return new CSSStyleSheet(context, VerveUtils.readAsset(DEFAULT_CSS_FILE));
    }

    public CSSStyleSheet getStyleSheet() {
        return styleSheet;
    }

    /**
     * Styles the menu footer and then its settings button. The builder is not popped between the
     * two, so the settings rules are built from the menu, footer and "footer settings" selectors
     * together.
     */
    public void applyMenuFooter(View rootView) {
        if (styleSheet == null) {
            return;
        }

        final CSSRules.Builder builder = new CSSRules.Builder(styleSheet, null);

        builder.addScreen("menu").addView("footer");

        CssViewImpl footerView = (CssViewImpl) rootView.findViewById(R.id.menu_footer);
        if (footerView != null) {
            footerView.applyCSSRules(builder.build(rootView.getContext().getApplicationContext()));
        }

        // settings
        builder.addViewMulti("footer settings");
        // At this point the builder holds menu, footer and "footer settings", which gives the
        // settings button a deeper path than the footer container.
        CssViewImpl settingsView = (CssViewImpl) rootView.findViewById(R.id.button_settings);
        if (settingsView != null) {
            settingsView.applyCSSRules(builder.build(rootView.getContext().getApplicationContext()));
        }
    }

    /**
     * Styles the side-menu subheader for one section name and block type. The icon and title child
     * views are styled only when the subheader container exists.
     */
    public void applyMenuSubheader(View rootView, String sectionName, String blockType) {
        if (styleSheet == null) {
            return;
        }

        CssViewImpl viewImpl = (CssViewImpl) rootView.findViewById(R.id.side_menu_subtitle);

        if (viewImpl != null) {
            final CSSRules.Builder builder = new CSSRules.Builder(styleSheet,
                    CssViewHelper.createCSSAttributes(sectionName, blockType, null));

            // container
            builder.addScreen("menu").addView("subheader");
            // The container rules use menu plus subheader. Each child then pushes one selector,
            // builds, and pops it again, so the title is not matched under the icon selector.
            viewImpl.applyCSSRules(builder.build(rootView.getContext().getApplicationContext()));

            CssViewImpl viewImpl2 = (CssViewImpl) rootView.findViewById(R.id.side_menu_sub_title_icon);
            if (viewImpl2 != null) {
                viewImpl2.applyCSSRules(builder.addImageView("icon").build(rootView.getContext().getApplicationContext()));
                builder.removeLast();
            }

            viewImpl2 = (CssViewImpl) rootView.findViewById(R.id.side_menu_sub_title_text);
            if (viewImpl2 != null) {
                viewImpl2.applyCSSRules(builder.addImageView("title").build(rootView.getContext().getApplicationContext()));
                builder.removeLast();
            }
        }
    }

    /**
     * Styles the side-menu top bar. The menu screen stays at the base of the builder for every
     * view, and the "header secondary" selector then stays pushed for the back, title and search
     * views.
     */
    public void applyMenuHeader(Context context, View rootView) {
        if (styleSheet == null) {
            return;
        }

        final CSSRules.Builder builder = new CSSRules.Builder(styleSheet, null);
        builder.addScreen("menu");

        CssViewImpl viewImpl;

        // general view id
        viewImpl = (CssViewImpl) rootView.findViewById(R.id.side_menu_id);
        // side_menu_id is built from the bare menu screen, before any view selector is pushed.
        if (viewImpl != null) {
            viewImpl.applyCSSRules(builder.build(context));
        }

        // header
        builder.addViewMulti("header secondary");
        // "header secondary" is not popped. Each following view pushes its own selector on top of
        // it and pops it after use, so all three share the header prefix.
        viewImpl = (CssViewImpl) rootView.findViewById(R.id.side_menu_top_title);
        if (viewImpl != null) {
            viewImpl.applyCSSRules(builder.build(context));
        }

        // back
        viewImpl = (CssViewImpl) rootView.findViewById(R.id.back_button_menu);
        if (viewImpl != null) {
            viewImpl.applyCSSRules(builder.addMulti(CSSElement.CSSKind.BUTTON, "back secondary").build(context));
            builder.removeLast();
        }

        // title
        viewImpl = (CssViewImpl) rootView.findViewById(R.id.side_menu_top_title_text);
        if (viewImpl != null) {
            viewImpl.applyCSSRules(builder.addLabel("title").build(context));
            builder.removeLast();
        }

        // search
        viewImpl = (CssViewImpl) rootView.findViewById(R.id.button_search);
        if (viewImpl != null) {
            viewImpl.applyCSSRules(builder.addMulti(CSSElement.CSSKind.BUTTON, "search secondary").build(context));
            builder.removeLast();
        }
    }

    /**
     * Returns the rules for a side-menu cell with the item's name, content type and selection
     * state as attributes. The result is null when no sheet is active, so callers must handle
     * null.
     */
    public CSSRules getMenuItemRules(Context context, String name, String contentType, String menuSelected) {
        if (styleSheet == null) {
            return null;
        }

        final CSSRules.Builder builder = new CSSRules.Builder(styleSheet,
                CssViewHelper.createCSSAttributes(name, contentType, menuSelected));
        builder.addScreen("menu");
        builder.addView("cell");

        return builder.build(context);
    }

    public void applyMenuSeparator(ListView listView) {
        if (styleSheet == null) {
            return;
        }

        final CSSRules.Builder builder = new CSSRules.Builder(styleSheet, null);

        builder.addScreen("menu").addView("separator");
        // Only a background color on the menu separator rule changes the list. The divider height
        // is then fixed at 2 px rather than read from the CSS, and without a color the ListView
        // keeps its own divider.
        CSSRules rules = builder.build(listView.getContext().getApplicationContext());

        Integer iBkgColor = rules.getBackgroundColor();
        if (iBkgColor != null) {
            listView.setDivider(new ColorDrawable(iBkgColor));
            listView.setDividerHeight(2);
        }
    }

    /**
     * Styles one side-menu row. The row container gets the plain cell rules, and the icon, title
     * and arrow each push their own selector and pop it afterwards, so the next child starts again
     * from menu plus cell.
     */
    public void applyMenuItem(View rootView, String name, String contentType, String menuSelected) {
        if (styleSheet == null) {
            return;
        }

        final CSSRules.Builder builder = new CSSRules.Builder(styleSheet,
                CssViewHelper.createCSSAttributes(name, contentType, menuSelected));
        builder.addScreen("menu");
        builder.addView("cell");

        // container
        CssViewImpl viewImpl = (CssViewImpl) rootView.findViewById(R.id.side_menu_item);
        if (viewImpl != null) {
            viewImpl.applyCSSRules(builder.build(rootView.getContext().getApplicationContext()));
        }

        // icon
        viewImpl = (CssViewImpl) rootView.findViewById(R.id.side_menu_item_icon);
        if (viewImpl != null) {
            viewImpl.applyCSSRules(builder.addImageView("icon").build(rootView.getContext().getApplicationContext()));
            builder.removeLast();
        }

        // title
        viewImpl = (CssViewImpl) rootView.findViewById(R.id.side_menu_item_title);
        if (viewImpl != null) {
            viewImpl.applyCSSRules(builder.addLabel("title").build(rootView.getContext().getApplicationContext()));
            builder.removeLast();
        }

        // arrow
        viewImpl = (CssViewImpl) rootView.findViewById(R.id.nav_arrow);
        if (viewImpl != null) {
            viewImpl.applyCSSRules(builder.addImageView("arrow").build(rootView.getContext().getApplicationContext()));
            builder.removeLast();
        }
    }

    /**
     * Calls applyDefaults on each given view in argument order; with no arguments it does nothing.
     * storeViewDefaults below walks its views the same way with storeDefaults.
     */
    public void applyViewDefaults(CssViewImpl... cssViews) {
        for (CssViewImpl item : cssViews) {
            item.applyDefaults();
        }
    }


    public void storeViewDefaults(CssViewImpl... cssViews) {
        for (CssViewImpl item : cssViews) {
            item.storeDefaults();
        }
    }

    /**
     * setStatusBarColor exists only from API 21 (Lollipop), hence the version check. The
     * status-bar rule is matched on a view selector with the block's attributes and no screen
     * selector.
     */
    public void applyStatusBarColor(Activity act, DisplayBlock displayBlock) {
        if (styleSheet == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }

        final CSSRules.Builder builder = new CSSRules.Builder(styleSheet, CssViewHelper.createCSSAttributes(displayBlock));
        builder.addView("system-status-bar");

        CSSRules rules = builder.build(act.getApplicationContext());
        if (rules != null) {

            Integer iBkgColor = rules.getBackgroundColor();
            if (iBkgColor != null) {
                Window window = act.getWindow();
                // The window must draw system bar backgrounds and must not have a translucent
                // status bar, or the color passed to setStatusBarColor is not shown.
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(iBkgColor);
            }
        }
    }

    /**
     * Styles a breaking-news row using the current section's attributes. The block name and the
     * divider take part only in the CLASSIC display type, while the container and the news title
     * are styled in every type.
     */
    public void applyBreakingNews(Context context, BreakingNewsListAdapter.BreakingNewsViewHolder holder) {
        final VerveUtils.BreakingNewsDisplayType DISPLAY_TYPE = VerveUtils.getBreakingNewsDisplayType();
        if (styleSheet == null) {
            return;
        }
        // The container's own element stays pushed for every child, so each child's rules are
        // built under it.
        final CSSRules.Builder builder = new CSSRules.Builder(styleSheet, currentPatternViewsHandler.getCurrentSectionCssAttrs());

        // container
        builder.addElement(holder.getRootView().getElement());
        holder.getRootView().applyCSSRules(builder.build(context));

        // The CLASSIC block name is popped after use so that the news title is built directly
        // under the container element.
        if (DISPLAY_TYPE.equals(VerveUtils.BreakingNewsDisplayType.CLASSIC)) {
            //text1
            builder.addElement(((CssScalableTextView) holder.getBlockName()).getElement());
            ((CssScalableTextView) holder.getBlockName()).applyCSSRules(builder.build(context));
            builder.removeLast();
        }
        //text2
        builder.addElement(holder.getNewsTitle().getElement());
        holder.getNewsTitle().applyCSSRules(builder.build(context));
        builder.removeLast();
        //divider
        if (DISPLAY_TYPE.equals(VerveUtils.BreakingNewsDisplayType.CLASSIC)) {
            // The divider is pushed last and not popped. Because the builder is local to this
            // call, nothing else sees the extra selector.
            builder.addElement(holder.getLayoutDivider().getElement());
            holder.getLayoutDivider().applyCSSRules(builder.build(context));
        }

    }

    /**
     * Styles the top navigation bar, the subheader, the search bar and the main content container
     * of an activity. The builder is cleared between these four groups, so each group starts from
     * an empty selector path with the block's attributes.
     */
    public void applyHeaders(Activity activity, DisplayBlock displayBlock) {
        if (styleSheet == null) {
            return;
        }

        final CSSRules.Builder builder = new CSSRules.Builder(styleSheet, CssViewHelper.createCSSAttributes(displayBlock));

        // application
        Context appContext = activity.getApplicationContext();

        // navigation top header
        builder.addViewMulti("navigation-header primary");
        CssViewImpl viewImpl = (CssViewImpl) activity.findViewById(R.id.topbar);
        // removeLast is false here and for the title, so "navigation-header primary" stays as the
        // base for the buttons, logo and separator that follow.
        applyRulesToView(appContext, builder, viewImpl, false);

        // title
        viewImpl = (CssViewImpl) activity.findViewById(R.id.toptitle);
        applyRulesToView(appContext, builder, viewImpl, false);

        // menu hamburger button
        builder.addMulti(CSSElement.CSSKind.BUTTON, "menu-icon primary");
        viewImpl = (CssViewImpl) activity.findViewById(R.id.hamburger_button_menu);
        // Each button, the masthead logo and the separator below is pushed, applied and popped
        // through applyRulesToView with removeLast true. This keeps all of them directly under
        // "navigation-header primary".
        applyRulesToView(appContext, builder, viewImpl, true);

        // live stream button
        builder.addMulti(CSSElement.CSSKind.BUTTON, "live-streaming-icon primary");
        viewImpl = (CssViewImpl) activity.findViewById(R.id.liveStreamButton);
        applyRulesToView(appContext, builder, viewImpl, true);

        // masthead in title
        builder.addImageView("masthead");
        viewImpl = (CssViewImpl) activity.findViewById(R.id.masthead_logo);
        applyRulesToView(appContext, builder, viewImpl, true);

        // back
        builder.addMulti(CSSElement.CSSKind.BUTTON, "back primary");
        viewImpl = (CssViewImpl) activity.findViewById(R.id.button_back);
        applyRulesToView(appContext, builder, viewImpl, true);

        // h line
        builder.addView("separator");
        viewImpl = (CssViewImpl) activity.findViewById(R.id.h_line_1);
        applyRulesToView(appContext, builder, viewImpl, true);

        // The weather icon and temperature are styled only when the weather view exists, and each
        // is popped after use like the buttons.
        WeatherIconView weatherIconViewEx = (WeatherIconView) activity.findViewById(R.id.weatherIcon);
        if (weatherIconViewEx != null) {
            // weather icon
            builder.addImageView("weather-icon");
            applyRulesToView(appContext, builder, weatherIconViewEx.getWeatherImage(), true);

            // weather temperature
            builder.addLabel("weather-temperature");
            applyRulesToView(appContext, builder, weatherIconViewEx.getWeatherTemperature(), true);
        }

        // subheader
        builder.clear();
        // The subheader views are looked up from the window's decor root view rather than through
        // activity.findViewById.
        View v = activity.getWindow().getDecorView().getRootView();
        builder.addViewMulti("navigation-subheader secondary");

        // topHeaderRules is kept because its background color is reused further down to build the
        // fade behind the paging text.
        CSSRules topHeaderRules = builder.build(activity.getApplicationContext());
        viewImpl = (CssViewImpl) v.findViewById(R.id.subtitle);
        if (viewImpl != null) {
            viewImpl.applyCSSRules(topHeaderRules);
        }

        // text left
        builder.addLabel("subtitle");
        applyRulesToView(appContext, builder, (CssViewImpl) v.findViewById(R.id.textLeft), true);

        // text right
        CssTextView ltv = ((CssTextView) v.findViewById(R.id.textRight));
        if (ltv != null) {

            builder.addLabel("paging");
            CSSRules rules = builder.build(activity.getApplicationContext());
            ltv.applyCSSRules(rules);
            builder.removeLast();

            // The fade goes from fully transparent to solid. Masking with 0x00FFFFFF zeroes the
            // alpha byte, so 0xFF3366CC gives stops 0x003366CC, 0xFF3366CC, 0xFF3366CC:
            // transparent at the left edge and opaque from the middle to the right.
            if (topHeaderRules != null) {
                Integer iBkgColor = topHeaderRules.getBackgroundColor();
                if (iBkgColor != null) {
                    // Create the gradient
                    GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                            new int[]{iBkgColor & 0x00FFFFFF, iBkgColor, iBkgColor});
                    // A zero corner radius keeps square edges, so the fade butts cleanly against
                    // the subheader background.
                    gd.setCornerRadius(0f);
                    CssViewHelper.setBackgroundDrawable(ltv, gd);
                }
            }
        }

        // This selector is applied to the link button container and left pushed. The backward and
        // forward buttons are built on top of it and popped after use.
        builder.addView("navigation-subheader secondary");
        applyRulesToView(appContext, builder, (CssViewImpl) v.findViewById(R.id.link_buttons_container), false);

        builder.addView("navigation-backward");
        applyRulesToView(appContext, builder, (CssViewImpl) v.findViewById(R.id.button_link_back), true);
        builder.addView("navigation-forward");
        applyRulesToView(appContext, builder, (CssViewImpl) v.findViewById(R.id.button_link_forward), true);

        // The separator path is built on top of the still-pushed subheader selector and popped
        // afterwards.
        builder.addViewMulti("navigation-header primary separator");
        applyRulesToView(appContext, builder, (CssViewImpl) v.findViewById(R.id.separator), true);

        // The search bar restarts from an empty path. The close, go and go-text views are each
        // pushed, applied and popped on top of "navigation-header primary".
        builder.clear();
        builder.addViewMulti("navigation-header primary");
        applyRulesToView(appContext, builder, (CssViewImpl) v.findViewById(R.id.toptitle_search), false);

        builder.addButton("search-close");
        applyRulesToView(appContext, builder, (CssViewImpl) v.findViewById(R.id.button_close), true);

        builder.addButton("search-go");
        applyRulesToView(appContext, builder, (CssViewImpl) v.findViewById(R.id.button_go), true);

        builder.addLabel("search-go");
        applyRulesToView(appContext, builder, (CssViewImpl) v.findViewById(R.id.button_go_text), true);

        builder.clear();
        // The main content container gets the plain section-screen rules with the block's
        // attributes.
        builder.addScreen("section");
        applyRulesToView(appContext, builder, (CssViewImpl) activity.findViewById(R.id.content_main), false);
    }

    /**
     * removeLast runs even when viewImpl is null. Because of this, a missing view in a layout
     * still pops its selector and keeps the push and pop sequence of the callers balanced.
     */
    public void applyRulesToView(Context appContext, CSSRules.Builder builder, CssViewImpl viewImpl, boolean removeLast) {
        if (viewImpl != null) {
            viewImpl.applyCSSRules(builder.build(appContext));
        }

        if (removeLast) {
            builder.removeLast();
        }
    }

    /**
     * Returns the section-screen rules for the current section's attributes. Unlike most methods
     * here, it does not check styleSheet for null first.
     */
    public CSSRules getInfoItemRules(Context context) {
        final CSSRules.Builder builder = new CSSRules.Builder(styleSheet, currentPatternViewsHandler.getCurrentSectionCssAttrs());
        builder.addScreen("section");
        return builder.build(context);
    }

    /**
     * Applies the section screen to a grid. It sets spacing and padding, the background color, and
     * the rules and text color of the empty-state view.
     */
    public void applySection(RecyclerView recyclerView, CssTextView emptyView, DisplayBlock displayBlock) {
        if (styleSheet == null) {
            return;
        }

        final CSSRules.Builder builder = new CSSRules.Builder(styleSheet, CssViewHelper.createCSSAttributes(displayBlock));
        builder.addScreen("section");
        CSSRules rules = builder.build(recyclerView.getContext().getApplicationContext());

        InterCellSpacing interCellSpacing = rules.getInterCellSpacing();
        Padding padding = rules.getPadding();

        boolean cpro = VerveUtils.isVideoGalleryAsEditorialEnabledCPROV();
        LayoutSpecs layoutSpecs = rules.getLayout();
        // When not adaptive use defaults.
        if (layoutSpecs == null || cpro) {
            // When the CSS gives no layout, or the CPROV video gallery flag is on, the CSS spacing
            // and padding are replaced. Tablets get 8 spacing and 8 padding on every side; phones
            // get 1 spacing and no padding.
            boolean tablet = VerveUtils.isTablet();
            interCellSpacing = new InterCellSpacing(tablet ? 8 : 1, tablet ? 8 : 1);
            padding = new Padding(tablet ? 8 : 0, tablet ? 8 : 0, tablet ? 8 : 0, tablet ? 8 : 0);
        }

        handleSpacingAndPadding(interCellSpacing, padding, recyclerView);

        // The background is set only when the rules carry a color. Otherwise the RecyclerView
        // keeps whatever background it already had, which the empty-view check below then reads.
        Integer iColor = rules.getBackgroundColor();
        if (iColor != null) {
            recyclerView.setBackgroundColor(iColor);
        }

        // The empty view first takes the section rules. Its text color is then replaced by the
        // opposite of the list background when the CSS gives no color, or when the CSS color
        // equals that background and would make the text invisible. Both cases require the
        // background to be a ColorDrawable.
        emptyView.applyCSSRules(rules);
        iColor = rules.getColor();
        if (iColor == null) {
            if (recyclerView.getBackground() instanceof ColorDrawable) {
                emptyView.setTextColor(ColorHelper.getOpositeColor(((ColorDrawable) recyclerView.getBackground()).getColor()));
            }
        } else {
            if (recyclerView.getBackground() instanceof ColorDrawable) {
                int tmpBack = ((ColorDrawable) recyclerView.getBackground()).getColor();
                if (tmpBack == iColor) {
                    emptyView.setTextColor(ColorHelper.getOpositeColor(tmpBack));
                }
            }
        }
    }

    /**
     * Splits each inter-cell spacing in half between the item decoration and the list padding, so
     * neighbouring cells are a full spacing apart and the outer edge ends at the CSS padding.
     */
    private void handleSpacingAndPadding(InterCellSpacing interCellSpacing, Padding padding, RecyclerView recyclerView) {
        Context context = recyclerView.getContext();

        // Spacing
        int xSpacing = 0;
        int ySpacing = 0;
        if (interCellSpacing != null) {
            // Example: a horizontal spacing that pixFromDip turns into 16 pixels becomes xSpacing
            // 8. A null spacing leaves both halves at 0.
            xSpacing = Math.round(VerveUtils.pixFromDip(interCellSpacing.getHorizontal(), context) / 2f);
            ySpacing = Math.round(VerveUtils.pixFromDip(interCellSpacing.getVertical(), context) / 2f);
        }
        // Each call adds a new GridItemDecoration to the RecyclerView's list. Earlier decorations
        // are not removed here.
        recyclerView.addItemDecoration(new GridItemDecoration(xSpacing, ySpacing));

        // Padding
        int paddingX = -xSpacing; //compensate spacing already added
        // Padding starts at minus the half spacing. With xSpacing 8 and a left padding that
        // converts to 12 pixels, the left padding becomes 4, so the half spacing at the edge plus
        // the padding equals 12 on screen.
        int paddingY = -ySpacing;
        int paddingRight = paddingX, paddingBottom = paddingY;
        if (padding != null) {
            paddingX += VerveUtils.pixFromDip(padding.left, context);
            paddingY += VerveUtils.pixFromDip(padding.top, context);
            paddingRight += VerveUtils.pixFromDip(padding.right, context);
            paddingBottom += VerveUtils.pixFromDip(padding.bottom, context);
        }
        recyclerView.setPadding(paddingX, paddingY, paddingRight, paddingBottom);
    }

    /**
     * Styles the story's media gallery grid. Spacing, padding and background come from the "story
     * media-gallery-collection" rules only when they define a layout.
     */
    public void applyStoryGallery(RecyclerView recyclerView, DisplayBlock displayBlock) {
        CSSRules rules = null;
        if (styleSheet != null) {
            final CSSRules.Builder builder = new CSSRules.Builder(styleSheet, CssViewHelper.createCSSAttributes(displayBlock));
            builder.addScreen("story").addView("media-gallery-collection");
            rules = builder.build(recyclerView.getContext().getApplicationContext());
        }

        // Without a sheet, or without a layout in the rules, fixed values of 9 spacing and 9
        // padding on each side are used, and no background color is applied.
        if (rules == null || rules.getLayout() == null) {
            InterCellSpacing interCellSpacing = new InterCellSpacing(9, 9);
            handleSpacingAndPadding(interCellSpacing, new Padding(9, 9, 9, 9), recyclerView);
        } else {
            InterCellSpacing interCellSpacing = rules.getInterCellSpacing();
            handleSpacingAndPadding(interCellSpacing, rules.getPadding(), recyclerView);

            Integer iColor = rules.getBackgroundColor();
            if (iColor != null) {
                recyclerView.setBackgroundColor(iColor);
            }
        }
    }

    /**
     * Shared styling for a collection cell: the cell element's rules, then the date, title,
     * thumbnail and overlay stubs. The caller's builder is left holding section, collection-cell
     * and the cell element, and applyThumbnailBase relies on that prefix.
     */
    public void applyCollectionCellBase(CSSRules.Builder builder, CssRelativeLayout viewTypeParent, StaticTextView title, CssTextView date, CssImageView image,
                                        ViewStub videoIcon, ViewStub galleryIcon, boolean applyToParent) {
        if (styleSheet == null) {
            return;
        }

        builder.addScreen("section")
                .addView("collection-cell")
                .addElement(viewTypeParent.getElement());

        // applyToParent false lets a caller style the children without restyling the container.
        if (applyToParent) {
            viewTypeParent.applyCSSRules(builder.build(viewTypeParent.getContext().getApplicationContext()));
        }

        builder.addLabel("date");
        applyRulesToView(viewTypeParent.getContext().getApplicationContext(), builder, date, true);

        builder.addLabel("title");
        // The title goes through CssViewHelper.applyStaticTextViewRules instead of
        // applyRulesToView, so its selector is popped by hand on the next line.
        CssViewHelper.applyStaticTextViewRules(title, builder.build(viewTypeParent.getContext().getApplicationContext()));
        builder.removeLast();

        // A null image skips the thumbnail and both overlay stubs; the date and title are styled
        // either way.
        if (image != null) {
            builder.addImageView("thumbnail");
            applyRulesToView(viewTypeParent.getContext().getApplicationContext(), builder, image, true);

            CssViewHelper.setOverlayGravityAndSize(viewTypeParent.getContext().getApplicationContext(), builder, videoIcon, "video-overlay");
            CssViewHelper.setOverlayGravityAndSize(viewTypeParent.getContext().getApplicationContext(), builder, galleryIcon, "gallery-overlay");
        }
    }

    /**
     * Text-only cell: container, date and title, built under section, collection-cell and the cell
     * element with the current section's attributes.
     */
    public void applyTextOnly(CssRelativeLayout viewTypeParent, StaticTextView title, CssTextView date) {
        if (styleSheet == null) {
            return;
        }

        final CSSRules.Builder builder = new CSSRules.Builder(styleSheet, currentPatternViewsHandler.getCurrentSectionCssAttrs());
        builder.addScreen("section")
                .addView("collection-cell")
                .addElement(viewTypeParent.getElement());

        viewTypeParent.applyCSSRules(builder.build(viewTypeParent.getContext().getApplicationContext()));

        builder.addLabel("date");
        applyRulesToView(viewTypeParent.getContext().getApplicationContext(), builder, date, true);

        builder.addLabel("title");
        CssViewHelper.applyStaticTextViewRules(title, builder.build(viewTypeParent.getContext().getApplicationContext()));
        builder.removeLast();
    }

    /**
     * Body-only cell: only the short body text is styled, under the cell element with a "body"
     * label selector. The container itself is left as it is.
     */
    public void applyBodyOnly(CssRelativeLayout viewTypeParent, StaticTextView shortBody) {
        if (styleSheet == null) {
            return;
        }

        final CSSRules.Builder builder = new CSSRules.Builder(styleSheet, currentPatternViewsHandler.getCurrentSectionCssAttrs());
        builder.addScreen("section")
                .addView("collection-cell")
                .addElement(viewTypeParent.getElement())
                .addLabel("body");

        CssViewHelper.applyStaticTextViewRules(shortBody, builder.build(viewTypeParent.getContext().getApplicationContext()));
        builder.removeLast();
    }

    /**
     * Photo-only cell: container and thumbnail with the video and gallery overlay stubs. A null
     * image leaves only the container styled.
     */
    public void applyOnlyPhoto(CssRelativeLayout viewTypeParent, CssImageView image,
                               ViewStub videoIcon, ViewStub galleryIcon) {
        if (styleSheet == null) {
            return;
        }

        final CSSRules.Builder builder = new CSSRules.Builder(styleSheet, currentPatternViewsHandler.getCurrentSectionCssAttrs());
        builder.addScreen("section")
                .addView("collection-cell")
                .addElement(viewTypeParent.getElement());

        viewTypeParent.applyCSSRules(builder.build(viewTypeParent.getContext().getApplicationContext()));

        if (image != null) {
            builder.addImageView("thumbnail");
            applyRulesToView(viewTypeParent.getContext().getApplicationContext(), builder, image, true);

            CssViewHelper.setOverlayGravityAndSize(viewTypeParent.getContext().getApplicationContext(), builder, videoIcon, "video-overlay");
            CssViewHelper.setOverlayGravityAndSize(viewTypeParent.getContext().getApplicationContext(), builder, galleryIcon, "gallery-overlay");
        }
    }

    /**
     * Title-over-photo cell. After the shared base styling, the title and date wrapper gets a text
     * background from a separate rule.
     */
    public void applyTitlePhotoBase(CssRelativeLayout viewTypeParent, StaticTextView title, CssTextView date, CssImageView image,
                                    ViewStub videoIcon, ViewStub galleryIcon, CssLinearLayout titleAndDateParent) {
        if (styleSheet == null) {
            return;
        }

        final CSSRules.Builder builder = new CSSRules.Builder(styleSheet, currentPatternViewsHandler.getCurrentSectionCssAttrs());
        applyCollectionCellBase(builder, viewTypeParent, title, date, image, videoIcon, galleryIcon, true);

        // text background
        builder.clear();
        // After clear, the text background rule is matched on "collection-cell text-background"
        // alone, with no section screen or cell element in front of it.
        builder.addMulti(CSSElement.CSSKind.VIEW, "collection-cell text-background");

        CSSRules rules = builder.build(viewTypeParent.getContext().getApplicationContext());
        if (rules != null && titleAndDateParent != null) {
            Integer backgColor = rules.getBackgroundColor();
            // A solid color wins. Only when there is none but the rule asks for a gradient is the
            // feature_img_gradient drawable used, and a wrapper with neither keeps its current
            // background.
            if (backgColor != null) {
                titleAndDateParent.setBackgroundColor(backgColor);
            } else if (rules.isBackgroundGradient()) {
                Drawable d = date.getContext().getResources().getDrawable(R.drawable.feature_img_gradient);
                if (d != null) {
                    CssViewHelper.setBackgroundDrawable(titleAndDateParent, d);
                }
            }
        }
        builder.removeLast();
    }

    /**
     * Thumbnail cell. After the shared base styling, the builder still holds the cell prefix, and
     * its background color is copied onto the image box.
     */
    public void applyThumbnailBase(CssRelativeLayout viewTypeParent, StaticTextView title, CssTextView date, CssImageView image,
                                   ViewStub videoIcon, ViewStub galleryIcon, CssFrameLayout imgBox) {
        if (styleSheet == null) {
            return;
        }

        final CSSRules.Builder builder = new CSSRules.Builder(styleSheet, currentPatternViewsHandler.getCurrentSectionCssAttrs());
        applyCollectionCellBase(builder, viewTypeParent, title, date, image, videoIcon, galleryIcon, true);

        // These rules come from section, collection-cell and the cell element, the same path the
        // container was styled with.
        CSSRules rules = builder.build(viewTypeParent.getContext().getApplicationContext());
        if (rules != null && imgBox != null) {
            Integer backgColor = rules.getBackgroundColor();
            if (backgColor != null) {
                imgBox.setBackgroundColor(backgColor);
            }
        }
    }

    /**
     * Styles the date, byline and underline of a title-over-photo cell. The date rules also supply
     * the date's background, either a solid color or the shared gradient drawable.
     */
    public void applyTitleOverPhotoUnderlinedWithDetails(CssViewTypeRelativeLayout viewTypeParent, CssTextView author, CssTextView date, CssView underlineLine) {
        if (styleSheet == null) {
            return;
        }

        final CSSRules.Builder builder = new CSSRules.Builder(styleSheet, currentPatternViewsHandler.getCurrentSectionCssAttrs());
        builder.addScreen("section")
                .addView("collection-cell")
                .addElement(viewTypeParent.getElement())
                .addLabel("date");

        // The rules are built before the null check on date, so they are computed even when there
        // is no date view.
        CSSRules rules = builder.build(viewTypeParent.getContext().getApplicationContext());
        if (date != null) {
            date.applyCSSRules(rules);
        }

        if (rules != null && date != null) {
            // background
            Integer textBackground = rules.getBackgroundColor();
            if (textBackground != null) {
                date.setBackgroundColor(textBackground);
            } else if (rules.isBackgroundGradient()) {
                Drawable d = date.getContext().getResources().getDrawable(R.drawable.feature_img_gradient);
                if (d != null) {
                    CssViewHelper.setBackgroundDrawable(date, d);
                }
            }
        }

        // The date label is popped so the byline and underline are built directly under the cell
        // element.
        builder.removeLast();

        builder.addLabel("byline");
        applyRulesToView(viewTypeParent.getContext().getApplicationContext(), builder, author, true);

        builder.addView("underline");
        applyRulesToView(viewTypeParent.getContext().getApplicationContext(), builder, underlineLine, true);
    }

    /**
     * Styles only the underline view, under the cell element with an "underline" label selector.
     * There is no styleSheet check and no null check on underline here.
     */
    public void applyUnderline(CssViewTypeRelativeLayout viewTypeParent, CssView underline) {
        final CSSRules.Builder builder = new CSSRules.Builder(styleSheet, currentPatternViewsHandler.getCurrentSectionCssAttrs());
        builder.addScreen("section")
                .addView("collection-cell")
                .addElement(viewTypeParent.getElement())
                .addLabel("underline");

        underline.applyCSSRules(builder.build(viewTypeParent.getContext().getApplicationContext()));
    }

    /**
     * Squarish cell: the photo area's background, then the date, title, byline and thumbnail with
     * their overlays. Each child is pushed and popped on top of the cell element.
     */
    public void applySquarish(CssViewTypeRelativeLayout viewTypeParent, FrameLayout photoParent, StaticTextView title, CssTextView date, CssTextView author,
                              CssImageView image, ViewStub videoIcon, ViewStub galleryIcon) {
        if (styleSheet == null) {
            return;
        }

        final CSSRules.Builder builder = new CSSRules.Builder(styleSheet, currentPatternViewsHandler.getCurrentSectionCssAttrs());
        builder.addScreen("section")
                .addView("collection-cell")
                .addElement(viewTypeParent.getElement());

        CSSRules rules = builder.build(viewTypeParent.getContext().getApplicationContext());
        if (rules != null) {
            Integer backgroundColor = rules.getBackgroundColor();
            if (backgroundColor != null) {
                // The cell rules' background goes onto the photo parent, not onto the cell
                // container, which is left unstyled here.
                photoParent.setBackgroundColor(backgroundColor);
            }
        }

        builder.addLabel("date");
        applyRulesToView(viewTypeParent.getContext().getApplicationContext(), builder, date, true);

        builder.addLabel("title");
        CssViewHelper.applyStaticTextViewRules(title, builder.build(viewTypeParent.getContext().getApplicationContext()));
        builder.removeLast();

        builder.addLabel("byline");
        applyRulesToView(viewTypeParent.getContext().getApplicationContext(), builder, author, true);

        if (image != null) {
            builder.addImageView("thumbnail");
            applyRulesToView(viewTypeParent.getContext().getApplicationContext(), builder, image, true);

            CssViewHelper.setOverlayGravityAndSize(viewTypeParent.getContext().getApplicationContext(), builder, videoIcon, "video-overlay");
            CssViewHelper.setOverlayGravityAndSize(viewTypeParent.getContext().getApplicationContext(), builder, galleryIcon, "gallery-overlay");
        }
    }

    /**
     * Applies the rules built from an empty screen name to the details root view, with the block's
     * attributes.
     */
    public void applyDetailsScreen(Activity activity, DisplayBlock displayBlock) {
        if (styleSheet == null) {
            return;
        }

        final CSSRules.Builder builder = new CSSRules.Builder(styleSheet, CssViewHelper.createCSSAttributes(displayBlock));
        builder.addScreen("");

        CssViewImpl detailsRootView = (CssViewImpl) activity.findViewById(R.id.detailsRootView);
        applyRulesToView(activity.getApplicationContext(), builder, detailsRootView, false);
    }


    /**
     * Styles the content container of a story item view with the story screen rules.
     */
    public void applyDetailsItem(View v, DisplayBlock displayBlock) {
        if (styleSheet == null) {
            return;
        }

        final CSSRules.Builder builder = new CSSRules.Builder(styleSheet, CssViewHelper.createCSSAttributes(displayBlock));
        builder.addScreen("story");

        applyRulesToView(v.getContext().getApplicationContext(), builder, (CssViewImpl) v.findViewById(R.id.contentContainer), false);
    }

    /**
     * Only the background color of the story screen rules reaches the WebView; other properties
     * are ignored here.
     */
    public void applyWebView(WebView webView, DisplayBlock displayBlock) {
        if (styleSheet == null || webView == null) {
            return;
        }

        final CSSRules.Builder builder = new CSSRules.Builder(styleSheet, CssViewHelper.createCSSAttributes(displayBlock));
        builder.addScreen("story");

        CSSRules rules = builder.build(webView.getContext().getApplicationContext());
        if (rules != null) {
            Integer iBackgroundColor = rules.getBackgroundColor();
            if (iBackgroundColor != null) {
                webView.setBackgroundColor(iBackgroundColor);
            }
        }
    }

    /**
     * Passes CSS values into already loaded pages through javascript: URLs. The setBodyPadding and
     * setATagStyle functions must exist in those pages, and each call is skipped for null
     * WebViews.
     */
    public void applyDetailsCssBridge(Context context, DisplayBlock displayBlock, WebView... webViews) {
        if (styleSheet == null) {
            return;
        }

        // When more than one WebView is passed, each page is told so, and every page after the
        // first also gets true as its last argument.
        boolean twoViews = webViews.length > 1;

        final CSSRules.Builder builder = new CSSRules.Builder(styleSheet, CssViewHelper.createCSSAttributes(displayBlock));
        builder.addView("story")
                .addView("web-content");

        CSSRules rules = builder.build(context);

        // padding
        Padding padding = rules.getPadding();
        if (padding != null) {
            int iPaddingTop = VerveUtils.pixFromDip(padding.top, context);
            int iPaddingRight = VerveUtils.pixFromDip(padding.right, context);
            int iPaddingBottom = VerveUtils.pixFromDip(padding.bottom, context);
            int iPaddingLeft = VerveUtils.pixFromDip(padding.left, context);

            int pos = 0;
            for (WebView webView : webViews) {
                if (webView != null) {
                    // Example: padding that converts to 16, 8, 16 and 8 pixels, sent to the second
                    // of two views, gives javascript:setBodyPadding('16px', '8px', '16px', '8px',
                    // true, true);.
                    webView.loadUrl(String.format("javascript:setBodyPadding('%dpx', '%dpx', '%dpx', '%dpx', %b, %b);",
                            iPaddingTop, iPaddingRight, iPaddingBottom, iPaddingLeft, twoViews, pos > 0));
                }

                ++pos;
            }
        }

        // link (A tag) style: text decoration, color, background color
        rules = builder.removeLast().add(CSSElement.CSSKind.A, "").build(context);
        // The builder drops web-content and adds an A element under story, so link styling is read
        // from the story-level rules for links.
        TextDecoration textDecoration = rules.getTextDecoration();

        // Three quoted, comma-separated arguments are built: text decoration, color and background
        // color. A missing value stays as an empty pair of quotes, so the call always has three
        // arguments.
        StringBuilder builderTextDecoration = new StringBuilder();
        builderTextDecoration.append("'");
        if (textDecoration != null) {
            builderTextDecoration.append(textDecoration.getStringValue());
        }
        builderTextDecoration.append("'");

        builderTextDecoration.append(",");
        builderTextDecoration.append("'");

        Integer color = rules.getColor();
        if (color != null) {
            builderTextDecoration.append(ColorHelper.getCssColorString(color));
        }
        builderTextDecoration.append("'");

        builderTextDecoration.append(",");
        builderTextDecoration.append("'");
        Integer backgroundColor = rules.getBackgroundColor();
        if (backgroundColor != null) {
            builderTextDecoration.append(ColorHelper.getCssColorString(backgroundColor));
        }
        builderTextDecoration.append("'");

        // Every non-null WebView receives the same link style, whatever its position in the list.
        for (WebView webView : webViews) {
            if (webView != null) {
                webView.loadUrl(String.format("javascript:setATagStyle(%s);", builderTextDecoration.toString()));
            }
        }
    }

    /**
     * Styles an inline media gallery item and its icon. The icon's rules replace the item's
     * element selector with "media-gallery-inline" under the story screen.
     */
    public void applyMediaGalleryInlineItem(CssFrameLayout relativeLayout) {
        if (styleSheet == null) {
            return;
        }

        final CSSRules.Builder builder = new CSSRules.Builder(styleSheet, currentPatternViewsHandler.getCurrentSectionCssAttrs());
        builder.addScreen("story").addElement(relativeLayout.getElement());
        relativeLayout.applyCSSRules(builder.build(relativeLayout.getContext().getApplicationContext(), false));

        // get image
        CssImageView iconView = (CssImageView) relativeLayout.findViewById(R.id.imgIcon);
        if (iconView != null) {
            // removeLast drops the item's element before the media-gallery-inline selector is
            // added.
            iconView.applyCSSRules(builder.removeLast().addView("media-gallery-inline").build(relativeLayout.getContext().getApplicationContext(), false));
        }
    }

    /**
     * Both icons get one shared rule set, built from the save icon's element under story and
     * title-container, so they always look alike.
     */
    public void applyDetailsPortraitSaveUnsaveActions(CssImageView saveImage, CssImageView unSaveImage, DisplayBlock displayBlock) {
        if (styleSheet == null) {
            return;
        }

        final CSSRules.Builder builder = new CSSRules.Builder(styleSheet, CssViewHelper.createCSSAttributes(displayBlock));
        builder.addScreen("story").addView("title-container");
        CSSRules rules = builder.addElement(saveImage.getElement()).build(saveImage.getContext().getApplicationContext(), false);
        saveImage.applyCSSRules(rules);
        unSaveImage.applyCSSRules(rules);
    }

    /**
     * Shows, updates or hides the diagonal section badge of a cell. The badge is a sibling added
     * to the cell's parent, tagged so later binds find and reuse it instead of adding another.
     */
    public void applyCornerBadge(ViewGroup viewTypeParent, ContentItem contentItem) {
        if (contentItem == null || viewTypeParent == null)
            return;
        // A highlight position of 1 or more shows the badge; 0 or less hides any badge already
        // present.
        if (contentItem.getHighlightPosition() - 1 > -1) {
            DisplayBlock block = VerveApplication.getInstance().getCAPI()
                    .findBlockById(contentItem.getDisplayBlockId());
            if (block != null) {
                //Try badgeText first, then name if badge text is null or empty.
                String badgeText;
                // The badge text is the block's badge text, or the block name when that is empty,
                // and nothing is shown when both are empty. The text is upper-cased before
                // display.
                if (!TextUtils.isEmpty(block.getBadgeText())) {
                    badgeText = block.getBadgeText();
                } else {
                    badgeText = block.getName();
                }

                if (!TextUtils.isEmpty(badgeText)) {
                    boolean alreadyIn = true;
                    // A badge found in the parent is reused and made visible again; otherwise a
                    // new one is created and added to the parent, filling it completely.
                    CornerBadgeView badge = (CornerBadgeView) getCornerBadge(viewTypeParent);
                    if (badge == null) {
                        alreadyIn = false;
                        badge = new CornerBadgeView(viewTypeParent.getContext());
                    }

                    badge.setText(badgeText.toUpperCase());

                    if (styleSheet != null) {
                        final CSSRules.Builder builder = new CSSRules.Builder(styleSheet, currentPatternViewsHandler.getCurrentSectionCssAttrs());
                        builder.addScreen("section").addView("collection-cell").addView("inclined-badge");
                        badge.applyCSSRules(builder.build(viewTypeParent.getContext().getApplicationContext()));
                        builder.removeLast();
                    }
                    // The tag must match the one getCornerBadge searches for, or the next bind
                    // would add a second badge.
                    badge.setTag("CornerBadgeView");

                    if (alreadyIn) {
                        badge.setVisibility(View.VISIBLE);
                    } else {
                        ((ViewGroup) viewTypeParent.getParent()).addView(badge,
                                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    }
                }
            }
        } else {
            View view = getCornerBadge(viewTypeParent);
            if (view != null)
                view.setVisibility(View.GONE);
        }
    }

    /**
     * Finds the badge by its tag among the descendants of the cell's parent. It returns null when
     * the cell has no parent or no badge was added yet.
     */
    private View getCornerBadge(View viewTypeParent) {
        if ((ViewGroup) viewTypeParent.getParent() != null) {
            return ((ViewGroup) viewTypeParent.getParent()).findViewWithTag("CornerBadgeView");
        }
        return null;
    }

    /**
     * Returns the premium badge rules, or a new empty CSSRules when no sheet is active, so callers
     * can read properties without a null check.
     */
    public CSSRules getStoryPremiumRules(Context context, DisplayBlock displayBlock) {
        return styleSheet == null ? new CSSRules() : new CSSRules.Builder(styleSheet, CssViewHelper.createCSSAttributes(displayBlock))
                .addScreen("story")
                .addView("web-content")
                .addView("title-container")
                .addViewMulti("badge premium").build(context, false);
    }

    public CSSRules getStorySponsoredRules(Context context, DisplayBlock displayBlock) {
        return styleSheet == null ? new CSSRules() : new CSSRules.Builder(styleSheet, CssViewHelper.createCSSAttributes(displayBlock))
                .addScreen("story")
                .addView("web-content")
                .addView("title-container")
                .addViewMulti("badge sponsored").build(context, false);
    }

    /**
     * Returns the story web-content background color. The result is null when there is no sheet,
     * no rules, or no color in them.
     */
    public Integer getStoryBackgroundColor(Context context, DisplayBlock displayBlock) {
        Integer iBackgroundColor = null;
        if (styleSheet != null) {
            final CSSRules.Builder builder = new CSSRules.Builder(styleSheet, CssViewHelper.createCSSAttributes(displayBlock));
            builder.addScreen("story").addView("web-content");
            CSSRules rules = builder.build(context);
            if (rules != null) {
                iBackgroundColor = rules.getBackgroundColor();
            }
        }
        return iBackgroundColor;
    }

    /**
     * The three paging color getters return null when no sheet is active. They build under a
     * "story" view selector with the current section's attributes and differ only in their last
     * selector.
     */
    public Integer getMediaPagingSelectedColor(Context context) {
        return styleSheet == null ? null :
                new CSSRules.Builder(styleSheet, currentPatternViewsHandler.getCurrentSectionCssAttrs())
                        .addView("story")
                        .addView("media-gallery-paging")
                        .addView("selected-indicator")
                        .build(context, false).getBackgroundColor();
    }

    public Integer getMediaPagingUnselectedColor(Context context) {
        return styleSheet == null ? null :
                new CSSRules.Builder(styleSheet, currentPatternViewsHandler.getCurrentSectionCssAttrs())
                        .addView("story")
                        .addView("media-gallery-paging")
                        .addView("unselected-indicator")
                        .build(context, false).getBackgroundColor();
    }


    public Integer getMediaPagingBackgroundColor(Context context) {
        return styleSheet == null ? null :
                new CSSRules.Builder(styleSheet, currentPatternViewsHandler.getCurrentSectionCssAttrs())
                        .addView("story")
                        .addView("media-gallery-paging")
                        .build(context, false).getBackgroundColor();
    }

    /**
     * Unlike the color getters, this starts from the story screen rather than a story view
     * selector, and it returns the whole rule set.
     */
    public CSSRules getMediaPagingTextRules(Context context) {
        return styleSheet == null ? null :
                new CSSRules.Builder(styleSheet, currentPatternViewsHandler.getCurrentSectionCssAttrs())
                        .addScreen("story")
                        .addView("media-gallery-paging")
                        .build(context, false);
    }

    /**
     * Styles the landscape story action bar. The container selector stays pushed and each action
     * pushes an image or label selector that is popped after use.
     */
    public void applyLandscapeStoryActions(View v) {
        if (styleSheet == null) {
            return;
        }


        final Context applicationContext = v.getContext().getApplicationContext();
        final CSSRules.Builder builder = new CSSRules.Builder(styleSheet, currentPatternViewsHandler.getCurrentSectionCssAttrs());
        builder.addView("story")
                .addView("story-actions-container");

        CssLinearLayout story_actions_container = (CssLinearLayout) v.findViewById(R.id.story_actions_container);
        applyRulesToView(applicationContext, builder, story_actions_container, false);

        builder.addMulti(CSSElement.CSSKind.IMAGEVIEW, "actions save");

        CssImageView saveImage = (CssImageView) v.findViewById(R.id.saveImage);
        // The save icon keeps its selector pushed so the unsave icon is built from the same path;
        // the unsave call then pops it. The labels below work the same way.
        applyRulesToView(applicationContext, builder, saveImage, false);
        CssImageView unsaveImage = (CssImageView) v.findViewById(R.id.unsaveImage);
        applyRulesToView(applicationContext, builder, unsaveImage, true);

        builder.addMulti(CSSElement.CSSKind.LABEL, "actions save");
        CssTextView saveText = (CssTextView) v.findViewById(R.id.saveText);
        applyRulesToView(applicationContext, builder, saveText, false);
        CssTextView unSaveText = (CssTextView) v.findViewById(R.id.unsaveText);
        applyRulesToView(applicationContext, builder, unSaveText, true);

        builder.addMulti(CSSElement.CSSKind.IMAGEVIEW, "actions comment");
        CssImageView commentImage = (CssImageView) v.findViewById(R.id.commentImage);
        applyRulesToView(applicationContext, builder, commentImage, true);
        builder.addMulti(CSSElement.CSSKind.LABEL, "actions comment");
        CssTextView commentText = (CssTextView) v.findViewById(R.id.commentText);
        applyRulesToView(applicationContext, builder, commentText, true);

        builder.addMulti(CSSElement.CSSKind.IMAGEVIEW, "actions share");
        CssImageView shareImage = (CssImageView) v.findViewById(R.id.shareImage);
        applyRulesToView(applicationContext, builder, shareImage, true);
        builder.addMulti(CSSElement.CSSKind.LABEL, "actions share");
        CssTextView shareText = (CssTextView) v.findViewById(R.id.shareText);
        applyRulesToView(applicationContext, builder, shareText, true);
    }

    /**
     * Styles the two related-story panes in tablet landscape, their heading, and the two cell
     * titles. The views are cast and used without null checks, so all of them must exist in the
     * layout.
     */
    public void applyMoreArticlesTabletLandscape(View more_articles_tablet_landscape) {
        if (styleSheet == null) {
            return;
        }

        final Context applicationContext = more_articles_tablet_landscape.getContext().getApplicationContext();
        final CSSRules.Builder builder = new CSSRules.Builder(styleSheet, currentPatternViewsHandler.getCurrentSectionCssAttrs());
        // apply more articles
        builder.addViewMulti("story related-stories-collection");
        // One rule set is shared by both related-article containers.
        CSSRules rules = builder.build(applicationContext);
        ((CssViewImpl) more_articles_tablet_landscape.findViewById(R.id.more_article1)).applyCSSRules(rules);
        ((CssViewImpl) more_articles_tablet_landscape.findViewById(R.id.more_article2)).applyCSSRules(rules);

        // clear drops the collection selector before the heading selector is added, so the
        // heading's rules do not include it.
        builder.clear().addViewMulti("story related-stories-title");
        CssViewImpl viewTitle = ((CssViewImpl) more_articles_tablet_landscape.findViewById(R.id.more_articles_title));
        viewTitle.applyCSSRules(builder.build(applicationContext));

        // apply cell style
        builder.removeLast();
        // The heading selector is popped, then the collection selector and a collection-cell label
        // are pushed. Both titles get rules built from that path.
        builder.addViewMulti("story related-stories-collection").addLabel("collection-cell");

        CssViewHelper.applyStaticTextViewRules(((StaticTextView) more_articles_tablet_landscape.findViewById(R.id.more_article1_title)),
                builder.build(applicationContext));
        CssViewHelper.applyStaticTextViewRules(((StaticTextView) more_articles_tablet_landscape.findViewById(R.id.more_article2_title)),
                builder.build(applicationContext));
    }

    /**
     * Fetches the remote sheet once; the -1 passed along marks a single refresh rather than a
     * repeating one.
     */
    public void diagnosticsRefresh(String url) {
        refreshDiagnosticsInternal(url, -1);
    }

    public void diagnosticsAutoRefresh(String url, int refreshTimeSec) {
        refreshDiagnosticsInternal(url, refreshTimeSec);
    }

    /**
     * Starts auto refresh with the URL and interval stored in SettingsManager.
     */
    public void diagnosticsAutoRefresh() {
        refreshDiagnosticsInternal(SettingsManager.getInstance().getCSSDiagnosticsUrl(), SettingsManager.getInstance().getCSSDiagnosticsRefreshTime());
    }

    /**
     * Creates the refresh handler on first use. A refreshTimeSec of -1 triggers one refresh, and
     * any other value starts repeating refreshes at that interval. Both paths report to the shared
     * callback.
     */
    private void refreshDiagnosticsInternal(String url, int refreshTimeSec) {
        if (autoRefreshHandler == null) {
            autoRefreshHandler = new CSSAutoRefreshHandler();
        }

        if (refreshTimeSec != -1) {
            autoRefreshHandler.startAutoRefresh(url, refreshTimeSec, callback);
        } else {
            autoRefreshHandler.refresh(url, callback);
        }
    }

    /**
     * Does nothing when no refresh was ever started.
     */
    public void stopDiagnosticsAutoRefresh() {
        if (autoRefreshHandler != null) {
            autoRefreshHandler.cancelAutoRefresh();
        }
    }

    /**
     * False when no refresh handler exists yet; otherwise the handler's own state decides.
     */
    public boolean isAutoRefreshInProgress() {
        return autoRefreshHandler != null && autoRefreshHandler.isAutoRefreshInProgress();
    }

    /**
     * Receives remote CSS from the diagnostics handler and shows a toast with the outcome. On new
     * text it rebuilds styleSheet and restarts the app so screens are styled again from it.
     */
    CSSAutoRefreshHandler.CssStreamCallback callback = new CSSAutoRefreshHandler.CssStreamCallback() {

        @Override
        public void onSuccess(String cssStr) {
            Context context = VerveApplication.getInstance().getApplicationContext();

            // Identical text only shows a toast. There is no rebuild and no restart.
            if (cssStr.equals(cssString)) {
                Toast.makeText(context, "Remote CSS received. No Update!", Toast.LENGTH_SHORT).show();
            } else {
                cssString = cssStr;

                try {
                    // The remote sheet is merged over the default sheet, not over the
                    // asset-provided one. A parse failure falls back to the default sheet alone,
                    // while cssString already holds the new text.
                    styleSheet = defaultStyleSheet.styleSheetByMergingStyleSheet(new CSSStyleSheet(context, cssStr));
                } catch (Exception e) {
                    Log.e("Verve", "CSS StyleSheet parse error!!!");
                    styleSheet = defaultStyleSheet;
                }

                Toast.makeText(context, "Remote CSS received.", Toast.LENGTH_SHORT).show();

                // dismiss auto refresh
                SettingsManager.getInstance().setCSSAutoRefreshRestart(true);

                // restart app
                Intent in = new Intent(context, NavigationActivity.class);
                // NEW_TASK is required because the activity is started from the application
                // context, and CLEAR_TOP brings NavigationActivity forward by removing any
                // activities above it.
                in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(in);
            }
        }

        @Override
        public void onError() {
            // Errors and cancellations only show a toast; styleSheet and cssString stay as they
            // were.
            Toast.makeText(VerveApplication.getInstance().getApplicationContext(), "Remote CSS error!", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel() {
            Toast.makeText(VerveApplication.getInstance().getApplicationContext(), "Remote CSS Canceled!", Toast.LENGTH_SHORT).show();
        }
    };
}
