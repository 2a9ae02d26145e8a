package com.garrotor.advert;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;

import com.garrotor.advert.internal.AdActivityBase;
import com.garrotor.advert.internal.CloseControl;

/**
 * Shows a {@link SplashAd} fullscreen for its duration; the close control or the back key hands back earlier.
 */
public class SplashAdActivity extends AdActivityBase {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private SplashAdView adView;
    private FrameLayout container;

    private final Runnable close = new Runnable() {
        @Override
        public void run() {
            getActivity().finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Activity activity = getActivity();
        adView = SplashAd.lastAdView.get();
        if (adView == null || !(getIntentData() instanceof SplashAd)) {
            activity.finish();
            return;
        }
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        container = new FrameLayout(activity);
        if (adView.getParent() instanceof ViewGroup) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
        container.addView(adView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        CloseControl closeControl = new CloseControl(activity, "top-right", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close.run();
            }
        }, true);
        container.addView(closeControl);
        adView.registerFriendlyView(closeControl);
        activity.setContentView(container);
        handler.postDelayed(close, ((SplashAd) getIntentData()).getDuration());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            close.run();
            return true;
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(close);
        if (adView != null && container != null) {
            container.removeView(adView);
            adView.destroyAd();
            SplashAd.lastAdView = new WeakReference<SplashAdView>(null);
        }
    }
}
