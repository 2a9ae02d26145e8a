/*
 * Shows the InterstitialAdView that InterstitialAd.requestAd left in the static weak reference
 * lastAdView, in a full-screen window, and finishes at once when that reference is empty. onCreate
 * configures the window, wires this activity into the view's MRAID bridge, lays out the ad above a
 * hidden navigation bar with a close control on top, and starts a 2000 ms timer. When the timer
 * fires, or when MRAID is detected after it, the controls are chosen: MRAID ads get the close
 * control and no nav bar, and other ads get the nav bar with the close control hidden. Closing
 * goes through closeAd, which closes the bridge and notifies the view's close listener; onClose,
 * the MraidHandler callback, finishes the activity. onDestroy detaches the view, and destroys it
 * only when a finish was requested.
 */
package com.garrotor.advert;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.garrotor.advert.internal.AdActivityBase;
import com.garrotor.advert.internal.AdWebView;
import com.garrotor.advert.internal.CloseControl;
import com.garrotor.advert.internal.MRAIDBridge;
import com.garrotor.advert.internal.MRAIDOrientationHandler;
import com.garrotor.advert.internal.OrientationHandlerInterface;
import com.garrotor.advert.internal.Utils;
import com.garrotor.advert.resources.AdResources;

import java.lang.ref.WeakReference;

/**
 * Acts as the view's AdListener to refresh the nav buttons after each page, as the bridge's detect
 * listener to switch controls when MRAID shows up late, and as its MraidHandler for close and
 * custom-close changes.
 */
public class InterstitialAdActivity extends AdActivityBase implements AdListener, MRAIDBridge.MraidAdDetectListener,
        MRAIDBridge.MraidHandler {

    private RelativeLayout container;
    private InterstitialAdView adView;
    private View navMenu;
    private ImageButton backButton;
    private ImageButton forwardButton;
    private CloseControl closeControl;
    /**
     * Converted with Utils.pixFromDip both for the bar's height and for its slide distance, so the
     * animation moves it by exactly its own height.
     */
    private static final int NAV_BAR_HEIGHT_DIP = 45;
    /**
     * Set by onClose and by the back key before closing; onDestroy destroys the ad and clears
     * lastAdView only when it is true. Otherwise destruction just detaches the view and leaves it
     * in lastAdView, where a new instance's onCreate can pick it up.
     */
    private boolean finishRequested;
    /**
     * True when the bridge reports MRAID at creation or later through onMraidAdDetected; it
     * selects which controls show and whether the back key navigates the web view history.
     */
    private boolean mraidAd = false;
    /**
     * True from startAutoCloseTimer until the runnable runs; while it is set, onMraidAdDetected
     * leaves the control switch to the timer.
     */
    private boolean autoCloseScheduled = false;
    private boolean useCustomClose = false;
    /**
     * Keeps the admin-mode screenshot to one schedule per activity instance.
     */
    private boolean autoCloseStarted = false;
    private boolean adminMode;
    private OrientationHandlerInterface orientationHandler;
    private Handler handler;
    /**
     * Runs 2000 ms after onCreate and applies the control layout for whatever mraidAd holds then.
     * Clearing the flag afterwards lets a later MRAID detection switch the controls immediately.
     */
    private final Runnable autoCloseRunnable = new Runnable() {
        @Override
        public void run() {
            updateControlsVisibility();
            autoCloseScheduled = false;
        }
    };
    private final ViewAnimations animator = new ViewAnimations();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Activity activity = getActivity();
        // An absent or already-cleared reference leaves adView null, and the activity then
        // finishes without building a layout.
        adView = InterstitialAd.lastAdView != null ? InterstitialAd.lastAdView.get() : null;
        super.onCreate(savedInstanceState);
        // Read under the same key that InterstitialAd.display puts into the launch intent's
        // extras.
        if (savedInstanceState != null) {
            adminMode = savedInstanceState.getBoolean("InterstitialAdminMode");
        }
        handler = new Handler();
        if (adView == null) {
            activity.finish();
        } else {
            // Android accepts requestWindowFeature only before content is set, so this must stay
            // ahead of setupLayout, which calls setContentView.
            activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
            Window window = activity.getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            // FLAG_TRANSLUCENT_NAVIGATION exists from API 21, so it is cleared only on those
            // versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            }


            MRAIDBridge mraidBridge = adView.getMraidBridge();
            // Built around this activity and the ad's bridge; getOrientationHandler hands it out
            // in place of the base class handler.
            orientationHandler = new MRAIDOrientationHandler(getActivity(), mraidBridge);

            mraidBridge.setMraidHandler(this);

            mraidAd = mraidBridge.isMraidAd();

            // A detect listener is needed only while the ad is not yet known as MRAID, so that a
            // later detection reaches onMraidAdDetected.
            if (!mraidAd) {
                mraidBridge.setMraidAdDetectListener(this);
            }
            // Read before setupLayout, so the first updateCloseIndicator already respects the ad's
            // custom-close choice.
            useCustomClose = mraidBridge.getUseCustomClose();

            setupLayout();
            startAutoCloseTimer();
            adView.getWebView().setActivityContext(getActivity());

            // The screenshot is scheduled 2500 ms out, 500 ms after the 2000 ms timer has revealed
            // the controls.
            if(!autoCloseStarted && adminMode){
                autoCloseStarted = true;
                adView.scheduleScreenshot(getActivity(), 2500);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null)
            adView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adView != null)
            adView.onPause();
    }

    @Override
    public Context getVisibleContext() {
        return null;
    }

    /**
     * This method will return the OrientationHandler attached to this activity
     */
    @Override
    public OrientationHandlerInterface getOrientationHandler() {
        // Falls back to the base handler when onCreate ended early and never created one.
        return orientationHandler != null ? orientationHandler : super.getOrientationHandler();
    }

    /**
     * Replaces the ad view's listener, the InterstitialAd's AdCallbacks, with this activity, so
     * page-finished events update the nav buttons. The nav menu is added first so its id exists
     * when the ad view is ruled to sit ABOVE it and fill the rest.
     */
    void setupLayout() {
        container = new RelativeLayout(getActivity());
        if (adView != null) {
            adView.setAdListener(this);
            addNavMenu();
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            layoutParams.addRule(RelativeLayout.ABOVE, navMenu != null ? navMenu.getId() : 123456);
            container.addView(adView, layoutParams);

            // Added last so it draws over the ad view; it starts without the default indicator
            // until the controls are chosen.
            addCloseControl(false);
        }
        getActivity().setContentView(container);
    }

    private void addNavMenu() {
        // Creates the bar only once per activity, even if setupLayout runs again.
        if (navMenu == null) {
            navMenu = createNavMenu();
            navMenu.setId(R.id.inter_nav_menu);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            // Stays hidden until updateControlsVisibility decides between bar and close control.
            navMenu.setVisibility(View.GONE);
            container.addView(navMenu, layoutParams);
            adView.registerFriendlyView(navMenu);
        }
    }

    private void addCloseControl(boolean showDefaultIndicator) {
        if (closeControl == null) {
            closeControl = new CloseControl(getActivity(), "top-right", new CloseClickListener(), showDefaultIndicator);

            container.addView(closeControl);
            adView.registerFriendlyView(closeControl);
        }
    }

    /**
     * Draws the default close indicator only when the ad does not draw its own, then fades the
     * control in.
     */
    private void updateCloseIndicator() {
        closeControl.setShowDefaultIndicator(!useCustomClose);
        animator.fadeIn(closeControl);
    }

    private void hideCloseControl() {
        closeControl.setVisibility(View.GONE);
    }

    private void showNavMenu() {
        animator.slideIn(navMenu, Utils.pixFromDip(getActivity(), NAV_BAR_HEIGHT_DIP));
    }

    private void hideNavMenu() {
        if (navMenu != null) {
            animator.slideOut(navMenu, Utils.pixFromDip(getActivity(), NAV_BAR_HEIGHT_DIP));
        }
    }

    /**
     * Removing the pending runnable stops the timer from touching views of a destroyed activity.
     * Detaching the ad view matters because InterstitialAd.display starts a new activity only
     * while the view has no parent.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(autoCloseRunnable);
        if (adView != null) {
            adView.setAdListener(null);
            container.removeView(adView);
        }
        if (finishRequested && adView != null) {
            // Clears the static reference only if it still points at this view, so a view from a
            // newer request is left alone.
            if(InterstitialAd.lastAdView.get() == adView) {
                InterstitialAd.lastAdView = new WeakReference<InterstitialAdView>(null);
            }
            adView.destroyAd();
        }
    }

    private class CloseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            closeAd();
        }
    }

    /**
     * Builds a black horizontal bar of back, forward and close buttons; each is added with width 0
     * and weight 1, so the three share the width equally. The icons are decoded from the embedded
     * image strings by AdResources.decodeIcon.
     */
    private View createNavMenu() {
        Activity activity = getActivity();
        Context context = activity.getApplicationContext();
        int minusPadding = Utils.pixFromDip(activity, 10);
        int minusSize = Utils.pixFromDip(activity, 25);
        LinearLayout navLayout = new LinearLayout(activity);
        navLayout.setOrientation(LinearLayout.HORIZONTAL);
        navLayout.setBackgroundColor(Color.BLACK);

        navLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.pixFromDip(
                activity, NAV_BAR_HEIGHT_DIP)));

        backButton = new ImageButton(activity);
        backButton.setLayoutParams(new LinearLayout.LayoutParams(minusSize, minusSize));
        backButton.setImageDrawable(AdResources.decodeIcon(context,
                "iVBORw0KGgoAAAANSUhEUgAAADIAAAAyCAYAAAAeP4ixAAAABGdBTUEAAK/INwWK6QAAABl0RVh0U29mdHdhcmUAQWRvYmUgSW1hZ2VSZWFkeXHJZTwAAAFXSURBVHja7Jo9CoNAEEY1gUAgIFhZBdJ6gJzBXCGtYGVllUoIBKxSeZgcz4wwgkg0/qy78y0OfNjuY3DeuqtbVZVjQ7kbiLDaAa01pHyQO+JTXpSEsq/XjAZyoKSUnOK114wEcucuXH6tGQHkSin52fs6SAY5UwruxN9JKxHkRHlQMspxrDIkgdTTJ6Y8KcFU90kBiShv9sIsiZsGCRkgWrobMQXSFZqDBtInNCiQIaFBgIwRmmiQKUITCTJHaKJAlghNDMhSoRkHUSU0YyCqhaYdZC2haQVZU2jaQEruhNSa3JGCRQcN4rDgMhbeCRmkqYDFF6NOLes8Yp3Zu3uthEe0jwzSlMfCTFmgsCDWfI9Y94WoU6jaT1HWEqqxcy3VQt1OGlUX/NmvKqGKvB+ZI9Ttxkpnwd8hThEq3D17n1DhQNpCzR3gPx/6hHpDBxkeZbaAfAUYAGyvv4I2OFlNAAAAAElFTkSuQmCC"));
        Utils.setBackgroundDrawable(backButton, createButtonBackground());
        backButton.setPadding(minusPadding, minusPadding, minusPadding, minusPadding);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AdWebView webView = adView.getWebView();
                // Only navigates when history exists, so a tap at the first page does nothing.
                if (webView.canGoBack()) {
                    webView.goBack();
                }
            }
        });

        forwardButton = new ImageButton(activity);
        backButton.setLayoutParams(new LinearLayout.LayoutParams(minusSize, minusSize));
        forwardButton.setImageDrawable(AdResources.decodeIcon(context,
                "iVBORw0KGgoAAAANSUhEUgAAADIAAAAyCAYAAAAeP4ixAAAABGdBTUEAAK/INwWK6QAAABl0RVh0U29mdHdhcmUAQWRvYmUgSW1hZ2VSZWFkeXHJZTwAAAF9SURBVHja7Jo7CsJAFEUn4gpcgAuwsNQtuAd3IFhZCYJgZWUlFoKlbkG3oKWFrWCVShAEQZB4A29AxG8yn/eiFy4W2hxeZk4mJoiiSGUhOZWR/ATIHC1lAaSGrtERWuAOErxY7LdfHNAeOkTPkkF0tmgHnUkH0VmhTfoUvWtV0CU6RYuSJ3KbEzpA++hRMohOiHbRCXqRDKKzQVvoQrrZSyRTp0K1eYviVKg2Lq1HsS5UVyDWheoaxJpQfd3GGxeqr4kYFyoHECNC5QSSSqgcj7qJhMr5zP6VUDleWomEKgXkrVClgegMSagi1sij7ND6PUScvBCAIwlzQAJV0kAuJMguCfNpOIMsSIybT37MEUS82fdoAy0nOe9zmMiZttMeiS9RfIPEYmvTtpoqvkDEnxC10KrK8HNjVxN5KzTuIB8LjTPIV0LjCCL+2W8qoXGYiBGh+QYxJjRfIOL/Q7QmNFcTsS402yCx0Ma0kEPFOHkuQkub4P++FrNcBRgAMKGoJRKdpsAAAAAASUVORK5CYII="));
        Utils.setBackgroundDrawable(forwardButton, createButtonBackground());
        forwardButton.setPadding(minusPadding, minusPadding, minusPadding, minusPadding);
        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AdWebView webView = adView.getWebView();
                if (webView.canGoForward()) {
                    webView.goForward();
                }
            }
        });

        ImageButton closeButton = new ImageButton(activity);
        backButton.setLayoutParams(new LinearLayout.LayoutParams(minusSize, minusSize));
        closeButton.setImageDrawable(AdResources.decodeIcon(context,
                "iVBORw0KGgoAAAANSUhEUgAAADIAAAAyCAYAAAAeP4ixAAAABGdBTUEAAK/INwWK6QAAABl0RVh0U29mdHdhcmUAQWRvYmUgSW1hZ2VSZWFkeXHJZTwAAAMySURBVHja5JrPa1pBEMefGgRBEAJCQMhJCOQUSLHYUy+VngyF9pJrQnMPFIT8DflLUigplpbk0pNFMbSnQMBToSQghIpCIAReZ9tZ2b7qezOz+54v6cAX88PdnY9vnd2Z3Yzv+95DsCWHfeVBz1BroDJoHVTA/9+AzkFD0AD0CXQKunUxeMbyiSyDnoNeIkCR2X6CMG8R7FrsiQIRqAA6AP303Znqq4V9s33iNsiBdkCXfnx2iWPk4gKpgvp+ctbHMUn+ZYkzsAn6CtpMMBBt4phNV9+R16A7f3F2hz5YTa1tPz22HeZrWPitgT4b68CiTa1DT0E9zjpSAXXxNU32A/QYX/+yWV/2HOgohRD6Az5CHyNB3oDqzAE+zHvkEdbDthyro4+hUWsFNGZ+CY9BeVAJ1GW062KbPPbBsTH6OjdqHQohdHsqjIbQ7SQwh/NAlplPIwhBhQlCSGHG6PM/IPsOIKJg5kGYMG2GH/uzQPqOIObBREFIYPq63ZKRV1D3UWVcJKMSohGoATrB3xv4tygroD/U/dgq6Lt0K9IhfrpKRZRHfIodydYla2xHuLH8I6hEzAInhPeVsE/uGlYzF8Q1wWLGgYkLYuq7BqkKHXABYwMx9V2DrFg4YgNjCzH1Xe9+XRS3vmBkmhDfX8SIVncwdibrubNcQm2CdmtOrYllZz3m09BjNoS75mA/U5ArBxAjQduRA5hrE2SwAAhXMAMT5GJBEC5gLkyQXowQRWJNWApzZmaIZUFm5zF2wJI2VFs191rDKVm0XWFphrLYneBeqIY/UxbNG0bwOfu98w3k7GlJrI5tE6vyPUx1yw+6+KBUuUfloEpUEbslKDC3mRAmTFvQrkUpYqtDzU7CZyHcdeNJsGYQVsTuW+YpcZgKy4+oRWxd9d4irhdJHitszYIIA9HbkN0UgeyGbl/+l6M3raYgLLuwMY4d6SPn5kMVD1k2EppK30CvqLkSJ2cfYMTYs8woKZFpD8eiJ3zCKxxFvMIxdjyNDhjlVfHUmmWq2KwO9F94fy7VFAQhVV2qeQd671lcqrEFCVbRg9ecNmbM+yGmp6coJ2uVS5CF2i8BBgArV5kCo7RnAwAAAABJRU5ErkJggg=="));
        Utils.setBackgroundDrawable(closeButton, createButtonBackground());
        closeButton.setPadding(minusPadding, minusPadding, minusPadding, minusPadding);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same close path as the top-right close control.
                closeAd();
            }
        });

        navLayout.addView(backButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        adView.registerFriendlyView(backButton);
        navLayout.addView(forwardButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        adView.registerFriendlyView(forwardButton);

        navLayout.addView(closeButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        adView.registerFriendlyView(closeButton);

        // Sets the initial enabled state before the first page has finished loading.
        updateNavButtons();
        return navLayout;
    }

    /**
     * Enables back and forward according to the web view's history and tints a disabled icon with
     * semi-transparent black using SRC_ATOP, which darkens only the icon's drawn pixels. Runs at
     * creation and after every finished page.
     */
    private void updateNavButtons() {
        if (backButton != null) {
            if (adView.getWebView().canGoBack()) {
                backButton.setEnabled(true);
                backButton.getDrawable().clearColorFilter();
            } else {
                backButton.setEnabled(false);
                backButton.getDrawable().setColorFilter(Color.parseColor("#85000000"), PorterDuff.Mode.SRC_ATOP);
            }
        }
        if (forwardButton != null) {
            if (adView.getWebView().canGoForward()) {
                forwardButton.setEnabled(true);
                forwardButton.getDrawable().clearColorFilter();
            } else {
                forwardButton.setEnabled(false);
                forwardButton.getDrawable().setColorFilter(Color.parseColor("#85000000"), PorterDuff.Mode.SRC_ATOP);
            }
        }
    }

    /**
     * Gives the same gray rectangle to the focused, pressed and selected states. No state set
     * matches a plain idle button, so it then shows no background.
     */
    private StateListDrawable createButtonBackground() {
        ShapeDrawable all = new ShapeDrawable(new RectShape());
        all.getPaint().setColor(Color.parseColor("#FF595556"));

        StateListDrawable result = new StateListDrawable();
        result.addState(new int[]{android.R.attr.state_focused, -android.R.attr.state_pressed}, all);
        result.addState(new int[]{android.R.attr.state_focused, android.R.attr.state_pressed}, all);
        result.addState(new int[]{-android.R.attr.state_focused, android.R.attr.state_pressed}, all);
        result.addState(new int[]{android.R.attr.state_selected}, all);
        return result;
    }

    /**
     * Back on an MRAID ad with web history steps back in the web view; every other case closes the
     * ad, for example a non-MRAID ad even when it has history. Keys other than back are reported
     * as unconsumed so the system handles them.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!mraidAd || adView == null || !adView.getWebView().canGoBack()) {
                finishRequested = true;
                closeAd();
            } else {
                adView.getWebView().goBack();
            }
        } else {
            consumed = false;
        }
        return consumed;
    }

    @Override
    public void onAdLoaded(AdResponse adResponse) {

    }

    @Override
    public void onAdError(AdError adError) {

    }

    @Override
    public void onNoAdReturned(AdResponse adResponse) {

    }

    @Override
    public void onAdPageFinished() {
        // Navigation through the back or forward buttons finishes a page too, so their enabled
        // state follows the history.
        updateNavButtons();
    }

    @Override
    public void onUseCustomCloseChanged(boolean useCustomClose) {
        // Stored so that a later updateCloseIndicator uses the newest value, and applied at once
        // if the control already exists.
        this.useCustomClose = useCustomClose;
        if (closeControl != null) {
            closeControl.setShowDefaultIndicator(!useCustomClose);
        }
    }

    /**
     * While the 2000 ms timer is pending, the switch is left to the timer; afterwards the close
     * control appears and the nav bar slides out right away.
     */
    @Override
    public void onMraidAdDetected() {
        mraidAd = true;
        if (!autoCloseScheduled) {
            updateControlsVisibility();
        }
    }

    private void startAutoCloseTimer() {
        autoCloseScheduled = true;
        handler.postDelayed(autoCloseRunnable, 2000);
    }

    /**
     * MRAID ads show the close control and hide the nav bar; other ads show the nav bar, whose own
     * close button replaces the hidden close control.
     */
    private void updateControlsVisibility() {
        if (mraidAd) {
            updateCloseIndicator();
            hideNavMenu();
        } else {
            showNavMenu();
            hideCloseControl();
        }
    }

    /**
     * Closes the MRAID bridge, then calls the view's close listener, which for a view set up by
     * InterstitialAd forwards to the app's onAdClosed. The activity itself is finished only in
     * onClose.
     */
    private void closeAd() {
        if (adView != null) {
            MRAIDBridge mraidBridge = adView.getMraidBridge();
            if (mraidBridge != null) {
                mraidBridge.close();
            }
            AdCloseListener closeListener = adView.getCloseListener();
            if (closeListener != null) {
                closeListener.onDismissed();
            }
        }
    }

    /**
     * Marks the finish as requested so onDestroy destroys the ad and clears lastAdView.
     */
    @Override
    public void onClose() {
        finishRequested = true;
        getActivity().finish();
    }
}
