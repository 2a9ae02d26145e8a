package com.garrotor.droid.journalcourier.managers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Pair;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garrotor.advert.AdSize;
import com.garrotor.advert.FullscreenAdSize;
import com.garrotor.capi.ContentItem;
import com.garrotor.capi.UserPreferences;
import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.common.Logger;
import com.garrotor.droid.journalcourier.pushnotifications.VervePushUtils;
import com.garrotor.droid.journalcourier.v2.VerveApplication;
import com.garrotor.droid.journalcourier.v2.VerveUtils;
import com.garrotor.droid.journalcourier.v2.accuweather.AccuWeatherCity;
import com.garrotor.droid.journalcourier.v2.wdt.model.WDTLocation;
import com.garrotor.droid.journalcourier.v2.wsiweather.WsiForecastCity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manager that handles all the internal settings of the application.
 * It's done as a convinience.
 */
public class SettingsManager {

	/**
	 * Default location values for admin ad
	 */
	private static final String ADMIN_AD_LAT_LON_DEFAULT = "0";
	
	public enum UserMode {
		NORMAL, ADMIN
	};
	
	public static class FontSize {
		/**
		 * The table is built in the static initializer from application resources. The class must
		 * therefore not be loaded before VerveApplication.getInstance() returns a live
		 * application. pos equals the array index.
		 */
		public static final FontSize[] FONT_SIZES = new FontSize[]{
			new FontSize(0, VerveApplication.getInstance().getString(R.string.small), VerveApplication.getInstance().getResources().getInteger(R.integer.font_web_small)),
			new FontSize(1, VerveApplication.getInstance().getString(R.string.medium), VerveApplication.getInstance().getResources().getInteger(R.integer.font_web_medium)),
			new FontSize(2, VerveApplication.getInstance().getString(R.string.large), VerveApplication.getInstance().getResources().getInteger(R.integer.font_web_large))
		};
		
		private int pos;
		private String name;
		
		/**
		 * Font size used for web content.
		 */
		private int webSize;
		
		private FontSize(int pos, String name, int webSize){
			this.pos = pos;
			this.name = name;
			this.webSize = webSize;
		}
		public int getPos() {
			return pos;
		}
		public String getName() {
			return name;
		}
		public int getWebSize() {
			return webSize;
		}
		/**
		 * Matching uses the localized display name. An unknown or null name gives FONT_SIZES[0]
		 * (small), whereas getFontSize falls back to FONT_SIZES[1] (medium) only when nothing is
		 * stored.
		 */
		public static FontSize getObjectForName(String name){
			for (FontSize fs : FONT_SIZES){
				if (fs.getName().equals(name)){
					return fs;
				}
			}
			
			return FONT_SIZES[0];
		}
		
		/**
		 * Names come out in array order, so index i in a picker is FONT_SIZES[i].
		 */
		public static String[] getFontSizeNames(){
			int leng = FONT_SIZES.length;
			String[] names = new String[leng];
			for (int i=0; i<leng; i++){
				names[i] = FONT_SIZES[i].getName();
			}
			
			return names;
		}
	};
	
	/**
	 * All of the files settings manager can store values to.
	 */
	private static final String LOCATION_PREFERENCES = "LocationMode";
	private static final String ACCUWEATHER_PREFERENCES = "AccuWeather";
	private static final String WSIWEATHER_PREFERENCES = "WsiWeather";
	private static final String WSITRAFFIC_PREFERENCES = "WsiTraffic";
	private static final String BREAKING_NEWS_PREFERENCES = "BreakingNews";
	private static final String LOCATION_DIALOG_PREFERENCES = "LocationDialog";
	private static final String PUSH_NOTIFICATIONS_PREFERENCES = "PushNotificationsSettings";
	private static final String ADMIN_PREFERENCES = "Admin";
	private static final String RATE_APP_PREFERENCES = "RateApp";
	private static final String WDTWEATHER_PREFERENCES = "WDTWeather";
	private static final String WDTWEATHER_LOCATION_PREFERENCES = "WDTWeather_locations";
	private static final String AD_LIBRARY_PREFERENCES = "verveapi";
	private static final String QA_PREVIEW_PREFERENCES = "QAPreviewSettings";
	private static final String AD_PREVIEW_PREFERENCES = "AdPreviewSettings";


	
	private static final String LOCATION_DIALOG_LAST_SHOWN = "location_dialog_last_shown";
	private static final String SPLASH_AD_LAST_KEY = "splashad_last";
	private static final String INTERSTITIAL_AD_LAST_KEY = "interstitial_last";
	private static final String FLUSH_REPORT_LAST_KEY = "flushreports_last";
	private static final String BLUEKAI_LAST_KEY = "bluekai_last";
	private static final String SAVED_NEWS_LAST_KEY = "savednews_last";
	private static final String SAVED_VIDEOS_LAST_KEY = "savedvideos_last";
	private static final String SAVED_PHOTOS_LAST_KEY = "savedphotos_last";
	private static final String VIDEO_PLAYER_CLOSED_CAPTIONS_ENABLED_KEY = "videoplayer_cc_on";

	//Keys for rate app
	private static final String RATE_APP_SESSION_COUNTER_KEY = "rate_app_session";
	private static final String RATE_APP_STATUS_KEY = "rate_app_status";
	private static final String RATE_APP_REMIND_DATE_KEY = "rate_app_remind_date";	
	private static final String RATE_APP_STATUS_SESSION_KEY = "rate_app_status_session";
	private static final String RATE_APP_INSTALL_DATE_KEY = "rate_app_initial_date";

	//Keys for WDT weather
	private static final String WDT_MAP_GPS_KEY = "wdt_map_gps";
	private static final String WDT_MAP_BASE_LAYER_KEY = "wdt_map_base_layer";
	private static final String WDT_MAP_OVERLAY_KEY = "wdt_map_overlay";
	private static final String WDT_SHOW_LEGEND_KEY = "wdt_legend_show";
	private static final String WDT_UNITS_MODE_KEY = "wdt_units_mode";
	private static final String WDT_OVERLAY_TRANSPARENCY_KEY = "wdt_overlay_transparency";
	private static final String WDT_ADDED_LOCATIONS_KEY = "wdt_added_locations_key";
	private static final String WDT_SELECTED_LOCATION_KEY = "wdt_selected:locations_key";
	private static final String WDT_DEFAULT_LOCATION_ADDED_KEY = "wdt_default_location_added";
	private static final String WDT_SELECTED_PSEUDO_LOCATION_KEY = "wdt_selected:locations_pseudo_key";

	//Keys for AccuWeather
	private static final String ACCU_UNITS_MODE_KEY = "accu_units_mode";
	private static final String ACCU_LOCATION_CITY_NAME_KEY = "accu_city_name";
	private static final String ACCU_LOCATION_ADMIN_AREA_KEY = "accu_admin_area";
	private static final String ACCU_LOCATION_COUNTRY_CODE_KEY = "accu_country_code";
	private static final String ACCU_LOCATION_COUNTRY_KEY = "accu_country";
	private static final String ACCU_LOCATION_ID_KEY = "accu_location_id";
	
	//Keys used for Wsi weather
	private static final String WSI_UNITS_MODE_KEY = "wsi_units_mode";
	private static final String WSI_UNITS_MODE_TRAFFIC_KEY = "wsi_units_mode_traffic";
	private static final String WSI_WEATHER_LOCATION_FALLBACK_KEY = "wsi_weather_location_fallback";

	// Keys used for weather radar/map/legend/incidents
	private static final String WSI_LEGEND_SHOWN_KEY = "wsi_legend_shown";
	private static final String WSI_MAP_TRANSPARENCY_KEY = "wsi_map_transparency";
	private static final String WSI_SELECTED_MAP_LAYER_KEY = "wsi_map_selected_layer";
	private static final String WSI_TRAFFIC_INCIDENTS_KEY = "wsi_traffic_incidents";

	// WsiForecastCity constants
	private static final String WSI_LOCATION_CITY_ID_KEY = "wsi_location_city_id";
	private static final String WSI_LOCATION_DEFAULT_KEY = "wsi_location_def";
	private static final String WSI_LOCATION_CITY_NAME_KEY = "wsi_location_city_name";
	private static final String WSI_LOCATION_STATE_ABREV_KEY = "wsi_location_state_abrev";
	private static final String WSI_LOCATION_ZIP_CODE_KEY = "wsi_location_zip_code";
	
	//This key is just for handling first time push notifications initialization.
	private static final String PUSH_NOTIFICATIONS_FIRST_TIME_KEY = "PushNotificationsSettings.FirstTime";
	
	//Push notifications general enabled/disabled setting
	private static final String PUSH_NOTIFICATIONS = "SettingsManager.PushNotificationsEnabled";

	//Push notification sound/vibration flags
	private static final String PUSH_NOTIFICATIONS_VIBRATION = "PushNotificationsSettings.Vibration";
	private static final String PUSH_NOTIFICATIONS_SOUND = "PushNotificationsSettings.SOUND";
	
	//Push tag values start with this prepended to them.
	private static final String PUSH_NOTIFICATIONS_TAG_PREFIX = "PushNotificationsTagPrefix_";
	
	private static final String ADMIN_USER_USER_MODE_KEY = "user_mode";
	private static final String ADMIN_DIAGNOSTICS_ENDPOINT = "Admin_AdminDiagnosticsEndpoint";
	private static final String ADMIN_USER_USER_MODE_DEFAULT = "normal";
	
	private static final String ADMIN_AD_LATITUDE_KEY = "AdminAdLat";
	private static final String ADMIN_AD_LONGITUDE_KEY = "AdminAdLong";
	
	private static final String ADMIN_AD_TIMESTAMP_KEY = "AdminAdTime";
	
	/**
	 * Determines whether the feedback dialog is shown for the admin ad
	 */
	private static final String ADMIN_AD_FEEDBACK_KEY = "AdminAdFeedback";
	
	private static final String BREAKING_NEWS_RECENT_DATE_SEEN_KEY = "bn_recent_date_seen";
	private static final String BREAKING_NEWS_SEEN_ITEMS_KEY = "bn_seen_items";

	private static final String QA_PREVIEW_ACTIVATED = "qa_preview_activated";
	private static final String AD_PREVIEW_ACTIVATION_START_TIME_MS = "ad_preview_activation_start_time_ms";
	private static final String AD_PREVIEW_ACTIVATED = "ad_preview_activated";
	private static final String AD_PREVIEW_ENABLED = "ad_preview_enabled";
	private static final int    AD_PREVIEW_ACTIVATION_TIMEOUT = 600000; //milliseconds (10 minutes)
	private static final String AD_PREVIEW_SHOW_PARAMETERS_ON_DEEP_LINK = "ad_preview_show_parameters_on_deep_link";
	private static final String AD_PREVIEW_PARAMETERS_PREFIX = "ad_preview_parameters_prefix";
	private static final String AD_PREVIEW_SHOW_SCREENSHOT_BUTTON = "ad_preview_show_screenshot_button";
	private static final String AD_PREVIEW_SHOW_SCREENSHOT_BUTTON_POS_X = "ad_preview_show_screenshot_button_x";
	private static final String AD_PREVIEW_SHOW_SCREENSHOT_BUTTON_POS_Y = "ad_preview_show_screenshot_button_y";

	// QA Preview keys
	private static final String QA_ADUNIT_DFP_IN_CHAIN_ENABLED = "adunit_dfp_in_chain_enabled";
	private static final String QA_ADUNIT_ADX_IN_CHAIN_ENABLED = "adunit_adx_in_chain_enabled";
	private static final String QA_ADUNIT_VERVE_IN_CHAIN_ENABLED = "adunit_verve_in_chain_enabled";
	private static final String QA_PREVIEW_SHOW_ON_DEEP_LINK = "qa_preview_show_deep_link";
	private static final String QA_PREVIEW_SIZES = "qa_preview_sizes_";
	private static final String QA_PREVIEW_SIZES_COUNT = "qa_preview_sizes_count_";
	private static final String QA_PREVIEW_PARAMETERS_PREFIX = "qa_preview_parameters_";
	private static final String CSS_DIAGNOSTICS_SHOW_ON_DEEP_LINK = "css_diagnostics_show_deep_link";
	private static final String CSS_DIAGNOSTICS_URL = "css_diagnostics_url";
	private static final String CSS_DIAGNOSTICS_REFRESH_TIME = "css_diagnostics_refresh_time";
	private static final String CSS_DIAGNOSTICS_ACTIVATED = "css_diagnostics_activated";
	private static final String CSS_AUTO_REFRESH_ENABLED = "css_auto_refresh_enabled";
	private static final String CSS_AUTO_REFRESH_RESTART = "css_auto_refresh_restart";
	
	private static final String ADMIN_DIAGNOSTICS_EVENT_LOGGER = "Admin_DiagnosticsEventLogger";
	private static final String ADMIN_DIAGNOSTICS_SHOW_LOGGER_ON_DEEP_LINK = "Admin_ShowLoggerOnDeepLink";

	/**
	 * Singleton instance of the class.
	 */
	private static SettingsManager me = null;
	/**
	 * This is a cached copy of getUserMode() == ADMIN. Only detectAdmin refreshes it.
	 */
	private static boolean isAdmin = false;
	
	/**
	 * @return single instance of the class.
	 */
	public static SettingsManager getInstance(){
		// me must be assigned before detectAdmin runs, because detectAdmin reads through
		// me.getUserMode(). Swapping the two lines would dereference null.
		if (me == null){
			me = new SettingsManager();
			detectAdmin();
		}
		return me;
	}
	
	@SuppressLint("NewApi")
	private static void detectAdmin() {
		// Any change to the stored user mode must be followed by detectAdmin, as setUserMode and
		// reset do. Otherwise isAdmin() and the WebView debugging flag go stale.
		isAdmin = me.getUserMode() == UserMode.ADMIN;
		
		// setWebContentsDebuggingEnabled exists only from API 19, so older devices skip it.
		// Debugging follows the admin flag in both directions, on and off.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			//Debug WebView
			WebView.setWebContentsDebuggingEnabled(isAdmin);
		}
	}

	/**
	 * Clears all the shared preferences
	 */
	public void reset() {
		// Only the files named below, the push file and the default preferences are touched. The
		// RateApp, WsiTraffic and verveapi files keep their values.
		VerveApplication application = VerveApplication.getInstance();
		
		//Clear Location
		SharedPreferences location_settings = application.getSharedPreferences(LOCATION_PREFERENCES, android.content.Context.MODE_PRIVATE);
		// apply() writes to disk asynchronously but updates the in-memory values at once, so
		// getters called right after reset already see defaults.
		location_settings.edit().clear().apply();
		
		//Clear AccuWeather settings
		SharedPreferences accuweather_settings = application.getSharedPreferences(ACCUWEATHER_PREFERENCES, android.content.Context.MODE_PRIVATE);
		accuweather_settings.edit().clear().apply();
		
		//Clear Weather Settings
		SharedPreferences wsiweather_settings = application.getSharedPreferences(WSIWEATHER_PREFERENCES, android.content.Context.MODE_PRIVATE);
		wsiweather_settings.edit().clear().apply();
		
		//Clear WDT Settings
		SharedPreferences wdtweather = application.getSharedPreferences(WDTWEATHER_PREFERENCES, android.content.Context.MODE_PRIVATE);
		wdtweather.edit().clear().apply();
		
		//Clear out the selected location.
		SharedPreferences wdtWeatherLocations = VerveApplication.getInstance().getSharedPreferences(WDTWEATHER_LOCATION_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = wdtWeatherLocations.edit();
		editor.putString(WDT_SELECTED_LOCATION_KEY, "");
		editor.apply();
		
		//Reset location dialog times
		SharedPreferences locationDialog = application.getSharedPreferences(LOCATION_DIALOG_PREFERENCES, android.content.Context.MODE_PRIVATE);
		locationDialog.edit().clear().apply();
		
		//Reset push notifications settings
		SharedPreferences push_settings = getPushNotificationSettings();
		// After this, isFirstTimePushNotificaitons is true again, isPushEnabled is false, and
		// stored tags, tag names and per-tag flags are gone.
		push_settings.edit().clear().apply();
		
		//Reset admin settings
		SharedPreferences admin_settings = application.getSharedPreferences(ADMIN_PREFERENCES, android.content.Context.MODE_PRIVATE);
		// The admin file must be cleared before detectAdmin runs, so that it reads the "normal"
		// default and turns isAdmin and WebView debugging off.
		admin_settings.edit().clear().apply();
		detectAdmin();

		//Reset breaking news
		SharedPreferences breaking_settings = application.getSharedPreferences(BREAKING_NEWS_PREFERENCES, android.content.Context.MODE_PRIVATE);
		breaking_settings.edit().clear().apply();
		
		//Reset settings in default preferences
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(application);
		preferences.edit().clear().apply();
		
		//Reset QA Preview settings
		resetQAPreviewSettings();

		//Reset Ad Preview settings
		resetAdPreviewSettings();

		//Reset publisher specific settings, as well
		application.getConfiguration().getPublisher().resetPublisherSpecificSettings();
	}
	
	/**
	 * Saves user selected location type into settings
	 * @param mode Location type to
	 */
	public void setLocationMode(int mode){
		SharedPreferences settings = VerveApplication.getInstance().getSharedPreferences(LOCATION_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("mode", String.valueOf(mode));
		editor.apply();
	}
	
	/**
	 * Returns current location mode from settings
	 * @return Int value signaling location mode
	 */
	public int getLocationMode(){
		SharedPreferences settings = VerveApplication.getInstance().getSharedPreferences(LOCATION_PREFERENCES, Context.MODE_PRIVATE);
		
		// setLocationMode stores the mode as a string, so parseInt only ever sees
		// String.valueOf(int) output; mode 2 is stored as "2". A missing key gives 0.
		return (settings.contains("mode")) ? Integer.parseInt(settings.getString("mode", "0")) : 0;
	}
	
	/**
	 * Saves last entered postal code into settings
	 * @param moreMagic Last postal code entered by user.
	 */
	public void setLastPostal(String moreMagic){
		SharedPreferences settings = VerveApplication.getInstance().getSharedPreferences(LOCATION_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("postal", moreMagic);
		editor.apply();
	}
	/**
	 * Retreives the last time user entered a postal/zip for location
	 * @return Zip/postal
	 */
	public String getLastPostal(){
		SharedPreferences settings = VerveApplication.getInstance().getSharedPreferences(LOCATION_PREFERENCES, Context.MODE_PRIVATE);
		
		// A missing key gives "", not "0". SharedPreferences treats putString with null as a
		// removal, so setLastPostal(null) also reads back as "".
		return (settings.contains("postal")) ? settings.getString("postal", "0") : "";
	}
	
	/**
	 * Saves the last good Location.
	 * @param loc Last location fix.
	 */
	public void setLastLocation(Location loc){
		SharedPreferences settings = VerveApplication.getInstance().getSharedPreferences(LOCATION_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Coordinates are stored as strings because SharedPreferences has no double type, and a
		// float would lose precision. loc must be non-null.
		editor.putString("Lat", String.valueOf(loc.getLatitude()));
		editor.putString("Long", String.valueOf(loc.getLongitude()));
		editor.putFloat("locAccuracy", loc.getAccuracy());
		editor.putLong("locTime", loc.getTime());
		editor.apply();
	}
	/**
	 * Retreives the last fixed location.
	 * @return last location.
	 */
	public Location getLastLocation(){
		SharedPreferences settings = VerveApplication.getInstance().getSharedPreferences(LOCATION_PREFERENCES, Context.MODE_PRIVATE);
		
		Location loc = null;
		// Only "Lat" is checked before building the result. The restored Location has provider
		// "Storage", and a missing accuracy or time reads as 0.
		if (settings.contains("Lat")){
			loc = new Location("Storage");
			loc.setLatitude(Double.parseDouble(settings.getString("Lat", "0")));
			loc.setLongitude(Double.parseDouble(settings.getString("Long", "0")));
			loc.setAccuracy(settings.getFloat("locAccuracy", 0));
			loc.setTime(settings.getLong("locTime", 0));
		}
		
		return loc;
	}
	//-----------------------------------------------------------------
	
	
	/**
	 * Returns default application locale
	 * @return Default application locale
	 */
	public String getDefaultLocale(){
		Context context = VerveApplication.getInstance();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getString("app_default_locale", "");
	}
	
	public void setDefaultLocale(String localeStr) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(VerveApplication.getInstance());
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("app_default_locale", localeStr);
		editor.apply();
	}
	
	
	//-------------------------------------WDT SETTINGS
	
	/**
	 * Set a list of WDTAddedLocations to persist.
	 * @param locations : the list of locations to persist.
	 */
	public void setWDTAddedLocations(final List<WDTLocation> locations) {
		SharedPreferences settings = VerveApplication.getInstance().getSharedPreferences(WDTWEATHER_LOCATION_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		Gson gson = new Gson();
		final String json = gson.toJson(locations);
		editor.putString(WDT_ADDED_LOCATIONS_KEY, json);
		editor.apply();
	}
	
	/**
	 * @return A list of all the added locations.
	 */
	public List<WDTLocation> getWDTAddedLocations() {
		final String json = VerveApplication.getInstance().getSharedPreferences(WDTWEATHER_LOCATION_PREFERENCES, Context.MODE_PRIVATE).getString(WDT_ADDED_LOCATIONS_KEY, "");
		
		List<WDTLocation> locations = new ArrayList<WDTLocation>();
		
		// A missing or empty value yields an empty mutable list rather than null.
		if (!TextUtils.isEmpty(json)) {
			Gson gson = new Gson();
			locations = gson.fromJson(json, new TypeToken<ArrayList<WDTLocation>>(){}.getType());
			// Gson turns the stored text "null", which is what setWDTAddedLocations(null) writes,
			// into null. This check keeps the rule that the method never returns null. Malformed
			// JSON is not caught here.
			if (locations == null) {
				locations = new ArrayList<WDTLocation>();
			}
		}
		
		return locations;
	}
	
	/**
	 * Set true to indicate that default location was added. This prevents accidentally re-adding
	 * default location if user has intentionally removed it.
	 * @param defaultLocationAdded : true to indicate that default location was added.
	 */
	public void setWDTDefaultLocationAdded(boolean defaultLocationAdded) {
		SharedPreferences settings = VerveApplication.getInstance().getSharedPreferences(WDTWEATHER_LOCATION_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(WDT_DEFAULT_LOCATION_ADDED_KEY, defaultLocationAdded);
		editor.apply();
	}
	
	/**
	 * Get whether or not default location was added.
	 * @return Whether or not default location has been added.
	 */
	public boolean wasWDTDefaultLocationAdded() {
		return VerveApplication.getInstance().getSharedPreferences(WDTWEATHER_LOCATION_PREFERENCES, Context.MODE_PRIVATE).getBoolean(WDT_DEFAULT_LOCATION_ADDED_KEY, false);
	}
	
	/**
	 * Store the selected WDTLocation.
	 * @param selectedLocation : Set selected WDTLocation.
	 */
	public void setWDTSelectedLocation(WDTLocation selectedLocation) {
		SharedPreferences settings = VerveApplication.getInstance().getSharedPreferences(WDTWEATHER_LOCATION_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		Gson gson = new Gson();
		final String json = gson.toJson(selectedLocation);
		editor.putString(WDT_SELECTED_LOCATION_KEY, json);
		editor.apply();
	}
	
	/**
	 * Return the current selected location.
	 * @return selected location.
	 */
	public WDTLocation getWDTSelectedLocation() {
		final String json = VerveApplication.getInstance().getSharedPreferences(WDTWEATHER_LOCATION_PREFERENCES, Context.MODE_PRIVATE).getString(WDT_SELECTED_LOCATION_KEY, "");
		
		WDTLocation location = null;
		
		// A missing key and the "" written by reset both give null. Stored "null" also parses to
		// null.
		if (!TextUtils.isEmpty(json)) {
			Gson gson = new Gson();
			location = gson.fromJson(json, WDTLocation.class);
		}
		
		return location;
	}
	
	/**
	 * Stores a location the user searched for that is not saved in the added locations list.
	 * @param selectedLocation : Set selected WDTLocation.
	 */
	public void setWDTSelectedPseudoLocation(WDTLocation selectedLocation) {
		SharedPreferences settings = VerveApplication.getInstance().getSharedPreferences(WDTWEATHER_LOCATION_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		Gson gson = new Gson();
		final String json = gson.toJson(selectedLocation);
		editor.putString(WDT_SELECTED_PSEUDO_LOCATION_KEY, json);
		editor.apply();
	}
	
	/**
	 * Return the current selected pseudo location.
	 * @return selected pseudo location.
	 */
	public WDTLocation getWDTSelectedPseudoLocation() {
		final String json = VerveApplication.getInstance().getSharedPreferences(WDTWEATHER_LOCATION_PREFERENCES, Context.MODE_PRIVATE).getString(WDT_SELECTED_PSEUDO_LOCATION_KEY, "");
		
		WDTLocation location = null;
		
		// This follows the same rules as the selected location: missing, "" or "null" give null.
		if (!TextUtils.isEmpty(json)) {
			Gson gson = new Gson();
			location = gson.fromJson(json, WDTLocation.class);
		}
		
		return location;
	}
	
	/**
	 * Store the mode that user selected for units as integer number
	 * @param mode Units mode.
	 */
	public void setWDTWeatherUnitsMode(int mode) {
		SharedPreferences settings = VerveApplication.getInstance().getSharedPreferences(WDTWEATHER_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(WDT_UNITS_MODE_KEY, mode);
		editor.apply();
	}
	
	/**
	 * Obtain mode that user had selected as int.
	 * @return Units mode code as int.
	 */
	public int getWDTWeatherUnitsMode() {
		return VerveApplication.getInstance().getSharedPreferences(WDTWEATHER_PREFERENCES,Context.MODE_PRIVATE).getInt(WDT_UNITS_MODE_KEY, 0);
	}
	
	/**
	 * Returns base layer name or the last base layer saved by user.
	 * @return DeafultLayer Name
	 */
	public String getWDTMapBaseLayer() {
		return VerveApplication.getInstance().getSharedPreferences(WDTWEATHER_PREFERENCES, Context.MODE_PRIVATE).getString(WDT_MAP_BASE_LAYER_KEY, "lowaltradarcontours");
	}
	
	/**
	 * Sets base layer name given.
	 * @param defaultBaseLayer : name of the base layer as specified by api.
	 */
	public void setWDTMapBaseLayer(String defaultBaseLayer) {
		SharedPreferences settings = VerveApplication.getInstance().getSharedPreferences(WDTWEATHER_PREFERENCES,Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(WDT_MAP_BASE_LAYER_KEY, defaultBaseLayer);
		editor.apply();
	}
	
	/**
	 * Returns default overlay or the last overlay chosen by the user.
	 * @return : overlay
	 */
	public String getWDTMapOverlay() {
		return VerveApplication.getInstance().getSharedPreferences(WDTWEATHER_PREFERENCES, Context.MODE_PRIVATE).getString(WDT_MAP_OVERLAY_KEY, "overlaynone");
	}
	
	/**
	 * Sets the current map overlay
	 * @param overlay
	 */
	public void setWDTMapOverlay(String overlay) {
		SharedPreferences settings = VerveApplication.getInstance().getSharedPreferences(WDTWEATHER_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(WDT_MAP_OVERLAY_KEY, overlay);
		editor.apply();
	}
	
	/**
	 * Sets whether gps is used for map location or zoom location.
	 * @param gps
	 */
	public void setWDTMapTypeGPS(boolean gps) {
		SharedPreferences settings = VerveApplication.getInstance().getSharedPreferences(WDTWEATHER_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(WDT_MAP_GPS_KEY, gps);
		editor.apply();
	}
	
	/**
	 * GPS location status of the map.
	 * @return true if gps, false if zoom.
	 */
	public boolean isWDTRMapTypeGPS() {
		return VerveApplication.getInstance().getSharedPreferences(WDTWEATHER_PREFERENCES, Context.MODE_PRIVATE).getBoolean(WDT_MAP_GPS_KEY, false);
	}
	
	/**
	 * Enable/ disable broadcaster legend.
	 * @param enabled
	 */
	public void setWDTLegendEnabled(boolean enabled) {
		SharedPreferences settings = VerveApplication.getInstance().getSharedPreferences(WDTWEATHER_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(WDT_SHOW_LEGEND_KEY, enabled);
		editor.apply();
	}
	
	/**
	 * 
	 * @return true if broadcaster legend is enabled, false otherwise.
	 */
	public boolean isWDTLegendEnabled() {
		return VerveApplication.getInstance().getSharedPreferences(WDTWEATHER_PREFERENCES, Context.MODE_PRIVATE).getBoolean(WDT_SHOW_LEGEND_KEY, true);
	}
	
	/**
	 * Sets the transparency for the map overlay and base layer.
	 * @param transparency
	 */
	public void setWDTOverlayTransparency(int transparency) {
		SharedPreferences settings = VerveApplication.getInstance().getSharedPreferences(WDTWEATHER_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(WDT_OVERLAY_TRANSPARENCY_KEY, transparency);
		editor.apply();
	}
	
	/**
	 * Transparency level of the map overlays and map base layer.
	 * @return transparency level
	 */
	public int getWDTOverlayTransparency() {
		return VerveApplication.getInstance().getSharedPreferences(WDTWEATHER_PREFERENCES, Context.MODE_PRIVATE).getInt(WDT_OVERLAY_TRANSPARENCY_KEY, 40);
	}
	
	//-------------------------------------WDT SETTINGS
	
	//-------------------------------------AccuWeather SETTINGS---------------------------------
	
	/**
	 * Set the units mode for AccuWeather SDK settings.
	 * 
	 * @param mode : The unit mode to save.
	 */
	public void setAccuWeatherUnitsMode(int mode) {
		SharedPreferences settings = VerveApplication.getInstance().getSharedPreferences(ACCUWEATHER_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(ACCU_UNITS_MODE_KEY, mode);
		editor.apply();
	}
	
	/**
	 * Get AccuWeather units mode.
	 * @return The saved mode.
	 */
	public int getAccuWeatherUnitsMode() {
		return VerveApplication.getInstance().getSharedPreferences(ACCUWEATHER_PREFERENCES, Context.MODE_PRIVATE).getInt(ACCU_UNITS_MODE_KEY, 0);
	}
	
	/**
	 * Set the given accuweather city.
	 * @param city : The accuweather city to save.
	 */
	public void setAccuWeatherLocation(AccuWeatherCity city) {
		SharedPreferences settings = VerveApplication.getInstance().getSharedPreferences(ACCUWEATHER_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		editor.putString(ACCU_LOCATION_CITY_NAME_KEY, city.getCity());
		editor.putString(ACCU_LOCATION_ADMIN_AREA_KEY, city.getAdminArea());
		editor.putString(ACCU_LOCATION_COUNTRY_CODE_KEY, city.getCountryCode());
		editor.putString(ACCU_LOCATION_COUNTRY_KEY, city.getCountry());
		editor.putString(ACCU_LOCATION_ID_KEY, city.getLocationId());
		editor.apply();
	}
	
	/**
	 * Clears saved values for the location.
	 */
	public void clearAccuWeatherLocation() {
		SharedPreferences settings = VerveApplication.getInstance().getSharedPreferences(ACCUWEATHER_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		editor.remove(ACCU_LOCATION_CITY_NAME_KEY);
		editor.remove(ACCU_LOCATION_ADMIN_AREA_KEY);
		editor.remove(ACCU_LOCATION_COUNTRY_CODE_KEY);
		editor.remove(ACCU_LOCATION_COUNTRY_KEY);
		editor.remove(ACCU_LOCATION_ID_KEY);
		editor.apply();
	}
	
	/**
	 * Obtain persisted AccuCity from settings
	 * @return : AccuWeatherCity; null if not set.
	 */
	public AccuWeatherCity getAccuWeatherLocation() {
		AccuWeatherCity city = null;
		SharedPreferences settings = VerveApplication.getInstance().getSharedPreferences(ACCUWEATHER_PREFERENCES, Context.MODE_PRIVATE);
		
		// The presence of the location id decides the result. clearAccuWeatherLocation removes all
		// five keys, so this returns null afterwards. Saving a city with a null id has the same
		// effect, since putString(null) removes the key.
		if (settings.contains(ACCU_LOCATION_ID_KEY)) {
			city = new AccuWeatherCity();
			
			city.setCity(settings.getString(ACCU_LOCATION_CITY_NAME_KEY, ""));
			city.setAdminArea(settings.getString(ACCU_LOCATION_ADMIN_AREA_KEY, ""));
			city.setCountryCode(settings.getString(ACCU_LOCATION_COUNTRY_CODE_KEY, ""));
			city.setCountry(settings.getString(ACCU_LOCATION_COUNTRY_KEY, ""));
			city.setLocationId(settings.getString(ACCU_LOCATION_ID_KEY, ""));
		}
		
		return city;
	}
	
	//-------------------------------------AccuWeather SETTINGS---------------------------------
	
	//Wsi units mode keys
	/**
	 * Sets units mode for weather radar
	 * @param mode
	 */
	public void setWsiWeatherUnitsMode(int mode) {
		SharedPreferences settings = VerveApplication.getInstance().getSharedPreferences(WSIWEATHER_PREFERENCES,Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(WSI_UNITS_MODE_KEY, mode);
		editor.apply();
	}
	
	/**
	 * @return Returns wsi weather units mode.
	 */
	public int getWsiWeatherUnitsMode() {
		return VerveApplication.getInstance().getSharedPreferences(WSIWEATHER_PREFERENCES, Context.MODE_PRIVATE).getInt(WSI_UNITS_MODE_KEY, 0);
	}
	
	/**
	 * Sets units mode for traffic radar
	 * @param mode
	 */
	public void setWsiTrafficUnitsMode(int mode) {
		// The traffic units mode lives in the WsiWeather file under its own key. It is not in the
		// WsiTraffic file used by the map settings below.
		SharedPreferences settings = VerveApplication.getInstance().getSharedPreferences(WSIWEATHER_PREFERENCES,Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(WSI_UNITS_MODE_TRAFFIC_KEY, mode);
		editor.apply();
	}
	
	/**
	 * @return Returns wsi traffic units mode.
	 */
	public int getWsiTrafficUnitsMode() {
		return VerveApplication.getInstance().getSharedPreferences(WSIWEATHER_PREFERENCES, Context.MODE_PRIVATE).getInt(WSI_UNITS_MODE_TRAFFIC_KEY, 0);
	}
	
	/**
	 * Option to save the last city search user had for wsi weather
	 * @param city City for which user did a successful lookup and received weather.
	 */
	public void setWsiWeatherLastCity(WsiForecastCity city, boolean isDefault) {
		SharedPreferences settings = VerveApplication.getInstance().getSharedPreferences(WSIWEATHER_PREFERENCES,Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(WSI_LOCATION_CITY_ID_KEY, city.getCityId());
		editor.putString(WSI_LOCATION_CITY_NAME_KEY, city.getCityName());
		editor.putString(WSI_LOCATION_STATE_ABREV_KEY, city.getStateAbbr());
		editor.putString(WSI_LOCATION_ZIP_CODE_KEY, city.getZipCode());
		
		editor.putBoolean(WSI_LOCATION_DEFAULT_KEY, isDefault);
		
		editor.apply();
	}
	
	/**
	 * Obtain last city user has searched for and found.
	 * @return Last city user received weather for.
	 */
	public WsiForecastCity getWsiWeatherLastCity() {
		SharedPreferences settings = VerveApplication.getInstance().getSharedPreferences(WSIWEATHER_PREFERENCES,Context.MODE_PRIVATE);
		
		WsiForecastCity city = null;
		// The presence of the city id key decides the result. Because putString(null) removes a
		// key, saving a city with a null id makes this return null.
		if (settings.contains(WSI_LOCATION_CITY_ID_KEY)) {
			city = new WsiForecastCity();
			
			city.setCityId(settings.getString(WSI_LOCATION_CITY_ID_KEY, ""));
			city.setCityName(settings.getString(WSI_LOCATION_CITY_NAME_KEY, ""));
			city.setStateAbbr(settings.getString(WSI_LOCATION_STATE_ABREV_KEY, ""));
			city.setZipCode(settings.getString(WSI_LOCATION_ZIP_CODE_KEY, ""));
						
			//Set the default flag
			city.setIsDefaultLocation(settings.getBoolean(WSI_LOCATION_DEFAULT_KEY, true));
		}
		
		return city;
	}
	
	//-------------------------------------------WSI MAP SETTINGS-----------------------------------
	/**
	 * Sets the status of the legend.
	 * @param enabled
	 */
	public void setWsiRadarLegendEnabled(boolean enabled, boolean isTraffic) {
		// isTraffic selects the file, so the weather map and the traffic map keep separate values
		// under the same key names.
		SharedPreferences settings = VerveApplication.getInstance().getSharedPreferences(isTraffic ? WSITRAFFIC_PREFERENCES : WSIWEATHER_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(WSI_LEGEND_SHOWN_KEY, enabled);
		editor.apply();
	}
	
	/**
	 * Status of the legend
	 * @return true is legend is enabled
	 */
	public boolean isWsiRadarLegendEnabled(boolean isTraffic) {
		return VerveApplication.getInstance().getSharedPreferences(isTraffic ? WSITRAFFIC_PREFERENCES : WSIWEATHER_PREFERENCES, Context.MODE_PRIVATE).getBoolean(WSI_LEGEND_SHOWN_KEY, true);
	}
	
	/**
	 * Sets the transparency in % for the map overlays.
	 * @param transparency
	 */
	public void setWsiRadarTransparency(int transparency, boolean isTraffic) {
		SharedPreferences settings = VerveApplication.getInstance().getSharedPreferences(isTraffic ? WSITRAFFIC_PREFERENCES : WSIWEATHER_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(WSI_MAP_TRANSPARENCY_KEY, transparency);
		editor.apply();
	}
	
	/**
	 * Returns percent value of the transparency.
	 * @return transparency
	 */
	public int getWsiRadarTransparency(boolean isTraffic) {
		return VerveApplication.getInstance().getSharedPreferences(isTraffic ? WSITRAFFIC_PREFERENCES : WSIWEATHER_PREFERENCES, Context.MODE_PRIVATE).getInt(WSI_MAP_TRANSPARENCY_KEY, 40);
	}
	
	/**
	 * Sets selected map layer, one of the Wsi possible Map Layers
	 * @param layerName
	 */
	public void setWsiRadarSelectedMapLayer(String layerName, boolean isTraffic) {
		SharedPreferences settings = VerveApplication.getInstance().getSharedPreferences(isTraffic ? WSITRAFFIC_PREFERENCES : WSIWEATHER_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(WSI_SELECTED_MAP_LAYER_KEY, layerName);
		editor.apply();
	}
	
	/**
	 * One of the possible Wsi map layer values.
	 * @return selected layer name; null if not set
	 */
	public String getWsiRadarSelectedMapLayer(boolean isTraffic) {
		// This returns null when no layer was ever saved for the chosen map.
		return VerveApplication.getInstance().getSharedPreferences(isTraffic ? WSITRAFFIC_PREFERENCES : WSIWEATHER_PREFERENCES, Context.MODE_PRIVATE).getString(WSI_SELECTED_MAP_LAYER_KEY, null);
	}
	
	/**
	 * Enables/ disables incident display. Traffic Radar only
	 * @param enable
	 */
	public void setWsiTrafficIncidentsEnabled(boolean enable) {
		SharedPreferences settings = VerveApplication.getInstance().getSharedPreferences(WSITRAFFIC_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(WSI_TRAFFIC_INCIDENTS_KEY, enable);
		editor.apply();
	}
	
	/**
	 * Incident display.
	 * @return true is incidents are enabled
	 */
	public boolean isWsiTrafficIncidentsEnabled() {
		return VerveApplication.getInstance().getSharedPreferences(WSITRAFFIC_PREFERENCES, Context.MODE_PRIVATE).getBoolean(WSI_TRAFFIC_INCIDENTS_KEY, true);
	}
	//-------------------------------------------WSI MAP SETTINGS-----------------------------------
	
	/**
	 * Keeps last time user was shown the Location Dialog.
	 * @param timeInMillis : Time in milliseconds.
	 */
	public void setLocationDialogLastShown(final long timeInMillis) {
		final SharedPreferences settings = VerveApplication.getInstance().getSharedPreferences(LOCATION_DIALOG_PREFERENCES, Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = settings.edit();
		editor.putLong(LOCATION_DIALOG_LAST_SHOWN, timeInMillis);
		editor.apply();
	}
	
	/**
	 * Get last time location dialog was shown.
	 * @return : Last time location dialog was shown, in milliseconds... Could be 0 in the case of never shown
	 */
	public long getLocationDialogLastShown() {
		return VerveApplication.getInstance().getSharedPreferences(LOCATION_DIALOG_PREFERENCES, Context.MODE_PRIVATE).getLong(LOCATION_DIALOG_LAST_SHOWN, 0);
	}

	
	/**
	 * Saves Push notification tags to settings manager as list of strings joinned with ";"
	 * @param tagsArray
	 */
	public void setPushNotificationTags(String[] tagsArray) {
		SharedPreferences settings = getPushNotificationSettings();
		SharedPreferences.Editor editor = settings.edit();
		
		StringBuilder tags = new StringBuilder();
		if (tagsArray != null) {
			int i = 0;
			final boolean isParseConfig = VervePushUtils.isParsePushConfigValid();
			// Both branches join tags with ";". They differ only when the first tag is empty: for
			// ["", "b"] the counter branch gives ";b" and the length branch gives "b".
			for(String tag: tagsArray) {
				if(isParseConfig) {
					if (i > 0) {
						tags.append(";");
					}
					tags.append(tag);
				} else {
					tags.append((tags.length()>0)?";":"").append(tag);
				}				
				i++;
			}
		}
		
		// Under the parse config the value is written whatever tagsKey holds. Otherwise it is
		// written only for a non-empty key. A null array stores "", which getPushTags reads as
		// null.
		final String tagsKey = VervePushUtils.getTagsKeyString();
		if (VervePushUtils.isParsePushConfigValid()) {
			editor.putString(tagsKey, tags.toString());
		} else {
			if (!TextUtils.isEmpty(tagsKey)) {
				editor.putString(tagsKey, tags.toString());
			}
		}
		
		editor.apply();
	}
	
	/**
	 * Saves all tags names into preferences
	 * @param tags 
	 * @param tagsNames
	 */
	public void setPushNotificationTagsNames(ArrayList<String> tags, ArrayList<String> tagsNames) {
		// This is checked before any write, so a size mismatch leaves stored names untouched.
		if (tags.size() != tagsNames.size()) {
			throw new IllegalArgumentException("Arrays have different item count !!!");
		}
		
		SharedPreferences settings = getPushNotificationSettings();
		SharedPreferences.Editor editor = settings.edit();
		
		final int size = tags.size();
		for(int i=0; i < size;i++) {
			final String tag = tags.get(i);
			// Each name is stored under a key derived from its tag, so a repeated tag keeps only
			// the last name.
			final String key = VervePushUtils.getTagsNamesKeyString(tag);
			editor.putString(key, tagsNames.get(i));
		}
		
		editor.apply();
	}
	
	/**
	 * Shared Preferences for push notifications settings.
	 * @return SharedPreferences for push notifications settings.
	 */
	public SharedPreferences getPushNotificationSettings() {
		return VerveApplication.getInstance().getSharedPreferences(PUSH_NOTIFICATIONS_PREFERENCES, Context.MODE_PRIVATE);
	}
	
	/**
	 * Returns stored push notification tags, split on ";"
	 * @return tags; null if none are stored
	 */
	public String[] getPushTags() {
		String[] tagsArray = null;
		SharedPreferences settings = getPushNotificationSettings();
		final String tagsKey = VervePushUtils.getTagsKeyString();
		if (!TextUtils.isEmpty(tagsKey)) {
			String storedTags = settings.getString(tagsKey, null);
			if (storedTags != null && storedTags.length() > 0) {
				// Tags are split on ";", so a tag containing ";" comes back as two tags.
				// String.split drops trailing empty pieces, so "a;b;" gives [a, b].
				tagsArray = storedTags.split(";");
			}
		}
		return tagsArray;
	}
	
	/**
	 * Returns stored name for a given push tag
	 * @param tag
	 * @return tag name; null if not stored
	 */
	public String getPushTagsName(String tag) {
		SharedPreferences settings = getPushNotificationSettings();
		final String key = VervePushUtils.getTagsNamesKeyString(tag);
		return !TextUtils.isEmpty(key) ? settings.getString(key, null) : null;
	}
	
	/**
	 * Call this for device's data/time when user decides to use push notifications for first time.
	 * @param firstTime
	 */
	public void setFirstTimePushNotifications(boolean firstTime) {
		SharedPreferences settings = getPushNotificationSettings();
		SharedPreferences.Editor editor = settings.edit();
		
		editor.putBoolean(PUSH_NOTIFICATIONS_FIRST_TIME_KEY, firstTime);
		editor.apply();
	}
	
	/**
	 * Determine whether or not push notifications have been accessed for first time.
	 * @return "true" if push notifications have never been accessed, false otherwise.
	 */
	public boolean isFirstTimePushNotificaitons() {
		// This defaults to true, so a fresh install or a reset reports first time.
		return getPushNotificationSettings().getBoolean(PUSH_NOTIFICATIONS_FIRST_TIME_KEY, true);
	}
	
	public void setPushNotificationTag(String tagName, boolean enable) {
		final SharedPreferences settings = getPushNotificationSettings();
		final SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(getPushTagKey(tagName), enable);
		editor.apply();
	}
	
	public boolean isPushNotificationTagEnabled(String tag) {
		final SharedPreferences settings = getPushNotificationSettings();
		// An absent flag reads as disabled. Use the presence checks below to tell "never shown"
		// from "turned off".
		return settings.getBoolean(getPushTagKey(tag), false);
	}
	
	public boolean isPushNotificationTagEnabledOptionAvailable(String tag) {
		final SharedPreferences settings = getPushNotificationSettings();
		// This checks only that the key exists, whatever its value. It is the same test as
		// isPushTagAdded.
		return settings.contains(getPushTagKey(tag));
	}
	
	/**
	 * This is just a check of whether user was ever presented with push notification tag and had an opportunity to disable it.
	 * @param tag
	 * @return : "true" if tag was presented to user, "false" otherwise.
	 */
	public boolean isPushTagAdded(String tag) {
		final SharedPreferences settings = getPushNotificationSettings();
		return settings.contains(getPushTagKey(tag));
	}
	
	/**
	 * Removes push tags that were added into SharedPreferences, but are now unused.
	 * @param tagsIn : List of tags currently used.
	 */
	public void removeUnusedUsedPushTags(final String[] tagsIn) {
		// tagsIn must be non-null, because Arrays.asList(null) throws.
		final List<String> tags = Arrays.asList(tagsIn);
		
		final SharedPreferences settings = getPushNotificationSettings();
		Set<String> keySet = settings.getAll().keySet();
		
		int keyPrefixLength = PUSH_NOTIFICATIONS_TAG_PREFIX.length();
		Set<String> allPushKeys = new HashSet<String>();
		// Tag names are recovered by cutting the prefix: "PushNotificationsTagPrefix_sports" gives
		// "sports". All removals go through one editor after the scan finishes.
		for (String key : keySet) {
			if (key.startsWith(PUSH_NOTIFICATIONS_TAG_PREFIX)) {
				allPushKeys.add(key.substring(keyPrefixLength));
			}
		}
		
		final SharedPreferences.Editor editor = settings.edit();
		for (String pushTag : allPushKeys) {
			if (!tags.contains(pushTag)) {
				editor.remove(getPushTagKey(pushTag));
			}
		}
		
		editor.apply();
	}
	
	/**
	 * Every per-tag flag carries this prefix, and removeUnusedUsedPushTags relies on it to find
	 * them.
	 */
	private String getPushTagKey(final String tag) {
		return PUSH_NOTIFICATIONS_TAG_PREFIX + tag;
	}
	
	/**
	 * Enables or disables push notifications.
	 * @param enable
	 */
	public void setPushEnabled(boolean enable) {
		SharedPreferences settings = getPushNotificationSettings();
		SharedPreferences.Editor editor = settings.edit();
		
		editor.putBoolean(PUSH_NOTIFICATIONS, enable);
		editor.apply();
	}
	
	/**
	 * @return : true if push notifications are enabled, false otherwise.
	 */
	public boolean isPushEnabled() {
		// Push defaults to off until setPushEnabled(true). Vibration and sound below default to
		// on.
		return getPushNotificationSettings().getBoolean(PUSH_NOTIFICATIONS, false);
	}
	
	public boolean isPushVibrationEnabled() {
		return getPushNotificationSettings().getBoolean(PUSH_NOTIFICATIONS_VIBRATION, true);
	}
	
	public void setPushVibrationEnabled(boolean enable) {
		SharedPreferences settings = getPushNotificationSettings();
		SharedPreferences.Editor editor = settings.edit();
		
		editor.putBoolean(PUSH_NOTIFICATIONS_VIBRATION, enable);
		editor.apply();
	}
	
	public boolean isPushSoundEnabled() {
		return getPushNotificationSettings().getBoolean(PUSH_NOTIFICATIONS_SOUND, true);
	}
	
	public void setPushSoundEnabled(boolean enable) {
		SharedPreferences settings = getPushNotificationSettings();
		SharedPreferences.Editor editor = settings.edit();
		
		editor.putBoolean(PUSH_NOTIFICATIONS_SOUND, enable);
		editor.apply();		
	}
	
	/**
	 * Determines whether user is admin for provide admin/test features only.
	 * @return
	 */
	public boolean isAdmin() {
		return isAdmin;
	}
	
	/**
	 * Sets user mode.
	 * @param mode
	 */
	public void setUserMode(UserMode mode) {
		SharedPreferences settings = VerveApplication.getInstance().getSharedPreferences(ADMIN_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		// The mode is stored lowercase ("admin" or "normal") to match
		// ADMIN_USER_USER_MODE_DEFAULT. getUserMode uppercases it before valueOf.
		editor.putString(ADMIN_USER_USER_MODE_KEY, mode.toString().toLowerCase());
		editor.apply();
		
		detectAdmin();
	}
	
	/**
	 * Gets user mode.
	 * @return
	 */
	public UserMode getUserMode() {
		String modeString = VerveApplication.getInstance().getSharedPreferences(ADMIN_PREFERENCES, Context.MODE_PRIVATE).getString(ADMIN_USER_USER_MODE_KEY, ADMIN_USER_USER_MODE_DEFAULT);
		UserMode mode = null;
		try {
			mode = UserMode.valueOf(modeString.toUpperCase());
		} catch(Exception e) {
			mode = UserMode.NORMAL;
		}
		
		return mode;
	}
	
	/**
	 * Sets location for selected ad 
	 * @param location Location used to select ad
	 */
	public void setAdminAdLocation(Location location) {
		SharedPreferences settings = VerveApplication.getInstance().getSharedPreferences(ADMIN_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		editor.putString(ADMIN_AD_LATITUDE_KEY, String.valueOf(location.getLatitude()));
		editor.putString(ADMIN_AD_LONGITUDE_KEY, String.valueOf(location.getLongitude()));
		// The timestamp records when the location was saved, not the fix time of the given
		// Location.
		editor.putLong(ADMIN_AD_TIMESTAMP_KEY, System.currentTimeMillis());
		editor.apply();
	}
	
	/**
	 * Returns location for selected ad
	 * @return Location used to obtain selected ad; null if not set
	 */
	public Location getAdminAdLocation() {
		SharedPreferences settings = VerveApplication.getInstance().getSharedPreferences(ADMIN_PREFERENCES, Context.MODE_PRIVATE);
		
		Location loc = null;
		// Both coordinate keys must exist. clearAdminAdLocation leaves the timestamp key in place,
		// and a missing timestamp reads as the current time.
		if (settings.contains(ADMIN_AD_LATITUDE_KEY) && settings.contains(ADMIN_AD_LONGITUDE_KEY)){
			loc = new Location("Storage");
			loc.setLatitude(Double.parseDouble(settings.getString(ADMIN_AD_LATITUDE_KEY, ADMIN_AD_LAT_LON_DEFAULT)));
			loc.setLongitude(Double.parseDouble(settings.getString(ADMIN_AD_LONGITUDE_KEY, ADMIN_AD_LAT_LON_DEFAULT)));
			loc.setTime(settings.getLong(ADMIN_AD_TIMESTAMP_KEY, System.currentTimeMillis()));
		}
		
		return loc;
	}
	
	/**
	 * Resets location for selected ad 
	 */
	public void clearAdminAdLocation() {
		SharedPreferences settings = VerveApplication.getInstance().getSharedPreferences(ADMIN_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		editor.remove(ADMIN_AD_LATITUDE_KEY);
		editor.remove(ADMIN_AD_LONGITUDE_KEY);
		editor.apply();
	}
	
	/**
	 * Sets whether a feedback dialog is shown for the admin ad
	 * @param displayFeedbackButton whether a feedback dialog is shown for the admin ad
	 */
	public void setAdminAdFeedback(boolean displayFeedbackButton) {
		SharedPreferences settings = VerveApplication.getInstance().getSharedPreferences(ADMIN_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(ADMIN_AD_FEEDBACK_KEY, displayFeedbackButton);
		editor.apply();
	}
	
	/**
	 * Retrieves whether a feedback dialog is shown for the admin ad
	 * @return whether a feedback dialog is shown for the admin ad
	 */
	public boolean getAdminAdFeedback() {
		return VerveApplication.getInstance().getSharedPreferences(ADMIN_PREFERENCES, Context.MODE_PRIVATE).getBoolean(ADMIN_AD_FEEDBACK_KEY, false);
	}
	
	public void setUseNativePlayer(boolean useNativePlayer) {
		SharedPreferences settings = VerveApplication.getInstance().getSharedPreferences(ADMIN_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("UseNativePlayer", useNativePlayer);
		editor.apply();
	}
	
	public boolean getUseNativePlayer() {
		SharedPreferences settings = VerveApplication.getInstance().getSharedPreferences(ADMIN_PREFERENCES, Context.MODE_PRIVATE);
		// While unset, this follows VerveUtils.isNativePlayerConfigured(), so the value can change
		// with configuration until a value is saved.
		return settings.getBoolean("UseNativePlayer", VerveUtils.isNativePlayerConfigured());
	}
	
	/**
	 * Sets Category Layout Mode
	 * @param mode
	 */
	public void setAdminCategoryLayoutMode(CategoryLayoutMode mode) {
		// Tablets and phones use separate keys, so each form factor keeps its own admin choice.
		final String CATEGORY_LAYOUT_MODE = (VerveUtils.isTablet() ? "AdminCategoryLayoutModeTablet" : "AdminCategoryLayoutMode");
		SharedPreferences settings = VerveApplication.getInstance().getSharedPreferences(ADMIN_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// The mode is stored as its ordinal. Reordering or inserting CategoryLayoutMode constants
		// changes the meaning of saved values.
		editor.putInt(CATEGORY_LAYOUT_MODE, mode.ordinal());
		editor.apply();	
	}

	public CategoryLayoutMode getCategoryLayoutMode() {
		// Non-admin users always get the configured default. A stored admin choice is ignored
		// while isAdmin() is false.
		return isAdmin() ? getAdminCategoryLayoutMode() : getDefaultCategoryLayoutMode();
	}
	
	/**
	 * Returns current admin Category Layout Mode
	 * @return
	 */
	public CategoryLayoutMode getAdminCategoryLayoutMode() {
		final String CATEGORY_LAYOUT_MODE = (VerveUtils.isTablet() ? "AdminCategoryLayoutModeTablet" : "AdminCategoryLayoutMode");
		SharedPreferences settings = VerveApplication.getInstance().getSharedPreferences(ADMIN_PREFERENCES, Context.MODE_PRIVATE);

		CategoryLayoutMode mode;
		
		if (settings.contains(CATEGORY_LAYOUT_MODE)) {
			try {
				// An ordinal outside values() throws ArrayIndexOutOfBoundsException, which is
				// caught and replaced by the default.
				mode = CategoryLayoutMode.values()[settings.getInt(CATEGORY_LAYOUT_MODE, 0)];
			} catch(Exception e) {
				mode = getDefaultCategoryLayoutMode();
			}
		} else {
			mode = getDefaultCategoryLayoutMode();
		}
		
		return mode;
	}
	
	public void setDiagnosticsConfigEndpoint(String configEndpoint) {
		SharedPreferences settings = VerveApplication.getInstance().getSharedPreferences(ADMIN_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(ADMIN_DIAGNOSTICS_ENDPOINT, configEndpoint);
		editor.apply();
	}
	
	public String getDiagnosticsConfigEndpoint() {
		return VerveApplication.getInstance().getSharedPreferences(ADMIN_PREFERENCES, Context.MODE_PRIVATE).getString(ADMIN_DIAGNOSTICS_ENDPOINT, null);
	}
	
	public void setDiagnosticsEventLoggerEnabled(boolean enabled) {
		SharedPreferences settings = VerveApplication.getInstance().getSharedPreferences(ADMIN_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(ADMIN_DIAGNOSTICS_EVENT_LOGGER, enabled);
		editor.apply();
	}
	
	public boolean isDiagnosticsEventLoggerEnabled() {
		return VerveApplication.getInstance().getSharedPreferences(ADMIN_PREFERENCES, Context.MODE_PRIVATE).getBoolean(ADMIN_DIAGNOSTICS_EVENT_LOGGER, false);
	}
	
	public void setShowEventLogsOnDeepLink(boolean show) {
		SharedPreferences settings = VerveApplication.getInstance().getSharedPreferences(ADMIN_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(ADMIN_DIAGNOSTICS_SHOW_LOGGER_ON_DEEP_LINK, show);
		editor.apply();
	}
	
	public boolean isShowEventLogsOnDeepLink() {
		return VerveApplication.getInstance().getSharedPreferences(ADMIN_PREFERENCES, Context.MODE_PRIVATE).getBoolean(ADMIN_DIAGNOSTICS_SHOW_LOGGER_ON_DEEP_LINK, false);
	}

	/**
	 * Returns the layout from "layout_config", falling back to the "category_layout" value from CAPI
	 * @return
	 */
	public CategoryLayoutMode getDefaultCategoryLayoutMode() {
		CategoryLayoutMode defaultMode;
		UserPreferences prefs = VerveApplication.getInstance().getCAPI().getUserPreferences();
		if (VerveUtils.isTablet()) {
			// Lookup order is: the layout_config sub-parameter for this form factor, then the CAPI
			// user preference, then PHOTO if the text matches no mode.
			String tabletMode = VerveUtils.getConfigSubParamValue("layout_config", "tablet", true, true);
			if (TextUtils.isEmpty(tabletMode)) {
				tabletMode = prefs.getValue("category_layout_tablet", "photo");
			}
			try {
				// getEnum matches by prefix, so "photo_large" yields PHOTO. An unknown text throws
				// and is caught.
				defaultMode = CategoryLayoutMode.getEnum(tabletMode);
			} catch (Exception e) {
				defaultMode = CategoryLayoutMode.PHOTO;
			}
		} else {
			// Phones follow the same order, with "thumbnails" as the CAPI default and THUMBNAILS
			// as the last fallback.
			String phoneMode = VerveUtils.getConfigSubParamValue("layout_config", "phone", true, true);
			if (TextUtils.isEmpty(phoneMode)) {
				phoneMode = prefs.getValue("category_layout", "thumbnails");
			}
			try {
				defaultMode = CategoryLayoutMode.getEnum(phoneMode);
			} catch (Exception e) {
				defaultMode = CategoryLayoutMode.THUMBNAILS;
			}
		}
		return defaultMode;
	}
	
	/**
	 * Sets whether or not user saw the RateApp 'Rate' dialog as of current session.
	 * @param shown : true to mark as shown...
	 */
	public void setRateAppShownThisSession(final boolean shown) {
		final SharedPreferences settings = VerveApplication.getInstance().getSharedPreferences(RATE_APP_PREFERENCES, Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(RATE_APP_STATUS_SESSION_KEY, shown);
		editor.apply();
	}
	
	/**
	 * Get whether or not Rate App dialog was shown this session.
	 * @return : true if it was shown....
	 */
	public boolean wasRateAppShownThisSession() {
		final SharedPreferences settings = VerveApplication.getInstance().getSharedPreferences(RATE_APP_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getBoolean(RATE_APP_STATUS_SESSION_KEY, false);
	}
	
	/**
	 * Sets whether or not user saw the RateApp 'Rate' dialog
	 * @param shown : true to mark as shown...
	 */
	public void setRateAppShown(final boolean shown) {
		final SharedPreferences settings = VerveApplication.getInstance().getSharedPreferences(RATE_APP_PREFERENCES, Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(RATE_APP_STATUS_KEY, shown);
		editor.apply();
	}
	
	/**
	 * Get whether or not Rate App dialog was shown ever
	 * @return : true if it was shown....
	 */
	public boolean wasRateAppShown() {
		final SharedPreferences settings = VerveApplication.getInstance().getSharedPreferences(RATE_APP_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getBoolean(RATE_APP_STATUS_KEY, false);
	}
	
	/**
	 * Reset rate app shown for sessions
	 */
	public void resetRateAppShownSessions() {
		final SharedPreferences settings = VerveApplication.getInstance().getSharedPreferences(RATE_APP_PREFERENCES, Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = settings.edit();
		editor.putLong(RATE_APP_SESSION_COUNTER_KEY, 0l);
		editor.apply();
	}
	
	/**
	 * Gets total rate app shown for sessions
	 * @return long
	 */
	public long getRateAppSessions() {
		final SharedPreferences settings = VerveApplication.getInstance().getSharedPreferences(RATE_APP_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getLong(RATE_APP_SESSION_COUNTER_KEY, 0l);
	}
	
	/**
	 * Increments rate app shown for sessions
	 */
	public void incrementRateAppSessions() {
		long sessions = getRateAppSessions();
		// The counter saturates at Long.MAX_VALUE instead of wrapping to a negative number.
		if (sessions != Long.MAX_VALUE) {
			sessions++;
		}
		final SharedPreferences settings = VerveApplication.getInstance().getSharedPreferences(RATE_APP_PREFERENCES, Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = settings.edit();
		editor.putLong(RATE_APP_SESSION_COUNTER_KEY, sessions);
		editor.apply();
	}
	
	/**
	 * Returns rate app remind later date
	 */
	public long getRateAppRemindLaterDate() {
		final SharedPreferences settings = VerveApplication.getInstance().getSharedPreferences(RATE_APP_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getLong(RATE_APP_REMIND_DATE_KEY, 0l);
	}

	/**
	 * Sets rate app remind later date
	 */
	public void setRateAppRemindLaterDate(final long remindDate) {
		final SharedPreferences settings = VerveApplication.getInstance().getSharedPreferences(RATE_APP_PREFERENCES, Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = settings.edit();
		editor.putLong(RATE_APP_REMIND_DATE_KEY, remindDate);
		editor.apply();		
	}
	
	/**
	 * Return initial date
	 * @return
	 */
	public long getRateAppInstallDate() {
		final SharedPreferences settings = VerveApplication.getInstance().getSharedPreferences(RATE_APP_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getLong(RATE_APP_INSTALL_DATE_KEY, 0l);
	}
	
	/**
	 * Sets initial date
	 * @param time
	 */
	public void setRateAppInstallDate(final long time) {
		final SharedPreferences settings = VerveApplication.getInstance().getSharedPreferences(RATE_APP_PREFERENCES, Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = settings.edit();
		editor.putLong(RATE_APP_INSTALL_DATE_KEY, time);
		editor.apply();		
	}
	
	/**
	 * Check if most recent item for breaking news has been seen.
	 * @param recent : Most recent breaking news item
	 * @return : true if item has been seen, false otherwise...
	 */
	public boolean isContentItemMarkedAsSeen(final ContentItem recent) {
		SharedPreferences settings = VerveApplication.getInstance().getSharedPreferences(BREAKING_NEWS_PREFERENCES, Context.MODE_PRIVATE);
		
		boolean seen = false;
		if (settings.contains(BREAKING_NEWS_RECENT_DATE_SEEN_KEY)) {
			long lastSeenTimeMillis = settings.getLong(BREAKING_NEWS_RECENT_DATE_SEEN_KEY, 0);
			// The match needs exact millisecond equality with the pub date. Only the single most
			// recently marked item is remembered, and marking another item replaces it. pubDate
			// must be non-null.
			seen = (recent.getPubDate().getTime() == lastSeenTimeMillis);
		}
		
		return seen;
	}
	
	/**
	 * Marks most recent item as seen in breaking news.
	 * @param recent : most recent breaking news item
	 */
	public void markContentItemAsSeen(final ContentItem recent) {
		SharedPreferences settings = VerveApplication.getInstance().getSharedPreferences(BREAKING_NEWS_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// This overwrites the single stored time; it is separate from the per-id list kept under
		// BREAKING_NEWS_SEEN_ITEMS_KEY.
		editor.putLong(BREAKING_NEWS_RECENT_DATE_SEEN_KEY, recent.getPubDate().getTime());
		editor.apply();
	}
	
	/**
	 * Checks if item's unique id is contained in list of seen breaking news items
	 * @param recent : recent item to check for
	 * @return boolean
	 */
	public boolean isContentItemMarkedAsSeenInList(ContentItem recent) {
		boolean result = false;
		JSONArray arrayOfSeenItems = new JSONArray();

		/*
		[{
			"externalID": "<id>",
			"timestamp": <millis>
		}]
		 */
		
		try {
			arrayOfSeenItems = loadJSONArray(BREAKING_NEWS_PREFERENCES,
					BREAKING_NEWS_SEEN_ITEMS_KEY);
		} catch (JSONException e) {
			e.printStackTrace();
			return result;
		}

		// Membership is tested as a substring of the whole serialized array, not by parsing. The
		// id goes through prepareIdForKey both here and when marking, so both sides carry the same
		// text. For example, "a/b,c" becomes "abc", and the search text is "externalID":"abc".
		// Slashes must go because org.json writes them as \/, which would never match the
		// unescaped search text. Ids that differ only in the stripped characters count as the same
		// item.
		String key = prepareIdForKey(recent.getExternalId());
		String contains = "\"externalID\":\"" + key + "\"";

		if (arrayOfSeenItems.toString().contains(contains)) {
			result = true;
		}

		return result;
	}
	
	/**
	 * Marks recent item as seen if it is not already marked
	 * @param recent : recent item
	 */
	public void markContentItemAsSeenInList(ContentItem recent) {
		try {
			JSONArray arrayOfSeenItems = loadJSONArray(BREAKING_NEWS_PREFERENCES, BREAKING_NEWS_SEEN_ITEMS_KEY);
			String key = prepareIdForKey(recent.getExternalId());
			String contains = "\"externalID\":\"" + key + "\"";
			
			
			// An entry is appended only when its id is absent, so each id appears at most once.
			// Its timestamp is the time of marking, not the item's publish date, and
			// cleanUpMarkedContentAsSeenInList ages entries out by that timestamp.
			if (!arrayOfSeenItems.toString().contains(contains)) {
				arrayOfSeenItems.put(new JSONObject().put("externalID", key).put("timestamp", System.currentTimeMillis()));
				saveJSONArray(BREAKING_NEWS_PREFERENCES, BREAKING_NEWS_SEEN_ITEMS_KEY, arrayOfSeenItems);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Removes seen markers older than a day
	 */
	public static void cleanUpMarkedContentAsSeenInList() {
		// A marker lives for one day, which is 86,400,000 ms. A marker stamped at 1,000 is dropped
		// once the clock passes 86,401,000.
		long maxTime = TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS); //Max age of a marker: one day
		try {
			JSONArray array = loadJSONArray(BREAKING_NEWS_PREFERENCES, BREAKING_NEWS_SEEN_ITEMS_KEY);
			int i = 0;
			// The index moves on only when the element is kept. A removal shifts the next element
			// into slot i, so incrementing after a removal would skip that element.
			while (i < array.length()) {
				if ((array.getJSONObject(i).getLong("timestamp") + maxTime) < System.currentTimeMillis()) {
					// JSONArray.remove exists only from API 19 (KITKAT). Older devices rebuild the
					// array through remove(int, JSONArray) instead, and that rebuild also drops
					// any entries that are not JSON objects.
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
						array.remove(i);
					} else {
						array = remove(i, array);
					}
				} else {
					i++;
				}
			}
			// The array is written back even when nothing expired. A JSONException skips the
			// write, so the stored value stays as it was.
			saveJSONArray(BREAKING_NEWS_PREFERENCES, BREAKING_NEWS_SEEN_ITEMS_KEY, array);
		} catch (JSONException e) {
			Logger.logWarning("Unable to clean up recent seen items!");
			e.printStackTrace();
		}
	}

	/**
	 * Prepares a string id for key 
	 * 
	 * @param id - given id
	 * @return String
	 */
	private String prepareIdForKey(String id) {
		// strip characters that would break the JSON substring match
		return id.replace("/","").replace("\\","").replace(",","").replace("{","").replace("}","").replace("\"","");
	}
	
	/**
	 * idx counts positions in the object-only list returned by asList. It matches the original
	 * index only when every entry is a JSON object. A new array is returned and the input is not
	 * modified.
	 */
	public static JSONArray remove(final int idx, final JSONArray from) {
	    final List<JSONObject> objs = asList(from);
	    objs.remove(idx);

	    final JSONArray ja = new JSONArray();
	    for (final JSONObject obj : objs) {
	        ja.put(obj);
	    }
	    return ja;
	}

	public static List<JSONObject> asList(final JSONArray ja) {
	    final int len = ja.length();
	    final ArrayList<JSONObject> result = new ArrayList<JSONObject>(len);
	    for (int i = 0; i < len; i++) {
	        // optJSONObject gives null for entries that are not objects, and those entries are
	        // skipped.
	        final JSONObject obj = ja.optJSONObject(i);
	        if (obj != null) {
	            result.add(obj);
	        }
	    }
	    return result;
	}
	
	private static void saveJSONArray(String prefName, String key, JSONArray array) {
		SharedPreferences settings = VerveApplication.getInstance().getSharedPreferences(prefName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(key, array.toString());
		editor.apply();
	}
	
	private static JSONArray loadJSONArray(String prefName, String key) throws JSONException {
		SharedPreferences settings = VerveApplication.getInstance().getSharedPreferences(prefName, Context.MODE_PRIVATE);
		// A missing key reads as "[]". Stored text that is not a JSON array throws JSONException
		// to the caller.
		return new JSONArray(settings.getString(key, "[]")); 
	}
	
	public void setFontSize(FontSize fs){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(VerveApplication.getInstance());
		// The stored value is the localized label, not pos. If the current language's label
		// differs from the stored one, getObjectForName returns small.
		preferences.edit().putString("_fontsize", fs.getName()).apply();
	}
	
	public FontSize getFontSize(){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(VerveApplication.getInstance());
		String name = preferences.getString("_fontsize", FontSize.FONT_SIZES[1].getName());
		
		return FontSize.getObjectForName(name);
	}
	
	public void setSplashAdLast(long time){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(VerveApplication.getInstance());
		preferences.edit().putLong(SPLASH_AD_LAST_KEY, time).apply();
	}
	
	public long getSplashAdLast(){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(VerveApplication.getInstance());
		return preferences.getLong(SPLASH_AD_LAST_KEY, 0l);
	}
	
	public void setInterstitialAdLast(long time){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(VerveApplication.getInstance());
		preferences.edit().putLong(INTERSTITIAL_AD_LAST_KEY, time).apply();
	}
	
	public long getInterstitialAdLast(){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(VerveApplication.getInstance());
		return preferences.getLong(INTERSTITIAL_AD_LAST_KEY, 0l);
	}
	
	public void setFlushReportsLast(long time){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(VerveApplication.getInstance());
		preferences.edit().putLong(FLUSH_REPORT_LAST_KEY, time).apply();
	}
	
	public long getFlushReportsLast(){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(VerveApplication.getInstance());
		return preferences.getLong(FLUSH_REPORT_LAST_KEY, 0l);
	}
	
	public void setBlueKaiLast(long time){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(VerveApplication.getInstance());
		preferences.edit().putLong(BLUEKAI_LAST_KEY, time).apply();
	}
	
	public long getBlueKaiLast(){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(VerveApplication.getInstance());
		return preferences.getLong(BLUEKAI_LAST_KEY, 0l);
	}
	
	public void setSavedNewsLastChange(long time){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(VerveApplication.getInstance());
		preferences.edit().putLong(SAVED_NEWS_LAST_KEY, time).apply();
	}
	
	public long getSavedNewsLastChange(){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(VerveApplication.getInstance());
		return preferences.getLong(SAVED_NEWS_LAST_KEY, 0l);
	}
	
	public void setSavedVideosLastChange(long time){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(VerveApplication.getInstance());
		preferences.edit().putLong(SAVED_VIDEOS_LAST_KEY, time).apply();
	}
	
	public long getSavedVideosLastChange(){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(VerveApplication.getInstance());
		return preferences.getLong(SAVED_VIDEOS_LAST_KEY, 0l);
	}

	public void setSavedPhotosLastChange(long time){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(VerveApplication.getInstance());
		preferences.edit().putLong(SAVED_PHOTOS_LAST_KEY, time).apply();
	}
	
	public long getSavedPhotosLastChange(){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(VerveApplication.getInstance());
		return preferences.getLong(SAVED_PHOTOS_LAST_KEY, 0l);
	}

	public void setVideoPlayerCCOn(boolean on){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(VerveApplication.getInstance());
		preferences.edit().putBoolean(VIDEO_PLAYER_CLOSED_CAPTIONS_ENABLED_KEY, on).apply();
	}
	
	public boolean isVideoPlayerCCOn(){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(VerveApplication.getInstance());
		return preferences.getBoolean(VIDEO_PLAYER_CLOSED_CAPTIONS_ENABLED_KEY, false);		
	}
	
	public void increaseAppLaunchCounter(){
		final String COUNT_KEY = "app_launch_count";
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(VerveApplication.getInstance());
		long counter = preferences.getLong(COUNT_KEY, 0l);
		// This reads the count and writes count + 1 in two steps. Unlike the rate app session
		// counter, it has no upper bound.
		preferences.edit().putLong(COUNT_KEY, counter+1).apply();
	}
	
	public long getAppLaunchCounter(){
		final String COUNT_KEY = "app_launch_count";
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(VerveApplication.getInstance());
		return preferences.getLong(COUNT_KEY, 0l);
	}
	
	public static class AdUI {
		private String ui;
		private String source;
		
		public AdUI(String ui, String source) {
			this.ui = ui;
			this.source = source;
		}
		public String getUi() {
			return ui;
		}
		public String getSource() {
			return source;
		}
	}
	
	/**
	 * If there was ad with UI last time in the Ad Library,  
	 * this method obtains and returns UI and it's source.
	 * @return AdUI
	 */
	public AdUI getAdUI(){
		AdUI ui = null;
		
		SharedPreferences pref = VerveApplication.getInstance().getSharedPreferences(AD_LIBRARY_PREFERENCES, Context.MODE_PRIVATE);
		// "g_id" takes precedence over "v_id". The result is null when neither is set. This file
		// is only read here.
		String gId = pref.getString("g_id", null);
		if (gId != null){
			ui = new AdUI(gId, "Google Play");
		} else {
			String vId = pref.getString("v_id", null);
			if (vId != null){
				ui = new AdUI(vId, "Verve");
			}
		}
		
		return ui;
	}
	/**
	 * Sets whether current weather location is the one that used for fallback presentation
	 * @param isFallback
	 */
	public void setWsiWeatherLocationFallback(boolean isFallback) {
		// This flag is stored in the location file, not the WSI file, so reset clears it together
		// with location settings.
		SharedPreferences settings = VerveApplication.getInstance().getSharedPreferences(LOCATION_PREFERENCES,Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		editor.putBoolean(WSI_WEATHER_LOCATION_FALLBACK_KEY, isFallback);
		editor.apply();
	}
	
	/**
	 * Checks whether weather location is the one that used for fallback presentation
	 */
	public boolean isWsiWeatherLocationFallback() {
		return VerveApplication.getInstance().getSharedPreferences(LOCATION_PREFERENCES, Context.MODE_PRIVATE).getBoolean(WSI_WEATHER_LOCATION_FALLBACK_KEY, false);
	}
	
	/**
	 * Category layout modes.
	 * 
	 */
	public static enum CategoryLayoutMode {
		THUMBNAILS("thumbnails", "Thumbnails and Titles"),
		PHOTO("photo", "Photo Centric"),
		SUMMARIES("summaries", "Summaries"),
		CSS("css", "CSS");

		private String value;
		private String name;

		 private CategoryLayoutMode(String value, String name) {
	        this.value = value;
	        this.name = name;
	    }

		 public static CategoryLayoutMode getEnum(String value) {
		        if (value == null) {
		            throw new IllegalArgumentException();
		        }
		        for (CategoryLayoutMode v : values()) {
		            // The first match in declaration order wins, so a constant whose value is a
		            // prefix of another must be declared after it. "summaries2" gives SUMMARIES. A
		            // null value throws, just as no match does.
		            if (value.startsWith(v.getValue())) {
		                return v;
		            }
		        }
		        throw new IllegalArgumentException();
		    }
		 
		public String getValue() {
			return value;
		}

		public String getName() {
			return name;
		}

		/**
		 * Names come in declaration order, so index i corresponds to ordinal i, which is what
		 * setAdminCategoryLayoutMode stores.
		 */
		public static String[] getNames() {
			List<String> items = new ArrayList<String>();
			for (CategoryLayoutMode value : CategoryLayoutMode.values()) {
				items.add(value.getName());
			}
			return items.toArray(new String[items.size()]);
		}
	};
	
	/**
	 * Returns shared preferences for Ad Preview settings
	 * @return
	 */
	public SharedPreferences getAdPreviewSettings() {
		return VerveApplication.getInstance().getSharedPreferences(AD_PREVIEW_PREFERENCES, Context.MODE_PRIVATE);
	}

	/**
	 * Stores ad preview parameters
	 * @param parameters
	 * @param prefixKey
	 */
	private void storeAdPreviewParameters(ArrayList<Pair<String,String>> parameters, String prefixKey) {
		// Clearing first is required because reading stops at the first missing index. If 3 stored
		// pairs were overwritten with 2, index 2 would survive and be read back as a third pair.
		// clearAdPreviewParameters always uses AD_PREVIEW_PARAMETERS_PREFIX, so that is the only
		// prefix it clears here.
		clearAdPreviewParameters();
		if(parameters.size() > 0) {
			SharedPreferences settings = getAdPreviewSettings();
			SharedPreferences.Editor editor = settings.edit();

			int count = 0;
			for(Pair<String, String> pair: parameters) {
				// Keys are prefix + "_" + index, such as "ad_preview_parameters_prefix_0". Values
				// are "first|second", and a null field becomes the text "null".
				String key = String.format("%s_%s", prefixKey, count);
				editor.putString(key, String.format("%s|%s", pair.first, pair.second));
				count++;
			}
			editor.apply();
		}
	}
	
	/**
	 * Stores ad preview parameters
	 * @param parameters
	 */
	public void storeAdPreviewParameters(ArrayList<Pair<String,String>> parameters) {
		storeAdPreviewParameters(parameters, AD_PREVIEW_PARAMETERS_PREFIX);
	}
	
	/**
	 * Returns ad preview parameters
	 * @return ArrayList<Pair<String,String>>
	 */
	public ArrayList<Pair<String,String>> getAdPreviewParameters() {
		SharedPreferences settings = getAdPreviewSettings();
		return getPreviewParameters(settings, AD_PREVIEW_PARAMETERS_PREFIX);
	}
	
	private ArrayList<Pair<String,String>> getPreviewParameters(SharedPreferences settings, String key) {
		ArrayList<Pair<String,String>> parameters = new ArrayList<Pair<String,String>>();
		int count = 0;
		String str = settings.getString( String.format("%s_%s", key, count), "");
		while(!TextUtils.isEmpty(str)) {
			// Entries are split on "|", with surrounding spaces trimmed. "a | b" gives ("a", "b").
			// "a|" gives ("a", null), because trailing empty pieces are dropped. A value with more
			// than one "|" yields (null, null). An empty stored value ends the list.
			String[] strs = str.split("\\s*\\|\\s*");
			String firstStr = null;
			String secondStr = null;
			if(strs.length == 2) {
				firstStr = strs[0];
				secondStr = strs[1];
			} else if(strs.length == 1) {
				firstStr = strs[0];
			}
			parameters.add(new Pair<String, String>(firstStr, secondStr));
			count++;
			str = settings.getString( String.format("%s_%s", key, count), "");
		}
		return parameters;
	}
	
	/**
	 * Deletes ad preview parameters
	 */
	public void clearAdPreviewParameters() {
		SharedPreferences settings = getAdPreviewSettings();
		SharedPreferences.Editor editor = settings.edit();

		int count = 0;
		String key = String.format("%s_%s", AD_PREVIEW_PARAMETERS_PREFIX, count);
		String str = settings.getString(key, "");
		// Removal stops at the first missing or empty index, matching how getPreviewParameters
		// reads.
		while(!TextUtils.isEmpty(str)) {
			editor.remove(key);
			count++;
			key = String.format("%s_%s", AD_PREVIEW_PARAMETERS_PREFIX, count);
			str = settings.getString(key, "");
		}
		editor.apply();
	}
	
	/**
	 * Saves current time in ms when ad preview was activated
	 */
	private void setAdPreviewActivationTimeout() {		
		SharedPreferences settings = getAdPreviewSettings();
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong(AD_PREVIEW_ACTIVATION_START_TIME_MS, System.currentTimeMillis());
		editor.apply();
	}

	/**
	 * Checks whether ad activation time passed
	 * If more than 10 minuets - return true.
	 *  
	 * @return boolean
	 */
	private boolean isAdPreviewActivationTimePassed() {
		SharedPreferences settings = getAdPreviewSettings();
		long activationTime = settings.getLong(AD_PREVIEW_ACTIVATION_START_TIME_MS, 0);
		// Preview times out once now minus 600,000 ms exceeds the start time. A start of 1,000,000
		// times out when now passes 1,600,000. An unset start of 0 always counts as timed out.
		return ((System.currentTimeMillis() - AD_PREVIEW_ACTIVATION_TIMEOUT) > activationTime);
	}
	
	/**
	 * Sets ad preview is activated
	 * @param activated
	 */
	public void setAdPreviewActivated(boolean activated)  {
		// Activating restarts the 10-minute window before the flag is written. Deactivating leaves
		// the start time as it is.
		if(activated) setAdPreviewActivationTimeout();
		SharedPreferences settings = getAdPreviewSettings();
		SharedPreferences.Editor editor = settings.edit();

		editor.putBoolean(AD_PREVIEW_ACTIVATED, activated);
		editor.apply();
	}

	/**
	 * Checks if ad preview is activated
	 */
	public boolean isAdPreviewActivated() {
		// Reading has a side effect: on timeout, both the activated and enabled flags are written
		// as false before the value is returned.
		handleAdPreviewActivated();
		return getAdPreviewSettings().getBoolean(AD_PREVIEW_ACTIVATED, false);
	}

	/**
	 * Checks if ad preview active mode timed out then deactivate ad preview.
	 */
	private void handleAdPreviewActivated() {
		if(isAdPreviewActivationTimePassed()) {
			setAdPreviewActivated(false);
			setAdPreviewEnabled(false);
		}
	}

	/**
	 * Sets ad preview is enabled
	 * @param enabled
	 */
	public void setAdPreviewEnabled(boolean enabled) {
		SharedPreferences settings = getAdPreviewSettings();
		SharedPreferences.Editor editor = settings.edit();

		editor.putBoolean(AD_PREVIEW_ENABLED, enabled);
		editor.apply();
	}

	/**
	 * Checks if ad preview is enabled
	 * If ad preview timed out i.e, was active for more then
	 * 10 minutes deactivate ad preview and return false;
	 * If not timed out return ad preview enabled status.
	 */
	public boolean isAdPreviewEnabled() {
		boolean activated = false;
		// The enabled flag is reported only inside the window. Outside it, this writes both flags
		// false and returns false.
		if(isAdPreviewActivationTimePassed()) {
			setAdPreviewActivated(false);
			setAdPreviewEnabled(false);
		} else {
			activated = getAdPreviewSettings().getBoolean(AD_PREVIEW_ENABLED, false);
		}
		return activated;
	}

	/**
	 * Sets show ad preview parameters on deep link
	 * @param show
	 */
	public void setShowAdPreviewParametersOnDeepLink(boolean show) {
		SharedPreferences settings = getAdPreviewSettings();
		SharedPreferences.Editor editor = settings.edit();

		editor.putBoolean(AD_PREVIEW_SHOW_PARAMETERS_ON_DEEP_LINK, show);
		editor.apply();
	}
	
	/**
	 * Checks if ad preview parameters should be shown
	 */
	public boolean isShowAdPreviewParametersOnDeepLink() {
		return getAdPreviewSettings().getBoolean(AD_PREVIEW_SHOW_PARAMETERS_ON_DEEP_LINK, false);
	}
	
	/**
	 * Sets show ad preview screenshot button
	 * @param show
	 */
	public void setShowAdPreviewScreenshotButton(boolean show) {
		SharedPreferences settings = getAdPreviewSettings();
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(AD_PREVIEW_SHOW_SCREENSHOT_BUTTON, show);
		editor.apply();
	}
	
	/**
	 * Checks if ad preview screenshot button should be shown
	 */
	public boolean isShowAdPreviewScreenshotButton() {
		return getAdPreviewSettings().getBoolean(AD_PREVIEW_SHOW_SCREENSHOT_BUTTON, false);
	}
	
	/**
	 * Sets x position of screenshot button.
	 * @param x
	 */
	public void setAdPreviewButtonPosX(float x) {
		SharedPreferences settings = getAdPreviewSettings();
		SharedPreferences.Editor editor = settings.edit();
		editor.putFloat(AD_PREVIEW_SHOW_SCREENSHOT_BUTTON_POS_X, x);
		editor.apply();
	}

	/**
	 * Sets y position of screenshot button.
	 * @param y
	 */
	public void setAdPreviewButtonPosY(float y) {
		SharedPreferences settings = getAdPreviewSettings();
		SharedPreferences.Editor editor = settings.edit();
		editor.putFloat(AD_PREVIEW_SHOW_SCREENSHOT_BUTTON_POS_Y, y);
		editor.apply();
	}

	/**
	 * Gets x position of screenshot button.
	 */
	public float getAdPreviewButtonPosX() {
		// The defaults are 20 for x and 50 for y until a position is saved.
		return getAdPreviewSettings().getFloat(AD_PREVIEW_SHOW_SCREENSHOT_BUTTON_POS_X, 20.f);
	}

	/**
	 * Gets y position of screenshot button.
	 */
	public float getAdPreviewButtonPosY() {
		return getAdPreviewSettings().getFloat(AD_PREVIEW_SHOW_SCREENSHOT_BUTTON_POS_Y, 50.f);
	}
	
	/**
	 * Reset all Ad Preview settings
	 */
	public void resetAdPreviewSettings() {
		getAdPreviewSettings().edit().clear().apply();
	}

	/**
	 * Returns shared preferences for QA Ad Preview settings
	 * @return
	 */
	public SharedPreferences getQAPreviewSettings() {
		return VerveApplication.getInstance().getSharedPreferences(QA_PREVIEW_PREFERENCES, Context.MODE_PRIVATE);
	}
	
	/**
	 * Sets qa preview activated
	 * @param activated
	 */
	public void setQAPreviewActivated(boolean activated) {
		SharedPreferences settings = getQAPreviewSettings();
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(QA_PREVIEW_ACTIVATED, activated);
		editor.apply();
	}

	public boolean isQAPreviewActivated() {
		return getQAPreviewSettings().getBoolean(QA_PREVIEW_ACTIVATED, false);
	}

	/**
	 * Checks whether an ad network mediation in chain is enabled
	 * @param adUnit
	 * @param size
	 * @param adNetwork
	 * @return boolean
	 */
	public boolean isQAPreviewAdNetworkEnabledInChain(String adUnit, String size, String adNetwork) {
		SharedPreferences settings = getQAPreviewSettings();
		// Every network counts as enabled in the chain until it is explicitly disabled.
		return settings.getBoolean(getQAMediationChainKey(adUnit, size, adNetwork), true);
	}

	/**
	 * Set a given ad unit and size mediation chain configuration 
	 * @param adUnit
	 * @param size
	 * @param adNetwork
	 * @param enabled
	 */
	public void setQAPreviewEnabledInChain(String adUnit, String size, String adNetwork, boolean enabled) {
		SharedPreferences settings = getQAPreviewSettings();
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(getQAMediationChainKey(adUnit, size, adNetwork), enabled);
		editor.apply();
	}
	
	/**
	 * Set a global mediation chain configuration
	 * @param adNetwork
	 * @param enabled
	 */
	public void setQAPreviewGlobalEnabledInChain(String adNetwork, boolean enabled) {
		SharedPreferences settings = getQAPreviewSettings();
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(getQAGlobalMediationChainKey(adNetwork), enabled);
		editor.apply();
	}

	/**
	 * Checks whether ad network is enabled in a global mediation chain  
	 * @param adNetwork
	 */
	public boolean isQAPreviewGlobalAdNetworkEnabledInChain(String adNetwork) {
		SharedPreferences settings = getQAPreviewSettings();
		// Global flags default to enabled in the same way.
		return settings.getBoolean(getQAGlobalMediationChainKey(adNetwork), true);
	}
	
	/**
	 * Deletes parameters for a given ad unit and size
	 * @param adUnit
	 * @param size
	 */
	private void clearQAPreviewParameters(String adUnit, String size) {
		SharedPreferences settings = getQAPreviewSettings();
		SharedPreferences.Editor editor = settings.edit();
		
		int count = 0;
		String key = String.format("%s_%s", getQAParametersKey(adUnit, size), count);
		String str = settings.getString(key, "");
		while(!TextUtils.isEmpty(str)) {
			editor.remove(key);
			count++;
			key = String.format("%s_%s", getQAParametersKey(adUnit, size ), count);
			str = settings.getString(key, "");
		}
		editor.apply();
	}

	/**
	 * Stores parameters for a given qa preview parameter set
	 * @param context
	 * @param parameters
	 */
	public void storeQAPreviewParameters(ArrayList<Pair<String,String>> parameters, Context context) {
		String adUnit = VerveUtils.getQAPreviewParameterValue(parameters,  context.getString(R.string.qa_preview_adunit));
		String size   = VerveUtils.getQAPreviewParameterValue(parameters, context.getString(R.string.qa_preview_size));
		// This throws before anything is cleared or written when the adunit parameter is missing.
		// An empty size is replaced by the device default for the unit.
		if(TextUtils.isEmpty(adUnit)) throw new IllegalArgumentException("adunit parameter is missing");
		if(TextUtils.isEmpty(size)) size = getAdUnitSizeIfEmpty(adUnit);
		
		// Old entries are cleared for the same reason as ad preview parameters: stale higher
		// indices would otherwise be read back.
		clearQAPreviewParameters(adUnit, size);
		if(parameters.size() > 0) {
			SharedPreferences settings = getQAPreviewSettings();
			SharedPreferences.Editor editor = settings.edit();

			int count = 0;
			for(Pair<String, String> pair: parameters) {
				// For adUnit "banner" and size "S", the first key is
				// "qa_preview_parameters_banner_S_0".
				String key = String.format("%s_%s", getQAParametersKey(adUnit, size), count);
				editor.putString(key, String.format("%s|%s", pair.first, pair.second));
				count++;
			}
			editor.apply();
		}
	}

	/**
	 * Returns ad unit size string if size argument is empty
	 * @param adUnit
	 * @return Strng
	 */
	private String getAdUnitSizeIfEmpty(String adUnit) {
		String result;
		// "banner" in any letter case picks a banner size, and any other unit picks the fullscreen
		// size. Tablets and phones get different values. adUnit must be non-null.
		boolean isBanner = adUnit.equalsIgnoreCase("banner");
		
		if(VerveUtils.isTablet()) result = isBanner ? AdSize.TABLET_BANNER.getAdRequestValue() : FullscreenAdSize.TABLET.getAdRequestValue();
		else result = isBanner ? AdSize.BANNER.getAdRequestValue() : FullscreenAdSize.PHONE.getAdRequestValue();
		return result;
	}

	/**
	 * Returns parameters for a given ad unit and a given size
	 * @param adUnit
	 * @param size
	 * @return ArrayList<Pair<String,String>>
	 */
	public ArrayList<Pair<String,String>> getAQPreviewParameters(String adUnit, String size) {
		SharedPreferences settings = getQAPreviewSettings();
		return getPreviewParameters(settings, getQAParametersKey(adUnit, size));
	}

	/**
	 * Returns parameters for a given ad unit and a given size needed for request
	 * @param adUnit
	 * @param size
	 * @return ArrayList<Pair<String,String>>
	 */
	public ArrayList<Pair<String,String>> getAQPreviewParametersForRequest(String adUnit, String size) {
		SharedPreferences settings = getQAPreviewSettings();
		ArrayList<Pair<String,String>> parameters = getPreviewParameters(settings, getQAParametersKey(adUnit, size));
		
		// leave out parameters whose value is the ad unit or the size
		ArrayList<Pair<String,String>> min = new ArrayList<Pair<String,String>>();
		// Matching pairs are collected first and removed afterwards, because removing inside the
		// for-each would throw ConcurrentModificationException. adUnit and size must be non-null.
		for(Pair<String,String> pair: parameters) {
			if(adUnit.equals(pair.second) || size.equals(pair.second)) min.add(pair);
		}
		
		for(Pair<String,String> pair: min) {
			// Pair.equals compares both fields. Each collected duplicate removes one equal entry,
			// so all matching pairs go.
			parameters.remove(pair);
		}
		
		return parameters;
	}
	
	/**
	 * Resets qa preview settings
	 */
	public void resetQAPreviewSettings() {
		getQAPreviewSettings().edit().clear().apply();
	}
	
	/**
	 * Stores size for a given ad unit size
	 * @param parameters
	 */
	public void storeQAPreviewSize(ArrayList<Pair<String,String>> parameters, Context context) {
		String size = VerveUtils.getQAPreviewParameterValue(parameters, context.getString(R.string.qa_preview_size));
		String adUnit = VerveUtils.getQAPreviewParameterValue(parameters, context.getString(R.string.qa_preview_adunit));

		// adUnit must be non-null when size is empty, because the default size is derived from it.
		if(TextUtils.isEmpty(size)) size = getAdUnitSizeIfEmpty(adUnit);
		
		SharedPreferences settings = getQAPreviewSettings();
		SharedPreferences.Editor editor = settings.edit();
		
		int sizesCount = settings.getInt(getQAPreviewSizesCountKey(adUnit), 0);
		// A size already stored is not appended again, but it is enabled either way. With 2 sizes
		// stored, a new one lands in slot 2 and the count becomes 3.
		if(!isQAPreviewSizeAlreadyStored(adUnit, size)) {
			editor.putString(getQAPreviewSizesKey(adUnit, sizesCount), size);
			editor.putInt(getQAPreviewSizesCountKey(adUnit), ++sizesCount);
		}
		editor.apply();
		
		setQAPreviewAdUnitSizeEnabled(adUnit, size, true);
	}
	
	/**
	 * Sets ad unit size to be visible in Preview and enabled
	 * @param adUnit
	 * @param size
	 * @param enable
	 */
	public void setQAPreviewAdUnitSizeEnabled(String adUnit, String size, boolean enable) {
		SharedPreferences settings = getQAPreviewSettings();
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(getQAAdUnitSizeEnabledKey(adUnit,size), enable);
		editor.apply();
	}
	
	/**
	 * Returns boolean indicating is ad unit size enabled
	 * @param adUnit
	 * @param size
	 * @return boolean
	 */
	public boolean isQAPreviewAdUnitSizeEnabled(String adUnit, String size) {
		SharedPreferences settings = getQAPreviewSettings();
		// A size reads as disabled until storeQAPreviewSize or setQAPreviewAdUnitSizeEnabled sets
		// it.
		return settings.getBoolean(getQAAdUnitSizeEnabledKey(adUnit,size), false);
	}
	
	/**
	 * Returns list of sizes for a given adunit
	 * @param adUnit
	 * @return ArrayList<String>
	 */
	public ArrayList<String> getAdunitSizes(String adUnit) {
		SharedPreferences settings = getQAPreviewSettings();
		int sizesCount = settings.getInt(getQAPreviewSizesCountKey(adUnit), 0);
		ArrayList<String> sizes = new ArrayList<String>();
		String size = null;
		
		for(int i=0; i< sizesCount; i++) {
			// A slot missing below the count adds null to the list.
			size = settings.getString(getQAPreviewSizesKey(adUnit, i), null);
			sizes.add(size);
		}
		return sizes;
	}
	
	/**
	 * Removes a given size and corresponding settings 
	 * @param adUnit
	 * @param size
	 */
	public void removeQAAdUnitSize(String adUnit, String size) {
		SharedPreferences settings = getQAPreviewSettings();
		SharedPreferences.Editor editor = settings.edit();

		int sizesCount = settings.getInt(getQAPreviewSizesCountKey(adUnit), 0);
		String tmpSize = null;
		String key = null;
		ArrayList<String> sizes = new ArrayList<String>();
		
		for(int i=0; i< sizesCount; i++) {
			key = getQAPreviewSizesKey(adUnit, i);
			tmpSize = settings.getString(key, null);
			if(!TextUtils.isEmpty(tmpSize)) {
				if(!tmpSize.equals(size)) sizes.add(tmpSize);
				editor.remove(key);
				
				// remove parameters set for this adunit size
				clearQAPreviewParameters(adUnit, size);
			}
		}
		
		// Worked example: slots [A, B, C] with B removed. All three slots are queued for removal,
		// then A and C are put at slots 0 and 1 and the count becomes 2. A put after a remove of
		// the same key in one editor wins, so only slot 2 ends up gone.
		int newSize = sizes.size();
		if(newSize != sizesCount) {
			editor.putInt(getQAPreviewSizesCountKey(adUnit), newSize);
			for(int i=0; i< newSize; i++) {
				editor.putString(getQAPreviewSizesKey(adUnit, i), sizes.get(i));
			}
		}
		editor.apply();
		
		// re-enable all networks in the chain for this size
		setQAPreviewEnabledInChain(adUnit, size, "verve", true);
		setQAPreviewEnabledInChain(adUnit, size, "adx", true);
		setQAPreviewEnabledInChain(adUnit, size, "dfp", true);
	}

	/**
	 * Checks whether size is already stored
	 * @param adUnit
	 * @param size
	 * @return
	 */
	private boolean isQAPreviewSizeAlreadyStored(String adUnit, String size) {
		boolean result = false;
		SharedPreferences settings = getQAPreviewSettings();
		
		int sizesCount = settings.getInt(getQAPreviewSizesCountKey(adUnit), 0);
		String tmpSize = null;
		for(int i=0; i< sizesCount; i++) {
			tmpSize = settings.getString(getQAPreviewSizesKey(adUnit, i), null);
			if(tmpSize != null && size.equals(tmpSize)) {
				result = true;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Sets whether show qa preview menu on deeplink
	 * @param show
	 */
	public void setShowQAPreviewOnDeepLink(boolean show) {
		SharedPreferences settings = getQAPreviewSettings();
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(QA_PREVIEW_SHOW_ON_DEEP_LINK, show);
		editor.apply();
	}
	
	/**
	 * Checks whether qa preview menu should be shown on deeplink
	 * @return boolean
	 */
	public boolean isShowQAPreviewOnDeepLink() {
		return getQAPreviewSettings().getBoolean(QA_PREVIEW_SHOW_ON_DEEP_LINK, false);
	}
	
	/**
	 * Returns key string for 'sizes' for a given position
	 * @param adUnit
	 * @param posNum
	 * @return String
	 */
	private String getQAPreviewSizesKey(String adUnit, int posNum){
		// The index comes before the unit, as in "qa_preview_sizes_0_banner".
		return String.format("%s%d_%s", QA_PREVIEW_SIZES, posNum, adUnit);
	}
	
	/**
	 * Returns key string for 'sizes count' for a given adunit
	 * @param adUnit
	 * @return String
	 */
	private String getQAPreviewSizesCountKey(String adUnit) {
		// For example, "qa_preview_sizes_count_banner".
		return QA_PREVIEW_SIZES_COUNT + adUnit;
	}
	
	/**
	 * Returns key string for parameters for a given adunit and a given size
	 * @param adUnit
	 * @param size
	 * @return String
	 */
	private String getQAParametersKey(String adUnit, String size) {
		return String.format("%s%s_%s", QA_PREVIEW_PARAMETERS_PREFIX, adUnit, size);
	}
	
	/**
	 * Returns string key for enabling/disabling an ad unit size
	 * @param adUnit
	 * @param size
	 * @return String
	 */
	private String getQAAdUnitSizeEnabledKey(String adUnit, String size) { 
		// These keys have no prefix, as in "banner_S_enabled".
		return String.format("%s_%s_enabled", adUnit, size);
	}
	
	/**
	 * Returnes enable/disable key for a given ad unit, size and ad network
	 * @param adUnit
	 * @param size
	 * @param adNetwork
	 * @return
	 */
	private String getQAMediationChainKey(String adUnit, String size, String adNetwork) {
		String key = "";
		// dfp gives "banner_S_adunit_dfp_in_chain_enabled". Any unknown network leaves the suffix
		// empty, so all unknown networks share "banner_S_".
		if("dfp".equals(adNetwork)) {
			key = QA_ADUNIT_DFP_IN_CHAIN_ENABLED;
		} else if("adx".equals(adNetwork)) {
			key = QA_ADUNIT_ADX_IN_CHAIN_ENABLED;
		} else if("verve".equals(adNetwork)) {
			key = QA_ADUNIT_VERVE_IN_CHAIN_ENABLED;
		}
		
		return String.format("%s_%s_%s", adUnit, size, key);
	}
	/**
	 * Returnes global enable/disable key for a given ad network
	 * @param adNetwork
	 * @return
	 */
	private String getQAGlobalMediationChainKey(String adNetwork) {
		String key = "";
		if("dfp".equals(adNetwork)) {
			key = QA_ADUNIT_DFP_IN_CHAIN_ENABLED;
		} else if("adx".equals(adNetwork)) {
			key = QA_ADUNIT_ADX_IN_CHAIN_ENABLED;
		} else if("verve".equals(adNetwork)) {
			key = QA_ADUNIT_VERVE_IN_CHAIN_ENABLED;
		}
		
		// adx gives "adunit_adx_in_chain_enabled_global". Unknown networks all map to "_global".
		return String.format("%s_%s", key, "global");
	}
	
	/**
	 * Sets whether CSS Diagnostics screen should be shown on deep link
	 * @param show
	 */
	public void setShowCSSDiagnosticsOnDeepLink(boolean show) {
		SharedPreferences settings = getQAPreviewSettings();
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(CSS_DIAGNOSTICS_SHOW_ON_DEEP_LINK, show);
		editor.apply();
	}
	
	/**
	 * Returns whether CSS Diagnostics screen should be shows
	 * @return boolean
	 */
	public boolean isCSSDiagnosticsOnDeepLink() {
		return getQAPreviewSettings().getBoolean(CSS_DIAGNOSTICS_SHOW_ON_DEEP_LINK, false);
	}

	/**
	 * Saved CSS url from deep link or admin settings
	 * @param url
	 */
	public void setCSSDiagnosticsUrl(String url) {
		SharedPreferences settings = getQAPreviewSettings();
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(CSS_DIAGNOSTICS_URL, url);
		editor.apply();
	}
	
	/**
	 * Returns stored CSS url from deep link or admin settings
	 * @return String
	 */
	public String getCSSDiagnosticsUrl() {
		return getQAPreviewSettings().getString(CSS_DIAGNOSTICS_URL, "");
	}
	
	/**
	 * Saves refresh time in sec as string
	 * @param refreshTime
	 */
	public void setCSSDiagnosRefreshTime(String refreshTime) {
		SharedPreferences settings = getQAPreviewSettings();
		SharedPreferences.Editor editor = settings.edit();
		int refreshVal = 60;
		// Non-numeric or null text keeps 60, because Integer.parseInt(null) also throws
		// NumberFormatException. "30" stores 30 and "abc" stores 60.
		try {
			refreshVal = Integer.parseInt(refreshTime);
		} catch (NumberFormatException nfe) {
			Logger.logWarning("setCSSDiagnosRefreshTime: " + nfe.getMessage());
		}
		
		editor.putInt(CSS_DIAGNOSTICS_REFRESH_TIME, refreshVal);
		editor.apply();
	}
	
	/**
	 * Returns refresh time in sec as int
	 * @return int
	 */
	public int getCSSDiagnosticsRefreshTime() {
		return getQAPreviewSettings().getInt(CSS_DIAGNOSTICS_REFRESH_TIME, 60);
	}
	
	/**
	 * Saves whether url form deep link should be applied
	 * @param activate
	 */
	public void setRemoteCssActivated(boolean activate) {
		SharedPreferences settings = getQAPreviewSettings();
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(CSS_DIAGNOSTICS_ACTIVATED, activate);
		editor.apply();
	}
	
	/**
	 * Returns whether url form deep link should be applied
	 * @return boolean
	 */
	public boolean isRemoteCssActivated() {
		return getQAPreviewSettings().getBoolean(CSS_DIAGNOSTICS_ACTIVATED, false);
	}
	
	/**
	 * Saves auto refresh option
	 * @param enabled
	 */
	public void setCSSAutoRefreshEnabled(boolean enabled) {
		SharedPreferences settings = getQAPreviewSettings();
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(CSS_AUTO_REFRESH_ENABLED, enabled);
		editor.apply();
	}
	
	/**
	 * Returns auto refresh option
	 * @return boolean
	 */
	public boolean isCSSAutoRefreshEnabled() {
		return getQAPreviewSettings().getBoolean(CSS_AUTO_REFRESH_ENABLED, false);
	}

	/**
	 * Saves auto restart option
	 * @param enabled
	 */
	public void setCSSAutoRefreshRestart(boolean enabled) {
		SharedPreferences settings = getQAPreviewSettings();
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(CSS_AUTO_REFRESH_RESTART, enabled);
		editor.apply();
	}

	/**
	 * Returns auto restart option
	 * @return boolean
	 */
	public boolean isCSSAutoRefreshRestart() {
		return getQAPreviewSettings().getBoolean(CSS_AUTO_REFRESH_RESTART, false);
	}
}
