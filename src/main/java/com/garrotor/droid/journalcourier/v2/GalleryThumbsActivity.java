/*
 * Shows a grid of a story's media thumbnails by hosting a GalleryThumbsFragment, built from the
 * item position and content cache key carried in the launch intent. onVCreate sets up the
 * fragment, top bar, weather icon and bottom ad view, and applies header styling from the cached
 * display block. The ad view is then driven through resume, pause and destroy alongside the
 * activity. Each resume that does not follow a fullscreen ad reports the thumbs view and the
 * content change, then loads a banner ad.
 */
package com.garrotor.droid.journalcourier.v2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.ads.MediationAdView;
import com.garrotor.droid.journalcourier.managers.ContentApiManager;
import com.garrotor.droid.journalcourier.managers.ContentCacheHandler;
import com.garrotor.droid.journalcourier.v2.fragments.GalleryThumbsFragment;
import com.garrotor.droid.journalcourier.v2.weather.WeatherIconView;

@Deprecated
public class GalleryThumbsActivity extends VerveFragmentActivity {

    /**
     * The position indexes the cached content items and must be in range, because onVResume reads
     * that entry with get.
     */
    public static Intent createIntent(int position, String cachedContentKay, Context context) {
        Intent intent = new Intent(context, GalleryThumbsActivity.class);
        intent.putExtra(INTENT_CONTENT_ITEM_POSITION, position);
        intent.putExtra("ContentApiManager.VerveActivityCacheId", cachedContentKay);
        return intent;
    }
    
    private static final String TAG_GALLERY_FRAGMENT = "galleryfragment";

	private static final String INTENT_CONTENT_ITEM_POSITION = "GalleryThumbsActivity.ContentItemPosition";

	private ContentCacheHandler contentCacheHandler;

	private int position;

	private GalleryThumbsFragment fragment;

	private WeatherIconView weatherIcon;

	private MediationAdView adView;

	@Override
	protected void onVCreate(Bundle savedInstanceState) {
		super.onVCreate(savedInstanceState);

		setContentView(R.layout.gallery_thumbs_activity);
		
		// The handler answers with the cache key from the intent, the same key the fragment
		// receives in newInstance.
		contentCacheHandler = new ContentCacheHandler() {
            @Override
            public String getContentCacheKey() {
                return getIntent().getStringExtra("ContentApiManager.VerveActivityCacheId");
            }
        };
        
        // Defaults to the first item when the extra is missing.
        this.position = getIntent().getIntExtra(INTENT_CONTENT_ITEM_POSITION, 0);

        // Reusing the tagged fragment after recreation keeps a second copy from being added;
        // newInstance runs only when no fragment exists yet.
        fragment = (GalleryThumbsFragment) getSupportFragmentManager().findFragmentByTag(TAG_GALLERY_FRAGMENT);
        if (fragment == null) {
        	fragment = GalleryThumbsFragment.newInstance(position, contentCacheHandler.getContentCacheKey());
        	getSupportFragmentManager().beginTransaction()
        			.add(R.id.fragment_placeholder, fragment, TAG_GALLERY_FRAGMENT)
        			.commit();
        } else if (fragment.isDetached()) {
        	getSupportFragmentManager().beginTransaction()
					.attach(fragment)
					.commit();
        }
        
        final TextView textLeft = (TextView) findViewById(R.id.textLeft);
        textLeft.setText(getResources().getString(R.string.story_media));

        final ImageButton buttonBack = (ImageButton) findViewById(R.id.button_back);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        weatherIcon = (WeatherIconView) findViewById(R.id.weatherIcon);
        weatherIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                weatherIcon.showWeatherScreen(GalleryThumbsActivity.this);
            }
        });

        adView = (MediationAdView) findViewById(R.id.adview_bottom);

        final ContentApiManager.ContentCache contentCache = contentCacheHandler.getContentCache();
		final DisplayBlock displayBlock = contentCache.getDisplayBlock();

        VerveApplication.getInstance().getFlexibleUiHandler().applyHeaders(this, displayBlock);
    }
	
	@Override
    protected void onVResume(boolean resumedAfterFullscreenAd) {
        super.onVResume(resumedAfterFullscreenAd);
        adView.onResume();
        weatherIcon.refreshWeatherIcon();

        // Reports and the ad load are skipped when returning from a fullscreen ad, so that return
        // does not count as a new thumbs view or fetch another banner.
        if (!resumedAfterFullscreenAd) {
	        final ContentApiManager.ContentCache contentCache = contentCacheHandler.getContentCache();
			final DisplayBlock displayBlock = contentCache.getDisplayBlock();
			final ContentItem contentItem = contentCache.getContentItems().get(position);

			VerveApplication.getInstance().getCAPI().reportMediaThumbsView(displayBlock, contentItem);
			VerveApplication.getInstance().getCAPI().reportContentChanged(displayBlock, this);

            View interactionView = null;
            if (fragment != null) {
                // The fragment's touch view is handed to the ad view; without a fragment null is
                // passed.
                interactionView = fragment.getViewForTouchInteraction();
            }
            adView.loadBannerAd(displayBlock, null, interactionView);
        }
    }
	
	@Override
    protected void onVPause() {
        super.onVPause();
        // Pause and destroy are forwarded to the ad view after the base class has handled them.
        adView.onPause();
    }
    
    @Override
    protected void onVDestroy() {
        super.onVDestroy();
        adView.onDestroy();
    }
}
