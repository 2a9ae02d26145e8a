/*
 * Startup screen that runs a chain of asynchronous callbacks: registration (with locale choice if
 * needed), then the menu hierarchy, then weather data, then an optional timed splash ad, and
 * finally the navigation screen. The navigation screen is started for result, and this activity
 * finishes when that result comes back. Each callback first checks isFinishing, so responses that
 * arrive after the activity has closed do nothing. Registration and hierarchy errors show dialogs.
 * Retry starts registration again, and cancel finishes the activity. The waiting_for_splash_ad
 * flag is shared by the ad listener and the timeout runnable, so only the first of them to fire
 * decides what is shown.
 */
package com.garrotor.droid.journalcourier.v2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;

import com.parse.ParseAnalytics;
import com.garrotor.advert.Ad;
import com.garrotor.advert.AdClickedListener;
import com.garrotor.advert.FullscreenAdSize;
import com.garrotor.advert.SplashAdListener;
import com.garrotor.advert.SplashAdView;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.capi.HierarchyListener;
import com.garrotor.capi.Locale;
import com.garrotor.capi.RegistrationListener;
import com.garrotor.capi.VerveError;
import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.ads.VerveAdUtils;
import com.garrotor.droid.journalcourier.common.Logger;
import com.garrotor.droid.journalcourier.managers.SettingsManager;
import com.garrotor.droid.journalcourier.pushnotifications.VervePushUtils;
import com.garrotor.droid.journalcourier.v2.facebook.FacebookEventHelper;
import com.garrotor.droid.journalcourier.v2.weather.WeatherDataListener;

import java.util.List;

public class SplashActivity extends Activity implements RegistrationListener, HierarchyListener, WeatherDataListener {

	/**
	 * Request code for the navigation launch; onActivityResult finishes this activity for any
	 * result code that comes with it.
	 */
	private static final int CODE_SHOW_NAVIGATION_SCREEN = 1234;

	private RelativeLayout container;
	private ImageView splashView;
	private SplashAdView splashAdView;
	/**
	 * True only between the ad request and the first of ad-ready, ad-failed or timeout. Whichever
	 * clears it first acts, so the navigation screen is started once from this step.
	 */
	private boolean waiting_for_splash_ad = false;

    /**
     * FLAG_ACTIVITY_CLEAR_TOP makes an existing SplashActivity in the task come to the front with
     * the activities above it closed, instead of stacking a new one on top.
     */
    public static Intent createIntent(Context context) {
        Logger.logDebug("restart");
        Intent intent = new Intent(context, SplashActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Picks the splash image again for the new orientation without recreating the activity.
		VerveUtils.setSplashImage(splashView, newConfig.orientation);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Logger.logDebug("onCreate - SplashActivity");
        if (VervePushUtils.isParsePushConfigValid()) {
            ParseAnalytics.trackAppOpenedInBackground(getIntent());
        }

		// With no landscape image available, the screen is locked to portrait, so only the
		// portrait image is ever used.
		if (!VerveUtils.isLandscapeSplashImgAvailable()) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		this.setContentView(R.layout.splash_activity);

		container = (RelativeLayout) findViewById(R.id.splashContainer);
		splashView = (ImageView) findViewById(R.id.splashView);
		VerveUtils.setSplashImage(splashView, getResources().getConfiguration().orientation);

		// There are three startup paths. A pending re-register locale is used once and then
		// cleared. An unregistered app registers with no locale, and the server may then ask for
		// one through onRegistrationLocaleNeeded. An app that is already registered continues
		// straight to the hierarchy step. Only the last two paths count an app launch.
		Locale reregisterLocale = VerveApplication.getInstance().getCAPI().getReRegisterLocale();
		if (reregisterLocale != null) {
			VerveApplication.getInstance().getCAPI().setReRegisterLocale(null);
			VerveApplication.getInstance().getCAPI().clearHierarchy();
			register(reregisterLocale);
		} else if (!VerveApplication.getInstance().getCAPI().isRegistered()) {
			SettingsManager.getInstance().increaseAppLaunchCounter();

			VerveApplication.getInstance().getCAPI().clearHierarchy();
			register(null);
		} else {
			VerveApplication.getInstance().getCAPI().flushPageviews();

			SettingsManager.getInstance().increaseAppLaunchCounter();

			// An obsolete hierarchy is dropped completely. Otherwise only the cached data and
			// blocks are cleared, and the hierarchy itself is kept.
			if (VerveApplication.getInstance().getCAPI().isHierarchyObsolete()) {
				VerveApplication.getInstance().getCAPI().clearHierarchy();
			} else {
				VerveApplication.getInstance().getCAPI().clearCachedDataAndBlocks();
			}

			// Registration is already done, so the success callback is called directly to start
			// the same hierarchy step.
			onRegistrationFinished();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Stores this activity's hash as the one last in the foreground.
		VerveApplication.getInstance().setLastActivityInForegroundHash(hashCode());

		FacebookEventHelper.sendActivateEvent(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		FacebookEventHelper.sendDeactivateEvent(this);
	}

	private void register(Locale selectedLocale) {
		VerveApplication.getInstance().getCAPI().register(selectedLocale, this);
	}

	@Override
	public void onRegistrationFinished() {
		if (isFinishing()) {
			return;
		}

		VerveApplication.getInstance().getCAPI().setPartnerKeywordForConfiguration();
		// Passes this activity as the HierarchyListener, so the result arrives in
		// onHierarchyRecieved or onHierarchyFailed.
		VerveApplication.getInstance().getCAPI().ensureHierarchy(this);
		// The flexible UI handler is set up only when the category layout mode is CSS.
		if (SettingsManager.getInstance().getCategoryLayoutMode() == SettingsManager.CategoryLayoutMode.CSS) {
			VerveApplication.getInstance().getFlexibleUiHandler().initialize(getApplicationContext());
		}
	}

	@Override
	public void onRegistrationFailed(VerveError error) {
		if (isFinishing()) {
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.registration);
		builder.setMessage(VerveUtils.getErrorString(error, this));

		// Retry is offered only for the two network causes. For other errors the dialog can only
		// be cancelled, which finishes the activity.
		if (error.getCause() == VerveError.Cause.NetworkConnectionError || error.getCause() == VerveError.Cause.NetworkServerUnreachable) {
			builder.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Retry registers with a null locale, even if the failed attempt used a chosen
					// locale.
					register(null);
					dialog.dismiss();
				}
			});
		}

		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});

		builder.show();
	}

	@Override
	public void onRegistrationLocaleNeeded(List<Locale> locales) {
		if (isFinishing()) {
			return;
		}

		// A single locale, or a match for the configured default key, is registered at once.
		// Otherwise the user picks from a dialog.
		Locale defLocale = getDefaultLocale(locales);
		if (defLocale != null) {
			register(defLocale);
		} else {
			showLocales(locales);
		}
	}

	/**
	 * Return the locale identified by the default locale key
	 *
	 * @param locales
	 * @return the default locale, or null if not found
	 */
	private Locale getDefaultLocale(List<Locale> locales) {
		Locale locale = null;
		// See if the default locale is set by this app
		if (locales.size() == 1) {
			locale = locales.get(0);
		} else {
			String defLocaleKey = getString(R.string.app_default_locale_key);
			// An empty configured key means there is no default, so null is returned and the user
			// is asked.
			if (defLocaleKey != null && defLocaleKey.length() != 0) {
				for (Locale l : locales) {
					if (l.getKey().equals(defLocaleKey)) {
						locale = l;
						break;
					}
				}
				// The warning text is built only when debug logging is on. It lists each locale as
				// name[key].
				if (locale == null && Logger.isDebugEnabled()) {
					// Not found - log a warning message with the list of locales
					StringBuilder localesStr = new StringBuilder();
					for (Locale l : locales) {
						if (localesStr.length() > 0) {
							localesStr.append(", ");
						}
						localesStr.append(l.getName()).append('[').append(l.getKey()).append(']');
					}
					Logger.logWarning("Default locale key '" + defLocaleKey + "' not found in " + localesStr);
				}
			}
		}
		return locale;
	}

	private void showLocales(final List<Locale> locales) {
		// An empty list cannot be registered. The error names the registration key and version,
		// and both OK and cancel finish the activity.
		if (locales.isEmpty()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.select_locale);
			builder.setMessage(getString(R.string.error_empty_locale_list, VerveAppConfig.getAppRegKey(), VerveAppConfig.getAppRegVersion()));
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
			builder.show();
		} else {
			// select locale
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.select_locale);
			// The dialog cannot be cancelled, so the user must pick a locale. The -1 means no item
			// is preselected, and ArrayAdapter shows each locale by its toString.
			builder.setCancelable(false);
			ListAdapter adapter = new ArrayAdapter<Locale>(this, android.R.layout.select_dialog_item, locales);
			builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The clicked position indexes the same list that backs the adapter.
					Locale locale = locales.get(which);
					register(locale);
					dialog.dismiss();
				}
			});
			builder.show();
		}
	}

	@Override
	public void onHierarchyRecieved(DisplayBlock result) {
		if (isFinishing()) {
			return;
		}

		// AccuWeather is preferred over WSI. With neither block, the failure callback is called
		// directly, so a missing weather source never stops startup.
		if (VerveApplication.getInstance().getCAPI().getAccuWeatherBlock() != null) {
			VerveApplication.getInstance().getCAPI().loadAccuWeatherData(true, this);
		} else if (VerveApplication.getInstance().getCAPI().getWsiForecastBlock() != null) {
			VerveApplication.getInstance().getCAPI().loadWsiWeatherData(true, this);
		} else {
			this.onWeatherDataFailed(new IllegalStateException("no weather"));
		}
	}

	@Override
	public void onHierarchyFailed(VerveError error) {
		if (isFinishing()) {
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(VerveUtils.getErrorString(error, this));
		builder.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Retry runs registration again rather than just reloading the hierarchy.
				register(null);
				dialog.dismiss();
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		builder.show();
	}

	@Override
	public void onWeatherDataReady() {
		if (isFinishing()) {
			return;
		}

		this.loadSplashAdOrShowNavigationScreen();
	}

	@Override
	public void onWeatherDataFailed(Exception ex) {
		if (isFinishing()) {
			return;
		}

		// Weather failure goes the same way as success. The weather result only affects timing,
		// not whether the app continues.
		this.loadSplashAdOrShowNavigationScreen();
	}

	private void loadSplashAdOrShowNavigationScreen() {
		// Milliseconds since the last ad was shown. For example, with the last ad 1,800,000 ms ago
		// and a configured interval of 3,600,000, no ad is requested and navigation starts at
		// once.
		long interval = System.currentTimeMillis() - SettingsManager.getInstance().getSplashAdLast();
		if (VerveApplication.getInstance().getCAPI().isSplashAdActive() && interval > VerveApplication.getInstance().getCAPI().getSplashAdInterval()) {
			splashAdView = new SplashAdView(this, VerveApplication.getInstance().getCAPI().getAdApi());
			splashAdView.setId(R.id.splash_ad_view);
			splashAdView.setSplashAdSize(VerveUtils.isTablet() ? FullscreenAdSize.TABLET : FullscreenAdSize.PHONE);
			splashAdView.setAdClickedListener(new AdClickedListener() {
				@Override
				public boolean onAdClicked(Ad ad, Uri uri) {
					return true;
				}
			});
			splashAdView.setSplashAdListener(new SplashAdListener() {
				@Override
				public void onAdReady() {
					if (!isFinishing()) {
						if (waiting_for_splash_ad) {
							waiting_for_splash_ad = false;
							showSplashAd();
							Logger.logDebug("Splash ad loaded and ready for display.");
						} else {
							// The ad arrived after the timeout or a failure had already moved on,
							// so it is dropped.
							Logger.logDebug("Splash ad loaded and ready for display - too late!");
						}
					}
				}

				@Override
				public void onAdFailed() {
					if (!isFinishing()) {
						if (waiting_for_splash_ad) {
							waiting_for_splash_ad = false;
							showNavigationScreen();
							Logger.logWarning("Loading splash ad failed.");
						}
					}
				}
			});

			// The flag is set before the request, so a callback fired during requestSplashAd
			// already finds it set.
			waiting_for_splash_ad = true;
			VerveAdUtils.requestSplashAd(splashAdView, VerveApplication.getInstance().getCAPI().getMenuHierarchy());
			// If neither listener callback arrives within the timeout in milliseconds, this
			// runnable moves on to navigation without an ad.
			final long timeout = VerveApplication.getInstance().getCAPI().getSplashAdTimeout();
			Handler waitForSplashAdHandler = new Handler();
			waitForSplashAdHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!isFinishing()) {
						if (waiting_for_splash_ad) {
							waiting_for_splash_ad = false;
							showNavigationScreen();
							Logger.logDebug("App waited " + timeout + "ms for a splash ad response. Splash ad will not be shown.");
						}
					}
				}
			}, timeout);
		} else {
			this.showNavigationScreen();
		}
	}

	private void showSplashAd() {
		// The last-shown time is saved only when the ad is actually displayed, so the interval
		// check counts from a real display and not from a request.
		if (splashAdView != null && splashAdView.isAdReady()) {
			SettingsManager.getInstance().setSplashAdLast(System.currentTimeMillis());

			// The ad replaces the splash image and fills the container. The navigation screen
			// opens after getSplashAdDuration milliseconds.
			container.removeView(splashView);
			container.addView(splashAdView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
			Handler closeSplashAdHandler = new Handler();
			closeSplashAdHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!isFinishing()) {
						showNavigationScreen();
					}
				}
			}, VerveApplication.getInstance().getCAPI().getSplashAdDuration());
		} else {
			this.showNavigationScreen();
		}
	}

	private void showNavigationScreen() {
        Intent intent;
        // Chooses the target in this order: a video from a push notification, a
        // notification-routed block, or restoring the active and selected block ids, which default
        // to 0 when absent.
        if (getIntent().hasExtra("NavigationActivity.playVideoFromPushNotification")) {
            intent = NavigationActivity.createVideoPlayerIntent(
                    getIntent().getStringExtra("NavigationActivity.videoUrl"), this);
        } else if (getIntent().hasExtra("NotificationRoutingActivity.NavigationBlockName")) {
            intent = NavigationActivity.createIntent(
                    getIntent().getStringExtra("NotificationRoutingActivity.NavigationBlockName"),
                    getIntent().getStringExtra("NotificationRoutingActivity.RichPushMessageId"), this);
        } else {
            intent = NavigationActivity.createIntent(getIntent().getIntExtra("recoverActiveBlockId", 0),
                    getIntent().getIntExtra("recoverSelectedBlockId", 0), this);
        }
		intent.putExtra("FragmentActivity.ApplayTransitionAnimation",
				VerveFragmentActivity.TransitionAnimationStates.ANIMATION_FULL_SCREEN_FADE.name());

		// Started for result, so onActivityResult can finish this activity when navigation
		// returns.
		startActivityForResult(intent, CODE_SHOW_NAVIGATION_SCREEN);

		// The views are cleared after 1000 ms. cleanUp also runs in onDestroy, and every step
		// null-checks, so running it twice does nothing harmful.
		Handler cleanUpHandler = new Handler();
		cleanUpHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				cleanUp();
			}
		}, 1000);
	}

	private void cleanUp() {
		Logger.logDebug("cleanUp - SplashActivity");
		if (container != null) {
			container.removeAllViews();
		}
		if (splashView != null) {
			splashView = null;
		}
		if (splashAdView != null) {
			splashAdView.removeAllViews();
			splashAdView = null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == CODE_SHOW_NAVIGATION_SCREEN) {
			this.finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logger.logDebug("onDestroy - SplashActivity");
		this.cleanUp();
		// The application is told it is finishing only when this activity is the root of its task
		// and is itself finishing.
		if (isTaskRoot() && isFinishing()) {
			VerveApplication.getInstance().onFinishing();
		}
	}
}
