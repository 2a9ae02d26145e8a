/*
 * Shows a WebView's fullscreen video in a separate, black, fullscreen activity. The caller stores
 * the chrome client in a static field through createIntent before starting the activity. onCreate
 * then asks that client to attach its fullscreen video view, builds a handler that depends on the
 * API level, and subscribes to completion and fullscreen events. Resume and pause are forwarded to
 * the handler. destroyVideo tears the video down when the activity pauses while finishing, or when
 * its container is hidden while paused. The activity finishes itself when playback completes or
 * the client leaves fullscreen mode.
 */
package si.garratia.inuit.android.ui.webvideo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * An Activity used to show a fullscreen video in a WebView.
 */
public class FullscreenVideoActivity extends Activity implements MediaPlayer.OnCompletionListener, VideoFullscreenListener {
	/**
	 * Static handoff from createIntent to onCreate, so only one pending client exists at a time. A
	 * failed attach or destroyVideo clears it, so a later launch never picks up a client that was
	 * already torn down.
	 */
	private static VideoWebChromeClient videoWebChromeClient;

	private VideoHandler videoHandler;
	/**
	 * Set in onPause and cleared in onResume. VideoViewContainer reads it to tell a hide while
	 * paused, such as a screen lock, from an ordinary hide.
	 */
	private boolean paused = false;

	/**
	 * Must be called before the returned Intent is started, because onCreate reads the static
	 * client. A second call before launch replaces the first client.
	 */
	public static Intent createIntent(Context context, VideoWebChromeClient webChromeClient) {
		FullscreenVideoActivity.videoWebChromeClient = webChromeClient;
		return new Intent(context, FullscreenVideoActivity.class);
	}

	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}
		setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// With no client there is nothing to show, so the activity finishes at once.
		if(videoWebChromeClient == null) {
			finish();
		} else {
			if(!videoWebChromeClient.addFullscreenVideoView(this)) {
				// The reference is dropped before finishing, so the destroyVideo that runs from
				// onPause finds nothing to undo.
				videoWebChromeClient = null;
				finish();
			} else {
				// The handler type comes from VideoFactory by API level. This activity drives it
				// through onResume, onPause and destroyVideo.
				videoHandler = VideoFactory.createVideoHandlerFullscreen(this, videoWebChromeClient);
				
				// Completion ends the activity through onCompletion, and a fullscreen-closed event
				// ends it through onFullscreenClosed.
				videoWebChromeClient.setOnCompletionListener(this);
				videoWebChromeClient.registerFullscreenListener(this);
			}
		}
		
		// Keep screen on while viewing fullscreen video - prevents screen dimming
		Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	@Override
	public Object getSystemService(String name) {
		Object ret;
		// The window manager always comes from this activity. Other services come from the
		// WebView's original context while a client and WebView exist, and from this activity
		// otherwise.
		if(name.equals(WINDOW_SERVICE)) {
			ret = super.getSystemService(name);
		} else if(videoWebChromeClient != null && videoWebChromeClient.getWebView() != null){
			ret = videoWebChromeClient.getWebView().getOriginalContext().getSystemService(name);
		} else {
			ret = super.getSystemService(name);
		}

		return ret;
	}

	@Override
	protected void onResume() {
		paused = false;
		super.onResume();
		if(videoHandler != null) {
			videoHandler.onResume();
		}
	}

	@Override
	protected void onPause() {
		paused = true;
		super.onPause();
		if(videoHandler != null) {
			// retainInstance is always false here. isFinishing and the configuration-change mask
			// let the handler choose between pausing and tearing down.
			videoHandler.onPause(false, isFinishing(), getChangingConfigurations());
		}

		// don't destroy this fullscreen view if the screen is locked
		if(isFinishing()) {
			// Teardown happens only when really finishing. A plain pause keeps the view, and
			// VideoViewContainer handles a later hide.
			destroyVideo();
		}
	}

	/**
	 * Each reference is nulled after use, so a second call, from onPause after VideoViewContainer,
	 * does nothing.
	 */
	private void destroyVideo() {
		if(videoHandler != null) {
			videoHandler.onDestroy();
			videoHandler = null;
		}

		if(videoWebChromeClient != null) {
			if(videoWebChromeClient.isInFullscreenVideoMode()) {
				// Hiding notifies listeners while this activity is still registered, so
				// onFullscreenClosed runs here and calls finish.
				videoWebChromeClient.onHideCustomView();
			}
			videoWebChromeClient.unregisterFullscreenListener(this);
			videoWebChromeClient = null;
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		finish();
	}

    /**
     * The fullscreen video is shown inside a VideoViewContainer object.
     */
    private class VideoViewContainer extends FrameLayout {
        public VideoViewContainer(Context context) {
            super(context);
        }

        @Override
        protected void onVisibilityChanged(View changedView, int visibility) {
            super.onVisibilityChanged(changedView, visibility);

            // If the container gets hidden while the activity is paused (e.g. the
            // screen has been locked), destroy the video and finish this activity.
            if (visibility != View.VISIBLE && paused) {
                destroyVideo();
                // destroyVideo may already have led to finish through onFullscreenClosed.
                if (!isFinishing()) {
                    finish();
                }
            }
        }
    }

    /**
     * Handles a fullscreen video that should be shown in this Activity.
     */
    public void setVideoView(View fullscreenVideo) {
        VideoViewContainer contentView = new VideoViewContainer(this);
        contentView.setBackgroundResource(android.R.color.black);
        contentView.addView(fullscreenVideo, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        setContentView(contentView);
    }

	@Override
	public void onFullscreenOpened() {
	}

	@Override
	public void onFullscreenClosed() {
		if(!isFinishing()) {
			finish();
		}
	}
}
