package com.garrotor.advert.internal;

import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

import com.garrotor.advert.AdSdkLogger;
import com.garrotor.advert.VerveWebView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tracks where the embedded INLINE ad is relative to the user's viewport,
 * shows it once it becomes visible and refreshes it once it leaves the viewport.
 */
class InlineAdHandler implements VerveWebView.OnVerveWebViewScrollListener, JSWebInterface.OnImageSizeKnown, VerveWebViewInternal.WebViewSizeChangedForJS {

	/**
	 * UNSET differs from every real state, so the first evaluation always reaches handleState.
	 */
	private static final int STATE_UNSET = -1;
	private static final int STATE_NOT_VISIBLE = 0;
	private static final int STATE_FULLY_VISIBLE = 1;
	private static final int STATE_PARTIALLY_VISIBLE = 2;

	/**
	 * Height in CSS pixels. It is scaled by density before being applied, e.g. 250 at density 2.0
	 * gives 500 device pixels.
	 */
	private static final int FULL_HEIGHT_PX = 250;

	private final float density;
	private boolean doAnimate = false, waitForUserViewPort;
	
	public enum RefreshAdType { NEVER, NOT_IN_VIEW, TIMER }

	private Rect imageRect;
	private int scrollY = 0, viewHeight;

	private final VerveWebViewInternal webView;
	private int lastState = STATE_UNSET;

	private WebObjectPosChangedCallback webObjectPosChangedCallback;
	private RefreshAdCallback refreshAdCallback;

	RefreshAdType refreshAdType = RefreshAdType.NEVER;
	
	public interface RefreshAdCallback {
		public void refreshAd();
	}
	
	
	/**
	 * Notified with the position of the inline ad whenever its visibility is re-evaluated.
	 */
	public interface WebObjectPosChangedCallback {
		public void onWebObjectPositionChanged(int x, int y, boolean isFullyVisible);
	}

	private boolean canShowAd = false;
	private boolean inlineExpanded = false;
	private boolean adSizeApplied = false;
	/**
	 * The image height should be known by the JS before we start.
	 * This var is used to keep track of that; until its known, we will rely on internal JS query mechanism
	 */
	private boolean imageHeightKnown = false;
	
	public InlineAdHandler(VerveWebViewInternal webView, boolean doAnimate, boolean waitForUserViewPort) {
		this.webView = webView;
		this.doAnimate = doAnimate;
		this.waitForUserViewPort = waitForUserViewPort;
		this.density = webView.getContext().getResources().getDisplayMetrics().density;
	}
	
	@Override
	public void onWebViewSizeChanged(int w, int h, int ow, int oh) {
		// A zero width or height means layout has not finished, so the JS offset query would be
		// useless.
		if (w > 0 && h > 0) {
			requestInlineOffset();
		}
	}

	@Override
	public void onImageSizeKnown(String imgRectInJson) {
		try {
			JSONObject json = new JSONObject(imgRectInJson);
			float top = (float)json.getInt("top");
			float bottom = (float)json.getInt("bottom");
			float left = (float)json.getInt("left");
			float right = (float)json.getInt("right");

			// A zero or negative height keeps imageHeightKnown false, so scrolling keeps asking
			// the JS for the offset.
			imageHeightKnown = ((bottom -top) > 0.0f);
			// JS reports CSS pixels. Scaling by density puts the rect in the same units as scrollY
			// and viewHeight, e.g. top 100 at density 2.0 becomes 200.
			imageRect = new Rect((int)(left * density), (int)(top * density), (int)(right * density), (int)(bottom * density));
			updateVisibility();
		} catch(JSONException e) {
			AdSdkLogger.logDebug("e: " + e.getMessage());
		}
	}

	/**
	 * this is a callback we receive while we are animating
	 * @param heightPx
	 * @param isExpand
	 */
	@Override
	synchronized public void onAnimationTick(final int heightPx, boolean isExpand) {
		// An expand tick at 0 or a collapse tick at full height sets the flag, and the opposite
		// end clears it. Intermediate heights leave it unchanged.
		if((isExpand && heightPx == 0) || (!isExpand && heightPx == FULL_HEIGHT_PX)) {
			inlineExpanded = true;
		} else if((isExpand && heightPx == FULL_HEIGHT_PX) || (!isExpand && heightPx == 0)) {
			inlineExpanded = false;
		}

		// Bridge callbacks arrive off the UI thread, so the layout change is posted to the view.
		final FrameLayout placeholder = webView.getInlineAdPlaceholder();
		webView.post(new Runnable() {
			@Override
			public void run() {
				if(placeholder != null) {
					placeholder.getLayoutParams().height = (int)(density * heightPx);
					placeholder.requestLayout();
				}
			}
		});
	}

	/**
	 * The JS is requesting us to expand the ad view
	 */
	@Override
	public void onExpand() {
		final FrameLayout placeholder = webView.getInlineAdPlaceholder();
		webView.post(new Runnable() {
			@Override
			public void run() {
				placeholder.getLayoutParams().height = (int)(density * FULL_HEIGHT_PX);
				placeholder.requestLayout();
			}
		});
	}

	@Override
	public void onScrollChanged(VerveWebView webView, int l, int t, int ol, int ot) {
		scrollY = t;
		// Until the image height is known, scrolling only re-queries the JS, because imageRect
		// cannot be trusted yet.
		if(!imageHeightKnown) {
			requestInlineOffset();
		} else {
			notifyWebObjectPosition();
			updateVisibility();
		}
	}

	private void requestInlineOffset() {
		if(webView != null) {
			// request the JS to give us the inline bounds again
			webView.loadUrl("javascript: getInlineFragmentOffset();");
		}
	}

	@Override
	public void onVerveWebViewSizeChanged(VerveWebView webView, int w, int h, int ow, int oh) {
		if(w > 0 && h > 0) {
			Rect bounds = new Rect();
			webView.getLocalVisibleRect(bounds);
			// viewHeight is the on-screen visible height of the web view, not its full content
			// height.
			viewHeight = Math.abs(bounds.bottom - bounds.top);
			updateVisibility();
		}
	}

	/**
	 * check our visibility status to see where our image is (in the web view, and the main feeding article)
	 */
	private void updateVisibility() {

		if(imageRect != null) {
			notifyWebObjectPosition();

			boolean inSameScreenBounds = false;
			// Fully visible means the image lies strictly inside the viewport and the viewport
			// centre is below the image centre. For example, scrollY 0, viewHeight 800 and image
			// 100-300 give 0<100, 800>300 and 400>200.
			if(scrollY < imageRect.top && (scrollY + viewHeight) > imageRect.bottom && // 1) the scroll view spans over the image
				((scrollY + viewHeight/2) > (imageRect.top + (imageRect.bottom - imageRect.top)/2))) { // 2) WHICH is over half the image height
				Logger.logDebug("a: " + (scrollY + viewHeight/2));
				Logger.logDebug("b: " + (imageRect.top + (imageRect.bottom - imageRect.top)/2));
				inSameScreenBounds = true;
			}

			// Any overlap counts as partial, including edges that only touch.
			int state = inSameScreenBounds ? STATE_FULLY_VISIBLE : ((scrollY <= imageRect.bottom && (scrollY + viewHeight) >= imageRect.top) ?
					STATE_PARTIALLY_VISIBLE : STATE_NOT_VISIBLE);

			// Only transitions are handled, so repeated scroll events do not re-show or re-refresh
			// the ad.
			if(state != lastState) {
				handleState(state);
				lastState = state;
			}
		}
	}

	private void handleState(int state) {
		// check if we can handle it now
		if(waitForUserViewPort) {
			if(state == STATE_FULLY_VISIBLE) {
				showInlineAd();
			} else if(state == STATE_NOT_VISIBLE) {
				// refresh the ad once it has left the viewport, unless it is expanded
				if (refreshAdType == RefreshAdType.NOT_IN_VIEW && !inlineExpanded) {
					resetAndRefresh();
				}
			}
		} else {
			// else, this ad can be injected regardless of the state
			showInlineAd();
		}

	}

	private void showInlineAd() {
		// Needs onCanShowAd first. adSizeApplied makes this one-shot until resetAndRefresh clears
		// it.
		if(canShowAd && !adSizeApplied) {
			webView.post(new Runnable(){ @Override public void run() {
				webView.getInlineAdPlaceholder().setVisibility(View.VISIBLE);
				webView.getInlineAdView().setVisibility(View.VISIBLE);
				webView.loadUrl(String.format("javascript: setMiddleMraidAdLoadedSize(%s, '%s');", String.valueOf(doAnimate), ""));
			}});
			// Set on the calling thread before the posted runnable runs, so a second call in
			// between does not queue another one.
			adSizeApplied = true;
		}
	}

	public void setWebObjectPosChangedCallback(WebObjectPosChangedCallback webObjectPosChangedCallback) {
		this.webObjectPosChangedCallback = webObjectPosChangedCallback;
	}
	
	public void setRefreshAdCallback(RefreshAdCallback refreshAdCallback) {
		this.refreshAdCallback = refreshAdCallback;
	}

	public void onCanShowAd() {
		// call JS
		webView.loadUrl("javascript: canShowAd();");
		// requestInlineOffset below leads to onImageSizeKnown and then updateVisibility, which can
		// show the ad now that canShowAd is true.
		this.canShowAd = true;
		
		// ask for the current location of inline frag
		requestInlineOffset();
	}

	public void clearCallbacks() {
		this.refreshAdCallback = null;
		this.webObjectPosChangedCallback = null;
	}
	
	private void notifyWebObjectPosition() {
		if(this.imageRect != null && this.webObjectPosChangedCallback != null) {
			// isFullyVisible is always passed as false here.
			this.webObjectPosChangedCallback.onWebObjectPositionChanged(imageRect.left, imageRect.top, false);
		}
	}
	
	private void resetAndRefresh() {
		if(this.refreshAdCallback != null) {
			// lastState is kept, so the new ad is shown the next time the state changes to fully
			// visible.
			this.webView.loadUrl("javascript: resetForNewAd();");
			//clear flags
			imageHeightKnown = false;
			adSizeApplied = false;
			canShowAd = false;
			webView.getInlineAdPlaceholder().setVisibility(View.GONE);

			refreshAdCallback.refreshAd();
		} else {
			Logger.logDebug("Cannot refresh ad on - NOT_IN_VIEW: no listener");
		}
	}
}
