package com.garrotor.droid.journalcourier.v2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.common.Logger;
import com.garrotor.droid.journalcourier.managers.SettingsManager;
import com.garrotor.droid.journalcourier.v2.adpreview.AdPreviewScreenShotButtonHandler;
import com.garrotor.droid.journalcourier.v2.facebook.FacebookEventHelper;

import java.util.Locale;

/**
 * Base class for all Activities.
 */
public class VerveFragmentActivity extends AppCompatActivity {
    /**
     * Kept so onResume can hand it to showSplashScreenAndReRegister when the hierarchy has to be
     * reloaded.
     */
    private Bundle savedInstanceState = null;
    /**
     * Set by checkIfStartingVerveActivity on every startActivity variant and cleared in onPause,
     * which uses it to tell an in-app navigation from the app going to the background.
     */
    private boolean startingVerveActivity = false;
    private boolean startingExternalActivity = false;
    private NetworkStatusHandler netStatusHandler = null;
    private AlertDialog postalDialog = null;
    private AdPreviewScreenShotButtonHandler adPreviewHandler;
    protected LiveStreamingItemHandler liveStreamingItemHandler;

    /**
     * Override this in subclasses instead of onCreate
     */
    protected void onVCreate(Bundle savedInstanceState) {
    }

    /**
     * Override this in subclasses instead of onStart
     */
    protected void onVStart() {
    }

    /**
     * Override this in subclasses instead of onActivityResult
     */
    protected void onVActivityResult(int requestCode, int resultCode, Intent data) {
        // The final onActivityResult never calls super itself, so this call is the only route to
        // the superclass handling; overrides should keep it.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Override this in subclasses instead of onActivityResult, gets called before the app restarts when hierarchy is required
     */
    protected void onVActivityResultBeforeRestart(int requestCode, int resultCode, Intent data) {
        // Same as onVActivityResult: this is the only superclass call on the restart path.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Override this in subclasses instead of onResume
     */
    protected void onVResume(boolean resumedAfterFullscreenAd) {
        if (VerveApplication.getInstance().isWeatherRefreshNeeded()) {
            VerveApplication.getInstance().getCAPI().loadWsiWeatherData(false, null);
        }

        // Runs on every resume, so changes to the ad preview settings take effect when the user
        // comes back to this screen.
        handleAdPreviewButton();
        createLiveStreamingHandler();
    }

    /**
     * Creates the screenshot button once per instance. When ad preview is off, the button is
     * removed and the handler dropped, so turning it on again builds a fresh one.
     */
    protected void handleAdPreviewButton() {
        if (SettingsManager.getInstance().isAdPreviewEnabled()) {
            if (adPreviewHandler == null) {
                adPreviewHandler = new AdPreviewScreenShotButtonHandler(this);
                adPreviewHandler.createButton();
            }
            adPreviewHandler.showButton(SettingsManager.getInstance().isShowAdPreviewScreenshotButton());
        }
        else {
            if (adPreviewHandler != null) {
                adPreviewHandler.removeButton();
            }
            adPreviewHandler = null;
        }
    }

    /**
     * Override this in subclasses instead of onSaveInstanceState
     */
    protected void onVSaveInstanceState(Bundle outState) {
    }

    /**
     * Override this in subclasses instead of onRestoreInstanceState
     */
    protected void onVRestoreInstanceState(Bundle savedInstanceState) {
    }

    /**
     * Override this in subclasses instead of onPause
     */
    protected void onVPause() {
        // Stores the button position only while the button is both enabled and shown.
        if (SettingsManager.getInstance().isAdPreviewEnabled() && SettingsManager.getInstance().isShowAdPreviewScreenshotButton()) {
            if (adPreviewHandler != null) {
                adPreviewHandler.storePosition();
            }
        }
    }

    /**
     * Override this in subclasses instead of onStop
     */
    protected void onVStop() {
    }

    /**
     * Override this in subclasses instead of onDestroy
     */
    protected void onVDestroy() {
    }

    /**
     * The lifecycle methods are final. Subclasses use the onV* hooks, which are skipped while
     * isRestartRequired() is true.
     */
    @Override
    final protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The locale is applied before onVCreate, so resources loaded there resolve in the
        // configured locale.
        handleDefaultLocale(VerveFragmentActivity.this);

        this.savedInstanceState = savedInstanceState;

        // Only on first creation. After recreation, animationState keeps its field default
        // ANIMATION_SLIDE_RIGHT. The extra must hold a TransitionAnimationStates name, or valueOf
        // throws IllegalArgumentException.
        if ( savedInstanceState == null) {
            if (getIntent().hasExtra(APPLY_TRANSITION_ANIMATION)) {
                animationState = TransitionAnimationStates.valueOf(getIntent().getStringExtra(APPLY_TRANSITION_ANIMATION));
            }
            else {
                animationState = TransitionAnimationStates.ANIMATION_SLIDE_LEFT;
            }
        }

        isPopup = isPopupTheme();

        if (!isPopup) {
            // Set before onVCreate, so layouts inflated there use the app theme. Popup-themed
            // activities keep their manifest theme.
            setTheme(VerveUtils.getAppThemeRes());
        }
        else {
            // Popup activities never override the pending transition (see
            // handleActivityTransitions).
            animationState = TransitionAnimationStates.ANIMATION_POPUP_THEME;
        }

        VerveApplication.getInstance().setPausedForInterstitialAd(false);
        Logger.logDebug("onCreate - " + getClass().getSimpleName());

        // While a restart is required, onVCreate is skipped entirely and onResume launches the
        // splash screen instead, so subclass fields set in onVCreate stay unset.
        if ( !isRestartRequired() ) {
            onVCreate(savedInstanceState);

            // Looked up after onVCreate because the layout is set there. Tapping the logo resets
            // navigation to the first category.
            ImageView masthead_logo = (ImageView) findViewById(R.id.masthead_logo);
            if (masthead_logo != null) {
                VerveUtils.setMastheadLogoImage(masthead_logo);
                masthead_logo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        VerveFragmentActivity.this.showFirstCategoryOnNavigationScreen();
                    }
                });
            }
        }
    }

    @Override
    final protected void onStart() {
        super.onStart();

        if (!isRestartRequired()) {
            onVStart();
        }
    }

    @Override
    final protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On the restart path, results go to onVActivityResultBeforeRestart instead.
        if (!isRestartRequired()) {
            onVActivityResult(requestCode, resultCode, data);
        } else {
            onVActivityResultBeforeRestart(requestCode, resultCode, data);
        }
    }

    @Override
    final protected void onResume() {
        super.onResume();

        if ( isRestartRequired() ) {
            showSplashScreenAndReRegister(savedInstanceState);
        } else {
            // Each ad flag is read and then cleared, so only the first resume after an ad reports
            // true to onVResume.
            final boolean resumedAfterSplashAd = VerveApplication.getInstance().isPausedForSplashAd();
            if (resumedAfterSplashAd) {
                VerveApplication.getInstance().setPausedForSplashAd(false);
            }
            final boolean resumedAfterInterstitialAd = VerveApplication.getInstance().isPausedForInterstitialAd();
            if (resumedAfterInterstitialAd) {
                VerveApplication.getInstance().setPausedForInterstitialAd(false);
            }

            // This also resets animationState, so later resumes of this instance slide right.
            handleActivityTransitions();

            // Records this instance, by hashCode, as the activity last in the foreground.
            VerveApplication.getInstance().setLastActivityInForegroundHash(hashCode());

            FacebookEventHelper.sendActivateEvent(this);

            VerveApplication.getInstance().getFlexibleUiHandler().applyStatusBarColor(this, null);
            onVResume(resumedAfterSplashAd || resumedAfterInterstitialAd);
        }
    }

    @Override
    final protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (!isRestartRequired()) {
            onVRestoreInstanceState(savedInstanceState);
        }
    }

    @Override
    final protected void onPause() {
        super.onPause();

        if ( !isRestartRequired() ) {
            // The pause reason is checked in this order: finishing, configuration change, in-app
            // launch, external launch, and otherwise the app going to the background. A launch
            // flag is cleared only in the branch that reads it.
            if (isFinishing()) {
                Logger.logDebug(getClass().getSimpleName() + " is finishing.");
            }
            else
            if (isChangingOrientation()) {
                Logger.logDebug(getClass().getSimpleName() + " is restarting with a new configuration.");
            }
            else
            if (startingVerveActivity) {
                Logger.logDebug(getClass().getSimpleName() + " is paused. Starting another VerveActivity.");
                startingVerveActivity = false;
            }
            else
            if (startingExternalActivity) {
                Logger.logDebug(getClass().getSimpleName() + " is paused. Starting external Activity.");
                // Tells the application that going to the background here is caused by an external
                // activity.
                VerveApplication.getInstance().setBackgroundForExternalActivity();
                startingExternalActivity = false;
            }
            else {
                Logger.logDebug(getClass().getSimpleName() + " is paused. App -> background!");
            }

            FacebookEventHelper.sendDeactivateEvent(this);

            onVPause();
        }
    }

    @Override
    final protected void onStop() {
        super.onStop();

        if (!isRestartRequired()) {
            onVStop();
        }
    }

    @Override
    final protected void onDestroy() {
        super.onDestroy();
        Logger.logDebug("onDestroy - " + getClass().getSimpleName());

        if ( liveStreamingItemHandler != null ) {
            liveStreamingItemHandler = null;
        }
        // Unregisters the connectivity receiver so its registration does not outlive the activity.
        disableNetworkStatusHandler();

        // A dialog still showing when its activity is destroyed would leak its window, so it is
        // dismissed here.
        if (postalDialog != null) {
            if (postalDialog.isShowing()) {
                postalDialog.dismiss();
            }
            postalDialog = null;
        }

        if (!isRestartRequired()) {
            onVDestroy();
        }

        // Only when the last activity of the task is finishing.
        if (isTaskRoot() && isFinishing()) {
            VerveApplication.getInstance().onFinishing();
        }
    }

    public enum TransitionAnimationStates {
        ANIMATION_NO_TRANSITION,
        ANIMATION_FULL_SCREEN_FADE,
        ANIMATION_SLIDE_LEFT,
        ANIMATION_SLIDE_RIGHT,
        ANIMATION_POPUP_THEME,
    }

    /**
     * Default used after recreation and after the first transition of a non-popup activity.
     */
    private TransitionAnimationStates animationState = TransitionAnimationStates.ANIMATION_SLIDE_RIGHT;
    /**
     * Intent extra key. Its value must be a TransitionAnimationStates name.
     */
    protected static final String APPLY_TRANSITION_ANIMATION = "FragmentActivity.ApplayTransitionAnimation";

    private boolean isPopup;

    /**
     * Whether the hierarchy has to be loaded again, which restarts the app through the splash screen.
     */
    private boolean isRestartRequired() {
        // Queried on every lifecycle callback, so the answer can change between callbacks of one
        // instance.
        return VerveApplication.getInstance().getCAPI().isHierarchyRequired();
    }

    public void showSplashScreenAndReRegister(Bundle savedInstanceState) {
        Intent intent = SplashActivity.createIntent(this);
        startActivity(intent);
    }

    private boolean isPopupTheme() {
        // -1 stays if the lookup fails. It is never equal to the PopupTheme id, so the activity is
        // then treated as non-popup.
        int currentTheme = -1;

        try {
            currentTheme = getPackageManager().getActivityInfo(
                    getComponentName(),
                    0).theme;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logDebug( "Cannot get current theme resource id" );
        }

        return currentTheme == R.style.PopupTheme;
    }

    private void handleActivityTransitions(){
        Logger.logDebug("Activity transition: " + animationState.name());
        switch (animationState) {
            case ANIMATION_NO_TRANSITION:
                // Zero resources disable the enter and exit animations.
                overridePendingTransition(0, 0);
                break;
            case ANIMATION_FULL_SCREEN_FADE:
                overridePendingTransition(R.anim.fullscreen_fade_in, R.anim.fullscreen_fade_out);
                break;
            case ANIMATION_SLIDE_LEFT:
                overridePendingTransition(R.anim.slide_left_in , R.anim.slide_left_out);
                break;
            case ANIMATION_SLIDE_RIGHT:
                overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
                break;
            case ANIMATION_POPUP_THEME:
                // The popup theme keeps the theme's own window animations.
                break;
        }

        if (!isPopup) {
            animationState = TransitionAnimationStates.ANIMATION_SLIDE_RIGHT;
        }
    }

    /**
     * Called to retrieve per-instance state from an activity before being killed
     * so that the state can be restored in onCreate(Bundle) or onRestoreInstanceState(Bundle) 
     * (the Bundle populated by this method will be passed to both).
     * 
     * outState
     *            Bundle in which to place your saved state.
     *            
     * Description:
     *            This method is called before an activity may be killed so that when it comes back some time in the future
     *            it can restore its state. For example, if activity B is launched in front of activity A, and at some point
     *            activity A is killed to reclaim resources, activity A will have a chance to save the current state of its user
     *            interface via this method so that when the user returns to activity A, the state of the user interface can be
     *            restored via onCreate(Bundle) or onRestoreInstanceState(Bundle). Do not confuse this method with activity
     *            lifecycle callbacks such as onPause(), which is always called when an activity is being placed in the background
     *             or on its way to destruction, or onStop() which is called before destruction. One example of when onPause()
     *            and onStop() is called and not this method is when a user navigates back from activity B to activity A: 
     *            there is no need to call onSaveInstanceState(Bundle) on B because that particular instance will never be
     *            restored, so the system avoids calling it. An example when onPause() is called and not onSaveInstanceState(Bundle) 
     *            is when activity B is launched in front of activity A: the system may avoid calling onSaveInstanceState(Bundle) 
     *            on activity A if it isn't killed during the lifetime of B since the state of the user interface of A will stay intact.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // State saving is skipped while a restart is required, so subclasses never save a
        // half-built state.
        if (!isRestartRequired()) {
            onVSaveInstanceState(outState);
        }
    }

    /**
     * Returns true when the Activity is being recreated for a configuration change
     * (e.g. a rotation), NOT when it is going to the "background".
     */
    public boolean isChangingOrientation() {
        // Any non-zero configuration-change mask counts, not only orientation.
        return getChangingConfigurations() > 0;
    }

    private void checkIfStartingVerveActivity(Intent intent) {
        // Only intents with an explicit component in this app's package count as internal.
        // Implicit intents, with no component, are always treated as external.
        if (intent.getComponent() != null && intent.getComponent().getPackageName().startsWith(getApplication().getPackageName())) {
            startingVerveActivity = true;
        }
        else {
            startingExternalActivity = true;
        }
    }

    @Override
    public void startActivity(Intent intent) {
		// The flag is set before launching because onPause for this activity follows the start.
		checkIfStartingVerveActivity(intent);
        super.startActivity(intent);
    }

	@Override
    public void startActivityForResult(Intent intent, int requestCode) {
		checkIfStartingVerveActivity(intent);
		super.startActivityForResult(intent, requestCode);
	}

	@Override
    public void startActivityFromChild(Activity child, Intent intent, int requestCode) {
		checkIfStartingVerveActivity(intent);
		super.startActivityFromChild(child, intent, requestCode);
	}

	@Override
    public void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode) {
		checkIfStartingVerveActivity(intent);
		super.startActivityFromFragment(fragment, intent, requestCode);
	}

	@SuppressWarnings("unused")
	public void showPostalDialog(AlertDialog dialog) {
		// At most one postal dialog at a time. A new one is dropped while another is showing.
		// Otherwise the old reference is replaced. dialog must not be null.
		if (postalDialog != null && postalDialog.isShowing()) {
			Logger.logDebug("Opening postal dialog canceled - one is already showing.");
		}
		else {
			postalDialog = dialog;
			postalDialog.show();
		}
	}

    /**
     * Override this in subclasses instead of getSystemService
     */
    @SuppressWarnings("UnusedParameters")
    public Object onGetSystemService(String name) {
        return null;
    }

    @Override
	public Object getSystemService(String name) {
        // A subclass may supply its own service object. Null falls back to the platform service.
        Object ret = onGetSystemService(name);
        if (ret == null) {
            ret = super.getSystemService(name);
        }
        return ret;
	}

    /**
     * Idempotent: reuses the existing handler, and internalStart registers only once.
     */
    public void enableNetworkStatusHandler() {
        if ( netStatusHandler == null ) {
            netStatusHandler = new NetworkStatusHandler(this);
        }

        netStatusHandler.setEnabled(true);
    }

    /**
     * Dropping the handler means the next enable starts over with status -1, so its first
     * broadcast is not reported.
     */
    public void disableNetworkStatusHandler() {
        if ( netStatusHandler != null ) {
            netStatusHandler.setEnabled(false);
            netStatusHandler = null;
        }
    }

    /**
     * Override this in subclasses to react to connectivity changes while the network status handler is enabled
     */
    public void onNetworkStatusChanged(boolean connected) {
    }

    class NetworkStatusHandler extends BroadcastReceiver {
        private Context context;
        private boolean listening;
        // -1 = undefined, 0 = disconnected, 1 = connected
        private int status;

        public NetworkStatusHandler(Context context) {
            this.context = context;
            // -1 until the first broadcast arrives.
            status = -1;
        }

        public void setEnabled(boolean enabled) {
            if (enabled) {
                internalStart();
            } else {
                internalStop();
            }
        }

        private void internalStart() {
            if (!listening) {
                final IntentFilter filter = new IntentFilter();
                filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
                // Registered on the activity context, so it must be unregistered before the
                // activity is destroyed.
                context.registerReceiver(this, filter);
                listening = true;
                Logger.logDebug(VerveFragmentActivity.this.getClass().getSimpleName() + " - NetworkStatusHandler start.");
            }
        }

        private void internalStop() {
            if (listening) {
                context.unregisterReceiver(this);
                listening = false;
                Logger.logDebug(VerveFragmentActivity.this.getClass().getSimpleName() + " - NetworkStatusHandler stop.");
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {

                // A missing "noConnectivity" extra is read as connected.
                final boolean connected = !intent.getBooleanExtra("noConnectivity", false);

                // The first broadcast only records the baseline. onNetworkStatusChanged fires only
                // when a later broadcast flips the state, for example 1 then 0.
                if ( status == -1 ) {
                    status = connected ? 1 : 0;
                } else if ( status != (connected ? 1 : 0) ) {
                    status = connected ? 1 : 0;
                    Logger.logDebug(VerveFragmentActivity.this.getClass().getSimpleName()
                            + " - NetworkStatusHandler connected:"+connected);
                    onNetworkStatusChanged(connected);
                }
            }
        }
    }

    /**
     * Override this in subclasses
     */
    protected boolean isHandlingLiveStreamingItem() {
        return false;
    }

    private void createLiveStreamingHandler() {
        // Created at most once per instance, on resume, and only when the subclass opts in and a
        // live stream is available.
        if ( isHandlingLiveStreamingItem()
             && VerveApplication.getInstance().getCAPI().isLiveStreamAvailable()
             && liveStreamingItemHandler == null ) {
            liveStreamingItemHandler = new LiveStreamingItemHandler(this);
            liveStreamingItemHandler.initialize( getWindow().getDecorView().getRootView() );
        }
    }
    /**
     * The setting has the form language_COUNTRY, so "en_US" becomes new Locale("en", "US"). Values
     * without exactly two parts are ignored. When the setting is empty, the default_locale
     * resource is used and stored with '-' replaced by '_' ("en-GB" is stored as "en_GB"), so
     * later calls take the first branch.
     */
    public static void handleDefaultLocale(Context context) {
        final String localeStr = SettingsManager.getInstance().getDefaultLocale();

        if (!TextUtils.isEmpty(localeStr)) {
            final String[] localeParts = TextUtils.split(localeStr, "_");

            if (localeParts != null && localeParts.length == 2) {
                final Locale locale = new Locale(localeParts[0], localeParts[1]);

                VerveUtils.setGlobalLocale(context, locale);
            }
        }
        else {
            final String defaultLocale = context.getString(R.string.default_locale);

            if (!TextUtils.isEmpty(defaultLocale)) {
                final Locale locale = VerveUtils.getLocaleFromStr(defaultLocale);

                SettingsManager.getInstance().setDefaultLocale(defaultLocale.replace("-", "_"));

                VerveUtils.setGlobalLocale(context, locale);
            }
        }
    }

    public void showFirstCategoryOnNavigationScreen() {
        Intent intent = NavigationActivity.createIntentForReset(this);
        // Already on the navigation screen, so the reset shows no transition.
        if ( this instanceof NavigationActivity ) {
            intent.putExtra(APPLY_TRANSITION_ANIMATION
                    , TransitionAnimationStates.ANIMATION_NO_TRANSITION.name());
        }
        startActivity(intent);
    }
}
