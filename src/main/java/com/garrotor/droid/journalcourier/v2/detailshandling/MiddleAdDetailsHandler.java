/*
 * Follows where an inline object inside the article web view sits and whether it is on screen, and
 * reports this to listeners. The page script sends the object's rectangle in CSS pixels through
 * onImageSizeKnown. That rectangle is scaled by screen density and stored on the main thread.
 * Scroll and size events from the scroll view and web view trigger recalculation, or ask the
 * script for the rectangle again. When visibility flips, the visibility listener is told. The
 * MRAID ad refresh fires at most once until setShouldRefreshMiddleAd arms it again.
 */
package com.garrotor.droid.journalcourier.v2.detailshandling;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.common.DetailsScrollView;
import com.garrotor.droid.journalcourier.common.DetailsWebView;
import com.garrotor.droid.journalcourier.v2.VerveApplication;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class handles all middle ad injection for DetailsActivity.
 */
public class MiddleAdDetailsHandler implements DetailsWebView.DetailsWebViewSizeChangedForJS,
        JSWebInterface, DetailsScrollView.OnDetailsScrollViewListener {
    /**
     * Source of the script calls and of the MRAID ad view checked before a refresh.
     */
    private DetailsWebView webView;

    // Add this offset if the image in the webView isn't the first element
    private int offsetYToWebView;
    /**
     * Height subtracted from positions while a video plays, set from a dimension resource.
     */
    private int indicatorHeight;

    // Add this offset if the webview isn't the first element of the scroll view.
    private int offsetYToScrollView;


    /**
     * Object bounds in device pixels; null until the script first reports them, and every
     * calculation waits for it.
     */
    private Rect imageRectInPx;

    private WebObjectVisibilityChangeCallback visibilityChangeListener;
    private WebObjectPosChangedCallback positionChangeListener;
    /**
     * Starts at -1, so the first computed state, visible or not, always differs and is reported.
     */
    private int isImageVisible = -1; // 0: Is not visible, 1: Is visible
    /**
     * Visible height of the scroll view, set on size change; zero blocks visibility checks.
     */
    private int maxVisibleHeightOfScrollView;
    private int pagePosition;

    private float screenDensity;
    /**
     * Latest vertical scroll offset from onScrollChanged.
     */
    private int currentVerticalScrollOrigin;
    private RefreshMiddleMraidAdCallback refreshMiddleMraidAdListener;
    private boolean headerAboveOffsetAdded;
    private boolean isMiddleMraidAdVisible;
    /**
     * Becomes true once the script reports a rectangle with positive height; until then scrolling
     * asks the script again.
     */
    private boolean isSizeOK = false;
    /**
     * Starts armed, so the first time the object becomes visible can trigger a refresh.
     */
    private boolean shouldRefreshMiddleMraidAd = true;
    private boolean isVideoPlaying;
    private boolean isScrollable = true;

    /**
     * @param webView             The webview that comes from DetailsActivity
     * @param offsetYToWebView    Vertical offset of the webview content
     * @param offsetYToScrollView The offset inside the scroll dued to other elements
     */
    public MiddleAdDetailsHandler(DetailsWebView webView, int offsetYToWebView, int offsetYToScrollView) {
        this.webView = webView;
        this.offsetYToWebView = offsetYToWebView;
        this.offsetYToScrollView = offsetYToScrollView;
        // Converts the script's CSS pixels to device pixels. For example, top 300 at density 2.0
        // becomes 600.
        screenDensity = webView.getContext().getResources().getDisplayMetrics().density;
        indicatorHeight = webView.getContext().getResources().getDimensionPixelSize(R.dimen.details_media_items_indicator_height);
    }

    /**
     * Passes the current position of the middle object to the position listener.
     */
    public void updateCoordinates() {
        // The top is placed in the scroll listener's frame. For example, offsetYToWebView 400,
        // offsetYToScrollView 100 and rect top 600 give 900, or 870 if a video plays with a 30px
        // indicator.
        if (imageRectInPx != null && positionChangeListener != null) {
            positionChangeListener.onWebObjectPositionChanged(imageRectInPx.left,
                    offsetYToWebView - offsetYToScrollView + imageRectInPx.top - (isVideoPlaying? indicatorHeight : 0),
                    false
            );
        }
    }

    @Override
    public void onDetailsWebViewSizeChanged(int w, int h, int oldw, int oldh) {
        // Zero sizes during layout are ignored; a real size asks the script for fresh bounds.
        if (w > 0 && h > 0) {
            updateObjectRect();
        }
    }

    /**
     * This method will run on the webView internal Thread.
     * It will pass the coordinate of the midle image coming from the Java script to the Java context.
     *
     * @param imgRectInJson Size of the image
     */
    @Override
    @JavascriptInterface
    public void onImageSizeKnown(final String imgRectInJson) {
        // JavaScript interface calls come in off the UI thread, so parsing and state changes are
        // posted to the main looper.
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = new JSONObject(imgRectInJson);
                    float top = json.getInt("top");
                    float bottom = json.getInt("bottom");
                    float left = json.getInt("left");
                    float right = json.getInt("right");
                    // The values are read as ints and kept as floats so the density scaling keeps
                    // fractions until the final cast.
                    isSizeOK = (bottom - top) > 0;
                    imageRectInPx = new Rect((int) (left * screenDensity), (int) (top * screenDensity),
                            (int) (right * screenDensity), (int) (bottom * screenDensity));
                    isWebObjectVisibleAfterRecalculation();

                } catch (JSONException e) {
                    VerveApplication.getInstance().getEventLogger().logErrorContent("MiddleAdDetailsHandler-onImageSizeKnown", e.getMessage());
                }

            }});
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        currentVerticalScrollOrigin = t;

        // Without a valid rectangle, scrolling keeps asking the script; once one exists, only the
        // local calculation runs.
        if (!isSizeOK) {
            updateObjectRect();
        } else {
            isWebObjectVisibleAfterRecalculation();
        }
    }

    /**
     * Asks the page script for the offset of the inline fragment.
     */
    private void updateObjectRect() {
       // Script calls are skipped after the web view is destroyed.
       if (webView != null && !webView.isDestroyed()) {
           webView.loadUrl("javascript: getInlineFragmentOffset();");
       }
    }

    @Override
    public void onScrollViewSizeChanged(DetailsScrollView scrollView, int w, int h, int oldw, int oldh) {
        if (w > 0 && h > 0) {
            Rect visibleRectInScrollView = new Rect();
            scrollView.getLocalVisibleRect(visibleRectInScrollView);
            // Uses the visible height, or the rect's top when the height is not positive.
            maxVisibleHeightOfScrollView = visibleRectInScrollView.bottom - visibleRectInScrollView.top > 0 ? visibleRectInScrollView.bottom - visibleRectInScrollView.top : visibleRectInScrollView.top;
            isWebObjectVisibleAfterRecalculation();
        }
    }

    /**
     * Recalculates whether the middle object is visible and notifies the listeners.
     */
    private void isWebObjectVisibleAfterRecalculation() {
        // Does nothing until both offsets are positive and the bounds and viewport height are
        // known.
        if (imageRectInPx != null
                && offsetYToScrollView > 0
                && offsetYToWebView > 0
                && maxVisibleHeightOfScrollView > 0) {
            // For example, scroll 1000, offsetYToScrollView 100 and offsetYToWebView 400 give a
            // line at 700. With top 1200, bottom 1500 and viewport 800, 700 >= 400 and 700 < 1500,
            // so the object is visible.
            int scrollViewVisibleBoundingLine = currentVerticalScrollOrigin + offsetYToScrollView - offsetYToWebView + (isVideoPlaying? indicatorHeight : 0);
            boolean isTopInside = scrollViewVisibleBoundingLine >= imageRectInPx.top - maxVisibleHeightOfScrollView;
            // Position is reported on every recalculation, not only when visibility changes.
            if (positionChangeListener != null) {
                positionChangeListener.onWebObjectPositionChanged(imageRectInPx.left,
                        offsetYToWebView - offsetYToScrollView + imageRectInPx.top - (isVideoPlaying? indicatorHeight : 0),
                        false);
            }
            boolean isBottomInside = scrollViewVisibleBoundingLine < imageRectInPx.bottom;
            int isVisible = isTopInside && isBottomInside ? 1 : 0;

            // Listeners hear only about transitions, not about every scroll.
            if (isVisible != isImageVisible) {
                onWebObjectVisibilityChanged(isImageVisible, isVisible);
                isImageVisible = isVisible;
            }
        }
    }

    private void onWebObjectVisibilityChanged(int oldVisibility, int newVisibility) {

        if (visibilityChangeListener != null) {
            visibilityChangeListener.onWebObjectVisibilityChanged(newVisibility, pagePosition);
        }

        isMiddleMraidAdVisible = newVisibility == 1;
        if (newVisibility == 1) {

            if (shouldRefreshMiddleMraidAd) {
                // Refresh needs the MRAID ad view to be on screen itself. The flag is cleared even
                // when no listener is set or scrolling is off, so that showing is used up.
                if (webView.getMiddleMraidAd() != null && webView.getMiddleMraidAd().getLocalVisibleRect(new Rect())) {
                    shouldRefreshMiddleMraidAd = false;
                    if (refreshMiddleMraidAdListener != null && isScrollable) {
                        refreshMiddleMraidAdListener.refreshMiddleMraidAd(pagePosition);
                    }
                }
            }

        }
    }

    public void setWebObjectVisibilityListener(WebObjectVisibilityChangeCallback listener, int pagePosition) {
        this.visibilityChangeListener = listener;
        this.pagePosition = pagePosition;
    }

    public void setPositionChangeListener(WebObjectPosChangedCallback positionChangeListener) {
        this.positionChangeListener = positionChangeListener;
    }

    public void setRefreshMiddleMraidAdListener(RefreshMiddleMraidAdCallback refreshMiddleMraidAdListener) {
        this.refreshMiddleMraidAdListener = refreshMiddleMraidAdListener;
    }

    public void clearCallbacks() {
        visibilityChangeListener = null;
        refreshMiddleMraidAdListener = null;
        positionChangeListener = null;
    }

    /**
     * Refreshes at once if the object is visible now; otherwise arms a refresh for the next time
     * it becomes visible.
     */
    public void setShouldRefreshMiddleAd() {
        if (isMiddleMraidAdVisible) {
            if (refreshMiddleMraidAdListener != null && isScrollable) {
                refreshMiddleMraidAdListener.refreshMiddleMraidAd(pagePosition);
            }
        } else {
            this.shouldRefreshMiddleMraidAd = true;
        }
    }

    /**
     * This class always passes isDelayed as false.
     */
    public interface WebObjectPosChangedCallback {
        void onWebObjectPositionChanged(int left, int top, boolean isDelayed);
    }

    public interface WebObjectVisibilityChangeCallback {
        void onWebObjectVisibilityChanged(int newVisibility, int pagePosition);
    }


    public interface RefreshMiddleMraidAdCallback {
        void refreshMiddleMraidAd(int pagePosition);
    }

    public void setVideoPlaying(boolean videoPlaying) {
        isVideoPlaying = videoPlaying;
    }

    /**
     * Only the first call adds its offset; later calls are ignored.
     */
    public void setAdditionalHeaderAboveOffset(int additionalHeaderAboveOffset) {
        if (!headerAboveOffsetAdded) {
            this.offsetYToWebView += additionalHeaderAboveOffset;
            headerAboveOffsetAdded = true;
        }
    }

    public void setIsScrollable(boolean isScrollable) {
        this.isScrollable = isScrollable;
        // Turning scrolling on tells the page script it may show the ad; turning it off only
        // blocks refresh callbacks.
        if (isScrollable) {
            if (webView!=null && !webView.isDestroyed()) {
                webView.loadUrl("javascript: canShowAd();");
            }
        }
    }

    private void runOnMainThread(Runnable run) {
        // A new Handler is made for each post; the runnable runs later, not inline.
        new Handler(Looper.getMainLooper()).post(run);
    }
}
