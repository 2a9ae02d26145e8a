/*
 * Hosts one weather fragment, chosen by the provider in the launching intent, along with a title,
 * a weather icon, a breaking-news bar and a bottom banner ad. createIntent packs the provider and
 * an optional custom location string. onVCreate restores the fragment tag and location from saved
 * state, lets intent extras override the location, and then setProviderFragment reuses a fragment
 * found by tag or creates the one that matches the provider. The fragment is added to the layout
 * only when both the fragment and the provider's display block exist. The ad and breaking-news
 * handlers follow resume, pause and destroy, and activity results for a changed WDT location are
 * passed to the WDT fragment.
 */
package com.garrotor.droid.journalcourier.v2.weather;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.ads.MediationAdView;
import com.garrotor.droid.journalcourier.common.BreakingNewsHandler;
import com.garrotor.droid.journalcourier.v2.SettingsActivity;
import com.garrotor.droid.journalcourier.v2.VerveApplication;
import com.garrotor.droid.journalcourier.v2.VerveFragmentActivity;
import com.garrotor.droid.journalcourier.v2.accuweather.AccuWeatherFragment;
import com.garrotor.droid.journalcourier.v2.wdt.fragments.WDTForecastFragment;
import com.garrotor.droid.journalcourier.v2.weather.WeatherIconView.WeatherProvider;
import com.garrotor.droid.journalcourier.v2.wsiweather.WsiForecastFragment;

public class WeatherActivity extends VerveFragmentActivity {
    private static final String SAVED_STATE_FRAGMENT = "selected_fragment";
    /**
     * Read from both the saved bundle and the intent extras; the intent is read second, so its
     * value wins.
     */
    private static final String SAVED_PSEUDO_URL = "saved_pseudo_url";
    /**
     * Fragment tags let a recreated activity find its existing fragment in the FragmentManager and
     * check which provider it belongs to.
     */
    private static final String TAG_WEATHER_FRAGMENT_WDT = "weathercontent_wdt";
    private static final String TAG_WEATHER_FRAGMENT_ACCU = "weathercontent_accu";
    private static final String TAG_WEATHER_FRAGMENT_WSI = "weathercontent_wsi";

    private static final String SAVED_PROVIDER = "provider";
    private DisplayBlock weatherBlock;
    private MediationAdView adView;
    private BreakingNewsHandler breakingNewsHandler;
    private WeatherIconView weatherIcon;
    private VerveWeatherFragment fragment;

    private String pseudoURL;
    /**
     * Empty until a provider fragment is chosen or restored; it is saved so the next onVCreate can
     * look the fragment up by tag.
     */
    private String TAG_FRAGMENT = "";

    /**
     * A null provider becomes UNKNOWN. A null or empty savedUrl is left out of the intent, so the
     * receiving activity sees no custom location.
     */
    public static Intent createIntent(WeatherProvider provider, String savedUrl, Context context) {
        if(null == provider)
            provider = WeatherProvider.UNKNOWN;
        Intent intent = new Intent(context, WeatherActivity.class);
        intent.putExtra(SAVED_PROVIDER, provider);
        if(!TextUtils.isEmpty(savedUrl))
            intent.putExtra(SAVED_PSEUDO_URL, savedUrl);
        return intent;
    }

    @Override
    protected void onVCreate(Bundle savedInstanceState) {
        super.onVCreate(savedInstanceState);

        setContentView(R.layout.weather_activity);

        if (null != savedInstanceState) {
            if(savedInstanceState.containsKey(SAVED_STATE_FRAGMENT))
                TAG_FRAGMENT = savedInstanceState.getString(SAVED_STATE_FRAGMENT);
            if(savedInstanceState.containsKey(SAVED_PSEUDO_URL))
                pseudoURL = savedInstanceState.getString(SAVED_PSEUDO_URL);
        }

        WeatherProvider wp = (WeatherProvider) getIntent().getSerializableExtra(SAVED_PROVIDER);

        // Check for intent params
        Bundle extras = getIntent().getExtras();
        // Intent extras are read after the saved bundle, so a location supplied by the intent
        // replaces a restored one.
        if (extras != null) {
            if(extras.containsKey(SAVED_PSEUDO_URL))
                pseudoURL = extras.getString(SAVED_PSEUDO_URL);
        }

        TextView textTitle = (TextView)findViewById(R.id.textLeft);
        ImageButton buttonBack = (ImageButton)findViewById(R.id.button_back);

        breakingNewsHandler = new BreakingNewsHandler(this, findViewById(R.id.weatherActivityRootView), R.id.recyclerViewBreakingNews, null);

        adView = (MediationAdView) findViewById(R.id.adview_bottom);

        weatherIcon = (WeatherIconView) findViewById(R.id.weatherIcon);
        // A tap acts only when a custom location is shown, the icon uses WDT and the WDT block
        // still exists. It then opens a new WeatherActivity for WDT without a location and closes
        // this one.
        weatherIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // switch to the full WDT screen when showing a single custom location
                if (!TextUtils.isEmpty(pseudoURL) && weatherIcon.getWeatherProvider() == WeatherProvider.WDT && VerveApplication.getInstance().getCAPI().getWDTForecastBlock() != null) {
                    Intent intent = createIntent(WeatherProvider.WDT, null, WeatherActivity.this);
                    startActivity(intent);
                    finish();
                }
            }
        });

        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // set fragment
        setProviderFragment(wp);

        if (fragment != null && weatherBlock != null) {
            // The replace is committed under the current tag. A reused fragment that is detached
            // is attached again in a second transaction.
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_placeholder, fragment, TAG_FRAGMENT).commit();
            if(fragment.isDetached())
                getSupportFragmentManager().beginTransaction().attach(fragment).commit();

            String caption = weatherBlock.getName();
            textTitle.setText(caption);
        }
    }

    /**
     * Looks up a fragment by the current tag. For each known provider it loads that provider's
     * display block, keeps the found fragment only if it has that provider's class, and otherwise
     * creates a new one and updates the tag. For example, a restored tag of weathercontent_wdt
     * with provider WDT reuses the existing WDTForecastFragment. UNKNOWN matches no case and sets
     * neither weatherBlock nor a new fragment.
     */
    private void setProviderFragment(WeatherProvider wp) {

        // get existing fragment if it is alive
        fragment = (VerveWeatherFragment)getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT);
        switch (wp) {
            case ACCUWEATHER: {
                weatherBlock = VerveApplication.getInstance().getCAPI().getAccuWeatherBlock();
                if(null == fragment || !(fragment instanceof AccuWeatherFragment)) {
                    fragment = new AccuWeatherFragment();
                    TAG_FRAGMENT = TAG_WEATHER_FRAGMENT_ACCU;
                }
            } break;
            case WSI: {
                weatherBlock = VerveApplication.getInstance().getCAPI().getWsiForecastBlock();
                if(null == fragment || !(fragment instanceof WsiForecastFragment)) {
                    fragment = new WsiForecastFragment();
                    TAG_FRAGMENT = TAG_WEATHER_FRAGMENT_WSI;
                }
            } break;
            case WDT: {
                weatherBlock = VerveApplication.getInstance().getCAPI().getWDTForecastBlock();
                if(null == fragment || !(fragment instanceof WDTForecastFragment)) {
                    fragment = new WDTForecastFragment();
                    // Only a newly created WDT fragment receives the custom location; a reused one
                    // keeps the pseudoUrl it restored itself.
                    fragment.setPseudoUrl(pseudoURL);
                    TAG_FRAGMENT = TAG_WEATHER_FRAGMENT_WDT;
                }
            } break;
        }
    }

    @Override
    protected void onVResume(boolean isResumedFromAd) {
        super.onVResume(isResumedFromAd);
        adView.onResume();

        // With no fragment or display block there is nothing to show, so the activity finishes.
        if (fragment == null || weatherBlock == null) {
            finish();
        }

        breakingNewsHandler.requestBreakingNewsAndShowBar();

        // The banner loads only on a resume that does not come from an ad. It uses the fragment's
        // scroll view as its touch view when a fragment exists.
        if(!isResumedFromAd && weatherBlock != null) {
            // Load banner ad
            View adsTouchView = null;
            if(null != fragment)
                adsTouchView = fragment.getViewForTouchInteraction();
            adView.loadBannerAd(weatherBlock, null, adsTouchView);
        }
    }

    @Override
    protected void onVPause() {
        super.onVPause();
        adView.onPause();
    }

    @Override
    protected void onVDestroy() {
        super.onVDestroy();
        breakingNewsHandler.destroyHandler();
        adView.onDestroy();
    }

    public DisplayBlock getVisibleBreakingNewsBarDisplayBlock() {
        return breakingNewsHandler.getVisibleBreakingNewsBarDisplayBlock();
    }

    public ContentItem getVisibleBreakingNewsBarContentItem() {
        return breakingNewsHandler.getVisibleBreakingNewsBarContentItem();
    }

    /**
     * Starts a weather load through the icon view, which redraws itself when the load reports
     * back.
     */
    public void refreshTitle() {
        weatherIcon.refreshWeatherIcon();
    }

    @Override
    public void onNetworkStatusChanged(boolean hasNetwork) {
        fragment.onNetworkStatusChanged(hasNetwork);
    }

    @Override
    protected boolean isHandlingLiveStreamingItem() {
        return true;
    }

    @Override
    protected void onVActivityResult(int requestCode, int resultCode, Intent data) {
        super.onVActivityResult(requestCode, resultCode, data);
        // check requestcode for WDT so you can pass to child fragment
        if(requestCode == SettingsActivity.CODE_CHANGE_WDT_WEATHER_LOCATION) {
            // we should handle it only if wdt block still exists
            DisplayBlock block = VerveApplication.getInstance().getCAPI().getWDTForecastBlock();
            if(null != block) {
                if (fragment == null) {
                    // no fragment yet - create it
                    WeatherProvider wp = (WeatherProvider) getIntent().getSerializableExtra(SAVED_PROVIDER);
                    setProviderFragment(wp);
                }

                // check if we still have WDT fragment
                if (fragment instanceof WDTForecastFragment) {
                    fragment.onVActivityResult(requestCode, resultCode, data);
                    weatherIcon.refreshWeatherIconFromCache();
                }
            } else {
                finish();
            }
        }
    }

    @Override
    protected void onVSaveInstanceState(Bundle outState) {
        super.onVSaveInstanceState(outState);
        // Only the fragment tag is written here.
        outState.putString(SAVED_STATE_FRAGMENT, TAG_FRAGMENT);
    }

    @Override
    protected void onVActivityResultBeforeRestart(int requestCode, int resultCode, Intent data) {
        super.onVActivityResultBeforeRestart(requestCode, resultCode, data);
    }

    public String getPseudoUrl() {
        return pseudoURL;
    }
}
