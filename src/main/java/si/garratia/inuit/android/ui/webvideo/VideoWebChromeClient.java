/*
 * WebChromeClient for a VideoWebView that cancels JavaScript dialogs outside an Activity and
 * manages fullscreen video. The constructor picks a provider by API level, and all fullscreen add,
 * remove, pause and show-controls work goes through it. onShowCustomView and onHideCustomView call
 * the superclass, then the provider, then set inFullscreenVideoMode and notify every registered
 * VideoFullscreenListener. FullscreenVideoActivity uses the protected helpers and the completion
 * listener stored here. After destroy, getWebView returns null.
 */
package si.garratia.inuit.android.ui.webvideo;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.List;

import si.garratia.inuit.android.log.Logger;

/**
 * Implements WebChromeClient callbacks that play video.
 */
public class VideoWebChromeClient extends WebChromeClient {
	private VideoWebChromeClientProvider provider;
	/**
	 * Changed only through setInFullscreenVideoMode, so every change notifies listeners.
	 */
	private boolean inFullscreenVideoMode = false;
	private List<VideoFullscreenListener> listeners = new ArrayList<VideoFullscreenListener>();

	/**
	 * FullscreenVideoActivity sets itself here, and VideoHandlerFullscreen clears it on destroy.
	 */
	protected MediaPlayer.OnCompletionListener listener;
	/**
	 * Set by getVideoLoadingProgressView and nulled by destroyVideoLoadingProgressView.
	 */
	protected View progressView;
	private VideoWebView videoWebView;

	public VideoWebChromeClient(VideoWebView videoWebView) {
		this.videoWebView = videoWebView;
		// videoWebView is assigned first, so the provider can already read it through getWebView
		// or getVideoWebView.
		this.provider = VideoFactory.createWebChromeClientProvider(this);
	}
	
    /**
     * Handle 'dangerous' task results - if trying to open a dialog from
     * a non-Activity context, cancel the JsResult immediately.
     * 
     * @param context        Context of the WebView - should be an Activity
     * @param result        The JsResult object to handle
     * @return                <b>true</b> if unable to handle the JsResult
     */
	private boolean closeJsDialogIfCantDisplay(Context context, JsResult result)
	{
		boolean ret;
		// Dialogs need an Activity window. For any other context, such as an application context,
		// the result is cancelled so the page gets an answer without a dialog.
		if (context instanceof Activity) {
			ret = false;
		} else {
			Logger.w("Cannot create a dialog, the WebView context is not an Activity");
			result.cancel();
			ret = true;
		}
		return ret;
	}
	
    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result)
    {
		// Returning true tells the WebView the dialog was handled, here by cancelling. Otherwise
		// the default handling runs.
		return closeJsDialogIfCantDisplay(view.getContext(), result) ? true :
			super.onJsAlert(view, url, message, result);
    }
    
    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result)
    {
		return closeJsDialogIfCantDisplay(view.getContext(), result) ? true :
			super.onJsConfirm(view, url, message, result);
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result)
    {
		return closeJsDialogIfCantDisplay(view.getContext(), result) ? true :
			super.onJsPrompt(view, url, message, defaultValue, result);
    }

	//BEGIN VIDEO SUPPORT
	
	public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
		this.listener = listener;
	}
	
	public MediaPlayer.OnCompletionListener getOnCompletionListener() {
		return listener;
	}
	
	public boolean isInFullscreenVideoMode() {
		return inFullscreenVideoMode;
	}
	
	protected VideoWebView getVideoWebView() {
		return videoWebView;
	}

	@Override
	public View getVideoLoadingProgressView() {
		// Each call builds a new indeterminate spinner on the web view's context and remembers
		// only the latest one.
		ProgressBar ret = new ProgressBar(videoWebView.getContext());
		ret.setIndeterminate(true);
		ret.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		this.progressView = ret;

		return ret;
	}
	
	public void destroyVideoLoadingProgressView() {
		// Requires a view made by getVideoLoadingProgressView and not yet destroyed. The view is
		// hidden, detached from any parent ViewGroup, then released.
		progressView.setVisibility(View.GONE);
		ViewParent parent = progressView.getParent();
		if(parent != null && parent instanceof ViewGroup) {
			((ViewGroup) parent).removeView(progressView);
		}
		progressView = null;
	}

	@Override
    public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
		// requestedOrientation is ignored; both overloads share one path.
		onShowCustomView(view, callback);
    }
	
	@Override
	public void onShowCustomView(View view, CustomViewCallback callback) {
		// The superclass runs first, then the provider takes the view, then the flag changes.
		// Listeners are therefore notified after the view has been handed over.
		super.onShowCustomView(view, callback);
		provider.onShowCustomView(view, callback);
		setInFullscreenVideoMode(true);
	}

	@Override
	public void onHideCustomView() {
		// Hiding notifies listeners with onFullscreenClosed, which makes FullscreenVideoActivity
		// finish.
		super.onHideCustomView();
		
		provider.onHideCustomView();
		setInFullscreenVideoMode(false);
	}
	
	private void setInFullscreenVideoMode(boolean fullscreen) {
		inFullscreenVideoMode = fullscreen;
		notifyFullscreenListeners();
	}

	//END VIDEO SUPPORT
	
	public void destroy() {
		// FullscreenVideoActivity and VideoHandlerFullscreen check getWebView for null before use.
		videoWebView = null;
		listener = null;
	}
	
	public VideoWebView getWebView() {
		return videoWebView;
	}

	public void registerFullscreenListener(VideoFullscreenListener listener) {
		// contains compares with equals, so registering the same listener twice adds it once.
		if(!listeners.contains(listener)) {
			listeners.add(listener);
			Logger.d("Video fullscreen listener registered");
		}
	}
	
	public void unregisterFullscreenListener(VideoFullscreenListener listener) {
		if(listeners.remove(listener)) {
			Logger.d("Video fullscreen listener unregistered");
		}
	}
	
	private void notifyFullscreenListeners() {
		Logger.d("Video fullscreen - notifying " + listeners.size() + " listeners.");
		if(listeners.size() != 0) {
			for(VideoFullscreenListener l : listeners) {
				// Every listener gets opened or closed depending on the flag's value at notify
				// time.
				if(inFullscreenVideoMode) {
					l.onFullscreenOpened();
				} else {
					l.onFullscreenClosed();
				}
			}
		}
	}
	
	protected boolean addFullscreenVideoView(FullscreenVideoActivity activity) {
		// False means the provider could not attach. FullscreenVideoActivity then clears its
		// client and finishes.
		return provider.addFullscreenVideoView(activity);
	}
	
	protected void removeFullscreenVideoView() {
		provider.removeFullscreenVideoView();
	}
	
	protected void pauseFullscreenVideoView() {
		provider.pauseFullscreenVideoView();
	}

	protected void showFullscreenMediaControls() {
		provider.showFullscreenMediaControls();
	}
}
