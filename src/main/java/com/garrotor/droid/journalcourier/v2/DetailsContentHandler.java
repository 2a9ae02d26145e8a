/*
 * Builds the HTML pages for an article details screen by reading template and CSS assets and
 * filling their ###NAME### macros with article data, device and screen-size values, badge styling,
 * and fonts and colors taken from the stylesheet. initNewsDetails drives the work for the item at
 * position: it picks the templates, gets the styles from getDetailsCss and
 * getCommentShareActionCss and the action bar from handleCommentShareActions, then loads the
 * result into the body web view and, when one is given, a separate header web view. The CSS
 * helpers pass one CSSRules.Builder along, and handleCssFonts pairs each label it adds with a
 * removeLast, so a caller can walk through several selectors in turn. A macro that is never
 * replaced stays in the page as literal text, which is why the code also blanks the macros it does
 * not fill.
 */
package com.garrotor.droid.journalcourier.v2;

import android.content.Context;
import android.text.TextUtils;

import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.capi.MediaItem;
import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.ads.VerveAdUtils;
import com.garrotor.droid.journalcourier.common.DetailsWebView;
import com.garrotor.droid.journalcourier.common.EventLogger;
import com.garrotor.droid.journalcourier.v2.detailshandling.MiddleAdInjectionPosHandler;
import com.garrotor.droid.journalcourier.v2.flexibleui.CSSElement;
import com.garrotor.droid.journalcourier.v2.flexibleui.CSSRules;
import com.garrotor.droid.journalcourier.v2.flexibleui.CSSStyleSheet;
import com.garrotor.droid.journalcourier.v2.flexibleui.ColorHelper;
import com.garrotor.droid.journalcourier.v2.flexibleui.cssviews.CssViewHelper;

import java.util.List;

/**
 * This class handle article data.
 * it will read them from the asset and replace the macros from .css and .html.
 */
public class DetailsContentHandler {
    /**
     * Source of strings, resources and the ad view; initNewsDetails also sets its mraid middle-ad
     * flag and reads it back when building the body onLoad call.
     */
    private DetailsActivity detailsActivity;
    /**
     * Passed to every stylesheet lookup and to the inline ad query, so both the styling and the ad
     * parameters follow this block.
     */
    private DisplayBlock displayBlock;
    /**
     * The article list; its size decides whether a tablet shows the more-articles column and which
     * neighbours fill it.
     */
    private List<ContentItem> contentItems;
    private boolean isTablet;
    private boolean isLandscape;

    /**
     * Index into contentItems of the article being shown, and the base for the wrap-around
     * neighbour positions.
     */
    private int position;
    /**
     * Thumbnail size requested for the images in the more-articles column.
     */
    private int imgMoreWidth;
    private int imgMoreHeight;
    /**
     * Inserted as-is into the body background macro, so it must already be a valid CSS color
     * value.
     */
    private String detailsBackgroundColor;

    private EventLogger eventLogger;

    /**
     * Stores the arguments as given and fetches the event logger once from the application
     * instance.
     */
    public DetailsContentHandler(DetailsActivity detailsActivity, DisplayBlock displayBlock, List<ContentItem> contentItems, int position,
                                 int imgMoreWidth, int imgMoreHeight, String detailsBackgroundColor, boolean isTablet, boolean isLandscape) {
        this.detailsActivity = detailsActivity;
        this.displayBlock = displayBlock;
        this.contentItems = contentItems;
        this.isTablet = isTablet;
        this.isLandscape = isLandscape;
        this.position = position;
        this.imgMoreWidth = imgMoreWidth;
        this.imgMoreHeight = imgMoreHeight;
        this.detailsBackgroundColor = detailsBackgroundColor;
        this.eventLogger = VerveApplication.getInstance().getEventLogger();
    }

    /**
     * Builds both pages in a fixed order: pieces that may themselves contain macros (badge,
     * header, footer, body, inline fragment) are inserted before the replacements that fill those
     * macros. The two offsets are used only when an inline fragment is injected, and
     * loadVisibilityHandler is started just before the pages load.
     */
    public void initNewsDetails(DetailsWebView webView, DetailsWebView headerWebView, int middleAdTopOffset, int scrollViewOffset,
                                DetailsActivity.LoadPageVisibilityHandler loadVisibilityHandler) {
        // position must be a valid index here; List.get throws otherwise.
        ContentItem item = contentItems.get(position);

        String html;
        String htmlArticleHeader = null;
        // The header template and CSS names stay null when there is no header view, and each later
        // header step checks htmlArticleHeader for null first.
        String cssFileName, cssHeaderFileName = null;
        // phones never show the "more articles" column
        boolean singleColumn = true;

        if (isTablet) {
            // A tablet uses two columns only in portrait with at least two articles. For example,
            // one article gives a single column; five articles in portrait give the
            // details-and-more layout.
            singleColumn = contentItems.size() < 2 || isLandscape;

            /* load html template for details window */
            html = VerveUtils.readAsset(singleColumn ? "v2_tablet_story_details.html"
                    : "v2_tablet_story_details_and_more.html");
            // Only the two-column CSS name carries the ###SCREENSIZE### marker, and the switch
            // below resolves it.
            cssFileName = singleColumn ? "v2_tablet_story_details.css"
                    : "v2_tablet_story_details_and_more###SCREENSIZE###.css";

            /* check create header web view and load html */
            if (headerWebView != null) {
                htmlArticleHeader = VerveUtils.readAsset(singleColumn ? "v2_tablet_story_details_header.html"
                        : "v2_tablet_story_details_and_more_header.html");
                cssHeaderFileName = singleColumn ? "v2_tablet_story_details_header.css"
                        : "v2_tablet_story_details_and_more###SCREENSIZE###_header.css";
            }
        } else {
            /* load html template for details window */
            html = VerveUtils.readAsset("v2_story_details.html");
            cssFileName = "v2_story_details.css";

            /* check create header web view and load html */
            if (headerWebView != null) {
                htmlArticleHeader = VerveUtils.readAsset("v2_story_details_header.html");
                cssHeaderFileName = "v2_story_details_header.css";
            }
        }

        eventLogger.logDebugConfig("DetailsContentHandler-initNewsDetails", "css filename: " + cssFileName
                + ", cssHeaderFileName: " + cssHeaderFileName);

        // Each case applies the same suffix to the template, the CSS name and the header pair. For
        // example, "v2_tablet_story_details_and_more###SCREENSIZE###.css" becomes
        // "v2_tablet_story_details_and_more_large.css" on a large screen. The default case removes
        // the marker so no literal remains.
        switch (VerveUtils.getScreenSize(detailsActivity)) {
            case LARGE: {
                html = html.replace("###SCREENSIZE###", "_large");
                cssFileName = cssFileName.replace("###SCREENSIZE###", "_large");
                if (htmlArticleHeader != null) {
                    htmlArticleHeader = htmlArticleHeader.replace("###SCREENSIZE###", "_large");
                    cssHeaderFileName = cssHeaderFileName.replace("###SCREENSIZE###", "_large");
                }

                eventLogger.logDebugConfig("DetailsContentHandler-initNewsDetails", "screen size: large");
                break;
            }
            case XLARGE: {
                html = html.replace("###SCREENSIZE###", "_xlarge");
                cssFileName = cssFileName.replace("###SCREENSIZE###", "_xlarge");
                if (htmlArticleHeader != null) {
                    htmlArticleHeader = htmlArticleHeader.replace("###SCREENSIZE###", "_xlarge");
                    cssHeaderFileName = cssHeaderFileName.replace("###SCREENSIZE###", "_xlarge");
                }

                eventLogger.logDebugConfig("DetailsContentHandler-initNewsDetails", "screen size: xlarge");
                break;
            }
            default: {
                html = html.replace("###SCREENSIZE###", "");
                cssFileName = cssFileName.replace("###SCREENSIZE###", "");
                if (htmlArticleHeader != null) {
                    htmlArticleHeader = htmlArticleHeader.replace("###SCREENSIZE###", "");
                    cssHeaderFileName = cssHeaderFileName.replace("###SCREENSIZE###", "");
                }

                eventLogger.logDebugConfig("DetailsContentHandler-initNewsDetails", "screen size: default");
                break;
            }
        }

        html = html.replace("###DEVICETYPE###", isTablet ? "tablet" : "phone");
        html = html.replace("###DEVICEMODEL###", VerveUtils.getDeviceName());
        if (htmlArticleHeader != null) {
            htmlArticleHeader = htmlArticleHeader.replace("###DEVICETYPE###", isTablet ? "tablet" : "phone");
            htmlArticleHeader = htmlArticleHeader.replace("###DEVICEMODEL###", VerveUtils.getDeviceName());
            // The header CSS is always built with isMoreItems false, so the more-articles macros
            // are neither filled nor blanked in the header page.
            if (cssHeaderFileName != null) {
                htmlArticleHeader = htmlArticleHeader.replace("###STORY-DETAILS-CSS###",
                        getDetailsCss(webView.getContext().getApplicationContext(), cssHeaderFileName, displayBlock, false));
            }
        }

        /* apply style on content blocks */
        html = html.replace("###STORY-DETAILS-CSS###",
                getDetailsCss(webView.getContext().getApplicationContext(),
                        cssFileName, displayBlock, !singleColumn));
        // Computed even on landscape tablets, where the action bar itself is left out; if the
        // template has no such macro the replace does nothing.
        html = html.replace("###COMMENT-SHARE-ACTION-CSS###",
                getCommentShareActionCss(webView.getContext().getApplicationContext(), displayBlock));

        /* check if this page is a tablet, if so, inject 2 more articles */
        if (isTablet && contentItems.size() > 1) {
            // Two or more articles are needed to fill at least the first neighbour slot.
            eventLogger.logDebugContent("DetailsContentHandler-initNewsDetails", "inject more articles");

            html = html.replace("###MOREARTICLES###", detailsActivity.getString(R.string.more_articles));

            /* get 2 more articles' content items */
            int more1_pos, more2_pos;
            // more1 article is the previous one, wrapping to the last
            if (position > 0) {
                // The neighbours wrap around the list. With five articles at position 0, more1 is
                // 4 and more2 is 1; at position 4, more1 is 3 and more2 is 0. With two articles at
                // position 0, more1 is 1 and more2 is -1.
                more1_pos = position - 1;
            } else {
                more1_pos = contentItems.size() - 1;
            }
            // more2 article is the next one, wrapping to the first; none if there are only two items
            if (contentItems.size() > 2) {
                if (position < contentItems.size() - 1) {
                    more2_pos = position + 1;
                } else {
                    more2_pos = 0;
                }
            } else {
                more2_pos = -1;
            }
            // more1_pos is always a valid index here, because the list has at least two items.
            ContentItem more1 = contentItems.get(more1_pos);
            ContentItem more2 = more2_pos >= 0 ? contentItems.get(more2_pos) : null;

            /* handle more 1 item */
            if (more1 != null) {
                String image1URL = null;
                // Each neighbour gets a thumbnail of the requested size; a null or empty URL hides
                // the photo cell and blanks the URL macro.
                MediaItem media1 = VerveUtils.getMediaItemWithThumbUrl(more1);
                if (media1 != null) {
                    image1URL = VerveUtils.getThumbUrl(media1, imgMoreWidth, imgMoreHeight, true);
                }

                /* update photo url */
                if (image1URL != null && image1URL.length() > 0) {
                    html = html.replace("###MORE1_PHOTOSHOW###", "table-cell");
                    html = html.replace("###MORE1_PHOTOURL###", image1URL);
                } else {
                    html = html.replace("###MORE1_PHOTOSHOW###", "none");
                    html = html.replace("###MORE1_PHOTOURL###", "");
                }
                // Shows the slot; the title is HTML-encoded before insertion so markup in a title
                // cannot break the page.
                html = html.replace("###MORE1_SHOW###", "inline-table");

                /* set "more_1" position */
                html = html.replace("###MORE1_POS###", String.valueOf(more1_pos));

                /* set title */
                html = html.replace("###MORE1_TITLE###", more1.getTitle() != null ? TextUtils.htmlEncode(more1.getTitle()) : "");
            } else {
                // Only reached when the list holds a null entry at more1_pos.
                html = html.replace("###MORE1_SHOW###", "none");
            }

            /* handle more 2 item */
            if (more2 != null) {
                String image2URL = null;
                MediaItem media2 = VerveUtils.getMediaItemWithThumbUrl(more2);
                if (media2 != null) {
                    image2URL = VerveUtils.getThumbUrl(media2, imgMoreWidth, imgMoreHeight, true);
                }

                /* update photo url */
                if (image2URL != null && image2URL.length() > 0) {
                    html = html.replace("###MORE2_PHOTOSHOW###", "table-cell");
                    html = html.replace("###MORE2_PHOTOURL###", image2URL);
                } else {
                    html = html.replace("###MORE2_PHOTOSHOW###", "none");
                    html = html.replace("###MORE2_PHOTOURL###", "");
                }
                html = html.replace("###MORE2_SHOW###", "inline-table");

                /* set "more_2" position */
                html = html.replace("###MORE2_POS###", String.valueOf(more2_pos));

                /* set title */
                html = html.replace("###MORE2_TITLE###", more2.getTitle() != null ? TextUtils.htmlEncode(more2.getTitle()) : "");
            } else {
                // Reached when there are exactly two articles, which hides the second slot.
                html = html.replace("###MORE2_SHOW###", "none");
            }
        }

        // Stays empty for articles that are neither premium nor sponsored, so the ###BADGE###
        // macro is blanked later.
        String htmlBadge = "";

        String sponsoredBadgeCss = null, premiumBadgeCss = null;
        /* inject premium/sponsored badge */
        if (item.isPremium()) {
            // Premium is checked first, so an item flagged as both gets only the premium badge.
            htmlBadge = VerveUtils.readAsset("v2_premium_badge.html");
            String premiumBadgeText = detailsActivity.getString(R.string.premium_content);
            if (htmlBadge != null) {
                eventLogger.logDebugContent("DetailsContentHandler-initNewsDetails", "inject premium badge");
                if(VerveUtils.isNullOrEmpty(premiumBadgeText)) {
                    eventLogger.logDebugContent("DetailsContentHandler-initNewsDetails", "premium badge text is null, using default");
                    premiumBadgeText = detailsActivity.getString(R.string.premium_default);
                }
                htmlBadge = htmlBadge.replace("###PREMIUM###", premiumBadgeText);

                /* create premium css */
                int backgroundColor = detailsActivity.getResources().getColor(R.color.news_premium_text_background) & 0xFFFFFF;
                int textColor = detailsActivity.getResources().getColor(R.color.news_premium_text_textColor) & 0xFFFFFF;
                // Stylesheet rules override the resource defaults field by field; any value the
                // rules lack keeps its resource default.
                CSSRules premiumRules = VerveApplication.getInstance().getFlexibleUiHandler().getStoryPremiumRules(detailsActivity.getApplicationContext(), displayBlock);
                Integer rulesBackground = premiumRules.getBackgroundColor();
                if(rulesBackground != null) {
                    backgroundColor = rulesBackground & 0xFFFFFF;
                }
                Integer rulesColor = premiumRules.getColor();
                if(rulesColor != null) {
                    textColor = rulesColor & 0xFFFFFF;
                }
                // Strips the unit and a trailing ".0" so the template gets a bare number, for
                // example "14.0sp" becomes "14". A rule size of 16.0 becomes "16" and 16.5 stays
                // "16.5".
                String strFontSize = detailsActivity.getString(R.dimen.news_premium_textview_textSize).replace("sp", "").replace(".0", "");
                Float fontSize = premiumRules.getFontSize();
                if (fontSize != null) {
                    strFontSize = String.valueOf(fontSize).replace(".0", "");
                }

                /* css styling */
                premiumBadgeCss = VerveUtils.readAsset("v2_premium_badge.css");

                /* update variables */
                premiumBadgeCss = premiumBadgeCss.replace("###PREMIUM_SIZE###", strFontSize);
                premiumBadgeCss = premiumBadgeCss.replace("###PREMIUM_BACKGROUND###", String.format("#%06X", backgroundColor));
                premiumBadgeCss = premiumBadgeCss.replace("###PREMIUM_COLOR###", String.format("#%06X", textColor));

                /* handle fonts */
                premiumBadgeCss = handleBadgeCssFonts(premiumBadgeCss, premiumRules, "PREMIUM");

                // Puts the badge style block into the body page; the header page gets its own copy
                // further down.
                html = html.replace("###PREMIUM-BADGE-STYLE###", "<style type=\"text/css\">" + premiumBadgeCss + "</style>");
            } else {
                htmlBadge = "";
                html = html.replace("###PREMIUM-BADGE-STYLE###", "");
            }
        } else if (item.isSponsored()) {
            // Mirrors the premium branch with sponsored resources, rules, asset names and macro
            // prefix.
            htmlBadge = VerveUtils.readAsset("v2_sponsored_badge.html");
            if (htmlBadge != null) {
                eventLogger.logDebugContent("DetailsContentHandler-initNewsDetails", "inject sponsored badge");
                htmlBadge = htmlBadge.replace("###SPONSORED###", detailsActivity.getString(R.string.sponsored_content));

                /* create sponsored css */
                int backgroundColor = detailsActivity.getResources().getColor(R.color.news_sponsored_text_background) & 0xFFFFFF;
                int textColor = detailsActivity.getResources().getColor(R.color.news_sponsored_text_textColor) & 0xFFFFFF;
                CSSRules sponsoredRules = VerveApplication.getInstance().getFlexibleUiHandler().getStorySponsoredRules(detailsActivity.getApplicationContext(), displayBlock);
                Integer rulesBackground = sponsoredRules.getBackgroundColor();
                if(rulesBackground != null) {
                    backgroundColor = rulesBackground & 0xFFFFFF;
                }
                Integer rulesColor = sponsoredRules.getColor();
                if(rulesColor != null) {
                    textColor = rulesColor & 0xFFFFFF;
                }
                String strFontSize = detailsActivity.getString(R.dimen.news_sponsored_textview_textSize).replace("sp", "").replace(".0", "");
                Float fontSize = sponsoredRules.getFontSize();
                if (fontSize != null) {
                    strFontSize = String.valueOf(fontSize).replace(".0", "");
                }

                /* css styling */
                sponsoredBadgeCss = VerveUtils.readAsset("v2_sponsored_badge.css");

                /* update variables */
                sponsoredBadgeCss = sponsoredBadgeCss.replace("###SPONSORED_SIZE###", strFontSize);
                sponsoredBadgeCss = sponsoredBadgeCss.replace("###SPONSORED_BACKGROUND###", String.format("#%06X", backgroundColor));
                sponsoredBadgeCss = sponsoredBadgeCss.replace("###SPONSORED_COLOR###", String.format("#%06X", textColor));

                /* handle fonts */
                sponsoredBadgeCss = handleBadgeCssFonts(sponsoredBadgeCss, sponsoredRules, "SPONSORED");

                html = html.replace("###SPONSORED-BADGE-STYLE###", "<style type=\"text/css\">" + sponsoredBadgeCss + "</style>");
            } else {
                htmlBadge = "";
                html = html.replace("###SPONSORED-BADGE-STYLE###", "");
            }
        }

        // clean styling if content is neither premium nor sponsored
        if (!item.isPremium()) {
            // Blanks the style macro of any badge type not in use, in the body page and, if
            // present, the header page.
            html = html.replace("###PREMIUM-BADGE-STYLE###", "");
            if(headerWebView != null && htmlArticleHeader != null) {
                htmlArticleHeader = htmlArticleHeader.replace("###PREMIUM-BADGE-STYLE###", "");
            }
        }
        if (!item.isSponsored()) {
            html = html.replace("###SPONSORED-BADGE-STYLE###", "");
            if(headerWebView != null && htmlArticleHeader != null) {
                htmlArticleHeader = htmlArticleHeader.replace("###SPONSORED-BADGE-STYLE###", "");
            }
        }

        // Without a header view the badge goes into the body page; with one it goes into the
        // header page and the body macro is blanked.
        if (headerWebView == null) {
            html = html.replace("###BADGE###", htmlBadge);
        } else if (htmlArticleHeader != null){
            htmlArticleHeader = htmlArticleHeader.replace("###BADGE###", htmlBadge);
            // insert on same webpage as header for size calculation
            if (sponsoredBadgeCss != null) {
                // The two branches above are exclusive, so at most one of the two badge CSS
                // strings is non-null.
                htmlArticleHeader = htmlArticleHeader.replace("###SPONSORED-BADGE-STYLE###", "<style type=\"text/css\">" + sponsoredBadgeCss + "</style>");
            } else if (premiumBadgeCss != null) {
                htmlArticleHeader = htmlArticleHeader.replace("###PREMIUM-BADGE-STYLE###", "<style type=\"text/css\">" + premiumBadgeCss + "</style>");
            }
            html = html.replace("###BADGE###", "");
        }

        // The helper returns null on landscape tablets, which becomes an empty string here.
        String commentShareAction = handleCommentShareActions(detailsActivity,
                DetailsActivity.isShareActionVisible(item), detailsActivity.isCommentActionVisible(item), isTablet, isLandscape);
        if (commentShareAction == null) {
            commentShareAction = "";
        }
        html = html.replace("###COMMENT-SHARE-ACTION###", commentShareAction);

        // Header and footer assets are inserted before the title, date and creator replacements,
        // so any of those macros inside them are filled too.
        String htmlHeader = VerveUtils.readAsset("v2_story_header.html");
        if (htmlHeader == null) {
            htmlHeader = "";
        }
        html = html.replace("###HEADER###", htmlHeader);

        String htmlFooter = VerveUtils.readAsset("v2_story_footer.html");
        if (htmlFooter == null) {
            htmlFooter = "";
        }
        html = html.replace("###FOOTER###", htmlFooter);

        /* inject content according to the template markers */
        html = html.replace("###TITLE###", item.getTitle() != null && headerWebView == null ? TextUtils.htmlEncode(item.getTitle()) : "");
        html = html.replace("###PUBDATE###", item.getPubDate() != null && headerWebView == null ? VerveUtils.formatNewsPubDate(item
                .getPubDate()) : "");
        // Tablets prefix "| " to set the creator apart from the date on the same line, giving "| "
        // followed by the formatted creator string.
        html = html.replace("###CREATOR###", item.getCreator() != null && headerWebView == null ? (isTablet ? "| " : "")
                + detailsActivity.getString(R.string.creator, TextUtils.htmlEncode(item.getCreator())) : "");

        if(htmlArticleHeader != null) {
            htmlArticleHeader = htmlArticleHeader.replace("###TITLE###", item.getTitle() != null ? TextUtils.htmlEncode(item.getTitle()) : "");
            htmlArticleHeader = htmlArticleHeader.replace("###PUBDATE###", item.getPubDate() != null ? VerveUtils
                    .formatNewsPubDate(item.getPubDate()) : "");
            htmlArticleHeader = htmlArticleHeader.replace("###CREATOR###", item.getCreator() != null ? (isTablet ? "| " : "")
                    + detailsActivity.getString(R.string.creator, TextUtils.htmlEncode(item.getCreator())) : "");
        }

        /* inject the body text and inline fragment */
        String htmlBody = item.getBody();

        String htmlInlineFragment = null;
        // The inline fragment is read only when the display block asks for an inline ad unit.
        if (displayBlock.isInlineAdunit()) {
            htmlInlineFragment = VerveUtils.readAsset("v2_story_inline_fragment.html");
        }

        // Injection needs both a non-empty fragment and a non-empty body.
        if (!TextUtils.isEmpty(htmlInlineFragment) && !TextUtils.isEmpty(htmlBody)) {
            // The inject percentage and the native-ad flag are both read from the fragment text
            // itself.
            int injectPercentage = VerveUtils.getArticleInlineFragmentPosition(htmlInlineFragment);
            boolean isNativeMiddleAd = VerveUtils.isNativeMiddleAd(htmlInlineFragment);
            eventLogger.logDebugConfig("DetailsContentHandler-initNewsDetails", "Inline fragment inject percentage: " + injectPercentage
                    + ", isNativeMiddleAd: " + isNativeMiddleAd);

            if (isNativeMiddleAd) {
                // inject middle ad only in non tablet or tablet in portrait mode
                if (isTablet && isLandscape) {
                    // On landscape tablets a native middle ad is dropped, so the body and pages
                    // are built as if there were no fragment.
                    htmlInlineFragment = null;
                } else {
                    // Set here so the later onLoad call passes true to bodyOnLoad.
                    detailsActivity.setMraidMiddleAd(true);
                    // center middle ad on phones in portrait mode
                    if (!isTablet && !isLandscape) {
                        String style = "\"margin-left: auto; margin-right: auto;\"";
                        // Within a single line, replaces everything from the first quote after the
                        // matched div's style= up to the last quote on that line with the
                        // centering style, keeping the captured "<div ... style=" prefix.
                        htmlInlineFragment = htmlInlineFragment.replaceFirst("(<div.*style\\s*=\\s*)['\"].*['\"]", "$1" + style);
                    }
                }
            }

            // The handler works out an insertion offset in the body for the given percentage, or
            // -1, in which case the body is left unchanged.
            MiddleAdInjectionPosHandler injectionPosHandler = new MiddleAdInjectionPosHandler(htmlBody);
            int index = injectionPosHandler.getInjectionPositionForPercentage(injectPercentage);
            if (index != -1) {
                StringBuilder buff = new StringBuilder(htmlBody);
                // A marker is inserted instead of the fragment itself; it is swapped for the
                // fragment only after the body is in the page, at the ###INLINE_FRAGMENT###
                // replacement below.
                buff.insert(index, "###INLINE_FRAGMENT###");
                htmlBody = buff.toString();
            }
        }
        if (htmlBody == null) {
            htmlBody = "";
        }
        html = html.replace("###BODY###", htmlBody);
        // Must run after ###BODY### is filled, or the marker inside the body would stay.
        // addInlineAdQueryParams runs later still, so a vervetag.js reference inside the fragment
        // also gets the query.
        html = html.replace("###INLINE_FRAGMENT###", htmlInlineFragment != null ? htmlInlineFragment : "");
        // The dimen string must reduce to an integer once "dip" and ".0" are stripped: for example
        // "48.0dip" becomes 48, plus 8 gives "56". Landscape tablets get 0.
        html = html.replace("###BODY_MINHEIGHT###", isTablet && isLandscape ? "0" :
                String.valueOf(Integer.parseInt(detailsActivity.getString(R.dimen.details_item_controls_button_size_4x)
                        .replace("dip", "").replace(".0", "")) + 8));
        html = html.replace("###STORYLINK###", item.getLink() != null ? TextUtils.htmlEncode(item.getLink()) : "");

        /* add query parameters to adUnit for macro processing */
        html = addInlineAdQueryParams(html);

        /* bridge between CSS customization and css file */
        if (VerveApplication.getInstance().getFlexibleUiHandler().getStyleSheet() != null) {
            // The bridge script is added to both pages only when a stylesheet is loaded; otherwise
            // the macro is blanked.
            html = html.replace("###CSS_BRIDGE_SCRIPT###",
                    "<script type=\"text/javascript\" src=\"file:///android_asset/v2_css_bridge_script.js\"></script>");
            if (htmlArticleHeader != null) {
                htmlArticleHeader = htmlArticleHeader.replace("###CSS_BRIDGE_SCRIPT###",
                        "<script type=\"text/javascript\" src=\"file:///android_asset/v2_css_bridge_script.js\"></script>");
            }
        } else {
            html = html.replace("###CSS_BRIDGE_SCRIPT###", "");
            if (htmlArticleHeader != null) {
                htmlArticleHeader = htmlArticleHeader.replace("###CSS_BRIDGE_SCRIPT###", "");
            }
        }

        // insert script according to inline fragment html existing or not
        if (!TextUtils.isEmpty(htmlInlineFragment)) {
            // The detect script and onLoad hook depend only on a non-empty fragment, not on
            // whether an insertion position was found.
            eventLogger.logDebugContent("DetailsContentHandler-initNewsDetails", "Inject inline fragment, is MraidAd: " + detailsActivity.isMraidMiddleAd());
            // The onLoad hook replaces only an exact "<body>" tag, and its argument is the mraid
            // middle-ad flag printed as true or false.
            html = html.replace("###DETECT_AD_POS_SCRIPT###",
                    "<script type=\"text/javascript\" src=\"file:///android_asset/v2_detect_ad_pos_script.js\"></script>");
            // apply detect ad position function
            html = html.replace("<body>", String.format("<body onLoad=\"bodyOnLoad(%s)\">", detailsActivity.isMraidMiddleAd()));

            /* init middle ad handler on webview. */
            webView.initMiddleAdHandler(middleAdTopOffset, scrollViewOffset);

            /* if there is an ad view, track the web object visibility */
            if(detailsActivity.getAdView() != null && webView.getMiddleAdHandler() != null) {
                // Visibility tracking starts only when the activity has an ad view and
                // initMiddleAdHandler produced a handler.
                webView.getMiddleAdHandler().setWebObjectVisibilityListener(detailsActivity, position);
            }
        } else {
            html = html.replace("###DETECT_AD_POS_SCRIPT###", "");
        }

        /* override html tag background */
        html = html.replace("###BODY_BACKGROUND_COLOR###", detailsBackgroundColor);

        /* start handling the loading page visibility */
        loadVisibilityHandler.start();

        /* load html into webViews, header first */
        if (headerWebView != null) {
            // The header is loaded first, and both pages share the same base URL, so relative
            // references in either template resolve the same way.
            headerWebView.loadDataWithBaseURL(detailsActivity.getString(R.string.template_base_url), htmlArticleHeader, "text/html", "utf-8", null);
        }
        webView.loadDataWithBaseURL(detailsActivity.getString(R.string.template_base_url), html, "text/html", "utf-8", null);
    }

    /**
     * Add the inline ad query to the vervetag.js url, if the html contains it.
     *
     * @param html page html
     * @return parameter added html
     */
    private String addInlineAdQueryParams(String html) {
        // Appends "#" plus the inline ad query to every occurrence of vervetag.js in the page.
        return html.contains("vervetag.js") ? html.replace("vervetag.js", "vervetag.js#" + VerveAdUtils.getInlineAdQuery(displayBlock))
                    : html;
    }

    /**
     * Create drawable url for webview image.
     * The drawable has to exist in res->drawable.
     *
     * @param context context
     * @param actionType action type
     * @return drawable url, null if there's no drawable for the action type
     */
    public static String createWebviewDrawableUrl(Context context, DetailsActivity.ActionType actionType) {
        String drawableName = null;

        // Icon contrast follows the article background color resource, not the stylesheet: a dark
        // background picks the "_light" icons and a light one the "_dark" icons.
        int detailsColor = context.getResources().getColor(R.color.appv2_article_background);
        boolean isDarkColor = VerveUtils.isColorDark(detailsColor);

        switch (actionType) {
            case SAVE:
                drawableName = createWebviewDrawableUrl(isDarkColor ? "btn_save_light" : "btn_save_dark");
                break;
            case UNSAVE:
                drawableName = createWebviewDrawableUrl(isDarkColor ? "btn_unsave_light" : "btn_unsave_dark");
                break;
            case COMMENT:
                drawableName = createWebviewDrawableUrl(isDarkColor ? "btn_comment_light" : "btn_comment_dark");
                break;
            case SHARE:
                drawableName = createWebviewDrawableUrl(isDarkColor ? "btn_share_light" : "btn_share_dark");
                break;

            // Action types other than the four handled here get a null URL, which callers turn
            // into an empty string.
            default:
                break;
        }

        return drawableName;
    }

    private static String createWebviewDrawableUrl(String drawable) {
        return String.format("file:///android_res/drawable/%s.png", drawable);
    }

    /**
     * Fills the comment and share action CSS macros. Both text colors default to #515151 and are
     * overridden by the stylesheet's "story actions" rules when a stylesheet is loaded. Returns
     * null if the asset cannot be read.
     */
    public static String getCommentShareActionCss(Context context, DisplayBlock displayBlock) {
        String commentShareCss = VerveUtils.readAsset("v2_details_comment_share_action.css");
        if (commentShareCss != null) {
            String commentColor = "#515151";
            String shareColor = "#515151";

            CSSStyleSheet styleSheet = VerveApplication.getInstance().getFlexibleUiHandler().getStyleSheet();
            CSSRules rules;
            if (styleSheet != null) {
                // The builder starts at the story screen with the "story actions" multi label,
                // which is used for the color lookup.
                CSSRules.Builder builder = new CSSRules.Builder(styleSheet, CssViewHelper.createCSSAttributes(displayBlock));
                builder.addScreen("story");
                builder.addMulti(CSSElement.CSSKind.LABEL, "story actions");

                /* handle comment action */
                rules = builder.build(context);
                Integer color = rules.getColor();
                if (color != null) {
                    commentColor = ColorHelper.getCssColorString(color);
                }

                // Drops the last added level before handleCssFonts adds its own "story actions"
                // label and then removes that label again.
                builder.removeLast();
                commentShareCss = handleCssFonts(context, builder, commentShareCss, "actions share");

                /* handle share action, same rules as the comment action */
                color = rules.getColor();
                if (color != null) {
                    shareColor = ColorHelper.getCssColorString(color);
                }

                builder.removeLast();
                commentShareCss = handleCssFonts(context, builder, commentShareCss, "actions comment");
            } else {
                // Without a stylesheet, handleCssFonts gets no builder and fills the macros from
                // the per-selector defaults.
                commentShareCss = handleCssFonts(context, null, commentShareCss, "actions comment");
                commentShareCss = handleCssFonts(context, null, commentShareCss, "actions share");
            }

            // The color macros are filled after the font handling, with either the defaults or the
            // stylesheet colors.
            commentShareCss = commentShareCss
                    .replace("###COMMENT-ACTION-TEXT-COLOR###", commentColor)
                    .replace("###SHARE-ACTION-TEXT-COLOR###", shareColor);
        }

        return commentShareCss;
    }

    /**
     * Reads a details CSS asset and fills its font macros for body, title, byline and date, plus
     * the more-articles macros when isMoreItems is set. Returns null if the asset cannot be read.
     */
    public static String getDetailsCss(Context context, String cssAssetName, DisplayBlock displayBlock,
                                       boolean isMoreItems) {
        String detailsCss = VerveUtils.readAsset(cssAssetName);
        if (detailsCss != null) {
            CSSRules.Builder builder = null;
            CSSStyleSheet styleSheet = VerveApplication.getInstance().getFlexibleUiHandler().getStyleSheet();
            if (styleSheet != null) {
                builder = new CSSRules.Builder(styleSheet, CssViewHelper.createCSSAttributes(displayBlock));
                // With a stylesheet, rules are resolved under the story screen and the web-content
                // view; each handleCssFonts call adds and removes one label below that.
                builder.addScreen("story").addView("web-content");
            } else {
                /* clean font-face and font-family string if there is no styling */
                detailsCss = detailsCss
                        .replace("###TITLE-FONT-FACE###", "")
                        .replace("###BYLINE-FONT-FACE###", "")
                        .replace("###DATE-FONT-FACE###", "")
                        .replace("###BODY-FONT-FACE###", "")
                        .replace("###TITLE-FONT-FAMILY###", "")
                        .replace("###BODY-FONT-FAMILY###", "")
                        .replace("###BYLINE-FONT-FAMILY###", "")
                        .replace("###DATE-FONT-FAMILY###", "");

                if (isMoreItems) {
                    detailsCss = detailsCss
                            .replace("###MORE-ARTICLES-TITLE-FONT-FACE###", "")
                            .replace("###MORE-ARTICLES-ITEM-FONT-FACE###", "");
                }
            }

            // Body is resolved before title-container is added, so title, byline and date are
            // looked up under web-content and title-container, while body is not.
            detailsCss = handleCssFonts(context, builder, detailsCss, "body");
            if (builder != null) {
                builder.addView("title-container");
            }
            detailsCss = handleCssFonts(context, builder, detailsCss, "title");

            detailsCss = handleCssFonts(context, builder, detailsCss, "byline");
            detailsCss = handleCssFonts(context, builder, detailsCss, "date");

            if (isMoreItems) {
                if (builder != null) {
                    // Cleared so the more-articles lookups do not inherit the story details path.
                    builder.clear();

                    builder.addViewMulti("story related-stories-collection");
                    CSSRules rules = builder.build(context, false);
                    Integer moreBackground = rules.getBackgroundColor();
                    if (moreBackground != null) {
                        // Alpha is dropped as with the badge colors; without a background rule the
                        // column falls back to "#f6f6f6".
                        moreBackground = moreBackground & 0xFFFFFF;
                    }
                    detailsCss = detailsCss.replace("###MORE-ARTICLES-BACKGROUND-COLOR###",
                            moreBackground != null ? String.format("#%06X", moreBackground) : "#f6f6f6");
                }
                // Uses the related-stories-collection path left in the builder above.
                detailsCss = handleCssFonts(context, builder, detailsCss, "collection-cell", true);
                if (builder != null) {
                    builder.clear();

                    // The related-stories title is looked up under the story screen alone.
                    builder.addScreen("story");
                }
                // Must pass true: handleCssFonts matches "related-stories-title" only with
                // isMoreArticles set, and otherwise leaves its macros untouched.
                detailsCss = handleCssFonts(context, builder, detailsCss, "related-stories-title", true);
            }
        }

        return detailsCss;
    }

    private static String createFontFaceStr(String name, String font) {
        // For example ("TitleFont", "custom.ttf") declares a TitleFont family loaded from the
        // app's fonts asset folder.
        return String.format("@font-face {font-family: %s; src: url('file:///android_asset/fonts/%s')}", name, font);
    }

    private static String handleCssFonts(Context context, CSSRules.Builder builder, String detailsCss, String selector) {
        return handleCssFonts(context, builder, detailsCss, selector, false);
    }

    /**
     * Resolves rules for one selector label, maps the selector to a macro prefix, and fills that
     * prefix's six font macros, taking each value from the rules or else from the per-selector
     * defaults. An unknown selector leaves the CSS unchanged.
     */
    private static String handleCssFonts(Context context, CSSRules.Builder builder, String detailsCss, String selector,
                                         boolean isMoreArticles) {
        CSSRules rules;
        String tmpSelector = selector;
        if (builder != null) {
            // Both action selectors are looked up under the shared "story actions" label; the
            // original name is restored so the chain below can still tell share from comment.
            if ("actions share".equals(selector) || "actions comment".equals(selector)) {
                selector = "story actions";
            }
            rules = builder.addLabel(selector).build(context, false);
            selector = tmpSelector;
        } else {
            // Used when there is no stylesheet; the defaults below apply wherever its getters give
            // null or empty values.
            rules = new CSSRules();
        }

        String faceStr = null;
        String replaceFontStr = null, replaceFamilyStr = null, replaceFontSize = null, replaceFontColor = null,
                replaceFontWeight = null, replaceFontStyle = null;
        String macroPrefix = null;
        // "title" with isMoreArticles set matches nothing, so no macros are replaced.
        if ("title".equals(selector) && !isMoreArticles) {
            faceStr = "TitleFont";
            macroPrefix = "TITLE";
        } else if ("byline".equals(selector)) {
            faceStr = "ByLineFont";
            macroPrefix = "BYLINE";
        } else if ("date".equals(selector)) {
            faceStr = "DateFont";
            macroPrefix = "DATE";
        } else if ("body".equals(selector)) {
            faceStr = "BodyFont";
            macroPrefix = "BODY";
        } else if ("actions share".equals(selector)) {
            // Switched to "story actions" so the default lookups use that key, which gives a
            // sans-serif family and normal weight.
            selector = "story actions";
            faceStr = "ShareFont";
            macroPrefix = "SHARE";
        } else if ("actions comment".equals(selector)) {
            selector = "story actions";
            faceStr = "CommentFont";
            macroPrefix = "COMMENT";
        } else if ("related-stories-title".equals(selector) && isMoreArticles) {
            faceStr = "MoreArticlesTitleFont";
            macroPrefix = "MORE-ARTICLES-TITLE";
        } else if ("collection-cell".equals(selector)) {
            faceStr = "MoreArticlesItemFont";
            macroPrefix = "MORE-ARTICLES-ITEM";
        }

        if (macroPrefix != null) {
            replaceFontStr = getMacroString(macroPrefix, "FONT-FACE");
            replaceFamilyStr = getMacroString(macroPrefix, "FONT-FAMILY");
            replaceFontSize = getMacroString(macroPrefix, "FONT-SIZE");
            replaceFontColor = getMacroString(macroPrefix, "FONT-COLOR");
            replaceFontWeight = getMacroString(macroPrefix, "FONT-WEIGHT");
            replaceFontStyle = getMacroString(macroPrefix, "FONT-STYLE");
        }

        if (!TextUtils.isEmpty(macroPrefix)) {
            String font = rules.getFont();
            String fontFamily = rules.getFontFamily();
            /* font */
            if (!TextUtils.isEmpty(font)) {
                detailsCss = detailsCss.replace(replaceFontStr, createFontFaceStr(faceStr, font));
                detailsCss = detailsCss.replace(replaceFamilyStr, String.format("font-family: %s;", faceStr));
            } else if (!TextUtils.isEmpty(fontFamily)) {
                detailsCss = detailsCss.replace(replaceFontStr, "");
                detailsCss = detailsCss.replace(replaceFamilyStr, String.format("font-family: %s;", fontFamily));
            } else {
                detailsCss = detailsCss.replace(replaceFontStr, "");
                String defFontFamily = getDefaultFontFamily(selector);
                detailsCss = detailsCss.replace(replaceFamilyStr, defFontFamily != null ? String.format("font-family: %s;",
                        defFontFamily) : "");
            }

            /* font size */
            String fontSizeStr = getDefaultFontSize(selector);
            Float fontSize = rules.getFontSize();
            if (fontSize != null) {
                // intValue truncates, so a size of 15.7 gives "15px"; without a rule the default,
                // such as "140%" for title, is used.
                fontSizeStr = String.format("%dpx", fontSize.intValue());
            }
            detailsCss = detailsCss.replace(replaceFontSize, fontSizeStr);

            /* font color */
            String colorStr = getDefaultFontColor(selector);
            Integer color = rules.getColor();
            if (color != null) {
                colorStr = ColorHelper.getCssColorString(color);
            }
            detailsCss = detailsCss.replace(replaceFontColor, colorStr);

            /* font weight */
            String fontWeight = rules.getWebFontWeight();
            if (TextUtils.isEmpty(fontWeight)) {
                fontWeight = getDefaultFontWeight(selector);
            }
            // A null weight, such as the tablet byline default, blanks the macro.
            String fontWeight1 = getFontWeightCssString(fontWeight);
            if (fontWeight1 == null) {
                fontWeight1 = "";
            }
            detailsCss = detailsCss.replace(replaceFontWeight, fontWeight1);

            /* font style */
            String fontStyle = rules.getWebFontStyle();
            if (TextUtils.isEmpty(fontStyle)) {
                fontStyle = getDefaultFontStyle(selector);
            }
            String fontStyle1 = getFontStyleCssString(fontStyle);
            if (fontStyle1 == null) {
                fontStyle1 = "";
            }
            detailsCss = detailsCss.replace(replaceFontStyle, fontStyle1);
        }

        if (builder != null) {
            // Undoes this call's addLabel, so the builder returns to the state the caller passed
            // in.
            builder.removeLast();
        }

        return detailsCss;
    }

    /**
     * Unlike handleCssFonts, a named family wins over a font file here, and weight and style have
     * no defaults. With badgeName "PREMIUM" the face is named "PREMIUMBadgeFont" and the macros
     * look like ###PREMIUM-BADGE-FONT-FACE###.
     */
    public static String handleBadgeCssFonts(String cssStr, CSSRules rules, String badgeName) {
        String font = rules.getFont();
        String fontFamily = rules.getFontFamily();
        String result;

        if (!TextUtils.isEmpty(fontFamily)) {
            result = cssStr.replace(String.format("###%s-BADGE-FONT-FACE###", badgeName), "");
            result = result.replace(String.format("###%s-BADGE-FONT-FAMILY###", badgeName), String.format("font-family: %s;", fontFamily));
        } else if(!TextUtils.isEmpty(font)) {
            result = cssStr.replace(String.format("###%s-BADGE-FONT-FACE###", badgeName), createFontFaceStr(String.format("%sBadgeFont", badgeName), font));
            result = result.replace(String.format("###%s-BADGE-FONT-FAMILY###", badgeName), String.format("font-family: %sBadgeFont;", badgeName));
        } else {
            result = cssStr.replace(String.format("###%s-BADGE-FONT-FACE###", badgeName), "");
            result = result.replace(String.format("###%s-BADGE-FONT-FAMILY###", badgeName), "");
        }

        /* font weight */
        String fontWeight = rules.getWebFontWeight();
        String fontWeight1 = getFontWeightCssString(fontWeight);
        result = result.replace(String.format("###%s-BADGE-FONT-WEIGHT###", badgeName), fontWeight1 != null ? fontWeight1 : "");

        /* font style */
        String fontStyle = rules.getWebFontStyle();
        String fontStyle1 = getFontStyleCssString(fontStyle);
        result = result.replace(String.format("###%s-BADGE-FONT-STYLE###", badgeName), fontStyle1 != null ? fontStyle1 : "");

        return result;
    }

    /**
     * Build a template macro of the form ###PREFIX-SUFFIX###.
     */
    private static String getMacroString(String prefix, String suffix) {
        // For example ("TITLE", "FONT-SIZE") gives "###TITLE-FONT-SIZE###".
        return String.format("###%s-%s###", prefix, suffix);
    }

    /**
     * Returns null or empty input unchanged, and callers turn null into an empty string.
     */
    private static String getFontWeightCssString(String fontWeight) {
        if (!TextUtils.isEmpty(fontWeight)) {
            fontWeight = String.format("font-weight: %s;", fontWeight);
        }
        return fontWeight;
    }

    private static String getFontStyleCssString(String fontStyle) {
        if (!TextUtils.isEmpty(fontStyle)) {
            fontStyle = String.format("font-style: %s;", fontStyle);
        }
        return fontStyle;
    }

    /**
     * Percentages scale relative to the inherited size; the more-articles selectors use fixed
     * pixel sizes chosen by the device's screen-size class.
     */
    private static String getDefaultFontSize(String selector) {
        String fontSize = "100%";
        if ("title".equals(selector)) {
            fontSize = "140%";
        } else if ("byline".equals(selector)) {
            fontSize = "80%";
        } else if ("date".equals(selector)) {
            fontSize = "100%";
        } else if ("body".equals(selector)) {
            fontSize = "100%";
        } else if ("story actions".equals(selector)) {
            fontSize = "100%";
        } else if ("related-stories-title".equals(selector) || "collection-cell".equals(selector)) {
            switch (VerveUtils.getScreenSize(VerveApplication.getInstance().getApplicationContext())) {
                case LARGE: {
                    fontSize = "15px";
                    break;
                }
                case XLARGE: {
                    fontSize = "18px";
                    break;
                }
                default: {
                    fontSize = "12px";
                    break;
                }
            }

        }

        return fontSize;
    }

    /**
     * Only the action labels get a default family; every other selector blanks its family macro
     * when the rules have none.
     */
    private static String getDefaultFontFamily(String selector) {
        String fontFamily = null;
        if ("story actions".equals(selector)) {
            fontFamily = "sans-serif";
        }

        return fontFamily;
    }

    /**
     * Byline gets a normal weight only on phones; on tablets it gets none, so its weight macro is
     * blanked.
     */
    private static String getDefaultFontWeight(String selector) {
        String fontWeight = null;
        if (!VerveUtils.isTablet() && "byline".equals(selector)) {
            fontWeight = "normal";
        } else if ("related-stories-title".equals(selector)) {
            fontWeight = "bold";
        } else if ("story actions".equals(selector)) {
            fontWeight = "normal";
        }

        return fontWeight;
    }

    /**
     * Every selector defaults to "normal" except date, which is italic.
     */
    private static String getDefaultFontStyle(String selector) {
        String fontStyle = "normal";
        if ("date".equals(selector)) {
            fontStyle = "italic";
        }

        return fontStyle;
    }

    private static String getDefaultFontColor(String selector) {
        String fontColor = "#515151";
        if ("title".equals(selector)) {
            fontColor = "#515151";
        } else if ("byline".equals(selector)) {
            fontColor = "#808080";
        } else if ("date".equals(selector)) {
            fontColor = "#252525";
        } else if ("body".equals(selector)) {
            fontColor = "#515151";
        } else if ("story actions".equals(selector)) {
            fontColor = "#515151";
        } else if ("related-stories-title".equals(selector) || "collection-cell".equals(selector)) {
            fontColor = "black";
        }

        return fontColor;
    }

    /**
     * Builds the comment and share action bar HTML, or returns null on landscape tablets, where
     * the bar is not shown.
     */
    public static String handleCommentShareActions(Context context, boolean isShareVisible, boolean isCommentVisible,
                                                   boolean isTablet, boolean isLandscape) {
        String commentShareAction = null;
        if (!isTablet || !isLandscape) {
            commentShareAction = VerveUtils.readAsset("v2_details_comment_share_action.html");

            /* shown on phones and on tablets in portrait mode */
            String commentImageStr = createWebviewDrawableUrl(context, DetailsActivity.ActionType.COMMENT);
            String shareImageStr = createWebviewDrawableUrl(context, DetailsActivity.ActionType.SHARE);

            if (commentImageStr == null) {
                commentImageStr = "";
            }
            commentShareAction = commentShareAction.replace("###IMAGE-URL-COMMENT-ACTION###", commentImageStr);

            if (shareImageStr == null) {
                shareImageStr = "";
            }
            commentShareAction = commentShareAction.replace("###IMAGE-URL-SHARE-ACTION###", shareImageStr);

            commentShareAction = commentShareAction.replace("###TEXT-COMMENT-ACTION###", context.getString(R.string.article_comment));
            commentShareAction = commentShareAction.replace("###TEXT-SHARE-ACTION###", context.getString(R.string.article_share));

            // Hidden actions stay in the markup with display none; the separator line shows if
            // either action is visible.
            commentShareAction = commentShareAction.replace("###VISIBILITY-SHARE-ACTION###", isShareVisible ? "block" : "none");
            commentShareAction = commentShareAction.replace("###VISIBILITY-COMMENT-ACTION###", isCommentVisible ? "block" : "none");
            commentShareAction = commentShareAction.replace("###VISIBILITY-LINE-ACTION###", (isShareVisible || isCommentVisible) ? "block" : "none");
        }

        return commentShareAction;
    }
}
