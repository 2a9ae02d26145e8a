/*
 * Builds and runs the app's settings screen. On every resume it clears one container and inflates
 * rows from the current settings: font size, publisher rows, a card for each configured weather
 * provider, push alert switches, paywall logout, app items, privacy links, reset and, for admins,
 * diagnostics. Each clickable row or button carries a SettingsType tag, and the single onClick
 * switches on it to flip a stored value and repaint the button, or to open an activity, dialog
 * fragment or service. Dialog fragments call back into the public on... methods, which store the
 * choice and refresh the matching row found by its tag. The caller learns about changes through
 * setResult: CODE_UPDATE_PUSH_NOTIFICATIONS after push changes, CODE_RESTART_APP after an edition
 * change or reset.
 */
package com.garrotor.droid.journalcourier.v2;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.ParseInstallation;
import com.garrotor.advert.adattribution.AdvAttributionSettings;
import com.garrotor.advert.adattribution.VerveSupportService;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.capi.Locale;
import com.garrotor.capi.LocaleListener;
import com.garrotor.capi.PartnerModules;
import com.garrotor.capi.VerveError;
import com.garrotor.droid.journalcourier.Publisher;
import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.common.EventLogger;
import com.garrotor.droid.journalcourier.common.Logger;
import com.garrotor.droid.journalcourier.managers.SettingsManager;
import com.garrotor.droid.journalcourier.managers.ShareManager;
import com.garrotor.droid.journalcourier.pushnotifications.VervePushUtils;
import com.garrotor.droid.journalcourier.v2.accuweather.AccuWeatherData;
import com.garrotor.droid.journalcourier.v2.accuweather.AccuWeatherLocationActivity;
import com.garrotor.droid.journalcourier.v2.adpreview.AdPreviewParametersActivity;
import com.garrotor.droid.journalcourier.v2.adpreview.AdPreviewScreenShotsActivity;
import com.garrotor.droid.journalcourier.v2.diagnostics.EventLoggerActivity;
import com.garrotor.droid.journalcourier.v2.flexibleui.diagnostics.CSSDiagnosticsActivity;
import com.garrotor.droid.journalcourier.v2.fragments.SettingsAdminAdLocationDialogFragment;
import com.garrotor.droid.journalcourier.v2.fragments.SettingsAppResetDialogFragment;
import com.garrotor.droid.journalcourier.v2.fragments.SettingsCategoryLayoutDialogFragment;
import com.garrotor.droid.journalcourier.v2.fragments.SettingsEditionDialogFragment;
import com.garrotor.droid.journalcourier.v2.fragments.SettingsFontSizeDialogFragment;
import com.garrotor.droid.journalcourier.v2.paywall.PaywallHandler;
import com.garrotor.droid.journalcourier.v2.paywall.PaywallLogoutListener;
import com.garrotor.droid.journalcourier.v2.paywall.PaywallUtils;
import com.garrotor.droid.journalcourier.v2.paywall.townnews.TownNewsPaywallHandler;
import com.garrotor.droid.journalcourier.v2.qapreview.QAPreviewActivity;
import com.garrotor.droid.journalcourier.v2.wdt.WDTLocationTypeHandler;
import com.garrotor.droid.journalcourier.v2.wdt.activities.WDTForecastLocationActivity;
import com.garrotor.droid.journalcourier.v2.wdt.model.WDTLocation;
import com.garrotor.droid.journalcourier.v2.weather.WeatherDataListener;
import com.garrotor.droid.journalcourier.v2.wsiweather.WsiForecastCity;
import com.garrotor.droid.journalcourier.v2.wsiweather.WsiForecastLocationActivity;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

public class SettingsActivity extends VerveFragmentActivity implements View.OnClickListener {
	/**
	 * Passed to setResult whenever the master alerts switch or a single push tag switch is
	 * toggled, so the caller sees it as this activity's result code.
	 */
	public static final int CODE_UPDATE_PUSH_NOTIFICATIONS = 16666;

	/**
	 * Prefixed with this class's fully qualified name, which keeps the action string distinct from
	 * actions defined elsewhere.
	 */
	public static final String ACTION_REFRESH_UA_APID_VALUE = SettingsActivity.class.getName() + ".REFRESH_UA_APID_VALUE";

	/**
	 * Request code for the AccuWeather location picker; onVActivityResult matches on it when the
	 * picker returns.
	 */
	public static final int CODE_CHANGE_ACCUWEATHER_LOCATION = 1325;
	/**
	 * Result code that, passed to updateWeatherData, reloads AccuWeather data; any other result
	 * code only opens and closes the progress dialog.
	 */
	public static final int CODE_UPDATE_ACCUWEATHER_DATA = 1326;

	/**
	 * Request code for the WSI location picker, routed through onVActivityResult to
	 * updateWeatherData.
	 */
	public static final int CODE_CHANGE_WSI_WEATHER_LOCATION = 1327;
	/**
	 * Result code that makes updateWeatherData force a WSI weather reload.
	 */
	public static final int CODE_UPDATE_WSI_WEATHER_DATA = 1328;

	/**
	 * Request code for the WDT location picker, routed through onVActivityResult to
	 * updateWeatherData.
	 */
	public static final int CODE_CHANGE_WDT_WEATHER_LOCATION = 1329;
	/**
	 * Result code that makes updateWeatherData force a WDT weather reload.
	 */
	public static final int CODE_UPDATE_WDT_WEATHER_DATA = 1330;

	/**
	 * Set as the result just before finish() after an edition is chosen or the app is reset.
	 */
	public static final int CODE_RESTART_APP = 1400;

	/**
	 * Position of the current locale in the last list from getLocales, or -1 when no locale in
	 * that list has the same name.
	 */
	private int currentLocaleIndex;
	/**
	 * Always set to the same value as currentLocaleIndex before both are passed to the edition
	 * dialog.
	 */
	private int selectedLocaleIndex;
	private EventLogger eventLogger;
	/**
	 * The one logout confirmation on screen, if any; each of its buttons and its cancel listener
	 * dismisses it and sets it back to null.
	 */
	private AlertDialog logoutDialog;
	/**
	 * Only unregistered in onVPause, and only while non-null and the UA push config is valid; it
	 * is set to null afterwards so it is never unregistered twice.
	 */
	private BroadcastReceiver refreshUaApidValueReceiver;
	/**
	 * Display name to URL, in insertion order so the rows appear in config order; onClick looks a
	 * URL up by the row's label text, so labels and keys must match exactly.
	 */
	private LinkedHashMap<String, String> privacyPolicyMap;
	private LinearLayout settingsContainer;
	/**
	 * Its location type, compared case-insensitively with "lock", both changes the WDT location
	 * row text and blocks opening the WDT picker.
	 */
	private WDTLocationTypeHandler locationTypeHandler;
	/**
	 * Reset to null on every resume and set again only when the admin card shows the Parse
	 * installation id.
	 */
	private View ua_apid_row;

	/**
	 * Time in milliseconds of the last click onClick accepted; ignored clicks do not move it.
	 */
	private long lastOnClickEvent = 0;
	/**
	 * False after onVResume and true after onVPause; checked before dialog fragments are shown,
	 * including the edition list that arrives asynchronously.
	 */
	private boolean isPaused = false;

	/**
	 * Tag, vibrate and sound rows whose disableView overlays follow the master alerts switch;
	 * cleared and refilled on each resume so it only holds rows currently on screen.
	 */
	private ArrayList<View> pushNotificationTagViews = new ArrayList<>();
	/**
	 * Closes the progress dialog opened by updateWeatherData whether the load succeeds or fails; a
	 * failure is not reported to the user.
	 */
	private final WeatherDataListener weatherDataListener = new WeatherDataListener() {
		@Override
		public void onWeatherDataReady() {
			VerveUtils.closeProgressDialog();
		}

		@Override
		public void onWeatherDataFailed(Exception e) {
			VerveUtils.closeProgressDialog();
		}
	};

	/**
	 * Plain explicit intent with no extras; the screen reads everything it needs from shared
	 * settings.
	 */
	public static Intent createIntent(Context context) {
		return new Intent(context, SettingsActivity.class);
	}

	@Override
	protected void onVCreate(Bundle savedInstanceState) {
		super.onVCreate(savedInstanceState);

		setContentView(R.layout.settings_activity);

		eventLogger = VerveApplication.getInstance().getEventLogger();
		locationTypeHandler = new WDTLocationTypeHandler();
		settingsContainer = (LinearLayout) findViewById(R.id.settingsContainer);

		TextView textViewTitle = (TextView) findViewById(R.id.text_title);
		textViewTitle.setText(R.string.settings);

		Button buttonBack = (Button) findViewById(R.id.button_close);
		buttonBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Shows or hides the blocking overlay on every row in pushNotificationTagViews at once.
	 */
	private void handleAlertsGroupEnable(final boolean enabled) {
		for (View view : pushNotificationTagViews) {
			handleViewEnable(view.findViewById(R.id.disableView), enabled);
		}
	}

	/**
	 * When enabled the overlay is hidden; when disabled it is visible and its touch listener
	 * returns true, consuming touches so the row underneath gets no clicks. The listener is
	 * replaced on each call, and a null view is ignored.
	 */
	private void handleViewEnable(View view, final boolean enabled) {

		if (view != null) {
			view.setVisibility(enabled ? View.GONE : View.VISIBLE);
			view.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return !enabled;
				}
			});
		}
	}

	@Override
	protected void onVResume(boolean resumedAfterFullscreenAd) {
		super.onVResume(resumedAfterFullscreenAd);

		// Cleared here so dialog fragments and the edition list can be shown again after a pause.
		isPaused = false;
		LayoutInflater inflater = getLayoutInflater();
		// Every resume starts from an empty container; without this the rows of the previous pass
		// would be duplicated.
		settingsContainer.removeAllViews();
		ua_apid_row = null;
		//------ Card General ------
		View fontSizeItem = inflater.inflate(R.layout.settings_item_with_arrow, null);
		// Right-hand text shows the name of the stored font size; onSettingsFontSizeSelected
		// refreshes it later by finding this row through its tag.
		setFontSizeTitle(fontSizeItem);
		fontSizeItem.setOnClickListener(this);
		fontSizeItem.setTag(SettingsType.SETTINGS_FONT_SIZE);
		settingsContainer.addView(fontSizeItem);

		// Publisher Specific Settings
		Publisher publisher = VerveApplication.getInstance().getConfiguration().getPublisher();
		// Publisher-specific rows go directly under the font size row, in the order the publisher
		// returns them.
		List<View> additionalViews = publisher.getPublisherSpecificSettings(this);
		for (View item : additionalViews) {
			settingsContainer.addView(item);
		}
		//------ End Card General ------

		//------ Card Accuweather ------
		if (VerveApplication.getInstance().getCAPI().getAccuWeatherBlock() != null) {
			//accuweather title
			View sectionItem = inflater.inflate(R.layout.settings_item_section, null);
			((TextView) sectionItem.findViewById(R.id.textSection)).setText(R.string.accu_weather);
			// The AccuWeather card is only built when the API exposes an AccuWeather block.
			settingsContainer.addView(sectionItem);
			//weather units
			View unitsItem = inflater.inflate(R.layout.settings_item_with_button, null);
			((TextView) unitsItem.findViewById(R.id.textLeft)).setText(R.string.settings_weather_units);
			// The switch itself, not the row, gets the listener and tag, so onClick receives the
			// button and can repaint it directly.
			View unitsButton = unitsItem.findViewById(R.id.buttonOnOff);
			setWeatherUnitsButton(unitsButton, SettingsType.SETTINGS_ACCUWEATHER_UNITS);
			unitsButton.setOnClickListener(this);
			unitsButton.setTag(SettingsType.SETTINGS_ACCUWEATHER_UNITS);
			settingsContainer.addView(unitsItem);

			//weather location
			View locationItem = inflater.inflate(R.layout.settings_item_with_arrow, null);
			locationItem.setOnClickListener(this);
			locationItem.setTag(SettingsType.SETTINGS_ACCUWEATHER_LOCATION);
			settingsContainer.addView(locationItem);

			// Text may come from cached AccuWeather data or, when none gives a name, from the
			// geocoding fallback in getBackupWeatherLocationText.
			setWeatherLocationTitle(locationItem, SettingsType.SETTINGS_ACCUWEATHER_LOCATION);
		}
		//------ End Card Accuweather ------

		//------ Card WSI ------
		if (VerveApplication.getInstance().getCAPI().getWsiForecastBlock() != null || VerveApplication.getInstance().getCAPI().getWsiRadarBlock() != null) {
			//wsi title
			View sectionItem = inflater.inflate(R.layout.settings_item_section, null);
			((TextView) sectionItem.findViewById(R.id.textSection)).setText(R.string.wsi_weather);
			// The WSI card appears if either a forecast or a radar block exists; its units row is
			// always added with it.
			settingsContainer.addView(sectionItem);
			//weather units
			View unitsItem = inflater.inflate(R.layout.settings_item_with_button, null);
			((TextView) unitsItem.findViewById(R.id.textLeft)).setText(R.string.settings_weather_units);
			View unitsButton = unitsItem.findViewById(R.id.buttonOnOff);
			setWeatherUnitsButton(unitsButton, SettingsType.SETTINGS_WSI_WEATHER_UNITS);
			unitsButton.setOnClickListener(this);
			unitsButton.setTag(SettingsType.SETTINGS_WSI_WEATHER_UNITS);
			settingsContainer.addView(unitsItem);

			// The location row needs a forecast block, so a radar-only setup shows units but no
			// location row.
			if (VerveApplication.getInstance().getCAPI().getWsiForecastBlock() != null) {
				//forecast city
				View locationItem = inflater.inflate(R.layout.settings_item_with_arrow, null);
				setWeatherLocationTitle(locationItem, SettingsType.SETTINGS_WSI_WEATHER_LOCATION);
				locationItem.setOnClickListener(this);
				locationItem.setTag(SettingsType.SETTINGS_WSI_WEATHER_LOCATION);
				settingsContainer.addView(locationItem);
			}
		}
		//------ End Card WSI ------

		//------ Card WDT ------
		if (VerveApplication.getInstance().getCAPI().getWDTForecastBlock() != null && !TextUtils.isEmpty(VerveUtils.getWDTEndpoint(this))) {
			View sectionItem = inflater.inflate(R.layout.settings_item_section, null);
			((TextView) sectionItem.findViewById(R.id.textSection)).setText(R.string.wdt_weather);
			settingsContainer.addView(sectionItem);
			//weather units
			View unitsItem = inflater.inflate(R.layout.settings_item_with_button, null);
			((TextView) unitsItem.findViewById(R.id.textLeft)).setText(R.string.settings_weather_units);
			View unitsButton = unitsItem.findViewById(R.id.buttonOnOff);
			setWeatherUnitsButton(unitsButton, SettingsType.SETTINGS_WDT_WEATHER_UNITS);
			unitsButton.setOnClickListener(this);
			unitsButton.setTag(SettingsType.SETTINGS_WDT_WEATHER_UNITS);
			settingsContainer.addView(unitsItem);

			if (VerveApplication.getInstance().getCAPI().getWDTForecastBlock() != null) {
				View locationItem = inflater.inflate(R.layout.settings_item_with_arrow, null);
				setWeatherLocationTitle(locationItem, SettingsType.SETTINGS_WDT_WEATHER_LOCATION);
				locationItem.setOnClickListener(this);
				locationItem.setTag(SettingsType.SETTINGS_WDT_WEATHER_LOCATION);
				settingsContainer.addView(locationItem);
			}
		}
		//------ End Card WDT ------

		//------ Card Alerts ------
		final SettingsManager settings = SettingsManager.getInstance();
		// The alerts card and all its rows exist only when push is configured.
		if (VervePushUtils.isPushConfigured()) {
			//alerts title
			View itemAlerts = inflater.inflate(R.layout.settings_item_section_with_button, null);
			((TextView) itemAlerts.findViewById(R.id.textSection)).setText(R.string.alerts);
			// Master switch; its own anonymous listener is used instead of the shared onClick, so
			// it needs no tag.
			final View buttonOnOffAlerts = itemAlerts.findViewById(R.id.buttonOnOff);
			setOnOffButton(buttonOnOffAlerts, settings.isPushEnabled());
			buttonOnOffAlerts.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reads the stored value at click time instead of a captured one, so repeated
					// clicks keep alternating correctly.
					boolean pushEnabled = !settings.isPushEnabled();
					SettingsManager.getInstance().setPushEnabled(pushEnabled);
					// Tells the caller push settings changed, even though this screen does not
					// re-register push itself.
					setResult(CODE_UPDATE_PUSH_NOTIFICATIONS);
					// Enables or disables the tag, vibrate and sound rows together with the master
					// value.
					handleAlertsGroupEnable(pushEnabled);
					setOnOffButton(v, pushEnabled);
				}
			});
			settingsContainer.addView(itemAlerts);

			// additional feeds
			pushNotificationTagViews.clear();
			String[] pushTags = settings.getPushTags();
			// A null or empty tag list simply adds no tag rows.
			if (pushTags != null && pushTags.length > 0) {
				for (final String tag : pushTags) {

					// Tags without a display name get no row.
					if (!TextUtils.isEmpty(settings.getPushTagsName(tag))) {
						View itemAlertTag = inflater.inflate(R.layout.settings_item_with_button, null);
						((TextView) itemAlertTag.findViewById(R.id.textLeft)).setText(settings.getPushTagsName(tag));
						final View buttonOnOffPT = itemAlertTag.findViewById(R.id.buttonOnOff);
						setOnOffButton(buttonOnOffPT, settings.isPushNotificationTagEnabled(tag));
						buttonOnOffPT.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Flips the stored tag value and repaints from a fresh read, so
								// the button always shows what was actually stored.
								boolean tagValue = settings.isPushNotificationTagEnabled(tag);
								settings.setPushNotificationTag(tag, !tagValue);
								setResult(CODE_UPDATE_PUSH_NOTIFICATIONS);
								setOnOffButton(v, settings.isPushNotificationTagEnabled(tag));
							}
						});
						settingsContainer.addView(itemAlertTag);
						pushNotificationTagViews.add(itemAlertTag);
					}
				}
			}


			//vibrate button
			View itemVibrate = inflater.inflate(R.layout.settings_item_with_button, null);
			((TextView) itemVibrate.findViewById(R.id.textLeft)).setText(R.string.vibrate);
			View vibrateButton = itemVibrate.findViewById(R.id.buttonOnOff);
			setOnOffButton(vibrateButton, VervePushUtils.isVibrationEnabled());
			vibrateButton.setOnClickListener(this);
			vibrateButton.setTag(SettingsType.SETTINGS_ALERTS_VIBRATE);
			settingsContainer.addView(itemVibrate);
			// Added to the group so the vibrate row is disabled along with the tag rows when push
			// is off.
			pushNotificationTagViews.add(itemVibrate);

			//sound button
			View itemSound = inflater.inflate(R.layout.settings_item_with_button, null);
			((TextView) itemSound.findViewById(R.id.textLeft)).setText(R.string.sound);
			View soundButton = itemSound.findViewById(R.id.buttonOnOff);
			setOnOffButton(soundButton, VervePushUtils.isSoundEnabled());
			soundButton.setOnClickListener(this);
			soundButton.setTag(SettingsType.SETTINGS_ALERTS_SOUND);
			settingsContainer.addView(itemSound);
			// The sound row joins the same group as vibrate for the same reason.
			pushNotificationTagViews.add(itemSound);

			// Applied only after every group row exists; with push off, each tag, vibrate and
			// sound row gets a visible, touch-blocking overlay.
			handleAlertsGroupEnable(settings.isPushEnabled());
		}
		//------ End Card Alerts ------

		//------ Card Paywall ------
		if (PaywallUtils.isPaywallConfigured()) {
			PaywallHandler paywallHandler = PaywallUtils.createPaywallHandler();
			if (paywallHandler.isLogoutEnabled()) {
				// The handler is initialised with this activity before getUserId is read below.
				paywallHandler.init(this);

				View subscriptionsItem = inflater.inflate(R.layout.settings_item_section, null);
				((TextView) subscriptionsItem.findViewById(R.id.textSection)).setText(R.string.paywall_subscriptions);
				settingsContainer.addView(subscriptionsItem);

				// Create item containing paywall logout button and view for disabling it when user is not logged in.
				View loggingInfo = inflater.inflate(R.layout.settings_item_disableable, null);
				loggingInfo.setTag(SettingsType.SETTINGS_APP_SUBSCRIPTIONS);
				// Example: an empty user id shows the "not logged in" text, gets no click listener
				// and is covered by the overlay; a non-empty id is shown as the label and opens
				// the logout dialog on click.
				String userId = paywallHandler.getUserId();
				boolean isEnabled = !TextUtils.isEmpty(userId);
				((TextView) loggingInfo.findViewById(R.id.textLeft)).setText(isEnabled ? userId : getString(R.string.paywall_not_logged_in));
				loggingInfo.setOnClickListener(isEnabled ? this : null);
				handleViewEnable(loggingInfo.findViewById(R.id.disableView), isEnabled);
				settingsContainer.addView(loggingInfo);

			}
		}
		//------ End Card Paywall ------

		//------ Card App ------
		View appSection = inflater.inflate(R.layout.settings_item_section, null);
		((TextView) appSection.findViewById(R.id.textSection)).setText(R.string.app_name);
		// The app card title uses the app name string.
		settingsContainer.addView(appSection);

		View editionItem = inflater.inflate(R.layout.settings_item_with_arrow, null);
		// Right-hand text is the name of the API's current locale.
		setEditionTitle(editionItem);
		editionItem.setOnClickListener(this);
		editionItem.setTag(SettingsType.SETTINGS_APP_EDITION);
		settingsContainer.addView(editionItem);

		View recommendItem = inflater.inflate(R.layout.settings_item_with_arrow, null);
		((TextView) recommendItem.findViewById(R.id.textLeft)).setText(R.string.recommend);
		recommendItem.setOnClickListener(this);
		recommendItem.setTag(SettingsType.SETTINGS_APP_RECOMMEND);
		settingsContainer.addView(recommendItem);

		View contactItem = inflater.inflate(R.layout.settings_item_with_arrow, null);
		((TextView) contactItem.findViewById(R.id.textLeft)).setText(R.string.contact_support);
		contactItem.setOnClickListener(this);
		contactItem.setTag(SettingsType.SETTINGS_APP_CONTACT);
		settingsContainer.addView(contactItem);

		View aboutItem = inflater.inflate(R.layout.settings_item_with_arrow, null);
		((TextView) aboutItem.findViewById(R.id.textLeft)).setText(R.string.about);
		aboutItem.setOnClickListener(this);
		aboutItem.setTag(SettingsType.SETTINGS_APP_ABOUT);
		settingsContainer.addView(aboutItem);

		// Legal links come from the "legal" config array, parsed by getPrivacyPolicyConfiguration.
		privacyPolicyMap = getPrivacyPolicyConfiguration(); // get Array from config file;
		String defaultPrivacyPolicyUrl = "http://privacy-policy.example/privacy.html";
		String privacy_url = VerveApplication.getInstance().getCAPI().getUserPreferences().getValue("privacy_url", "");
		// A non-empty privacy_url in the API user preferences replaces the built-in default
		// address.
		if (!TextUtils.isEmpty(privacy_url)) defaultPrivacyPolicyUrl = privacy_url;
		boolean privacyPolicyExists = false;
		// Only an entry named exactly "Privacy Policy" counts as already present.
		for (String name : privacyPolicyMap.keySet()) {
			if ("Privacy Policy".equals(name)) {
				privacyPolicyExists = true;
				break;
			}
		}
		// The default entry is keyed by the privacy_policy string resource and put first.
		if (!privacyPolicyExists) { // Some apps doesn't contain the default privacy policy on config file so we put it at the top of the list.
			// A new map is needed because LinkedHashMap keeps insertion order: the default goes in
			// first, then putAll adds the config entries in their own order. If a config key
			// equals the default key, putAll replaces its URL but keeps it first.
			LinkedHashMap<String, String> tmpMap = new LinkedHashMap<>();
			tmpMap.put(getString(R.string.privacy_policy), defaultPrivacyPolicyUrl);
			tmpMap.putAll(privacyPolicyMap);
			privacyPolicyMap = tmpMap;
		}
		// One row per entry, all sharing the same tag; onClick tells them apart by the label text.
		for (String name : privacyPolicyMap.keySet()) {
			View privacyItem = inflater.inflate(R.layout.settings_item_with_arrow, null);
			((TextView) privacyItem.findViewById(R.id.textLeft)).setText(name);
			privacyItem.setOnClickListener(this);
			privacyItem.setTag(SettingsType.SETTINGS_APP_PRIVACY_POLICY);
			settingsContainer.addView(privacyItem);
		}

		View resetItem = inflater.inflate(R.layout.settings_item_with_arrow, null);
		((TextView) resetItem.findViewById(R.id.textLeft)).setText(R.string.reset);
		// The reset row opens a confirmation dialog fragment; the actual reset runs in
		// onAppResetClicked.
		resetItem.setOnClickListener(this);
		resetItem.setTag(SettingsType.SETTINGS_APP_RESET);
		settingsContainer.addView(resetItem);
		//------ End Card App ------

		if (settings.isAdPreviewActivated()) {

			// Ad preview rows depend only on the ad preview flag, not on admin status.
			View adPreviewScreenShoots = inflater.inflate(R.layout.settings_item_with_arrow, null);
			((TextView) adPreviewScreenShoots.findViewById(R.id.textLeft)).setText(R.string.ad_preview_screenshots);
			adPreviewScreenShoots.setOnClickListener(this);
			adPreviewScreenShoots.setTag(SettingsType.SETTINGS_ADMIN_AD_PREVIEW_SCREENSHOTS);
			settingsContainer.addView(adPreviewScreenShoots);

			View adPreviewParameters = inflater.inflate(R.layout.settings_item_with_arrow, null);
			((TextView) adPreviewParameters.findViewById(R.id.textLeft)).setText(R.string.ad_preview_parameters);
			adPreviewParameters.setOnClickListener(this);
			adPreviewParameters.setTag(SettingsType.SETTINGS_ADMIN_AD_PREVIEW_PARAMETERS);
			settingsContainer.addView(adPreviewParameters);
		}

		// only admins
		if (settings.isAdmin()) {
			//------ Card Admin ------
			// admin title
			View adminSection = inflater.inflate(R.layout.settings_item_section, null);
			((TextView) adminSection.findViewById(R.id.textSection)).setText(R.string.admin);
			// Everything from here down to the end of the admin card needs the admin flag.
			settingsContainer.addView(adminSection);

			// Device type and size rows get no click listener; they are read-only.
			View deviceTypeItem = inflater.inflate(R.layout.settings_item, null);
			setAdminDeviceTypeTitle(deviceTypeItem);
			deviceTypeItem.setTag(SettingsType.SETTINGS_ADMIN_DEVICE_TYPE);
			settingsContainer.addView(deviceTypeItem);

			View deviceSizeItem = inflater.inflate(R.layout.settings_item, null);
			setAdminDeviceSizeTitle(deviceSizeItem);
			deviceSizeItem.setTag(SettingsType.SETTINGS_ADMIN_DEVICE_SIZE);
			settingsContainer.addView(deviceSizeItem);

			View categoryLayoutItem = inflater.inflate(R.layout.settings_item_with_arrow, null);
			// Refreshed later by onAdminCategoryLayoutSelected, which finds this row by its tag.
			setAdminCategoryLayoutTitle(categoryLayoutItem);
			categoryLayoutItem.setOnClickListener(this);
			categoryLayoutItem.setTag(SettingsType.SETTINGS_ADMIN_CATEGORY_LAYOUT);
			settingsContainer.addView(categoryLayoutItem);

			View adLocationItem = inflater.inflate(R.layout.settings_item_with_arrow, null);
			// Refreshed later by the no-argument setAdminAdLocationTitle, which finds this row by
			// its tag.
			setAdminAdLocationTitle(adLocationItem);
			adLocationItem.setOnClickListener(this);
			adLocationItem.setTag(SettingsType.SETTINGS_ADMIN_AD_LOCATION);
			settingsContainer.addView(adLocationItem);

			View adFeedbackItem = inflater.inflate(R.layout.settings_item_with_button, null);
			((TextView) adFeedbackItem.findViewById(R.id.textLeft)).setText(R.string.ad_feedback);
			View adFeedbackButton = adFeedbackItem.findViewById(R.id.buttonOnOff);
			// Shows the stored ad feedback flag; onClick flips it and repaints from a fresh read.
			setOnOffButton(adFeedbackButton, settings.getAdminAdFeedback());
			adFeedbackButton.setOnClickListener(this);
			adFeedbackButton.setTag(SettingsType.SETTINGS_ADMIN_AD_FEEDBACK);
			settingsContainer.addView(adFeedbackItem);

			View adUiItem = inflater.inflate(R.layout.settings_more_view_item, null);
			adUiItem.setTag(SettingsType.SETTINGS_ADMIN_AD_UI);
			settingsContainer.addView(adUiItem);

			View adUisItem = inflater.inflate(R.layout.settings_item, null);
			adUisItem.setTag(SettingsType.SETTINGS_ADMIN_AD_UIS);
			settingsContainer.addView(adUisItem);

			// Fills both rows at once from a single SettingsManager.AdUI read.
			setAdUserId(adUiItem, adUisItem);

			//geofences
			View geofenceItem = inflater.inflate(R.layout.settings_item_with_button, null);
			((TextView) geofenceItem.findViewById(R.id.textLeft)).setText(R.string.ad_geofence_diagnostic);
			View geofenceButton = geofenceItem.findViewById(R.id.buttonOnOff);
			// Reads diagnostic mode from AdvAttributionSettings; onClick writes it through
			// InvokeHelper and reads it back.
			setOnOffButton(geofenceButton, AdvAttributionSettings.isDiagnosticModeEnabled(this));
			geofenceButton.setOnClickListener(this);
			geofenceButton.setTag(SettingsType.SETTINGS_ADMIN_AD_GEOFENCE_DIAGNOSTIC);
			settingsContainer.addView(geofenceItem);

			// Only when the UA config is invalid and the Parse config is valid does the admin card
			// show the Parse installation id; otherwise ua_apid_row stays null.
			if (!VervePushUtils.isUAPushConfigValid() && VervePushUtils.isParsePushConfigValid()) {
				//Use parse installation id
				ua_apid_row = inflater.inflate(R.layout.settings_more_view_item, null);
				((TextView) ua_apid_row.findViewById(R.id.textLeft)).setText(R.string.parse_instalation_id);
				((TextView) ua_apid_row.findViewById(R.id.textRight)).setText(ParseInstallation.getCurrentInstallation().getInstallationId());
				ua_apid_row.setTag(SettingsType.SETTINGS_ADMIN_UA_APID);
				settingsContainer.addView(ua_apid_row);
			}
			// The native player switch is only offered on API 16 and above.
			if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
				View exoPlayer = inflater.inflate(R.layout.settings_item_with_button, null);
				((TextView) exoPlayer.findViewById(R.id.textLeft)).setText(R.string.use_native_player);
				View buttonOnOffExoPlayer = exoPlayer.findViewById(R.id.buttonOnOff);
				setOnOffButton(buttonOnOffExoPlayer, SettingsManager.getInstance().getUseNativePlayer());
				buttonOnOffExoPlayer.setOnClickListener(this);
				buttonOnOffExoPlayer.setTag(SettingsType.SETTINGS_ADMIN_NATIVE_PLAYER);
				settingsContainer.addView(exoPlayer);
			}

			// QA preview entry needs both the admin flag and the QA preview flag.
			if (settings.isQAPreviewActivated()) {
				View adPreviewScreenShoots = inflater.inflate(R.layout.settings_item_with_arrow, null);
				((TextView) adPreviewScreenShoots.findViewById(R.id.textLeft)).setText(R.string.qa_preview_settings);
				adPreviewScreenShoots.setOnClickListener(this);
				adPreviewScreenShoots.setTag(SettingsType.SETTINGS_ADMIN_QA_PREVIEW);
				settingsContainer.addView(adPreviewScreenShoots);
			}
			// CSS diagnostics entry needs both the admin flag and the remote CSS flag.
			if (settings.isRemoteCssActivated()) {
				View cssDiagnostics = inflater.inflate(R.layout.settings_item_with_arrow, null);
				((TextView) cssDiagnostics.findViewById(R.id.textLeft)).setText(R.string.css_diagnostics);
				cssDiagnostics.setOnClickListener(this);
				cssDiagnostics.setTag(SettingsType.SETTINGS_ADMIN_CSS_DIAGNOSTICS);
				settingsContainer.addView(cssDiagnostics);
			}
			String configurationEndpoint = SettingsManager.getInstance().getDiagnosticsConfigEndpoint();
			// The row shows the endpoint and, when clicked, asks VerveSupportService to fetch the
			// configuration again.
			if (!TextUtils.isEmpty(configurationEndpoint)) {
				View configEndpointItem = inflater.inflate(R.layout.settings_more_view_item, null);
				((TextView) configEndpointItem.findViewById(R.id.textLeft)).setText(R.string.diagnostics_configuration_endpoint);
				((TextView) configEndpointItem.findViewById(R.id.textRight)).setText(configurationEndpoint);
				configEndpointItem.setTag(SettingsType.SETTINGS_ADMIN_CONFIG_ENDPOINT);
				settingsContainer.addView(configEndpointItem);
				configEndpointItem.setOnClickListener(this);
			}

			// Event log viewer is shown only when diagnostics event logging is turned on.
			if (SettingsManager.getInstance().isDiagnosticsEventLoggerEnabled()) {
				View eventLogger = inflater.inflate(R.layout.settings_item_with_arrow, null);
				((TextView) eventLogger.findViewById(R.id.textLeft)).setText(R.string.diagnostics_event_logs);
				eventLogger.setOnClickListener(this);
				eventLogger.setTag(SettingsType.SETTINGS_ADMIN_EVENT_LOGGER);
				settingsContainer.addView(eventLogger);
			}

			//------ End Card Admin ------
		}

		// Reported on every resume, since each return to the screen rebuilds it.
		VerveApplication.getInstance().getCAPI().reportCustomPageview(null, null, PartnerModules.SETTINGS);
	}

	private void updateInboxText() {
	}

	@Override
	protected void onVPause() {
		super.onVPause();
		isPaused = true;
		// Unregistered only when a receiver is set and the UA config is valid, then cleared.
		if (refreshUaApidValueReceiver != null && VervePushUtils.isUAPushConfigValid()) {
			unregisterReceiver(refreshUaApidValueReceiver);
			refreshUaApidValueReceiver = null;
		}
	}

	/**
	 * Right-hand text is the name of the stored font size.
	 */
	private void setFontSizeTitle(View v) {
		((TextView) v.findViewById(R.id.textLeft)).setText(R.string.text_size);
		((TextView) v.findViewById(R.id.textRight)).setText(SettingsManager.getInstance().getFontSize().getName());
	}

	/**
	 * Only the three weather units types paint the button; any other type returns and leaves it
	 * untouched. Mode 0 paints it off, with Fahrenheit highlighted; any other mode paints it on,
	 * with Celsius highlighted. Example: mode 1 shows Celsius.
	 */
	private void setWeatherUnitsButton(View v, SettingsType type) {
		int units_mode;
		switch (type) {
			case SETTINGS_ACCUWEATHER_UNITS: {
				units_mode = SettingsManager.getInstance().getAccuWeatherUnitsMode();
				break;
			}
			case SETTINGS_WSI_WEATHER_UNITS: {
				units_mode = SettingsManager.getInstance().getWsiWeatherUnitsMode();
				break;
			}
			case SETTINGS_WDT_WEATHER_UNITS: {
				units_mode = SettingsManager.getInstance().getWDTWeatherUnitsMode();
				break;
			}
			default:
				return;
		}

		((TextView) v.findViewById(R.id.textOff)).setText(R.string.weather_unit_fahrenheit);
		((TextView) v.findViewById(R.id.textOn)).setText(R.string.weather_unit_celsius);
		// Labels are set first so setOnOffButton colours the right texts.
		setOnOffButton(v, units_mode != 0);
	}

	/**
	 * Builds "name, region" text for the given provider and puts it on the row's right side; any
	 * other type leaves the right side empty.
	 */
	public void setWeatherLocationTitle(View v, SettingsType settingsType) {
		if (v == null) {
			// A null view is logged and ignored rather than failing.
			Logger.logDebug("Settings Activity - Cannot set Location title: passed view is null");
			return;
		}
		StringBuilder stringBuilder = new StringBuilder();
		switch (settingsType) {
			case SETTINGS_WSI_WEATHER_LOCATION: {
				WsiForecastCity city = SettingsManager.getInstance().getWsiWeatherLastCity();
				if (city != null) {
					// Example: city "Austin" with state "TX" gives "Austin, TX"; an empty state
					// gives just "Austin".
					String location_name = city.getCityName();
					String state = city.getStateAbbr();
					stringBuilder.append(location_name);
					if (!TextUtils.isEmpty(state)) {
						stringBuilder.append(", ").append(state);
					}
				}
				// With no stored city, or an empty result, the text falls back to a geocoded name
				// or the "no location" string.
				if (stringBuilder.toString().isEmpty()) {
					stringBuilder.append(getBackupWeatherLocationText(settingsType));
				}
				break;
			}
			case SETTINGS_ACCUWEATHER_LOCATION: {
				// Uses the cached AccuWeather data only; nothing is loaded here.
				AccuWeatherData accu = VerveApplication.getInstance().getCAPI().getCachedAccuWeatherData();
				if (accu != null) {
					String city = accu.getLocalCity();
					String countryCode = accu.getLocalCountryCode();
					String area = accu.getLocalAdminArea();
					stringBuilder.append(city);
					if (!TextUtils.isEmpty(countryCode)) {
						stringBuilder.append(", ");
						// US locations show the admin area instead of the country code. Example:
						// "Austin", "US", "TX" gives "Austin, TX"; "Paris", "FR" gives "Paris,
						// FR"; "US" with an empty area gives "Austin, US".
						if (countryCode.equals("US") && !TextUtils.isEmpty(area)) {
							stringBuilder.append(area);
						} else {
							stringBuilder.append(countryCode);
						}
					}
				}
				if (stringBuilder.toString().isEmpty()) {
					stringBuilder.append(getBackupWeatherLocationText(settingsType));
				}
				break;
			}
			case SETTINGS_WDT_WEATHER_LOCATION: {
				// A locked location type shows the locked text, which is never empty, so the
				// geocoding fallback is not used.
				if (locationTypeHandler.getLocationType().toLowerCase().equals("lock")) {
					stringBuilder.append(getResources().getString(R.string.wdt_location_locked));
				} else {
					WDTLocation location = SettingsManager.getInstance().getWDTSelectedLocation();
					// A stored location without a name adds nothing, which triggers the fallback
					// below.
					if (location != null && !TextUtils.isEmpty(location.getLocationName())) {
						stringBuilder.append(location.getLocationName());
						if (!TextUtils.isEmpty(location.getLocationCountry())) {
							stringBuilder.append(", ").append(location.getLocationCountry());
						}
					}
				}
				// Same fallback as the other providers when no name was built.
				if (stringBuilder.toString().isEmpty()) {
					stringBuilder.append(getBackupWeatherLocationText(settingsType));
				}
				break;
			}
			// Unknown types leave the builder empty, so the right text is cleared.
			default:
				break;
		}
		((TextView) v.findViewById(R.id.textLeft)).setText(R.string.settings_weather_location);
		((TextView) v.findViewById(R.id.textRight)).setText(stringBuilder.toString());
	}

	/**
	 * Right-hand text is the name of the API's current locale.
	 */
	private void setEditionTitle(View v) {
		((TextView) v.findViewById(R.id.textLeft)).setText(R.string.edition);
		((TextView) v.findViewById(R.id.textRight)).setText(VerveApplication.getInstance().getCAPI().getLocale().getName());
	}

	/**
	 * Swaps the background and the colours of both labels; v must contain textOff and textOn, so
	 * it works on the switch view itself, not the whole row.
	 */
	private void setOnOffButton(View v, boolean on) {
		if (on) {
			v.setBackgroundResource(R.drawable.settings_btn_on);
			((TextView) v.findViewById(R.id.textOff)).setTextColor(this.getResources().getColor(R.color.appv2_settings_off));
			((TextView) v.findViewById(R.id.textOn)).setTextColor(this.getResources().getColor(R.color.appv2_settings_on));
		} else {
			v.setBackgroundResource(R.drawable.settings_btn_off);
			((TextView) v.findViewById(R.id.textOff)).setTextColor(this.getResources().getColor(R.color.appv2_settings_on));
			((TextView) v.findViewById(R.id.textOn)).setTextColor(this.getResources().getColor(R.color.appv2_settings_off));
		}
	}

	/**
	 * Finds the ad location row by its tag and refreshes it; used after the ad location dialog
	 * returns.
	 */
	private void setAdminAdLocationTitle() {
		setAdminAdLocationTitle(settingsContainer.findViewWithTag(SettingsType.SETTINGS_ADMIN_AD_LOCATION));
	}


	/**
	 * Shows the stored admin ad location as latitude/longitude, or empty text when none is stored.
	 */
	private void setAdminAdLocationTitle(View v) {
		((TextView) v.findViewById(R.id.textLeft)).setText(R.string.ad_location);
		Location loc = SettingsManager.getInstance().getAdminAdLocation();
		if (loc != null) {
			// "0.0##" keeps one to three decimals: 40.71278 becomes "40.713", 12.5 stays "12.5", 3
			// becomes "3.0".
			String lat_long = String.format(getResources().getString(R.string.lat_long_), new DecimalFormat("0.0##").format(loc.getLatitude()), new DecimalFormat("0.0##").format(loc.getLongitude()));
			((TextView) v.findViewById(R.id.textRight)).setText(lat_long);
		} else {
			((TextView) v.findViewById(R.id.textRight)).setText("");
		}
	}

	/**
	 * Right-hand text is tablet or phone, from VerveUtils.isTablet.
	 */
	private void setAdminDeviceTypeTitle(View v) {
		((TextView) v.findViewById(R.id.textLeft)).setText(R.string.device_type);
		((TextView) v.findViewById(R.id.textRight)).setText(VerveUtils.isTablet() ? R.string.device_type_tablet : R.string.device_type_phone);
	}

	/**
	 * Maps the screen's density constant to a bucket name; any value not listed becomes "unknown
	 * density".
	 */
	private void setAdminDeviceSizeTitle(View v) {
		String densityName;
		switch (getResources().getDisplayMetrics().densityDpi) {
			case DisplayMetrics.DENSITY_LOW:
				densityName = "ldpi";
				break;
			case DisplayMetrics.DENSITY_MEDIUM:
				densityName = "mdpi";
				break;
			case DisplayMetrics.DENSITY_HIGH:
				densityName = "hdpi";
				break;
			case DisplayMetrics.DENSITY_XHIGH:
				densityName = "xhdpi";
				break;
			case DisplayMetrics.DENSITY_XXHIGH:
				densityName = "xxhdpi";
				break;
			case DisplayMetrics.DENSITY_400:
				densityName = "400dpi";
				break;
			case DisplayMetrics.DENSITY_560:
				densityName = "560dpi";
				break;
			case DisplayMetrics.DENSITY_TV:
				densityName = "tvdpi";
				break;
			case DisplayMetrics.DENSITY_XXXHIGH:
				densityName = "xxxhdpi";
				break;
			default:
				densityName = "unknown density";
		}
		((TextView) v.findViewById(R.id.textLeft)).setText(R.string.device_size);
		((TextView) v.findViewById(R.id.textRight)).setText(String.format("%s & %s", VerveUtils.getScreenSize(this).getName(), densityName));
	}

	/**
	 * Right-hand text is the name of the stored category layout mode.
	 */
	private void setAdminCategoryLayoutTitle(View v) {
		((TextView) v.findViewById(R.id.textLeft)).setText(R.string.category_layout);
		((TextView) v.findViewById(R.id.textRight)).setText(SettingsManager.getInstance().getAdminCategoryLayoutMode().getName());
	}

	/**
	 * Fills the UI and source rows from the stored AdUI; a missing AdUI or a null field shows the
	 * literal text "null".
	 */
	private void setAdUserId(View uiView, View sourceView) {
		String ui = null;
		String uis = null;
		SettingsManager.AdUI adId = SettingsManager.getInstance().getAdUI();
		if (adId != null) {
			ui = adId.getUi();
			uis = adId.getSource();
		}
		((TextView) uiView.findViewById(R.id.textLeft)).setText(R.string.ad_ui);
		((TextView) uiView.findViewById(R.id.textRight)).setText(ui != null ? ui : "null");

		((TextView) sourceView.findViewById(R.id.textLeft)).setText(R.string.ad_uis);
		((TextView) sourceView.findViewById(R.id.textRight)).setText(uis != null ? uis : "null");
	}

	@Override
	public void onClick(final View v) {
		long millis = new Date().getTime();
		if (millis - lastOnClickEvent <= 600) {
			Logger.logDebug("Ignored double click");
			return;
		}
		lastOnClickEvent = millis;
		SettingsType type;
		// A tag of another type makes the cast throw, which maps to UNKNOWN and ends in the error
		// log.
		try {
			type = (SettingsType) v.getTag();
		} catch (Exception e) {
			type = SettingsType.UNKNOWN;
		}

		switch (type) {
			// Flips between 0 and 1; any non-zero mode, such as 2, becomes 0. The button is then
			// repainted from the new stored mode.
			case SETTINGS_ACCUWEATHER_UNITS: {
				int currentUnitsMode = SettingsManager.getInstance().getAccuWeatherUnitsMode();
				SettingsManager.getInstance().setAccuWeatherUnitsMode(currentUnitsMode == 0 ? 1 : 0);
				setWeatherUnitsButton(v, type);
				break;
			}
			case SETTINGS_WSI_WEATHER_UNITS: {
				int currentUnitsMode = SettingsManager.getInstance().getWsiWeatherUnitsMode();
				SettingsManager.getInstance().setWsiWeatherUnitsMode(currentUnitsMode == 0 ? 1 : 0);
				setWeatherUnitsButton(v, type);
				break;
			}
			case SETTINGS_WDT_WEATHER_UNITS: {
				int currentUnitsMode = SettingsManager.getInstance().getWDTWeatherUnitsMode();
				SettingsManager.getInstance().setWDTWeatherUnitsMode(currentUnitsMode == 0 ? 1 : 0);
				setWeatherUnitsButton(v, type);
				break;
			}
			// Started for a result; the picker's result code decides in onVActivityResult which
			// provider is reloaded.
			case SETTINGS_WSI_WEATHER_LOCATION:
				Intent intent = WsiForecastLocationActivity.createIntent(this);
				startActivityForResult(intent, CODE_CHANGE_WSI_WEATHER_LOCATION);
				break;
			case SETTINGS_ACCUWEATHER_LOCATION:
				intent = AccuWeatherLocationActivity.createIntent(this);
				startActivityForResult(intent, CODE_CHANGE_ACCUWEATHER_LOCATION);
				break;
			case SETTINGS_WDT_WEATHER_LOCATION:
				// While the WDT location type is "lock", a toast replaces the picker.
				if (locationTypeHandler.getLocationType().toLowerCase().equals("lock")) {
					Toast.makeText(this, getString(R.string.wdt_toast_location_locked), Toast.LENGTH_LONG).show();
				} else {
					intent = WDTForecastLocationActivity.createIntent(this, WDTForecastLocationActivity.StartType.FROM_SETTINGS, null);
					// Extra naming the slide-left animation for the opened activity.
					intent.putExtra(
							"FragmentActivity.ApplayTransitionAnimation",
							VerveFragmentActivity.TransitionAnimationStates.ANIMATION_SLIDE_LEFT.name());
					startActivityForResult(intent, CODE_CHANGE_WDT_WEATHER_LOCATION);
				}
				break;
			case SETTINGS_FONT_SIZE:
				// Skipped while paused, so no dialog fragment is shown on a paused screen.
				if (!isPaused) {
					SettingsFontSizeDialogFragment fontSizeDialogFragment = SettingsFontSizeDialogFragment.newInstance();
					fontSizeDialogFragment.show(getSupportFragmentManager(), "font_size_dialog");
				}
				break;
			case SETTINGS_APP_EDITION:
				// Loads the locales asynchronously before the edition dialog can be shown.
				settingsAppEdition();
				break;
			case SETTINGS_APP_RECOMMEND:
				// The body embeds the resource app name and the store URL; the e-mail is sent with
				// an empty recipient.
				String recommendedUrl = VerveUtils.getStoreUrl(this);

				String recommendedBody = getString(R.string.recommend_body, getString(R.string.app_name), recommendedUrl);
				String appName = getString(R.string.app_name);
				// Only the subject uses the replaced name; the body was already built with the
				// resource name.
				if ("Sample Herald".equals(appName)) // publisher-specific display name override
					appName = "Sample Herald Regional Edition";

				ShareManager.getInstance().sendEmail(getSupportFragmentManager(), "", getString(R.string.recommend_subject, appName), recommendedBody, null, getString(R.string.recommend));
				break;
			case SETTINGS_APP_CONTACT:
				// Support e-mail is composed entirely by VerveUtils.
				VerveUtils.supportEmailIntent(this);
				break;
			case SETTINGS_APP_ABOUT:
				intent = SettingsAboutActivity.createIntent(this);
				startActivity(intent);
				break;
			case SETTINGS_APP_PRIVACY_POLICY:

				// Open in browser.
				String url = privacyPolicyMap.get(((TextView) v.findViewById(R.id.textLeft)).getText());
				if (URLUtil.isValidUrl(url)) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(browserIntent);
				} else {
					Logger.logDebug("SettingsActivity: privacy policy url not valid");
				}
				break;
			case SETTINGS_APP_RESET:
				// Reset only shows a confirmation dialog; its choice arrives in onAppResetClicked.
				if (!isPaused) {
					SettingsAppResetDialogFragment resetDialogFragment = SettingsAppResetDialogFragment.newInstance();
					resetDialogFragment.show(getSupportFragmentManager(), "app_reset_dialog");
				}
				break;
			case SETTINGS_ALERTS_VIBRATE: {
				// Flips vibration and repaints from a fresh read, so the button shows the value
				// actually stored.
				boolean vibrate = VervePushUtils.isVibrationEnabled();
				VervePushUtils.setVibrateEnabled(!vibrate);
				setOnOffButton(v, VervePushUtils.isVibrationEnabled());
				break;
			}
			case SETTINGS_ALERTS_SOUND: {
				// Flips sound and repaints from a fresh read, so the button shows the value
				// actually stored.
				boolean sound = VervePushUtils.isSoundEnabled();
				VervePushUtils.setSoundEnabled(!sound);
				setOnOffButton(v, VervePushUtils.isSoundEnabled());
				break;
			}
			case SETTINGS_ADMIN_CATEGORY_LAYOUT:
				// The chosen layout arrives later in onAdminCategoryLayoutSelected.
				if (!isPaused) {
					SettingsCategoryLayoutDialogFragment categoryLayoutDialogFragment = SettingsCategoryLayoutDialogFragment.newInstance();
					categoryLayoutDialogFragment.show(getSupportFragmentManager(), "admin_category_layout_dialog");
				}
				break;
			case SETTINGS_ADMIN_AD_LOCATION:
				// The entered coordinates arrive later in onAdminAdLocationChanged.
				if (!isPaused) {
					SettingsAdminAdLocationDialogFragment adminAdLocationDialogFragment = SettingsAdminAdLocationDialogFragment.newInstance();
					adminAdLocationDialogFragment.show(getSupportFragmentManager(), "admin_ad_location_dialog");
				}
				break;
			case SETTINGS_ADMIN_AD_FEEDBACK:
				// Flips the admin ad feedback flag and repaints from a fresh read.
				boolean adFeedback = SettingsManager.getInstance().getAdminAdFeedback();
				SettingsManager.getInstance().setAdminAdFeedback(!adFeedback);
				setOnOffButton(v, SettingsManager.getInstance().getAdminAdFeedback());
				break;
			case SETTINGS_ADMIN_AD_GEOFENCE_DIAGNOSTIC:
				// Written through InvokeHelper but read back from AdvAttributionSettings before
				// the button is repainted.
				boolean diagnostic = AdvAttributionSettings.isDiagnosticModeEnabled(this);
				InvokeHelper.setDiagnosticMode(this, !diagnostic);
				setOnOffButton(v, AdvAttributionSettings.isDiagnosticModeEnabled(this));
				break;
			case SETTINGS_APP_SUBSCRIPTIONS:
				// A dialog still open from an earlier click is dismissed first, so only one is
				// tracked.
				if (logoutDialog != null) {
					logoutDialog.dismiss();
				}

				logoutDialog = new AlertDialog.Builder(this).setTitle(R.string.paywall_logout)
						.setMessage(R.string.paywall_logout_message)
						.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// pay wall logout
								PaywallHandler paywallHandler = PaywallUtils.createPaywallHandler();
								paywallHandler.init(SettingsActivity.this);
								paywallHandler.logout(new PaywallLogoutListener() {
									@Override
									public void onLogoutSuccess() {
										((TextView) v.findViewById(R.id.textLeft)).setText(R.string.paywall_not_logged_in);
										v.findViewById(R.id.disableView).setVisibility(View.VISIBLE);
										v.setOnClickListener(null);
										handleViewEnable(v.findViewById(R.id.disableView), false);
									}

									@Override
									public void onLogoutFailed() {
										// A failed logout only shows an OK dialog; the row keeps
										// the logged-in state.
										VerveUtils.showDialogOK(getString(R.string.paywall_logout), getString(R.string.dispatch_pw_logout_error), SettingsActivity.this);
									}
								});
								// The dialog is dismissed as soon as logout starts, without
								// waiting for its result.
								logoutDialog.dismiss();
								logoutDialog = null;
							}
						})
						.setNegativeButton(R.string.paywall_logout_cancel, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Cancel closes the dialog without logging out.
								logoutDialog.dismiss();
								logoutDialog = null;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								// Back or an outside touch behaves like the cancel button.
								logoutDialog.dismiss();
								logoutDialog = null;
							}
						}).create();
				logoutDialog.show();
				break;
			case SETTINGS_ADMIN_NATIVE_PLAYER:
				// Flips the native player setting and repaints from a fresh read.
				boolean useNativePlayer = SettingsManager.getInstance().getUseNativePlayer();
				SettingsManager.getInstance().setUseNativePlayer(!useNativePlayer);
				setOnOffButton(v, SettingsManager.getInstance().getUseNativePlayer());
				break;
			case SETTINGS_ADMIN_AD_PREVIEW_SCREENSHOTS:
				startActivity(new Intent(this, AdPreviewScreenShotsActivity.class));
				break;
			case SETTINGS_ADMIN_AD_PREVIEW_PARAMETERS:
				startActivity(new Intent(this, AdPreviewParametersActivity.class));
				break;
			case SETTINGS_ADMIN_QA_PREVIEW:
				startActivity(new Intent(this, QAPreviewActivity.class));
				break;
			case SETTINGS_ADMIN_CSS_DIAGNOSTICS:
				startActivity(new Intent(this, CSSDiagnosticsActivity.class));
				break;
			case SETTINGS_ADMIN_CONFIG_ENDPOINT:
				// Asks VerveSupportService, through the "request_configuration" action, to fetch
				// the configuration again.
				Intent requestConfig = new Intent(this, VerveSupportService.class);
				requestConfig.setAction("request_configuration");
				startService(requestConfig);
				break;
			case SETTINGS_ADMIN_EVENT_LOGGER:
				startActivity(new Intent(this, EventLoggerActivity.class));
				break;
			// UNKNOWN and any type without its own case are logged through the event logger with
			// the type name.
			case UNKNOWN:
			default:
				eventLogger.logErrorOther("SettingsActivity-onClick", "Settings type: " + type.toString());
				break;
		}
	}

	@Override
	public void onVActivityResult(final int requestCode, final int resultCode, Intent data) {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				switch (requestCode) {
					case CODE_CHANGE_ACCUWEATHER_LOCATION:
						//TODO: we should check if allways here result code is CODE_UPDATE_ACCUWEATHER_DATA
						updateWeatherData(resultCode);
						break;
					case CODE_CHANGE_WSI_WEATHER_LOCATION:
					case CODE_CHANGE_WDT_WEATHER_LOCATION:
						updateWeatherData(resultCode);
						break;
				}
			}
		}, 500);
	}

	private void updateWeatherData(int updateCode) {
		// The delayed call may run after the screen started finishing; then nothing is shown or
		// loaded.
		if (!isFinishing()) {
			// The dialog is closed by weatherDataListener, or at once in the default branch.
			VerveUtils.showProgressDialog(getResources().getString(R.string.refreshing_weather_), "", this);
			switch (updateCode) {
				case CODE_UPDATE_ACCUWEATHER_DATA: {
					VerveApplication.getInstance().getCAPI().loadAccuWeatherData(true, weatherDataListener);
					break;
				}
				case CODE_UPDATE_WSI_WEATHER_DATA: {
					VerveApplication.getInstance().getCAPI().loadWsiWeatherData(true, weatherDataListener);
					break;
				}
				case CODE_UPDATE_WDT_WEATHER_DATA: {
					VerveApplication.getInstance().getCAPI().loadWDTWeatherData(true, weatherDataListener);
					break;
				}
				// Any other code, such as a cancelled picker, closes the dialog just opened
				// without loading.
				default:
					VerveUtils.closeProgressDialog();
					break;
			}
		}
	}

	/**
	 * Public entry that starts the same locale fetch as clicking the edition row.
	 */
	public void onAppEditionLocalesNeeded() {
		settingsAppEdition();
	}

	@Override
	protected void onVDestroy() {
		// Closes any progress dialog still open, such as a weather reload or locale fetch still in
		// progress, before the base class tears down.
		VerveUtils.closeProgressDialog();
		super.onVDestroy();
	}

	/**
	 * Stores the chosen locale for re-registration and finishes with CODE_RESTART_APP so the
	 * caller restarts the app.
	 */
	public void onAppEditionSelected(Locale locale) {
		VerveApplication.getInstance().getCAPI().setReRegisterLocale(locale);
		setResult(CODE_RESTART_APP);
		finish();
	}

	/**
	 * Shows a spinner, fetches locales asynchronously, then closes the spinner and either shows
	 * the edition dialog or an error dialog.
	 */
	private void settingsAppEdition() {
		VerveUtils.showProgressDialog(getResources().getString(R.string.loading_locales_), "", this); // Show loading spinner
		VerveApplication.getInstance().getCAPI().getLocales(new LocaleListener() {
			@Override
			public void onLocalesRecieved(List<Locale> listLocales) {

				// Reset first so a list without the current locale leaves both indexes at -1.
				currentLocaleIndex = selectedLocaleIndex = -1;

				// Find the current locale and first currentLocaleIndex
				Locale selectedLocale = VerveApplication.getInstance().getCAPI().getLocale();
				int index = 0;
				for (Locale locale : listLocales) {
					// Matching is by name; the first match wins. Example: current "East" in
					// ["West", "East"] gives index 1.
					if (locale.getName().compareTo(selectedLocale.getName()) == 0) {
						currentLocaleIndex = selectedLocaleIndex = index;
						break;
					}
					index++;
				}

				VerveUtils.closeProgressDialog(); // Remove loading spinner and show locales

				// The spinner is closed even when paused, but the dialog is shown only while the
				// screen is active.
				if (!isPaused) {
					SettingsEditionDialogFragment settingsEditionDialogFragment = SettingsEditionDialogFragment.newInstance(listLocales, currentLocaleIndex, selectedLocaleIndex);
					settingsEditionDialogFragment.show(getSupportFragmentManager(), "dialog_edition_select");
				}
			}

			@Override
			public void onLocalesFailed(VerveError error) {
				// On failure, an OK dialog shows the error text built from the VerveError.
				VerveUtils.closeProgressDialog(); // Remove loading spinner
				VerveUtils.showDialogOK(getString(R.string.show_locales), VerveUtils.getErrorString(error, SettingsActivity.this), SettingsActivity.this);
			}
		});
	}

	/**
	 * selectedFontSizeMode must be a valid index into FONT_SIZES; the font size row is refreshed
	 * only if it is on screen.
	 */
	public void onSettingsFontSizeSelected(int selectedFontSizeMode) {
		SettingsManager.getInstance().setFontSize(SettingsManager.FontSize.FONT_SIZES[selectedFontSizeMode]);
		View view = settingsContainer.findViewWithTag(SettingsType.SETTINGS_FONT_SIZE);
		if (view != null) {
			// refresh view
			setFontSizeTitle(view);
		}
	}

	/**
	 * Resets in order: sets the Parse first-time push flag, turns push off, logs out of a TownNews
	 * paywall only, resets settings, the API and its page view handlers, then finishes with
	 * CODE_RESTART_APP.
	 */
	public void onAppResetClicked() {
		if (!VervePushUtils.isUAPushConfigValid() && VervePushUtils.isParsePushConfigValid()) {
			SettingsManager.getInstance().setFirstTimePushNotifications(true);
		}
		if (VervePushUtils.isPushConfigured()) {
			VervePushUtils.enablePushNotifications(false);
		}
		if (PaywallUtils.isPaywallConfigured()) {
			PaywallHandler paywallHandler = PaywallUtils.createPaywallHandler();
			// Other paywall handler types are not logged out here.
			if (paywallHandler instanceof TownNewsPaywallHandler) {
				paywallHandler.init(SettingsActivity.this);
				// Null listener: the logout result is not waited for or shown.
				paywallHandler.logout(null);
			}
		}
		SettingsManager.getInstance().reset();
		VerveApplication.getInstance().getCAPI().reset();
		VerveApplication.getInstance().getCAPI().resetPageViewHandlers();
		setResult(CODE_RESTART_APP);
		finish();
	}

	/**
	 * Stores the mode. When the row is on screen, it refreshes the row and deinitialises the
	 * flexible UI; CSS mode then initialises it with the application context. Finally it starts
	 * the navigation screen again.
	 */
	public void onAdminCategoryLayoutSelected(SettingsManager.CategoryLayoutMode categoryLayoutMode) {
		SettingsManager.getInstance().setAdminCategoryLayoutMode(categoryLayoutMode);
		View view = settingsContainer.findViewWithTag(SettingsType.SETTINGS_ADMIN_CATEGORY_LAYOUT);
		if (view != null) {
			setAdminCategoryLayoutTitle(view);
			VerveApplication.getInstance().getFlexibleUiHandler().deinitialize();
		}
		if (categoryLayoutMode == SettingsManager.CategoryLayoutMode.CSS) {
			VerveApplication.getInstance().getFlexibleUiHandler().initialize(getApplicationContext());
		}
		// restart the navigation screen with new UI
		Intent intent = new Intent(this, NavigationActivity.class);
		// CLEAR_TOP with NEW_TASK brings NavigationActivity up again with the activities above it
		// cleared, so it rebuilds with the new layout.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	public void onAdminAdLocationChanged(String lat, String lng) {
		// An empty latitude or longitude clears the stored location.
		if (lat.equals("") || lng.equals("")) {
			SettingsManager.getInstance().clearAdminAdLocation();
		} else {
			// Example: "40.7" and "-74.0" are stored; "abc" fails to parse, so locNew becomes null
			// and the location is cleared.
			Location locNew = new Location("Storage");
			try {
				locNew.setLatitude(Double.parseDouble(lat));
				locNew.setLongitude(Double.parseDouble(lng));
			} catch (Exception e) {
				locNew = null;
			}

			if (locNew != null) {
				SettingsManager.getInstance().setAdminAdLocation(locNew);
			} else {
				SettingsManager.getInstance().clearAdminAdLocation();
			}
		}
		// The row is refreshed in every case, showing either the new coordinates or empty text.
		setAdminAdLocationTitle();
	}

	/**
	 * Parses the "legal" config array, whose entries look like "name | url" with optional spaces
	 * around the bar. Only entries that split into exactly two parts are kept, so "A|B|C" is
	 * dropped. A repeated name keeps its first position but takes the later URL. A null array
	 * gives an empty map.
	 */
	private LinkedHashMap<String, String> getPrivacyPolicyConfiguration() {
		LinkedHashMap<String, String> configMap = new LinkedHashMap<>();
		String[] strings = VerveAppConfig.getStringArray("legal");
		if (strings != null) {
			for (String s : strings) {
				String[] tmpSplit = s.split("\\s*\\|\\s*");
				if (tmpSplit.length == 2) {
					configMap.put(tmpSplit[0], tmpSplit[1]);
				}
			}
		}
		return configMap;
	}

	/**
	 * Picks the provider's block, takes coordinates from the device's last location or else from
	 * the block URL's latitude and longitude parameters, and returns a geocoded name. Any failure
	 * returns the "no location" string.
	 */
	private String getBackupWeatherLocationText(SettingsType type) {
		DisplayBlock displayBlock = null;
		try {
			switch (type) {
				case SETTINGS_WSI_WEATHER_LOCATION:
					displayBlock = VerveApplication.getInstance().getCAPI().getWsiForecastBlock();
					break;
				case SETTINGS_ACCUWEATHER_LOCATION:
					displayBlock = VerveApplication.getInstance().getCAPI().getAccuWeatherBlock();
					break;
				case SETTINGS_WDT_WEATHER_LOCATION:
					displayBlock = VerveApplication.getInstance().getCAPI().getWDTForecastBlock();
					break;
			}
			double lat, lon;
			if (VerveApplication.getInstance().getLastLocation() != null) {
				Location location = VerveApplication.getInstance().getLastLocation();
				lat = location.getLatitude();
				lon = location.getLongitude();
			} else {
				// Without a device location, the block's XML URL must carry both latitude and
				// longitude parameters; a missing one makes parseDouble throw, and the catch
				// returns the fallback text.
				if (displayBlock != null) {
					// no device location: use the coordinates from the block's URL
					String xmlURL = displayBlock.getXmlUrl();
					Uri uri = Uri.parse(xmlURL);
					lat = Double.parseDouble(uri.getQueryParameter("latitude"));
					lon = Double.parseDouble(uri.getQueryParameter("longitude"));
				} else {
					// No device location and no block: thrown only to reach the fallback text in
					// the catch.
					throw new Exception("No location!");
				}
			}
			// Any error thrown by geocoding is caught below as well.
			GeocodingHelper geocodingHelper = new GeocodingHelper(this);
			return geocodingHelper.getLocationName(lat, lon);

		} catch (Exception e) {
			return getResources().getString(R.string.weather_no_location);
		}

	}

	/**
	 * Tags set on rows and switches. onClick switches on them, and findViewWithTag uses them to
	 * find a row to refresh, returning the first view with that tag.
	 */
	public enum SettingsType {
		/**
		 * Used when a clicked view's tag is not a SettingsType; such clicks are only logged.
		 */
		UNKNOWN,
		SETTINGS_FONT_SIZE,
		SETTINGS_ACCUWEATHER_UNITS,
		SETTINGS_ACCUWEATHER_LOCATION,
		SETTINGS_WSI_WEATHER_UNITS,
		SETTINGS_WSI_WEATHER_LOCATION,
		SETTINGS_WDT_WEATHER_UNITS,
		SETTINGS_WDT_WEATHER_LOCATION,
		SETTINGS_APP_EDITION,
		SETTINGS_APP_RECOMMEND,
		SETTINGS_APP_CONTACT,
		SETTINGS_APP_ABOUT,
		SETTINGS_APP_PRIVACY_POLICY,
		SETTINGS_APP_RESET,
		SETTINGS_ALERTS_VIBRATE,
		SETTINGS_ALERTS_SOUND,
		SETTINGS_ADMIN_DEVICE_TYPE,
		SETTINGS_ADMIN_DEVICE_SIZE,
		SETTINGS_ADMIN_CATEGORY_LAYOUT,
		SETTINGS_ADMIN_AD_LOCATION,
		SETTINGS_ADMIN_AD_FEEDBACK,
		SETTINGS_ADMIN_AD_UI,
		SETTINGS_ADMIN_AD_UIS,
		SETTINGS_ADMIN_AD_GEOFENCE_DIAGNOSTIC,
		SETTINGS_ADMIN_UA_KEY,
		SETTINGS_ADMIN_UA_SECRET,
		SETTINGS_ADMIN_UA_GCM_ID,
		SETTINGS_ADMIN_UA_APID,
		SETTINGS_RICH_PUSH_INBOX,
		SETTINGS_APP_SUBSCRIPTIONS,
		SETTINGS_ADMIN_NATIVE_PLAYER,
		SETTINGS_ADMIN_AD_PREVIEW_SCREENSHOTS,
		SETTINGS_ADMIN_AD_PREVIEW_PARAMETERS,
		SETTINGS_ADMIN_QA_PREVIEW,
		SETTINGS_ADMIN_CSS_DIAGNOSTICS,
		SETTINGS_ADMIN_CONFIG_ENDPOINT,
		SETTINGS_ADMIN_EVENT_LOGGER
	}
}
