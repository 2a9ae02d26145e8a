package com.garrotor.droid.journalcourier.v2.chartbeat;

import android.text.TextUtils;

import com.chartbeat.androidsdk.Tracker;
import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.droid.journalcourier.common.Logger;
import com.garrotor.droid.journalcourier.managers.SettingsManager;
import com.garrotor.droid.journalcourier.v2.VerveUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * Handles the reporting of pageviews to chartbeat
 */
public class ChartbeatPageViewHandlerRaycom extends ChartbeatPageViewHandler {
    /**
     * Both are read in configure. The section is reported for category and article views; the
     * producer only for articles.
     */
    private String producer;
    private String section;

    /**
     * Configure chartbeat reports.
     */
    @Override
    protected void configure() {
        // Replaces the base configuration entirely and logs only producer and section.
        prefix = VerveUtils.getPrefix();
        suffix = VerveUtils.getSuffix();
        truncateValue = VerveUtils.getMaxTitleLength();
        active = VerveUtils.isChartbeatActive();
        accountId = VerveUtils.getChartbeatAccountID();
        domain = VerveUtils.getChartbeatDomain();
        subDomain = VerveUtils.getChartbeatSubDomain();
        producer = VerveUtils.getProducer();
        section = VerveUtils.getSection();
        eventLogger.logDebugAnalytics("ChartbeatPageViewHandlerRaycom", "producer: " + producer + " section: " + section);
        isConfigured = true;
    }

    /**
     * Ensures configuration is correct. If no config. found then runs it.
     * @return whether tracking is active and configured
     */
    @Override
    protected boolean ensureConfiguration() {
        // Differs from the base only in the domain passed to the tracker. The check still requires
        // a non-empty domain even when a sub-domain is set.
        boolean tracking = false;
        if (api.getUserPreferences() != null) {
            if (!isConfigured) {
                configure();
            }

            if (active && !TextUtils.isEmpty(accountId) && !TextUtils.isEmpty(domain)) {
                Tracker.startTrackerWithAccountId(accountId, setDomainSubDomain(), app);
            }

            tracking = isConfigured && active &&
                    !TextUtils.isEmpty(accountId) && !TextUtils.isEmpty(domain);

        }
        return tracking;
    }

    /**
     * IF/Else for what url to report pageviews for.
     * @return the sub-domain if set, otherwise the domain
     */
    private String setDomainSubDomain(){
        // A non-empty sub-domain takes precedence over the domain.
        String urlDomain="";
        if (!TextUtils.isEmpty(subDomain)){
            urlDomain = subDomain;
        } else {
            urlDomain = domain;
        }
        return urlDomain;
    }

    /**
     * Reports the pageviews to Chartbeat.
     * @param displayBlock The category that gets reported when a layout mode is given.
     * @param contentItem The article page that gets reported to chartbeat.
     * @param showVideo Currently unused.
     * @param visibleBreakingNewsBlock Currently unused.
     * @param mode If set, the category is reported instead of the article.
     */
    @Override
    public void reportPageview(DisplayBlock displayBlock, ContentItem contentItem,
                               boolean showVideo, DisplayBlock visibleBreakingNewsBlock,
                               SettingsManager.CategoryLayoutMode mode) {
        if (!ensureConfiguration()) {
            Logger.logWarning("Chartbeat not configured, page reporting disabled");
            return;
        }

        // A non-null layout mode reports the category; otherwise the article is reported. A null
        // block skips both, even when a content item is given.
        if (displayBlock != null) {
            if (mode != null) {

                // An empty suffix is replaced by the app label and kept in the field for later
                // calls, until configure runs again. The suffix must be non-null.
                if (suffix.isEmpty()){
                    suffix = app.getResources().getString(app.getApplicationInfo().labelRes);
                }

                String _name = displayBlock.getName();
                // Only the view path gets the "null" placeholder. The title concatenates the raw
                // name, which also yields the text "null".
                if (_name == null) {
                    _name = "null";
                }

                Tracker.trackView(_name, displayBlock.getName() + suffix);
                Tracker.setSections(section);

            } else if (contentItem != null) {

                String title = contentItem.getTitle();

                if (suffix.isEmpty()){
                    suffix = app.getResources().getString(app.getApplicationInfo().labelRes);
                }

                String url =contentItem.getLink();

                if (url == null){
                    url = "null";
                } else {
                    url = formatUrl(url);
                }

                // Unlike the base class, the title is neither truncated nor prefixed here.
                Tracker.trackView(url, title + suffix);

                ArrayList<String> sections = new ArrayList<>();
                ArrayList<String> authors = new ArrayList<>();

                sections.add(section);
                Tracker.setSections(sections);

                // Every article is also reported under the shared "all-articles" author.
                authors.add(producer+"-articles");
                authors.add("all-articles");
                Tracker.setAuthors(authors);
            }
        }
    }

    /**
     * Formats urls for chartbeats purposes. (No http://, www. etc.)
     * @param url the url to format
     * @return the url without protocol and host, or the original url if it cannot be parsed
     */
    private String formatUrl(String url){
        try {
            URL url2 = new URL(url);

            url = url.replace(url2.getAuthority(),"");
            url = url.replace(url2.getHost(),"");
            url = url.replace(url2.getProtocol(),"");
            url = url.replace("://","");

        } catch (MalformedURLException e) {
            // When the URL cannot be parsed, the input is returned unchanged.
            eventLogger.logWarningAnalytics("formatUrl", "Cannot format url, returning original!");
        }

        return url;
    }
}
