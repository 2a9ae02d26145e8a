/*
 * Launches an ad screen whose behaviour lives in a delegate class chosen at run time. createIntent
 * puts the delegate class name in the intent and, when there is extra data, parks that data in a
 * static map under a random key. onCreate instantiates the delegate by reflection, hands it this
 * activity and the parked object, and removes that object from the map. Lifecycle, input and
 * service calls are then forwarded to the delegate.
 */
package com.garrotor.advert;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.garrotor.advert.internal.AdActivityBase;

import java.util.HashMap;
import java.util.Random;

public class AdActivity extends Activity {

    /**
     * Shared by all instances in the process. An entry lives only from createIntent until the
     * matching onCreate removes it, so objects reach the new screen without being put into the
     * intent itself.
     */
    private static final HashMap<String, Object> pendingData = new HashMap<String, Object>(1);

    private AdActivityBase delegate;

    /**
     * Builds a six-letter lowercase key and retries while the key is already in pendingData.
     * nextInt(25) + 97 gives codes 97 to 121, so each letter lies in 'a' to 'y'.
     */
    private static String generateDataKey() {
        Random rgen = new Random();
        int length = 6;

        boolean isGeneratedKeyUnique = false;
        String key = null;

        while (!isGeneratedKeyUnique) {
            char[] dataKey = new char[length];
            for (int i = 0; i < dataKey.length; i++) {
                dataKey[i] = (char) (rgen.nextInt(25) + 97);
            }

            key = new String(dataKey);
            isGeneratedKeyUnique = !pendingData.containsKey(key);
        }

        return key;
    }

    public static Intent createIntent(Context context, String adActivityClassName, Object intentData, boolean useTransparency) {
        Intent adActivityIntent = new Intent(context,
                useTransparency ? AdActivity.class : FullscreenAdActivity.class);
        adActivityIntent.putExtra("adActivityClassName", adActivityClassName);
        if (intentData != null) {
            String dataKey = generateDataKey();
            pendingData.put(dataKey, intentData);
            adActivityIntent.putExtra("dataKey", dataKey);
        }

        return adActivityIntent;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            String delegateClassName = getIntent().getStringExtra("adActivityClassName");
            // The named class must be an AdActivityBase with a public no-argument constructor; a
            // null or unknown name throws and lands in the catch below.
            delegate = (AdActivityBase) Class.forName(delegateClassName).newInstance();

            delegate.setActivity(this);

            String dataKey = getIntent().getStringExtra("dataKey");
            if (dataKey != null) {
                Object o = pendingData.remove(dataKey);
                delegate.setIntentData(o);
            }

        } catch (Exception e) {
            AdSdkLogger.logDebug("AdActivity - error: " + e.getMessage());
        }

        // The fallback delegate is assigned before finish() because the overridden finish forwards
        // to delegate; without it, that call and later forwarded callbacks would hit null.
        if (delegate == null) {
            delegate = new AdActivityBase();
            finish();
        } else {
            delegate.onCreate(savedInstanceState);
            delegate.getOrientationHandler().checkOrientation();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        delegate.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        delegate.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        delegate.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        delegate.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        delegate.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        delegate.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        delegate.onStop();
    }

    @Override
    public Object getSystemService(@NonNull String name) {
        // The platform can ask for services before onCreate has set delegate, so those early calls
        // go straight to the superclass. Afterwards the delegate's service is used unless it
        // returns null.
        if (delegate == null) {
            return super.getSystemService(name);
        } else {
            Object delegateService = delegate.getSystemService(name);
            return delegateService == null ? super.getSystemService(name) : delegateService;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        delegate.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        // The delegate sees the key first; the default handling runs only when it returns false.
        return (delegate.onKeyDown(keyCode, event) ? true : super.onKeyDown(keyCode, event));
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        return (delegate.onTouchEvent(event) ? true : super.onTouchEvent(event));
    }

    @Override
    public void finish() {
        super.finish();
        delegate.finish();
    }

}
