/*
 * Maps fullscreen activity lifecycle to the chrome client: resume runs a resume task on the
 * client's web view, pause pauses the fullscreen view, and destroy removes it and clears the
 * completion listener.
 */
package si.garratia.inuit.android.ui.webvideo;

/**
 * Used to handle lifetime / video state of fullscreen video (in FullscreenVideoActivity class).
 */
public class VideoHandlerFullscreen implements VideoHandler {
	private VideoWebChromeClient client;
	
	public VideoHandlerFullscreen(VideoWebChromeClient client) {
		this.client = client;
	}

	@Override
	public void onResume() {
        VideoWebView web = client.getWebView();
        // Null once the client's destroy has run.
        if (web != null) {
            new VideoWebViewResumeTask().process(web);
        }
	}

	@Override
	public void onPause(boolean retainInstance, boolean isFinishing, int changingConfiguration) {
		client.pauseFullscreenVideoView();
	}

	@Override
	public void onDestroy() {
		client.removeFullscreenVideoView();
		client.setOnCompletionListener(null);
	}
}
