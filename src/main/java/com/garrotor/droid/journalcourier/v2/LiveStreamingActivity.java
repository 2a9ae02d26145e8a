/*
 * Shows the live-stream web content on its own screen, with a title bar, back button,
 * breaking-news bar and bottom banner ad. onVCreate builds the views and adds or reuses the
 * content fragment. The resume, pause and destroy hooks forward lifecycle calls to the ad view and
 * the breaking-news handler, so they rely on onVCreate having set those fields. Network changes
 * are passed on to the fragment.
 */
package com.garrotor.droid.journalcourier.v2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garrotor.capi.DisplayBlock;
import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.ads.MediationAdView;
import com.garrotor.droid.journalcourier.common.BreakingNewsHandler;
import com.garrotor.droid.journalcourier.v2.fragments.StaticLinkFragment;
import com.garrotor.droid.journalcourier.v2.fragments.VerveFragment;
import com.garrotor.droid.journalcourier.v2.weather.WeatherIconView;

public class LiveStreamingActivity extends VerveFragmentActivity {
	
	private MediationAdView adView;
	
	private final static String TAG_LIVE_STREAMING_FRAGMENT = "LiveStreamingIframeContent";
	private VerveFragment fragment;
	private BreakingNewsHandler breakingNewsHandler;
	private DisplayBlock liveStreamingBlock;
	private View linkButtonsContainer;

	public static Intent createIntent(Context context) {
		return new Intent(context, LiveStreamingActivity.class);
	}
	
	@Override
	protected void onVCreate(Bundle savedInstanceState) {
		super.onVCreate(savedInstanceState);
		setContentView(R.layout.weather_activity);
		
		liveStreamingBlock = VerveApplication.getInstance().getCAPI().getLiveStreamingDisplayBlock();
		
		// Looking the fragment up by tag first lets a recreated activity reuse the fragment the
		// manager restored, instead of stacking a second copy on the placeholder.
		fragment=(VerveFragment)getSupportFragmentManager()
				.findFragmentByTag(TAG_LIVE_STREAMING_FRAGMENT);		

		if (fragment==null) {
			// The fragment is built from the delivery value of the app-wide cached live-streaming
			// item, not from anything passed in the intent.
			fragment= StaticLinkFragment.createLiveStreamingFragment(LiveStreamingActivity.this, VerveApplication.getInstance().getCAPI().getLiveStreamingItem().getDeliveryValue());
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_placeholder, fragment, TAG_LIVE_STREAMING_FRAGMENT)
					.commit();
		} else if (fragment.isDetached()) {
			getSupportFragmentManager().beginTransaction().attach(fragment)
					.commit();
		}
		
		((WeatherIconView)findViewById(R.id.weatherIcon)).setVisibility(View.GONE);
		// The weather icon above is hidden and this link-button row is shown in its place; the row
		// stays reachable through getLinkButtonsContainer.
		linkButtonsContainer = findViewById(R.id.link_buttons_container);
		linkButtonsContainer.setVisibility(View.VISIBLE);
		
		String title = liveStreamingBlock.getName();
        TextView titleText = (TextView) findViewById(R.id.textLeft);
        titleText.setText(title);
		
		ImageButton buttonBack = (ImageButton) findViewById(R.id.button_back);
		buttonBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		breakingNewsHandler = new BreakingNewsHandler(this, findViewById(R.id.weatherActivityRootView),
                R.id.recyclerViewBreakingNews, null);
		
		adView=(MediationAdView)findViewById(R.id.adview_bottom);
	}
	
	@Override
	protected void onVResume(boolean resumedAfterFullscreenAd) {
		super.onVResume(resumedAfterFullscreenAd);
		adView.onResume();
		breakingNewsHandler.requestBreakingNewsAndShowBar();
		
		// Returning from a full-screen ad keeps the current banner; any other resume requests a
		// new banner for the live-streaming block.
		if (!resumedAfterFullscreenAd) {
			adView.loadBannerAd(liveStreamingBlock, null, null);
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
	
	/**
     * Interface to obtain the breakingNewsDisplayBlock
     * @return  A reference for breakingNewsDisplayBlock
     */
    public DisplayBlock getVisibleBreakingNewsBarDisplayBlock() {
        return breakingNewsHandler.getVisibleBreakingNewsBarDisplayBlock();
    }
	
	@Override
	public void onNetworkStatusChanged(boolean isConnected) {
		// Relies on onVCreate having set the fragment; how connectivity changes are handled is up
		// to the fragment.
		fragment.onNetworkStatusChanged(isConnected);
	}

	@Override
	protected boolean isHandlingLiveStreamingItem() {
		// Always true here. LiveStreamingItemHandler also skips its tap action when the current
		// activity is this class, so tapping the button on this screen opens nothing new.
		return true;
	}
	
	public View getLinkButtonsContainer() {
		return this.linkButtonsContainer;
	}
}
