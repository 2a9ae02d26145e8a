package si.garratia.inuit.android.ui.webvideo;

/**
 * Used for inline videos on older Androids (i.e. everything before 11).
 *  
 * No OnResume/OnPause handling is done here; the WebView is only cleaned on destroy.
 */
public class VideoHandlerOldAndroids implements VideoHandler {
	private VideoWebView webView;

	public VideoHandlerOldAndroids(VideoWebView webView) {
		this.webView = webView;
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onPause(boolean retainInstance, boolean isFinishing, int changingConfiguration) {
	}
	
	/**
	 * Clean the memory.
	 */
	@Override
	public void onDestroy() {
		// Pause and resume do nothing for this handler; all cleanup happens here. The destroy task
		// runs first, then the API 8 memory cleanup.
		new VideoWebViewDestroyTask().process(webView);
		new VideoWebViewCleanMemoryAPI8().process(webView);
	}
}
