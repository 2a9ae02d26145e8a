package si.garratia.inuit.android.ui.webvideo;

import android.content.Context;

/**
 * Used for Android versions lower than KitKat, to handle video lifetime / state (it uses {@link Reflection} to work correctly).
 */
public class VideoHandlerFullscreenBelowKitkat extends VideoHandlerFullscreen {
	private Context context;
	/**
	 * Kept here as well because the parent's client field is private.
	 */
	private VideoWebChromeClient client;
	
	public VideoHandlerFullscreenBelowKitkat(Context context, VideoWebChromeClient chromeClient) {
		super(chromeClient);
		this.context = context;
		this.client = chromeClient;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clear all fullscreen videos from the audio manager of every available context.
		Reflection.clearAudioManagerFullscreenVideos(context);
		
		// The WebView's context can differ from this handler's context, so each context's audio
		// manager is cleared in turn.
		VideoWebView web = client.getWebView();
		if (web != null) {
            Reflection.clearAudioManagerFullscreenVideos(web.getContext());
		}
		Reflection.clearAudioManagerFullscreenVideos(context.getApplicationContext());
	}
}
