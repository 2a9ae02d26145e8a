package si.garratia.inuit.android.ui.webvideo;

/**
 * Used to track the state of an inline video - perform on pause / on resume actions, for Android versions 11 through 18 
 * (those with overlay video playing functionality, i.e. 'inline videos').
 */
public class VideoHandlerInlineVideos11_18 extends VideoHandlerInlineVideos {
	/**
	 * Prevents a second teardown when onDestroy follows an onPause that already destroyed the
	 * video.
	 */
	private boolean destroyed = false;

	public VideoHandlerInlineVideos11_18(VideoWebView webView) {
		super(webView);
	}

	@Override
	public void onPause(boolean retainInstance, boolean isFinishing, int changingConfiguration) {
		// Any nonzero mask counts as recreation, for example an orientation change.
		boolean activityRecreating = changingConfiguration > 0;
		
		// Finishing, or recreating without a retained instance, tears the video down here in
		// onPause. Otherwise it is only paused.
		if(isFinishing || (!retainInstance && activityRecreating)) {
			destroy();
			destroyed = true;
		} else {
			super.onPause(retainInstance, isFinishing, changingConfiguration);
		}
	}

	private void destroy() {
		runTask(new VideoWebViewDestroyTask());
		// also release the memory held by the WebView's video
		new VideoWebViewCleanMemoryAPI11_18().process(webView);
		Reflection.clearAudioManagerInlineVideos(webView.getContext().getApplicationContext());
	}

	@Override
	public void onDestroy() {
		if(!destroyed) {
			destroy();
			destroyed = true;
		}
	}
}
