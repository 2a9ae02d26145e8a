/*
 * A web view for article details that hosts a native middle ad laid over the page.
 * initMiddleAdHandler creates the handler, exposes it to page scripts under a bridge name and
 * makes it the size-change listener. addMiddleMraidAd then inflates the ad container, attaches it
 * to a parent layout and moves it to each position the handler reports. The handler must exist
 * before addMiddleMraidAd, which calls it without a null check. destroy tears down the handler,
 * bridge and ad view before destroying the base view.
 */
package com.garrotor.droid.journalcourier.common;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.ads.MiddleMediationAdView;
import com.garrotor.droid.journalcourier.v2.VerveUtils;
import com.garrotor.droid.journalcourier.v2.detailshandling.MiddleAdDetailsHandler;

import si.garratia.inuit.android.ui.webvideo.VideoWebView;

public class DetailsWebView extends VideoWebView {

	public static interface DetailsWebViewSizeChangedForJS{
		void onDetailsWebViewSizeChanged(int w, int h, int oldw, int oldh);
	}

	/**
	 * Name under which the handler is reachable from page JavaScript; destroyMiddleAdHandler
	 * removes the bridge by the same name.
	 */
	private static final String MIDDLE_AD_BRIDGE = "MiddleAdAndroidBridge";

	private static final int TOP_SPACE_DIP = 24;
	
	private View detailsControls = null;
	private boolean hasImg = false;
	private int imgContainerHeight = 0;
	private int topSpace = 0;
	
	/**
	 * Single listener slot: initMiddleAdHandler fills it with the handler and
	 * destroyMiddleAdHandler clears it, so either replaces a callback set through
	 * setSizeChangeListenerForJS.
	 */
	private DetailsWebViewSizeChangedForJS sizeChangeListenerJS;
	
	private boolean isWebItemWitihAd;
	private boolean isWebItem;
	
	private MiddleAdDetailsHandler middleAdHandler;
	private MiddleMediationAdView middleMraidAd;
	private FrameLayout middleMraidAdPlaceholder;
	
	public DetailsWebView(Activity context) {
		super(context);
        VerveUtils.handleLollipopWebViewChanges(this);
	}

	public DetailsWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
        VerveUtils.handleLollipopWebViewChanges(this);
	}

	public DetailsWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        VerveUtils.handleLollipopWebViewChanges(this);
	}
	
	public void setSizeChangeListenerForJS(DetailsWebViewSizeChangedForJS callback){
		sizeChangeListenerJS = callback;
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		
		setDetailsControlsPosition(t);
	}
	
	private void setDetailsControlsPosition(int t){
		if(null != detailsControls){
			
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)detailsControls.getLayoutParams();
			
			int topMargin = 0;
			
			if(hasImg){
				topMargin = imgContainerHeight - t;
			}
			
			if(topMargin < 0){
				topMargin = 0;
			}
			
			lp.topMargin = topSpace + topMargin;
			detailsControls.setLayoutParams(lp);
		}
	}
	
	@Override
	public void destroy() {
		
		// The handler goes first, so its callbacks and the script bridge are cut off before the ad
		// view is taken down.
		destroyMiddleAdHandler();
		
		if(null != middleMraidAd){
			((ViewGroup)middleMraidAdPlaceholder.getParent()).removeView(middleMraidAdPlaceholder);
			middleMraidAd.onDestroy();
		}
		
		detailsControls = null;
		super.destroy();
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int ow, int oh) {
		super.onSizeChanged(w, h, ow, oh);
		
		if(null != sizeChangeListenerJS){
			// Every size change is forwarded, including the first layout, where the old width and
			// height are 0.
			sizeChangeListenerJS.onDetailsWebViewSizeChanged(w, h, ow, oh);
		}
	}
	
	public boolean isWebItemWitihAd() {
		return isWebItemWitihAd;
	}
	
	public void setWebItemWitihAd(boolean isWebItemWitihAd) {
		this.isWebItemWitihAd = isWebItemWitihAd;
	}
	
	public boolean isWebItem() {
		return isWebItem;
	}
	
	public void setIsWebItem(boolean isWebItem) {
		this.isWebItem = isWebItem;
	}
	
	public void initMiddleAdHandler(int webViewOffset, int scrollViewOffset){
		// Calling this again builds a new handler and rebinds the bridge name and size listener to
		// it.
		middleAdHandler = new MiddleAdDetailsHandler(this, webViewOffset, scrollViewOffset);
		addJavascriptInterface(middleAdHandler, MIDDLE_AD_BRIDGE);
		setSizeChangeListenerForJS(middleAdHandler);
	}

	public void setAdditionalHeaderAboveOffset(int headerAboveOffset){
		if(null != middleAdHandler){
			middleAdHandler.setAdditionalHeaderAboveOffset(headerAboveOffset);
		}
	}
	
	public void setMiddleAdHandlerScrollLilstener(DetailsScrollView scrollView){
		if(null != middleAdHandler){
			// Does nothing until initMiddleAdHandler has run.
			scrollView.setScrollListener(middleAdHandler);
		}
	}
	
	private void destroyMiddleAdHandler(){
		if(null != middleAdHandler){
			middleAdHandler.clearCallbacks();
			removeJavascriptInterface(MIDDLE_AD_BRIDGE);
			sizeChangeListenerJS = null;
			middleAdHandler = null;
		}
	}
	
	public MiddleAdDetailsHandler getMiddleAdHandler(){
		return middleAdHandler;
	}
	
	public MiddleMediationAdView getMiddleMraidAd(){
		return middleMraidAd;
	}
	
	public void addMiddleMraidAd(Context context, final ViewGroup parentView, final MiddleAdDetailsHandler.RefreshMiddleMraidAdCallback refreshMiddleMraidAdCallback){
		
		// The null check means the ad is inflated and attached only once; later calls return
		// without touching the parent or the refresh callback.
		if(null == middleMraidAdPlaceholder){
			// Inflated with no parent, so its layout params come only from the ones built below.
			middleMraidAdPlaceholder = (FrameLayout)LayoutInflater.from(context).inflate(R.layout.rectangle_mediation_adview_middle, null);
			middleMraidAd = (MiddleMediationAdView)middleMraidAdPlaceholder.findViewById(R.id.adview_rectangle);
			
			// The ad starts invisible; nothing in this class makes it visible.
			middleMraidAd.setVisibility(View.INVISIBLE);
			
			middleAdHandler.setPositionChangeListener(new MiddleAdDetailsHandler.WebObjectPosChangedCallback() {
				
				// Evaluated once per listener; the view property animator used below needs API 12
				// (HONEYCOMB_MR1) or later.
				boolean animationPossible = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
				@Override
				public void onWebObjectPositionChanged(final int x, final int y, final boolean animate) {
					// Posted to the placeholder's queue so the view is moved on the UI thread,
					// whatever thread reports the position.
					middleMraidAdPlaceholder.post(new Runnable() {
						
						@Override
						public void run() {
							if(animate && animationPossible){
								// Animates to the absolute x and y inside the parent; without
								// animation the view jumps there at once.
								middleMraidAdPlaceholder.animate().x(x).y(y);
							}
							else{
								middleMraidAdPlaceholder.setX(x);
								middleMraidAdPlaceholder.setY(y);
							}
						}
					});
				}
			});
			
			// A fixed 300 by 250 dip box pinned to the parent's top-left corner, so the x and y
			// set above are offsets from that corner.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(VerveUtils.pixFromDip(300, context), VerveUtils.pixFromDip(250, context));
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			parentView.addView(middleMraidAdPlaceholder,params);
			
			middleAdHandler.setRefreshMiddleMraidAdListener(refreshMiddleMraidAdCallback);
			
		}
	}
	
	public void shouldRefreshMiddleAd(){
		// True only after both initMiddleAdHandler and addMiddleMraidAd have run.
		if(null != middleMraidAd && null != middleAdHandler){
			middleAdHandler.setShouldRefreshMiddleAd();
		}
	}
}
