/*
 * Routes a launch from a notification intent or a deep-link URI to the right screen. onCreate
 * parses the URI: preview, QA-preview and diagnostics hosts only change stored settings, while
 * story, section and other hosts set the article id or section path. It then picks a splash layout
 * or a loading layout, depending on whether the activity is the task root, and calls
 * ensureHierarchy with itself as listener. The hierarchy callback either walks the block tree to
 * open a section, or runs a chain of offline and online content lookups that ends in a details
 * screen, a browser screen or a return. Every screen started here reports back to
 * onActivityResult, which finishes this activity through goBack.
 */
package com.garrotor.droid.journalcourier.v2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garrotor.advert.VerveAdSDK;
import com.garrotor.capi.ContentItem;
import com.garrotor.capi.ContentListener;
import com.garrotor.capi.ContentLookupListener;
import com.garrotor.capi.ContentLookupRequest;
import com.garrotor.capi.ContentLookupResponse;
import com.garrotor.capi.ContentRequest;
import com.garrotor.capi.ContentResponse;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.capi.HierarchyListener;
import com.garrotor.capi.VerveError;
import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.common.Logger;
import com.garrotor.droid.journalcourier.managers.SettingsManager;
import com.garrotor.droid.journalcourier.v2.weather.WeatherIconView;

import java.util.ArrayList;
import java.util.List;

public class NotificationRoutingActivity extends Activity implements HierarchyListener {
    /**
     * Private extra key; createIntent is the only shown writer, while the block-name key below is
     * public.
     */
    private static final String INTENT_ARTICLE_ID = "NotificationRoutingActivity.ArticleId";
    public static final String INTENT_NAVIGATION_BLOCK_NAME = "NotificationRoutingActivity.NavigationBlockName";
    private String articleId;
    /**
     * Block name later passed to NavigationActivity.createIntent in goBack. It is not read in
     * onCreate; it is set from a found item's partner module name, cleared for the browser
     * fallback, or read from the extra when nothing is found.
     */
    private String navigateToBlockName;
    private boolean isArticleDeepLink;
    private String sectionName;
    private View progressContainer;
    private View emptyContainer;
    /**
     * Shared request code for every screen started here, so any of them returning triggers
     * goBack(true).
     */
    private static final int CODE_SHOW_ARTICLE_SCREEN = 1352;
    /**
     * True when this activity is the task root. It selects the splash layout and the fade
     * transitions.
     */
    private boolean isFakeSplashActivity = false;
    private ImageView splashView;
    /**
     * Starts true so that the first setContentShown(false) in onCreate really switches to the
     * progress state.
     */
    private boolean contentShown = true;
    private boolean isSectionDeepLink = false;

    /**
     * Either argument may be null; a null or empty id later makes showArticleScreen call goBack
     * immediately.
     */
    public static Intent createIntent(final String contentId, final String navigateToBlock, final Context context) {
        Intent out = new Intent(context, NotificationRoutingActivity.class);
        out.putExtra(INTENT_ARTICLE_ID, contentId);
        out.putExtra(INTENT_NAVIGATION_BLOCK_NAME, navigateToBlock);
        return out;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // splashView is only assigned in the splash branch of onCreate, so with the other layout a
        // null view is passed here.
        VerveUtils.setSplashImage(splashView, newConfig.orientation);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent i = getIntent();

        // Intents without data skip all URI parsing and rely on the extras alone.
        if (i.getData() != null) {
            Uri deepLink = i.getData();
            // Only URIs whose scheme equals the configured schema string are parsed; any other
            // scheme is ignored.
            if (getString(R.string.deep_link_schema).equals(deepLink.getScheme())) {
                // Either ad-preview host stores the parsed query parameters and sets the preview
                // flags. No article or section is set, so routing later uses the intent extra.
                if(getString(R.string.deep_link_schema_preview_host).equals(deepLink.getHost())
                        || getString(R.string.deep_link_schema_preview_host_second).equals(deepLink.getHost())) {
                    SettingsManager settingsManager = SettingsManager.getInstance();
                    settingsManager.setAdPreviewActivated(true);
                    ArrayList<Pair<String, String>> params = VerveUtils.parsePreviewUrlParameters(deepLink.getQuery());
                    settingsManager.storeAdPreviewParameters(params);
                    settingsManager.setAdPreviewEnabled(true);
                    settingsManager.setShowAdPreviewParametersOnDeepLink(true);
                } else {
                    String host = deepLink.getHost();
                    // QA preview is honoured only for admins, and only when the parsed parameters
                    // pass the check; otherwise a long toast reports the error.
                    Boolean isQAPreview = getString(R.string.deep_link_schema_qa_preview_host).equals(host) || getString(R.string.deep_link_schema_qa_prview_host).equals(host);
                    boolean isAdmin = SettingsManager.getInstance().isAdmin();
                    if(isAdmin && isQAPreview) {
                        ArrayList<Pair<String, String> > params = VerveUtils.parsePreviewUrlParameters(deepLink.getQuery());
                        if(VerveUtils.checkQAPreviewParameters(params, this)) {
                            SettingsManager settingsManager = SettingsManager.getInstance();
                            settingsManager.setQAPreviewActivated(true);
                            settingsManager.storeQAPreviewSize(params, this);
                            settingsManager.storeQAPreviewParameters(params, this);
                            settingsManager.setShowQAPreviewOnDeepLink(true);
                        }
                        else {
                            Toast.makeText(this, getString(R.string.qa_preview_parameters_error), Toast.LENGTH_LONG).show();
                        }
                    }
                    else if(isAdmin && getString(R.string.deep_link_diagnostics).equals(host)) {
                        String adSdkConfigEndpoint = deepLink.getQueryParameter("adsdk_configuration_endpoint");
                        String logEvents = deepLink.getQueryParameter("log");

                        if (!TextUtils.isEmpty(logEvents) && "1".equals(logEvents)) {
                            SettingsManager.getInstance().setDiagnosticsEventLoggerEnabled(true);
                            SettingsManager.getInstance().setShowEventLogsOnDeepLink(true);
                        }
                        else if (!TextUtils.isEmpty(adSdkConfigEndpoint)) {
                            // The endpoint is stored and applied only when the ad SDK singleton
                            // exists; otherwise it is just logged.
                            VerveAdSDK instance = VerveAdSDK.instance();
                            if(instance != null) {
                                SettingsManager.getInstance().setDiagnosticsConfigEndpoint(adSdkConfigEndpoint);
                                InvokeHelper.setDiagnosticsConfigEndpoint(adSdkConfigEndpoint);
                            } else {
                                Logger.logDebug("VerveAdSDK instance is null !!!");
                            }
                        } else {
                            SettingsManager.getInstance().setShowCSSDiagnosticsOnDeepLink(true);
                            SettingsManager.getInstance().setRemoteCssActivated(true);
                            VerveUtils.parseCssDiagnosticsQuery(deepLink.getQuery());
                        }
                    }
                    else if(!getString(R.string.deep_link_paywall).equals(host)) {
                        if (getString(R.string.deep_link_story).equals(deepLink.getHost())) {
                            isArticleDeepLink = true;
                            articleId = deepLink.toString().replace(String.format("%s://story/", deepLink.getScheme()), "");
                        } else if (getString(R.string.deep_link_section).equals(deepLink.getHost())) {
                            isSectionDeepLink = true;
                            sectionName = deepLink.toString().replace(String.format("%s://section/", deepLink.getScheme()), "");
                            sectionName = format(sectionName);
                        } else {
                            isArticleDeepLink = true;
                            articleId = deepLink.toString().replace(String.format("%s://", deepLink.getScheme()), "");
                        }
                    }
                }
            }
        }

        // isTaskRoot is true when no other activity of the task sits below this one, such as a
        // cold launch from a notification.
        isFakeSplashActivity = isTaskRoot();

        Logger.logDebug("onCreate - NotificationRoutingActivity = fake " + (isFakeSplashActivity ? "SplashActivity" : "DetailsActivity"));

        if (isFakeSplashActivity){
            // Without a landscape splash image the screen is locked to portrait, so that only the
            // portrait image is shown.
            if (!VerveUtils.isLandscapeSplashImgAvailable()){
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            setContentView(R.layout.splash_activity);
            splashView = (ImageView) findViewById(R.id.splashView);
            VerveUtils.setSplashImage(splashView, getResources().getConfiguration().orientation);
        }
        else {
            // The theme is set before setContentView so the inflated layout picks it up.
            setTheme(VerveUtils.getAppThemeRes());
            setContentView(R.layout.notification_routing_activity);

            progressContainer = findViewById(R.id.progressContainer);
            emptyContainer = findViewById(R.id.emptyContainer);

            TextView titleText = (TextView) findViewById(R.id.textLeft);
            // The header shows no title and, below, no weather icon; only the masthead logo is
            // set.
            titleText.setText("");

            ImageView masthead_logo = (ImageView) findViewById(R.id.masthead_logo);
            VerveUtils.setMastheadLogoImage(masthead_logo);

            ImageButton buttonBack = (ImageButton) findViewById(R.id.button_back);
            buttonBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goBack(false);
                }
            });

            WeatherIconView weatherIconView = (WeatherIconView) findViewById(R.id.weatherIcon);
            weatherIconView.setVisibility(View.GONE);
            // Shows the progress spinner while the hierarchy loads. Only this layout has the two
            // containers setContentShown needs.
            setContentShown(false);
        }

        // The extra fills articleId only when the URI did not. For section deep links the id is
        // read but never used, because the hierarchy callback goes to showSectionScreen.
        if (!isArticleDeepLink) {
            articleId = getIntent().getStringExtra(INTENT_ARTICLE_ID);
        }

        // An unregistered client or an obsolete hierarchy clears the whole hierarchy; otherwise
        // the hierarchy is kept and only cached data and blocks are dropped.
        if(!VerveApplication.getInstance().getCAPI().isRegistered() || VerveApplication.getInstance().getCAPI().isHierarchyObsolete()) {
            VerveApplication.getInstance().getCAPI().clearHierarchy();
        }
        else {
            VerveApplication.getInstance().getCAPI().clearCachedDataAndBlocks();
        }

        VerveApplication.getInstance().getFlexibleUiHandler().applyHeaders(this, null);
        // Routing continues asynchronously in onHierarchyRecieved or onHierarchyFailed.
        VerveApplication.getInstance().getCAPI().ensureHierarchy(this);
    }

    /**
     * Initializes the flexible UI only in CSS layout mode and only when no style sheet is loaded
     * yet. Both hierarchy callbacks call it, whatever their outcome.
     */
    private void handleCssInitialization() {
        if(SettingsManager.getInstance().getCategoryLayoutMode() == SettingsManager.CategoryLayoutMode.CSS
            && VerveApplication.getInstance().getFlexibleUiHandler().getStyleSheet() == null) {
            VerveApplication.getInstance().getFlexibleUiHandler().initialize(getApplicationContext());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Records this activity's hashCode as the last one brought to the foreground.
        VerveApplication.getInstance().setLastActivityInForegroundHash(hashCode());

    }

    @Override
    public void onHierarchyRecieved(final DisplayBlock result) {
        // Guards against a callback arriving after back or goBack has already finished the
        // activity.
        if (isFinishing()) {
            return;
        }
        handleCssInitialization();

        // At most one weather source is loaded; a present first block means the second is never
        // checked.
        if (VerveApplication.getInstance().getCAPI().getAccuWeatherBlock() != null) {
            VerveApplication.getInstance().getCAPI().loadAccuWeatherData(true, null);
        }else if (VerveApplication.getInstance().getCAPI().getWsiForecastBlock() != null) {
        	VerveApplication.getInstance().getCAPI().loadWsiWeatherData(true, null);
        }
        // Only a section deep link opens a section; every other launch, including a plain
        // notification, goes to the article lookup.
        if(isSectionDeepLink){
            showSectionScreen(result);
        }else {
            showArticleScreen();
        }
    }

    @Override
    public void onHierarchyFailed(VerveError error) {

        if (isFinishing()) return;
        handleCssInitialization();

        // On failure an error dialog is shown and the spinner is swapped for the empty view; the
        // activity stays until the user goes back.
        VerveUtils.showDialogOK(this.getString(R.string.error_title), VerveUtils.getErrorString(error, this), this);
        setContentShown(true);
    }

    /**
     * Does nothing if the state is unchanged or the containers are missing, as in the splash
     * layout. contentShown changes only when the views exist, so splash mode keeps its initial
     * value.
     */
    private void setContentShown(boolean shown) {
        if (contentShown != shown){
            if (progressContainer != null && emptyContainer != null) {
                contentShown = shown;
                if (shown) {
                    progressContainer.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fast_fade_out));
                    progressContainer.setVisibility(View.GONE);
                    emptyContainer.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fast_fade_in));
                    emptyContainer.setVisibility(View.VISIBLE);
                } else {
                    progressContainer.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fast_fade_in));
                    progressContainer.setVisibility(View.VISIBLE);
                    emptyContainer.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fast_fade_out));
                    emptyContainer.setVisibility(View.GONE);
                }
            }
        }
    }

    private void showArticleScreen() {
        if( articleId == null || articleId.length() == 0){
            goBack(false);
        } else {

            ContentLookupRequest contentLookupRequest = new ContentLookupRequest(null, articleId);
            contentLookupRequest.setSearchOffline(true);
            VerveApplication.getInstance().getCAPI().contentLookup(contentLookupRequest, new ContentLookupListener() {
                // Tells whether the request in flight is the online one. The same listener
                // instance receives every step of the chain.
                private boolean onlineLookup = false;
                // Evaluated once, when the listener is created, from the articleId at that moment.
                private boolean recheck = isArticleDeepLink && !articleId.startsWith("http://");

                @Override
                public void onContentLookupFinished(ContentLookupResponse response) {
                    if (isFinishing()) {
                        Logger.logDebug("Content lookup finished - too late!");
                        return;
                    }
                    final List<ContentItem> items = response.getItems();
                    // An empty result is treated as a failure so it follows the same retry chain;
                    // otherwise the first item is used.
                    if (items.size() > 0) {
                        onArticleFound(items.get(0), onlineLookup);
                    } else {
                        onContentLookupFailed(null);
                    }
                }

                @Override
                public void onContentLookupFailed(VerveError err) {
                    if (isFinishing()) {
                        Logger.logDebug("Content lookup finished - too late!");
                        return;
                    }

                    if(recheck) {
                        if(!onlineLookup) {
                            doOnlineLookup();
                        } else {
                            recheck = false;
                            onlineLookup = false;
                            articleId = String.format("http://%s", articleId);
                            ContentLookupRequest contentLookupRequest = new ContentLookupRequest(null, articleId);
                            contentLookupRequest.setSearchOffline(true);
                            VerveApplication.getInstance().getCAPI().contentLookup(contentLookupRequest, this);
                        }
                    }
                    else if (!onlineLookup) {
                        doOnlineLookup();
                    } else {
                        onArticleNotFount();
                    }
                }

                private void doOnlineLookup() {
                    onlineLookup = true;
                    DisplayBlock rootBlock = VerveApplication.getInstance().getCAPI().getMenuHierarchy();
                    ContentLookupRequest contentLookupRequest = new ContentLookupRequest(rootBlock, articleId);
                    contentLookupRequest.setSearchOffline(false);
                    VerveApplication.getInstance().getCAPI().contentLookup(contentLookupRequest, this);
                }

                // An item found online is shown alone. An item found offline has its block content
                // loaded so the details screen opens at the item's place among its neighbours.
                private void onArticleFound(final ContentItem navigationItem, final boolean onlineLookup) {
                    navigateToBlockName = navigationItem.getPartnerModuleName();

                    if (onlineLookup) {
                        showOnlyOneArticle(navigationItem);
                    } else {
                        final DisplayBlock block = VerveApplication.getInstance().getCAPI().findBlockById(navigationItem.getDisplayBlockId());

                        ContentRequest contentRequest = new ContentRequest(block, 21, 0);
                        VerveApplication.getInstance().getCAPI().getContent(contentRequest, new ContentListener() {
                            @Override
                            public void onContentRecieved(final ContentResponse contentResponse) {
                                final List<ContentItem> items = contentResponse.getItems();
                                final int size = items.size();
                                // With one or no items, the found item is shown alone. With
                                // several, position stays 0 if no item matches.
                                if (size > 1) {
                                    int position = 0;
                                    for(int i = 0; i < size; i++) {
                                        ContentItem item1 = navigationItem;
                                        ContentItem item2 = items.get(i);
                                        // Items match only when title, external id and plain body
                                        // are all equal, with nulls matching nulls.
                                        if(matchItem(item1, item2)) {
                                            position = i;
                                            break;
                                        }
                                    }
                                    Intent i = DetailsActivity.createIntent(block, items, position, NotificationRoutingActivity.this);
                                    startActivityFromLookup(i);
                                } else {
                                    showOnlyOneArticle(navigationItem);
                                }
                            }

                            @Override
                            public void onContentFailed(VerveError verveError) {
                                showOnlyOneArticle(navigationItem);
                            }
                        });

                    }
                }

                private boolean matchItem(ContentItem item1, ContentItem item2) {
                    return item1 != null && item2 != null && matchString(item1.getTitle(), item2.getTitle()) && matchString(item1.getExternalId(), item2.getExternalId()) && matchString(item1.getPlainBody(), item2.getPlainBody());
                }

                private boolean matchString(String str1, String str2) {
                    // Because && binds tighter than ||, this is "equal and non-null, or both
                    // null": ("a","a") and (null,null) are true, ("a",null) is false.
                    return str1 != null && str1.equals(str2) || str1 == null && str2 == null;
                }

                // Wraps the item in a synthetic block with the menu root's id, type
                // "contentlookup" and the found block name, or "" when none was set.
                private void showOnlyOneArticle(ContentItem navigationItem) {
                    DisplayBlock block = new DisplayBlock();
                    block.setId(VerveApplication.getInstance().getCAPI().getMenuHierarchy().getId());
                    block.setAdCategoryId(999);
                    block.setName(navigateToBlockName != null ? navigateToBlockName : "");
                    block.setPartnerModuleId(navigationItem.getPartnerModuleId());
                    block.setParentId(0);
                    block.setType("contentlookup");
                    block.setContentType("");
                    block.setIconStyle("Search.png");
                    block.setDisplayOrder(0);

                    List<ContentItem> items = new ArrayList<ContentItem>(1);
                    items.add(navigationItem);
                    Intent i = DetailsActivity.createIntent(block, items, 0, NotificationRoutingActivity.this);
                    startActivityFromLookup(i);
                }

                // Uses a fade in splash mode and no transition otherwise; the result returns to
                // onActivityResult.
                private void startActivityFromLookup(Intent i) {
                    if (isFakeSplashActivity){
                        i.putExtra("FragmentActivity.ApplayTransitionAnimation", VerveFragmentActivity.TransitionAnimationStates.ANIMATION_FULL_SCREEN_FADE.name());
                    }
                    else {
                        i.putExtra("FragmentActivity.ApplayTransitionAnimation", VerveFragmentActivity.TransitionAnimationStates.ANIMATION_NO_TRANSITION.name());
                    }
                    startActivityForResult(i,CODE_SHOW_ARTICLE_SCREEN);
                }

                private void onArticleNotFount() {
                    // Ids containing "http" open in the browser with the block name cleared, so
                    // goBack later passes null; other ids fall back to the block name from the
                    // extra and return at once.
                    if( articleId.contains("http")){
                        navigateToBlockName = null;

                        Intent intent = BrowserActivity.createIntent("", articleId, NotificationRoutingActivity.this);
                        if (isFakeSplashActivity){
                            intent.putExtra("FragmentActivity.ApplayTransitionAnimation", VerveFragmentActivity.TransitionAnimationStates.ANIMATION_FULL_SCREEN_FADE.name());
                        }
                        else {
                            intent.putExtra("FragmentActivity.ApplayTransitionAnimation", VerveFragmentActivity.TransitionAnimationStates.ANIMATION_NO_TRANSITION.name());
                        }
                        startActivityForResult(intent, CODE_SHOW_ARTICLE_SCREEN);
                    }else{
                        navigateToBlockName = getIntent().getStringExtra(INTENT_NAVIGATION_BLOCK_NAME);
                        goBack(false);
                    }
                }
            });
        }
    }

    private void showSectionScreen(DisplayBlock result) {
        // Tries an exact path match from the root first, then searches the whole tree for the last
        // path segment. For "News/Local Sports": root, then "News", then "Local Sports"; if that
        // fails, any block named "Local Sports".
        if(sectionName == null || sectionName.length() == 0){
            goBack(false);
        } else {
            DisplayBlock displayBlock = crawlHierarchy(result, sectionName);

            if (displayBlock == null) {
                displayBlock = findSectionContentItem(getLeafNode(sectionName), result);
            }

            if (displayBlock != null) {
                // Opens navigation for the found block, using its parent id and its own id.
                Intent intent = NavigationActivity.createIntent(displayBlock.getParentId(), displayBlock.getId(), this);
                if (isFakeSplashActivity) {
                    intent.putExtra("FragmentActivity.ApplayTransitionAnimation", VerveFragmentActivity.TransitionAnimationStates.ANIMATION_FULL_SCREEN_FADE.name());
                } else {
                    intent.putExtra("FragmentActivity.ApplayTransitionAnimation", VerveFragmentActivity.TransitionAnimationStates.ANIMATION_NO_TRANSITION.name());
                }

                startActivityForResult(intent, CODE_SHOW_ARTICLE_SCREEN);
            } else {
                goBack(false);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any screen started here finishes this activity on return, whatever its result code.
        if(requestCode == CODE_SHOW_ARTICLE_SCREEN) {
            goBack(true);
        }
    }

    @Override
    public void onBackPressed() {
        goBack(false);
    }

    private void goBack(boolean afterArticleScreen) {
        // NavigationActivity is started only when the hierarchy is not required; the activity
        // finishes in both cases.
        if (!VerveApplication.getInstance().getCAPI().isHierarchyRequired()) {
            Intent intent = NavigationActivity.createIntent(navigateToBlockName, null, this);

            // Fades only when leaving the splash directly; returning from a started screen, or
            // leaving the loading layout, slides right.
            if (!afterArticleScreen && isFakeSplashActivity) {
                intent.putExtra("FragmentActivity.ApplayTransitionAnimation", VerveFragmentActivity.TransitionAnimationStates.ANIMATION_FULL_SCREEN_FADE.name());
            } else {
                intent.putExtra("FragmentActivity.ApplayTransitionAnimation", VerveFragmentActivity.TransitionAnimationStates.ANIMATION_SLIDE_RIGHT.name());
            }

            // CLEAR_TOP brings back an existing navigation activity in the task and removes the
            // ones above it, instead of stacking a new copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }

        finish();
    }

    private String format(String sectionName) {
        // Drops a single trailing slash and decodes only %20, leaving other escapes as they are.
        // For example, "World/Top%20Stories/" becomes "World/Top Stories".
        if(sectionName.endsWith("/")){
            sectionName = sectionName.substring(0, sectionName.length() - 1);
        }
        return sectionName.replace("%20", " ");
    }

    private String getLeafNode(String sectionName) {
        if(sectionName.endsWith("/")){
            sectionName = sectionName.substring(0, sectionName.length() - 1);
        }
        // Takes the last segment, so "a/b/c/" gives "c", and a path without slashes is returned as
        // it is.
        String[] split = sectionName.split("/");
        String leafNode = split[split.length - 1];
        return leafNode.replace("%20", " ");
    }

    private DisplayBlock findSectionContentItem(String sectionName, DisplayBlock result) {

        DisplayBlock res = null;
        // Names are compared upper-cased and trimmed. The given block itself can match, and
        // children are searched depth-first in order, so the first match found wins and null means
        // no match anywhere.
        if (!result.getName().toUpperCase().trim().equals(sectionName.toUpperCase().trim())) {

            if (result.getDisplayBlocks() != null) {
                for (DisplayBlock dis : result.getDisplayBlocks()) {

                    res = findSectionContentItem(sectionName, dis);

                    if (res != null) {
                        break;
                    }
                }
            }
        } else {
            res = result;
        }

        return res;
    }

    private DisplayBlock crawlHierarchy(DisplayBlock result, String hierarchyString) {
        // Each segment must name a direct child of the block reached so far; the root's own name
        // is not matched. The result is null at the first missing segment.
        String[] split = hierarchyString.split("/");
        DisplayBlock rootBlock = null;

        if (result != null || split.length > 0) {
            rootBlock = result;

            for (String section : split) {
                rootBlock = checkHierarchy(rootBlock, section);


                if (rootBlock == null) {
                    break;
                }
            }
        }

        return rootBlock;
    }

    private DisplayBlock checkHierarchy(DisplayBlock current, String section) {
        // Returns the first child whose upper-cased, trimmed name equals the section's, or null if
        // none does.
        DisplayBlock rootBlock = null;
        // leaf blocks may have no children
        if (current.getDisplayBlocks() == null) {
            return null;
        }
        for (DisplayBlock dis : current.getDisplayBlocks()) {
            if (dis.getName().toUpperCase().trim().equals(section.toUpperCase().trim())) {
                rootBlock = dis;
                break;
            }
        }

        return rootBlock;
    }

}
