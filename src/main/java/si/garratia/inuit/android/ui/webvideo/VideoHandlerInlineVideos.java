package si.garratia.inuit.android.ui.webvideo;

/**
 * Used to track the state of an inline video - perform on pause / on resume actions. 
 */
public class VideoHandlerInlineVideos implements VideoHandler {
	protected VideoWebView webView;
	
	public VideoHandlerInlineVideos(VideoWebView webView) {
		this.webView = webView;
	}

	@Override
	public void onResume() {
		runTask(new VideoWebViewResumeTask());
	}

	@Override
	public void onPause(boolean retainInstance, boolean isFinishing, int changingConfiguration) {
		runTask(new VideoWebViewPauseTask());
	}
	
	@Override
	public void onDestroy() {
		// Pauses first, and only if not already paused, so the destroy task always runs on a
		// paused WebView.
		if(!webView.isPaused()) {
			webView.pause();
		}
		
		runTask(new VideoWebViewDestroyTask());
	}
	
	/**
	 * Single place where tasks run against webView; subclasses route their tasks through it.
	 */
	protected void runTask(VideoWebViewTask task) {
		task.process(webView);
	}
}
