package com.garrotor.droid.journalcourier.ads;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Pair;

import com.garrotor.advert.AdRequest;
import com.garrotor.advert.AdSize;
import com.garrotor.advert.Category;
import com.garrotor.advert.CustomOptions;
import com.garrotor.advert.FullscreenAdSize;
import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.capi.JsObject;
import com.garrotor.capi.JsParam;
import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.common.Logger;
import com.garrotor.droid.journalcourier.managers.SettingsManager;
import com.garrotor.droid.journalcourier.v2.InvokeHelper;
import com.garrotor.droid.journalcourier.v2.VerveApplication;
import com.garrotor.droid.journalcourier.v2.VerveUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * What the ad mediation shares: the mediation chain, the ad-cel annotations an article carries (which ads it takes,
 * its breaking-news colour and category), the ad request of a display block with the ad/QA preview parameters, the
 * splash ad request and the tracking of each mediated request.
 */
public final class VerveAdUtils {

    static final String ANNOTATION_BANNER_DISPLAY = "bannerdisplay";
    static final String BANNER_ON_WEB_ITEM = "vervebannerweb";
    static final String ANNOTATION_COLOR = "color";
    static final String ANNOTATION_CATEGORY = "category";

    private VerveAdUtils() {
    }

    public static boolean isVerveAdInChain(String[] chain) {
        for (String network : chain) {
            if (MediationNetwork.VERVE.equalsIgnoreCase(network)) {
                return true;
            }
        }
        return false;
    }

    /** Verve always stands first in the chain. */
    public static String[] getMediationChainIfVerveMissing(String[] chain) {
        List<String> result = new ArrayList<>();
        result.add(MediationNetwork.VERVE);
        for (String network : chain) {
            if (!TextUtils.isEmpty(network)) {
                result.add(network);
            }
        }
        return result.toArray(new String[result.size()]);
    }

    private static String getAnnotation(JsObject annotations, String key) {
        if (annotations != null) {
            for (Object member : annotations.getMembers()) {
                if (member instanceof JsParam && key.equals(((JsParam) member).getKey())) {
                    return ((JsParam) member).getValue();
                }
            }
        }
        return null;
    }

    /** Whether the annotation of that key lists the value (values are comma separated). */
    public static boolean checkAdCelAnnotate(JsObject annotations, String key, String value) {
        String values = getAnnotation(annotations, key);
        if (values != null) {
            for (String v : values.split("\\s*,\\s*")) {
                if (v.equals(value)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A link (web) article shows banners only when its annotation asks for them. */
    public static boolean showBannerOnWebItem(JsObject annotations) {
        return checkAdCelAnnotate(annotations, ANNOTATION_BANNER_DISPLAY, BANNER_ON_WEB_ITEM);
    }

    public static String extractColorValue(JsObject annotations) {
        return getAnnotation(annotations, ANNOTATION_COLOR);
    }

    public static String extractCategoryValue(JsObject annotations) {
        return getAnnotation(annotations, ANNOTATION_CATEGORY);
    }

    /** The parameters the inline ad script of a story page sends with its requests (category and display block). */
    public static String getInlineAdQuery(DisplayBlock displayBlock) {
        return "c=" + displayBlock.getAdCategoryId() + "&db=" + displayBlock.getId()
                + "&p=" + displayBlock.getPartnerModuleId();
    }

    /** The ad request of a display block, with the reader's postal code or the admin's ad location. */
    static AdRequest createAdRequest(DisplayBlock displayBlock) {
        AdRequest request = new AdRequest();
        request.setDisplayBlockId(displayBlock.getId());
        request.setCategory(Category.valueOf(displayBlock.getAdCategoryId()));
        request.setPartnerModuleId(String.valueOf(displayBlock.getPartnerModuleId()));
        SettingsManager settings = SettingsManager.getInstance();
        // location mode 1: postal code
        if (settings.getLocationMode() == 1) {
            request.setPostal(settings.getLastPostal());
        }
        if (settings.isAdmin()) {
            Location adminAdLocation = settings.getAdminAdLocation();
            if (adminAdLocation != null) {
                request.setLocation(adminAdLocation);
            }
        }
        return request;
    }

    /**
     * Sets the app's scheme on the ad and applies the preview parameters: with ad preview on, they replace the
     * request's query; with QA preview on for this ad unit and size, they are added to the request.
     */
    public static void handlePreviewParameters(CustomOptions ad, AdRequest request, String scheme, String adUnit,
                                               String adUnitSize) {
        ad.setScheme(scheme);
        SettingsManager settings = SettingsManager.getInstance();
        if (settings.isAdPreviewEnabled()) {
            Uri.Builder query = new Uri.Builder();
            for (Pair<String, String> parameter : settings.getAdPreviewParameters()) {
                query.appendQueryParameter(parameter.first, parameter.second);
            }
            ad.setCustomQuery(query.build().getEncodedQuery());
        } else if (settings.isQAPreviewActivated() && settings.isQAPreviewAdUnitSizeEnabled(adUnit, adUnitSize)) {
            for (Pair<String, String> parameter : settings.getAQPreviewParametersForRequest(adUnit, adUnitSize)) {
                request.addCustomParameter(parameter.first, parameter.second);
            }
        }
    }

    /** Requests the splash ad (a SplashAdView or a SplashAd) for the menu's display block. */
    public static void requestSplashAd(Object splashAd, DisplayBlock menuBlock) {
        Context context = VerveApplication.getInstance();
        AdRequest request = createAdRequest(menuBlock);
        request.setSplashAd(true);
        FullscreenAdSize size = VerveUtils.isTablet() ? FullscreenAdSize.TABLET : FullscreenAdSize.PHONE;
        request.setFullscreenAdSize(size);
        if (splashAd instanceof CustomOptions) {
            handlePreviewParameters((CustomOptions) splashAd, request, context.getString(R.string.deep_link_schema),
                    "splash", size.getAdRequestValue());
        }
        SettingsManager settings = SettingsManager.getInstance();
        boolean showFeedback = settings.isAdmin() && settings.getAdminAdFeedback();
        try {
            InvokeHelper.requestSplashAd(splashAd, request, showFeedback, settings.isAdmin() || settings.isAdPreviewEnabled());
        } catch (Exception e) {
            Logger.logWarning("Splash ad request failed", e);
        }
    }

    /** Reports a mediated banner request (which network served it, or "none") to the ad tracking URL. */
    public static void trackAdRequest(String trackURL, DisplayBlock displayBlock, ContentItem contentItem,
                                      boolean isListingScreen, String position, AdSize adSize,
                                      Map<String, String> adTrackParams, String adType) {
        Uri.Builder url = trackingUrl(trackURL, displayBlock, adSize.getAdRequestValue(), adTrackParams, adType);
        if (url != null) {
            if (contentItem != null && contentItem.getGuid() != null) {
                url.appendQueryParameter("guid", contentItem.getGuid());
            }
            url.appendQueryParameter("ls", isListingScreen ? "1" : "0");
            url.appendQueryParameter("pos", position);
            send(url.build().toString());
        }
    }

    /** Reports a mediated interstitial request to the ad tracking URL. */
    public static void trackAdRequest(String trackURL, DisplayBlock displayBlock, FullscreenAdSize adSize,
                                      Map<String, String> adTrackParams, String adType) {
        Uri.Builder url = trackingUrl(trackURL, displayBlock, adSize.getAdRequestValue(), adTrackParams, adType);
        if (url != null) {
            url.appendQueryParameter("t", "inter");
            send(url.build().toString());
        }
    }

    private static Uri.Builder trackingUrl(String trackURL, DisplayBlock displayBlock, String size,
                                           Map<String, String> adTrackParams, String adType) {
        if (TextUtils.isEmpty(trackURL)) {
            return null;
        }
        Uri.Builder url = Uri.parse(trackURL).buildUpon();
        if (displayBlock != null) {
            url.appendQueryParameter("db", String.valueOf(displayBlock.getId()));
            url.appendQueryParameter("c", String.valueOf(displayBlock.getAdCategoryId()));
        }
        url.appendQueryParameter("s", size);
        if (adTrackParams != null) {
            for (Map.Entry<String, String> param : adTrackParams.entrySet()) {
                url.appendQueryParameter(param.getKey(), param.getValue());
            }
        }
        if (!TextUtils.isEmpty(adType) && (adTrackParams == null || !adTrackParams.containsKey("adnet"))) {
            url.appendQueryParameter("adnet", adType);
        }
        return url;
    }

    private static void send(final String url) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.getResponseCode();
                    connection.disconnect();
                } catch (Exception e) {
                    Logger.logWarning("Ad request tracking failed: " + url, e);
                }
            }
        });
    }
}
