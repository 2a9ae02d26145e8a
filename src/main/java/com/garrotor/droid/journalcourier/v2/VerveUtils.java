package com.garrotor.droid.journalcourier.v2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import com.garrotor.advert.internal.Utils;
import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.capi.MediaItem;
import com.garrotor.capi.UserPreferences;
import com.garrotor.capi.VerveError;
import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.common.Logger;
import com.garrotor.droid.journalcourier.data.ImageLoader;
import com.garrotor.droid.journalcourier.managers.ContentApiManager;
import com.garrotor.droid.journalcourier.managers.SettingsManager;
import com.garrotor.droid.journalcourier.v2.fragments.NewsFragment;
import com.garrotor.droid.journalcourier.v2.videoplayer.VideoPlayerActivity;
import com.garrotor.droid.journalcourier.v2.videoplayer.VideoPlayerParams;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app's helpers: device and screen, dialogs, assets, thumbnails, video, locale, deep-link parameters, and the
 * settings the app reads from the content API user preferences (set per publisher on the server) or from its build
 * configuration (resources looked up by name through {@link VerveAppConfig}).
 */
public class VerveUtils {

    public enum SearchOption {
        DISABLED, ENABLED, OPTIONAL
    }

    public enum ScreenSize {
        SMALL("Small"), NORMAL("Normal"), LARGE("Large"), XLARGE("XLarge");

        private final String name;

        ScreenSize(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public enum BreakingNewsDisplayType {
        CLASSIC, TICKER, STACKED
    }

    public enum BreakingNewsDisplayOrientation {
        HORIZONTAL, VERTICAL
    }

    private static final String[] VIDEO_TYPES = {"video/mp4", "video/3gpp", VideoPlayerParams.MEDIA_TYPE_M3U8,
            VideoPlayerParams.MEDIA_TYPE_M3U8_VARIANT, VideoPlayerParams.MEDIA_TYPE_APPLE_MPEG};
    private static final String[] QA_PREVIEW_AD_UNITS = {"banner", "inter", "tinter", "splash"};
    private static final Pattern INLINE_POSITION = Pattern.compile("data-position\\s*=\\s*[\"']?(\\d+)");
    private static final int DEFAULT_INLINE_POSITION = 50;

    private static ProgressDialog progressDialog;
    private static Activity lockedActivity;
    private static int lockedActivityOrientation;

    private VerveUtils() {
    }

    /* --- settings --- */

    private static Context appContext() {
        return VerveApplication.getInstance().getApplicationContext();
    }

    private static UserPreferences userPreferences() {
        ContentApiManager capi = VerveApplication.getInstance().getCAPI();
        return capi != null ? capi.getUserPreferences() : null;
    }

    private static String pref(String key, String defaultValue) {
        UserPreferences prefs = userPreferences();
        return prefs != null ? prefs.getValue(key, defaultValue) : defaultValue;
    }

    private static boolean prefFlag(UserPreferences prefs, String key, boolean defaultValue) {
        String value = prefs != null ? prefs.getValue(key, null) : null;
        if (TextUtils.isEmpty(value)) {
            return defaultValue;
        }
        // the settings system has answered "1", "yes", "on" as well as "true"
        value = value.trim().toLowerCase(Locale.US);
        return "true".equals(value) || "1".equals(value) || "yes".equals(value) || "on".equals(value);
    }

    private static boolean prefFlag(String key, boolean defaultValue) {
        return prefFlag(userPreferences(), key, defaultValue);
    }

    private static int prefInt(String key, int defaultValue) {
        try {
            return Integer.parseInt(pref(key, String.valueOf(defaultValue)).trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private static <E extends Enum<E>> E prefEnum(String key, E defaultValue) {
        String value = pref(key, "").trim().toUpperCase(Locale.US);
        for (E e : defaultValue.getDeclaringClass().getEnumConstants()) {
            if (e.name().equals(value)) {
                return e;
            }
        }
        return defaultValue;
    }

    /**
     * Reads one entry of a setting made of comma separated "name=value" pairs (such as "layout_config" set to
     * "phone=css, tablet=photo"); names match without regard to case.
     *
     * @param configKey      the user preference holding the pairs
     * @param subParam       the name of the entry
     * @param appConfigFallback whether the app's string resource of the same name is read when the preference is empty
     * @param lowerCase      whether the value is returned in lower case
     * @return the value, null when the entry is missing
     */
    public static String getConfigSubParamValue(String configKey, String subParam, boolean appConfigFallback, boolean lowerCase) {
        String config = pref(configKey, "");
        if (TextUtils.isEmpty(config) && appConfigFallback) {
            config = VerveAppConfig.getString(configKey, "");
        }
        for (String entry : config.split("\\s*,\\s*")) {
            String[] pair = entry.split("\\s*=\\s*", 2);
            if (pair.length == 2 && pair[0].trim().equalsIgnoreCase(subParam)) {
                String value = pair[1].trim();
                return lowerCase ? value.toLowerCase(Locale.US) : value;
            }
        }
        return null;
    }

    public static SearchOption getSearchOption() {
        return prefEnum("search_option", SearchOption.ENABLED);
    }

    public static SearchOption getOnlineSearchOption() {
        return prefEnum("online_search_option", SearchOption.OPTIONAL);
    }

    public static BreakingNewsDisplayType getBreakingNewsDisplayType() {
        return prefEnum("breaking_news_display_type", BreakingNewsDisplayType.CLASSIC);
    }

    public static BreakingNewsDisplayOrientation getBreakingNewsDisplayStyle() {
        return prefEnum("breaking_news_display_orientation", BreakingNewsDisplayOrientation.HORIZONTAL);
    }

    public static boolean breakingNewsAllowClose() {
        return prefFlag("breaking_news_allow_close", true);
    }

    public static long getContentRefreshTimeMs(String blockName, boolean isHomepageBlock) {
        String sectionSecs = getConfigSubParamValue("content_refresh_config", blockName, false, false);
        int secs = prefInt(isHomepageBlock ? "homepage_refresh_secs" : "content_refresh_secs", 0);
        if (!TextUtils.isEmpty(sectionSecs) && TextUtils.isDigitsOnly(sectionSecs)) {
            secs = Integer.parseInt(sectionSecs);
        }
        return secs > 0 ? secs * 1000L : NewsFragment.UPDATE_DATA_PERIOD;
    }

    public static DetailsActivity.HeaderLocation getHeaderLocation() {
        return prefEnum("details_header_location", DetailsActivity.HeaderLocation.BELOW);
    }

    public static boolean isShowHighlightBetweenStories() {
        return prefFlag("show_highlight_between_stories", true);
    }

    public static boolean isCircularViewPager() {
        return prefFlag("circular_view_pager", false);
    }

    public static boolean useRightPositionForThumbnails() {
        return !"left".equalsIgnoreCase(pref("thumbnail_position", "right").trim());
    }

    public static boolean useWideScreenThumbnails() {
        return prefFlag("wide_screen_thumbnails", false);
    }

    public static boolean isSplashAdEnabledCPROV(UserPreferences prefs) {
        return prefFlag(prefs, "splashad_active", false);
    }

    public static boolean isInterstitialAdEnabledCPROV(UserPreferences prefs) {
        return prefFlag(prefs, "interstitial_active", false);
    }

    public static boolean isGalleryInterstitialEnabledCPROV(UserPreferences prefs) {
        return prefFlag(prefs, "gallery_interstitial_active", true);
    }

    public static boolean isVideoGalleryAsEditorialEnabledCPROV() {
        return prefFlag("video_gallery_as_editorial", false);
    }

    public static boolean isBluekaiEnabledCPROV() {
        return prefFlag("bluekai_active", false);
    }

    public static boolean isGeofenceEnabled() {
        return prefFlag("geofence_enabled", false);
    }

    public static boolean isIBeaconEnabled() {
        return prefFlag("ibeacon_enabled", false);
    }

    public static boolean isHighLowTemperatures() {
        return prefFlag("weather_high_low_temperatures", true);
    }

    public static boolean isChartbeatActive() {
        return prefFlag("chartbeat_active", false);
    }

    public static String getChartbeatAccountID() {
        return pref("chartbeat_account_id", "");
    }

    public static String getChartbeatDomain() {
        return pref("chartbeat_domain", "");
    }

    public static String getChartbeatSubDomain() {
        return pref("chartbeat_subdomain", "");
    }

    public static String getPrefix() {
        return pref("chartbeat_title_prefix", "");
    }

    public static String getSuffix() {
        return pref("chartbeat_title_suffix", "");
    }

    /**
     * @return the longest page title reported, -1 for no limit
     */
    public static int getMaxTitleLength() {
        return prefInt("chartbeat_max_title_length", -1);
    }

    public static String getProducer() {
        return pref("chartbeat_producer", "");
    }

    public static String getSection() {
        return pref("chartbeat_section", "");
    }

    public static boolean isFlurryActive() {
        return prefFlag("flurry_active", false);
    }

    public static String getFlurryAPIKey() {
        return pref("flurry_api_key", "");
    }

    public static boolean isFlurryLoggingEnabled() {
        return prefFlag("flurry_logging", false);
    }

    public static int getFlurryLogLevel() {
        return prefInt("flurry_log_level", android.util.Log.WARN);
    }

    public static boolean isGAAudienceCapabilitiesEnabled() {
        return prefFlag("ga_audience_capabilities", false);
    }

    /**
     * @return whether app events go to Facebook: the app declares its Facebook app id (manifest meta-data
     * com.facebook.sdk.ApplicationId, which the Facebook SDK reads) and the "facebook_event_logging" preference
     * does not turn them off
     */
    public static boolean isFacebookLoggingActive(Context context) {
        String appId = null;
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            appId = metaData != null ? metaData.getString("com.facebook.sdk.ApplicationId") : null;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logWarning("No application info", e);
        }
        return !TextUtils.isEmpty(appId) && prefFlag("facebook_event_logging", true);
    }

    public static long getRateAppDays() {
        return prefInt("rate_app_days", 7);
    }

    public static long getRateAppSessions() {
        return prefInt("rate_app_sessions", 5);
    }

    public static String getRateAppMessage() {
        return pref("rate_app_message", null);
    }

    public static String getRateAppYesText() {
        return pref("rate_app_yes", null);
    }

    public static String getRateAppNoText() {
        return pref("rate_app_no", null);
    }

    public static String getRateAppLaterText() {
        return pref("rate_app_later", null);
    }

    public static boolean isNativePlayerConfigured() {
        return VerveAppConfig.getBoolean("use_native_player", false);
    }

    public static String getDfpAccount() {
        return VerveAppConfig.getString("dfp_account", null);
    }

    public static String getAdxAccount() {
        return VerveAppConfig.getString("adx_account", null);
    }

    public static boolean isExternalIdSuffixActive() {
        return !TextUtils.isEmpty(getExternalIdSuffix());
    }

    public static String getExternalIdSuffix() {
        return VerveAppConfig.getString("external_id_suffix", "");
    }

    public static String getWDTEndpoint(Context context) {
        return Utils.getResString(context, "WDTEndpoint");
    }

    public static String getWDTApiKey() {
        return VerveAppConfig.getString("WDTApiKey", null);
    }

    public static String getStoreUrl(Context context) {
        return "https://play.google.com/store/apps/details?id=" + context.getPackageName();
    }

    /**
     * Opens the e-mail app addressed to the support address (string resource "support_email"), with the app and
     * device in the subject.
     */
    public static void supportEmailIntent(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", VerveAppConfig.getString("support_email", ""), null));
        intent.putExtra(Intent.EXTRA_SUBJECT, String.format("%s (%s, Android %s, %s)", activity.getString(R.string.app_name),
                VerveAppConfig.getAppRegVersion(), Build.VERSION.RELEASE, getDeviceName()));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showDialogOK(activity.getString(R.string.error_title),
                    activity.getString(R.string.error_there_are_no_apps_configured_to_send_emails), activity);
        }
    }

    /* --- device and screen --- */

    public static boolean isTablet() {
        return Utils.isTablet(appContext());
    }

    public static ScreenSize getScreenSize(Context context) {
        switch (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                return ScreenSize.SMALL;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                return ScreenSize.LARGE;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                return ScreenSize.XLARGE;
            default:
                return ScreenSize.NORMAL;
        }
    }

    public static int getScreenWidth(Context context) {
        return Utils.getScreenSize(context).x;
    }

    public static int getScreenHeight(Context context) {
        return Utils.getScreenSize(context).y;
    }

    public static int getStatusBarHeight(Context context) {
        return Utils.getStatusBarHeight(context);
    }

    public static int getScreenHeightWithoutStatusBar(Context context) {
        return getScreenHeight(context) - getStatusBarHeight(context);
    }

    public static int pixFromDip(float dip, Context context) {
        return Utils.pixFromDip(context, dip);
    }

    public static float spToPix(float sp, Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }

    public static int generateViewId() {
        return View.generateViewId();
    }

    public static boolean isColorDark(int color) {
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance < 0.5;
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        String model = Build.MODEL == null ? "" : Build.MODEL;
        return model.toLowerCase(Locale.US).startsWith(manufacturer.toLowerCase(Locale.US)) ? model : (manufacturer + " " + model).trim();
    }

    public static boolean checkForNetworkConnectivity(Context context) {
        return Utils.isNetworkAvailable(context);
    }

    public static boolean isLocationEnabled(Context context) {
        return Utils.isLocationsEnabled(context);
    }

    /**
     * @return the name of the WiFi network the device is on, null when unknown
     */
    public static String getWifiSsid(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager != null ? wifiManager.getConnectionInfo() : null;
        String ssid = info != null ? info.getSSID() : null;
        if (ssid == null || WifiManager.UNKNOWN_SSID.equals(ssid)) {
            return null;
        }
        return ssid.startsWith("\"") && ssid.endsWith("\"") && ssid.length() > 1 ? ssid.substring(1, ssid.length() - 1) : ssid;
    }

    public static void handleLollipopWebViewChanges(WebView webView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
    }

    /* --- dialogs --- */

    public static void showDialogOK(String title, String message, Context context) {
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
    }

    public static void showProgressDialog(String title, String message, Context context) {
        closeProgressDialog();
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        progressDialog = ProgressDialog.show(context, title, message, true, false);
    }

    /**
     * Shows the progress dialog and keeps the activity in its current orientation until the dialog is closed.
     */
    public static void showProgressDialogAndLockOrientation(String title, String message, Activity activity) {
        showProgressDialog(title, message, activity);
        lockedActivity = activity;
        lockedActivityOrientation = activity.getRequestedOrientation();
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }

    public static void closeProgressDialog() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (IllegalArgumentException e) {
                    Logger.logWarning("Progress dialog no longer attached", e);
                }
            }
            progressDialog = null;
        }
        if (lockedActivity != null) {
            lockedActivity.setRequestedOrientation(lockedActivityOrientation);
            lockedActivity = null;
        }
    }

    /**
     * Offers the apps that can play the video when the app's player failed.
     */
    public static void showDialogVideoFailedOptions(String videoUrl, Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(videoUrl), "video/*");
        try {
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.video_error_could_not_play)));
        } catch (ActivityNotFoundException e) {
            showDialogOK(activity.getString(R.string.video_error), activity.getString(R.string.video_error_could_not_play), activity);
        }
    }

    public static String getErrorString(VerveError error, Context context) {
        String message = Utils.getResString(context, error.getCause().getErrorId());
        return TextUtils.isEmpty(message) ? error.toString() : message;
    }

    /* --- resources and assets --- */

    public static String readAsset(String fileName) {
        return Utils.readAsset(appContext(), fileName);
    }

    public static boolean isNullOrEmpty(String value) {
        return Utils.isNullOrEmpty(value);
    }

    private static int drawableId(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    /**
     * @return the first of the named drawables that exists, null when none does
     */
    private static Drawable namedDrawable(Context context, String... names) {
        for (String name : names) {
            int id = drawableId(context, name);
            if (id != 0) {
                return context.getResources().getDrawable(id);
            }
        }
        return null;
    }

    public static int getAppThemeRes() {
        Context context = appContext();
        int theme = context.getResources().getIdentifier("AppTheme", "style", context.getPackageName());
        return theme != 0 ? theme : android.support.v7.appcompat.R.style.Theme_AppCompat_Light_NoActionBar;
    }

    public static boolean isLandscapeSplashImgAvailable() {
        return drawableId(appContext(), "splash_landscape") != 0;
    }

    public static void setSplashImage(ImageView splashView, int orientation) {
        Context context = splashView.getContext();
        boolean landscape = orientation == Configuration.ORIENTATION_LANDSCAPE && isLandscapeSplashImgAvailable();
        int id = drawableId(context, landscape ? "splash_landscape" : "splash");
        if (id != 0) {
            splashView.setImageResource(id);
        }
    }

    public static void setMastheadLogoImage(ImageView mastheadLogo) {
        int id = drawableId(mastheadLogo.getContext(), "masthead_logo");
        if (id != 0) {
            mastheadLogo.setImageResource(id);
        }
    }

    /**
     * @return the story action button drawn for the article background: light buttons on dark backgrounds
     */
    public static int getActionDrawable(DetailsActivity.ActionType actionType, Context context) {
        String shade = isColorDark(context.getResources().getColor(R.color.appv2_article_background)) ? "light" : "dark";
        return drawableId(context, "btn_" + actionType.name().toLowerCase(Locale.US) + "_" + shade);
    }

    private static String iconName(DisplayBlock block) {
        String icon = block.getIconStyle() == null ? "" : block.getIconStyle().toLowerCase(Locale.US);
        int dot = icon.lastIndexOf('.');
        return (dot > 0 ? icon.substring(0, dot) : icon).replaceAll("[^a-z0-9]+", "_");
    }

    private static Drawable navIcon(DisplayBlock block, Context context, String shade) {
        return namedDrawable(context, "nav_" + iconName(block) + "_" + shade, "nav_default_" + shade);
    }

    public static Drawable getNavLightIcon(DisplayBlock block, Context context) {
        return navIcon(block, context, "light");
    }

    public static Drawable getNavDarkIcon(DisplayBlock block, Context context) {
        return navIcon(block, context, "dark");
    }

    /* --- weather art, by provider icon code --- */

    public static Drawable getAccuWeatherSmallIcon(int icon, Context context) {
        return namedDrawable(context, "accu_weather_small_" + icon, "accu_weather_small");
    }

    public static Drawable getAccuWeatherBigIcon(int icon, Context context) {
        return namedDrawable(context, "accu_weather_big_" + icon, "accu_weather_big");
    }

    public static Drawable getAccuWeatherBG(int icon, boolean daylight, Context context) {
        return background(context, "accu_weather_bg_", icon, daylight);
    }

    public static Drawable getWsiWeatherIcon(int icon, Context context) {
        return namedDrawable(context, "wsi_weather_" + icon, "wsi_weather");
    }

    public static Drawable getWsiWeatherBG(int icon, boolean day, Context context) {
        return background(context, "wsi_weather_bg_", icon, day);
    }

    public static Drawable getDefaultWdtWeatherIcon(int icon, Context context) {
        return namedDrawable(context, "wdt_weather_" + icon, "wdt_weather");
    }

    private static Drawable background(Context context, String prefix, int icon, boolean day) {
        String time = day ? "day" : "night";
        return namedDrawable(context, prefix + icon + "_" + time, prefix + time);
    }

    /**
     * @param sunrise   local time of sunrise ("6:45 AM" or "06:45"), may be empty
     * @param sunset    local time of sunset, may be empty
     * @param utcOffset hours between the location's time and UTC
     * @return the background drawable resource for the icon at the location's present time of day, 0 if none
     */
    public static int getWDTWeatherBG(int icon, String sunrise, String sunset, double utcOffset) {
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        int minutes = (int) ((now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) + Math.round(utcOffset * 60)) % 1440 + 1440) % 1440;
        int rise = minutesOfDay(sunrise);
        int set = minutesOfDay(sunset);
        boolean day = rise < 0 || set < 0 || (minutes >= rise && minutes < set);
        Context context = appContext();
        String time = day ? "day" : "night";
        int id = drawableId(context, "wdt_weather_bg_" + icon + "_" + time);
        return id != 0 ? id : drawableId(context, "wdt_weather_bg_" + time);
    }

    private static int minutesOfDay(String time) {
        if (TextUtils.isEmpty(time)) {
            return -1;
        }
        for (String format : new String[]{"h:mm a", "HH:mm"}) {
            try {
                SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
                parser.setTimeZone(TimeZone.getTimeZone("UTC"));
                Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                c.setTime(parser.parse(time.trim()));
                return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
            } catch (ParseException e) {
                // try the next format
            }
        }
        return -1;
    }

    /* --- content --- */

    public static String formatNewsPubDate(Date pubDate) {
        if (pubDate == null) {
            return "";
        }
        return DateUtils.getRelativeTimeSpanString(pubDate.getTime(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_RELATIVE).toString();
    }

    /**
     * @return the first media item of the story that has a thumbnail, or else its first image; null if none
     */
    public static MediaItem getMediaItemWithThumbUrl(ContentItem item) {
        if (item == null || item.getMediaItems() == null) {
            return null;
        }
        for (MediaItem media : item.getMediaItems()) {
            if (!TextUtils.isEmpty(media.getThumbUrl())) {
                return media;
            }
        }
        for (MediaItem media : item.getMediaItems()) {
            if (media.getMediaType() != null && media.getMediaType().startsWith("image/") && !TextUtils.isEmpty(media.getUrl())) {
                return media;
            }
        }
        return null;
    }

    public static int getThumbDefHeight() {
        return pixFromDip(isTablet() ? 90 : 60, appContext());
    }

    public static int getThumbDefWidth() {
        return useWideScreenThumbnails() ? getThumbDefHeight() * 16 / 9 : getThumbDefHeight() * 4 / 3;
    }

    public static String getThumbUrl(MediaItem media) {
        return getThumbUrl(media, getThumbDefWidth(), getThumbDefHeight(), true);
    }

    /**
     * The URL of the media's thumbnail (its image when it has none) scaled by the image server, with the parameters
     * the content library's image cache uses.
     *
     * @return the URL, null when the media has no image
     */
    public static String getThumbUrl(MediaItem media, int width, int height, boolean crop) {
        String url = media.getThumbUrl();
        if (TextUtils.isEmpty(url)) {
            boolean image = media.getMediaType() == null || media.getMediaType().startsWith("image/");
            url = image ? media.getUrl() : null;
        }
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        StringBuilder builder = new StringBuilder(url);
        if (width > 0) {
            builder.append(builder.indexOf("?") >= 0 ? '&' : '?').append("width=").append(width);
        }
        if (height > 0) {
            builder.append(builder.indexOf("?") >= 0 ? '&' : '?').append("height=").append(height);
        }
        if (crop) {
            builder.append(builder.indexOf("?") >= 0 ? '&' : '?').append("crop=true");
        }
        return builder.toString();
    }

    public static void downloadListingImage(ContentItem item, ImageView image, String url) {
        Logger.logDebug("Listing image of " + (item != null ? item.getGuid() : null) + ": " + url);
        ImageLoader.getInstance(image.getContext()).setImage(image, url);
    }

    private static boolean isPlayable(MediaItem media) {
        String type = media.getMediaType();
        String url = media.getUrl();
        if (TextUtils.isEmpty(type) || TextUtils.isEmpty(url) || type.startsWith("image/")) {
            return false;
        }
        for (String videoType : VIDEO_TYPES) {
            if (videoType.equalsIgnoreCase(type)) {
                return true;
            }
        }
        return url.endsWith(".mpd") || url.endsWith(".ism");
    }

    /**
     * @param item a story (ContentItem) or one of its media (MediaItem)
     * @return the first video among the item's media and their alternatives in a format the players handle, null if none
     */
    public static MediaItem getVideoMediaItem(Context context, Object item) {
        List<MediaItem> candidates = new ArrayList<MediaItem>();
        if (item instanceof ContentItem) {
            candidates.addAll(((ContentItem) item).getMediaItems());
        } else if (item instanceof MediaItem) {
            candidates.add((MediaItem) item);
        }
        for (MediaItem media : candidates) {
            if (isPlayable(media)) {
                return media;
            }
            for (MediaItem alternative : media.getGroupItems()) {
                if (isPlayable(alternative)) {
                    return alternative;
                }
            }
        }
        Logger.logDebug("No playable video in " + item + " for " + context);
        return null;
    }

    /**
     * @return whether the story shows in a video section (the one given or the one it comes from)
     */
    public static boolean isItemFromVideoBlock(ContentItem item, DisplayBlock displayBlock) {
        if (isVideoBlock(displayBlock)) {
            return true;
        }
        ContentApiManager capi = VerveApplication.getInstance().getCAPI();
        return item != null && capi != null && isVideoBlock(capi.findBlockById(item.getDisplayBlockId()));
    }

    private static boolean isVideoBlock(DisplayBlock block) {
        return block != null && block.getType() != null && block.getType().toLowerCase(Locale.US).contains("video");
    }

    /**
     * @return the position (percent of the story body) named by the inline fragment's data-position attribute
     */
    public static int getArticleInlineFragmentPosition(String htmlInlineFragment) {
        Matcher matcher = INLINE_POSITION.matcher(htmlInlineFragment);
        return matcher.find() ? Integer.parseInt(matcher.group(1)) : DEFAULT_INLINE_POSITION;
    }

    /**
     * @return whether the inline fragment is the place of a native (MRAID) middle ad rather than a web ad tag
     */
    public static boolean isNativeMiddleAd(String htmlInlineFragment) {
        return htmlInlineFragment.contains("data-ad-type=\"native\"");
    }

    /* --- video --- */

    public static void playVideo(VideoPlayerParams params, Activity activity) {
        playVideo(params, activity, null);
    }

    public static void playVideo(VideoPlayerParams params, Activity activity, String externalPlayer) {
        activity.startActivity(VideoPlayerActivity.createIntent(params, activity, null, null, null, 0, false, externalPlayer));
    }

    public static void playVideo(VideoPlayerParams params, Activity activity, DisplayBlock displayBlock, ContentItem contentItem,
                                 MediaItem mediaItem, int swipePos, boolean isStoryMedia) {
        activity.startActivity(VideoPlayerActivity.createIntent(params, activity, displayBlock, contentItem, mediaItem, swipePos,
                isStoryMedia, null));
    }

    /* --- links --- */

    public static String removeStaticLinkSuffix(String url, String suffix) {
        return url.toLowerCase(Locale.US).endsWith(suffix.toLowerCase(Locale.US)) ? url.substring(0, url.length() - suffix.length()) : url;
    }

    /**
     * Replaces the device macros of a static link: _OS_, _OSV_, _MAKE_, _MODEL_ and _LMT_ (1 when the user limits ad
     * tracking, else 0).
     */
    public static String expandDeviceInfoMacros(String url, boolean limitedAdTracking) {
        return url.replace("_OS_", "android")
                .replace("_OSV_", Uri.encode(Build.VERSION.RELEASE))
                .replace("_MAKE_", Uri.encode(Build.MANUFACTURER))
                .replace("_MODEL_", Uri.encode(Build.MODEL))
                .replace("_LMT_", limitedAdTracking ? "1" : "0");
    }

    /**
     * @return the partner keyword (query parameter "b") of the ad server URL, null if it has none
     */
    public static String parsePartnerKeyword(String baseAdUrl) {
        return TextUtils.isEmpty(baseAdUrl) ? null : Uri.parse(baseAdUrl).getQueryParameter("b");
    }

    /**
     * Splits a deep link query ("a=1&b=2") into its name and value pairs, in order; a name without "=" has an empty value.
     */
    public static ArrayList<Pair<String, String>> parsePreviewUrlParameters(String query) {
        ArrayList<Pair<String, String>> parameters = new ArrayList<Pair<String, String>>();
        if (TextUtils.isEmpty(query)) {
            return parameters;
        }
        for (String part : query.split("&")) {
            if (part.length() > 0) {
                int eq = part.indexOf('=');
                parameters.add(eq < 0 ? new Pair<String, String>(part, "")
                        : new Pair<String, String>(part.substring(0, eq), part.substring(eq + 1)));
            }
        }
        return parameters;
    }

    public static String getQAPreviewParameterValue(List<Pair<String, String>> parameters, String name) {
        for (Pair<String, String> parameter : parameters) {
            if (name.equals(parameter.first)) {
                return parameter.second;
            }
        }
        return null;
    }

    /**
     * @return whether a QA preview deep link names one of the ad units the QA preview handles
     */
    public static boolean checkQAPreviewParameters(List<Pair<String, String>> parameters, Context context) {
        String adUnit = getQAPreviewParameterValue(parameters, context.getString(R.string.qa_preview_adunit));
        return adUnit != null && Arrays.asList(QA_PREVIEW_AD_UNITS).contains(adUnit);
    }

    /**
     * Whether an ad network of the mediation chain is asked for an ad unit and size: always, unless QA preview is on;
     * then as set for the ad unit size when that is enabled, else as set for all ad units.
     */
    public static boolean isQAPreviewAdNetworkMediationChainEnabled(String adUnit, String size, String adNetwork) {
        SettingsManager settings = SettingsManager.getInstance();
        if (!settings.isQAPreviewActivated()) {
            return true;
        }
        if (settings.isQAPreviewAdUnitSizeEnabled(adUnit, size)) {
            return settings.isQAPreviewAdNetworkEnabledInChain(adUnit, size, adNetwork);
        }
        return settings.isQAPreviewGlobalAdNetworkEnabledInChain(adNetwork);
    }

    /**
     * Takes the CSS diagnostics deep link query: "url" is the style sheet to load, "refresh" its reload period in
     * seconds, which also turns the automatic reload on.
     */
    public static void parseCssDiagnosticsQuery(String query) {
        SettingsManager settings = SettingsManager.getInstance();
        for (Pair<String, String> parameter : parsePreviewUrlParameters(query)) {
            if ("url".equals(parameter.first) && parameter.second != null) {
                settings.setCSSDiagnosticsUrl(parameter.second);
            } else if ("refresh".equals(parameter.first) && parameter.second != null) {
                settings.setCSSDiagnosRefreshTime(parameter.second);
                settings.setCSSAutoRefreshEnabled(true);
            }
        }
    }

    /* --- locale --- */

    /**
     * @param localeStr "en-US", "en_US" or "en"
     */
    public static Locale getLocaleFromStr(String localeStr) {
        String[] parts = localeStr.trim().split("[-_]");
        return parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
    }

    public static boolean isValidLocale(Locale locale) {
        return Arrays.asList(Locale.getAvailableLocales()).contains(locale);
    }

    public static void setGlobalLocale(Context context, Locale locale) {
        Locale.setDefault(locale);
        for (Resources resources : new Resources[]{context.getResources(), context.getApplicationContext().getResources()}) {
            Configuration configuration = resources.getConfiguration();
            configuration.locale = locale;
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
    }
}
