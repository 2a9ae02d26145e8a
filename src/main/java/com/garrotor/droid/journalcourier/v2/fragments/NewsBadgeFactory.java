package com.garrotor.droid.journalcourier.v2.fragments;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.common.BadgeWebView;
import com.garrotor.droid.journalcourier.v2.DetailsContentHandler;
import com.garrotor.droid.journalcourier.v2.VerveApplication;
import com.garrotor.droid.journalcourier.v2.VerveUtils;
import com.garrotor.droid.journalcourier.v2.flexibleui.CSSRules;

import java.util.Locale;

/**
 * Puts the "premium" or "sponsored" badge of a story into its list cell: the badge templates the story page uses
 * (assets v2_premium_badge.html/.css, v2_sponsored_badge.html/.css), styled the same way, in a {@link BadgeWebView}.
 */
public final class NewsBadgeFactory {

    private static final String BADGE_TAG = "NewsBadge";
    private static final float FEATURE_SCALE = 1.5f;

    private NewsBadgeFactory() {
    }

    /**
     * @param item        the story of the cell
     * @param placeholder the cell's badge place; hidden when the story has no badge
     * @param isFeature   whether the cell is the large feature cell, whose badge is larger
     */
    public static void setBadge(ContentItem item, RelativeLayout placeholder, boolean isFeature) {
        if (placeholder == null) {
            return;
        }
        BadgeWebView badge = (BadgeWebView) placeholder.findViewWithTag(BADGE_TAG);
        String html = item != null ? createBadgeHtml(placeholder.getContext(), item, isFeature) : null;
        if (html == null) {
            if (badge != null) {
                placeholder.removeView(badge);
            }
            placeholder.setVisibility(View.GONE);
            return;
        }
        if (badge == null) {
            badge = new BadgeWebView(placeholder.getContext());
            badge.setTag(BADGE_TAG);
            badge.setBackgroundColor(Color.TRANSPARENT);
            badge.setVerticalScrollBarEnabled(false);
            badge.setHorizontalScrollBarEnabled(false);
            placeholder.addView(badge, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        badge.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);
        placeholder.setVisibility(View.VISIBLE);
    }

    private static String createBadgeHtml(Context context, ContentItem item, boolean isFeature) {
        String name;
        String text;
        int background;
        int color;
        int sizeRes;
        CSSRules rules;
        DisplayBlock block = VerveApplication.getInstance().getCAPI().findBlockById(item.getDisplayBlockId());
        if (item.isPremium()) {
            name = "PREMIUM";
            text = context.getString(R.string.premium_content);
            if (VerveUtils.isNullOrEmpty(text)) {
                text = context.getString(R.string.premium_default);
            }
            background = context.getResources().getColor(R.color.news_premium_text_background);
            color = context.getResources().getColor(R.color.news_premium_text_textColor);
            sizeRes = R.dimen.news_premium_textview_textSize;
            rules = VerveApplication.getInstance().getFlexibleUiHandler().getStoryPremiumRules(context.getApplicationContext(), block);
        } else if (item.isSponsored()) {
            name = "SPONSORED";
            text = context.getString(R.string.sponsored_content);
            background = context.getResources().getColor(R.color.news_sponsored_text_background);
            color = context.getResources().getColor(R.color.news_sponsored_text_textColor);
            sizeRes = R.dimen.news_sponsored_textview_textSize;
            rules = VerveApplication.getInstance().getFlexibleUiHandler().getStorySponsoredRules(context.getApplicationContext(), block);
        } else {
            return null;
        }

        String lowerName = name.toLowerCase(Locale.ROOT);
        String html = VerveUtils.readAsset("v2_" + lowerName + "_badge.html");
        String css = VerveUtils.readAsset("v2_" + lowerName + "_badge.css");
        if (html == null || css == null) {
            return null;
        }
        if (rules.getBackgroundColor() != null) {
            background = rules.getBackgroundColor();
        }
        if (rules.getColor() != null) {
            color = rules.getColor();
        }
        float size = rules.getFontSize() != null ? rules.getFontSize()
                : context.getResources().getDimension(sizeRes) / context.getResources().getDisplayMetrics().scaledDensity;
        if (isFeature) {
            size *= FEATURE_SCALE;
        }

        css = css.replace("###" + name + "_SIZE###", String.valueOf(Math.round(size)))
                .replace("###" + name + "_BACKGROUND###", String.format("#%06X", background & 0xFFFFFF))
                .replace("###" + name + "_COLOR###", String.format("#%06X", color & 0xFFFFFF));
        css = DetailsContentHandler.handleBadgeCssFonts(css, rules, name);
        return "<html><head><style type=\"text/css\">body{margin:0;padding:0;background:transparent;}" + css
                + "</style></head><body>" + html.replace("###" + name + "###", text) + "</body></html>";
    }
}
