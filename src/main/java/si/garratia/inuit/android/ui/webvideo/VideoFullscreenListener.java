package si.garratia.inuit.android.ui.webvideo;

/**
 * Interface for those classes which need to handle fullscreen
 * video events.
 */
public interface VideoFullscreenListener {
	/**
	 * Called on every registered listener each time VideoWebChromeClient enters fullscreen mode.
	 */
	public void onFullscreenOpened();
	public void onFullscreenClosed();
}
