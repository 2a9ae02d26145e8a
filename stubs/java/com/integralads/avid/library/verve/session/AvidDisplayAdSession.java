/*
 * Stand-in for the IAS AVID viewability library (com.integralads.avid), which no registry serves: a display ad
 * session keeps the ad view, its activity and the friendly obstructions registered with it; nothing is measured
 * or sent. Called members only.
 */
package com.integralads.avid.library.verve.session;

import android.app.Activity;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class AvidDisplayAdSession {
    private final String sessionId = UUID.randomUUID().toString();
    private final List<WeakReference<View>> friendlyObstructions = new ArrayList<WeakReference<View>>();
    private WeakReference<View> adView = new WeakReference<View>(null);
    private WeakReference<Activity> activity = new WeakReference<Activity>(null);
    private boolean ended;

    AvidDisplayAdSession() {
    }

    public String getAvidAdSessionId() {
        return sessionId;
    }

    public void registerAdView(View view, Activity hostActivity) {
        adView = new WeakReference<View>(view);
        activity = new WeakReference<Activity>(hostActivity);
    }

    public void registerFriendlyObstruction(View view) {
        friendlyObstructions.add(new WeakReference<View>(view));
    }

    public void endSession() {
        ended = true;
        friendlyObstructions.clear();
    }

    public boolean isEnded() {
        return ended;
    }

    public View getAdView() {
        return adView.get();
    }

    public Activity getActivity() {
        return activity.get();
    }
}
