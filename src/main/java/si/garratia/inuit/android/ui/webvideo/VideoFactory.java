/*
 * Chooses version-specific implementations by comparing Build.VERSION.SDK_INT with platform
 * version codes. Each method tests thresholds from newest to oldest, so the first match wins.
 */
package si.garratia.inuit.android.ui.webvideo;

import android.content.Context;
import android.os.Build;

/**
 * Used internally to create VideoWebView-related objects.
 * 
 * These objects might depend on the Android version, so they are created here.
 */
public class VideoFactory {
	static VideoHandler createVideoHandler(Context appContext, VideoWebView webView) {
		VideoHandler ret;
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// For example, API 17 fails the KitKat (19) test and passes Honeycomb (11), giving
			// VideoHandlerInlineVideos11_18. Below 11, the handler does no pause or resume work.
			ret = new VideoHandlerInlineVideos(webView);
		} else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ret = new VideoHandlerInlineVideos11_18(webView);
		} else {
			ret = new VideoHandlerOldAndroids(webView);
		}
		
		return ret;
	}
	
	static VideoHandler createVideoHandlerFullscreen(Context context, VideoWebChromeClient videoWebChromeClient) {
		VideoHandler ret;
		
		// Split at KitKat only. Below 19, the handler also clears fullscreen audio-focus entries
		// through Reflection on destroy.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			ret = new VideoHandlerFullscreenBelowKitkat(context, videoWebChromeClient);
		} else {
			ret = new VideoHandlerFullscreen(videoWebChromeClient);
		}
		
		return ret;
	}
	
	static VideoWebChromeClientProvider createWebChromeClientProvider(VideoWebChromeClient videoWebChromeClient) {
		VideoWebChromeClientProvider ret;
		
		// Four bands: 19 and up, 16–18, 11–15, and below 11.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			ret = new VideoWebChromeClient19(videoWebChromeClient);
		} else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			ret = new VideoWebChromeClient16_18(videoWebChromeClient);
		} else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ret = new VideoWebChromeClient11_15(videoWebChromeClient);
		} else {
			ret = new VideoWebChromeClient8(videoWebChromeClient);
		}
		
		return ret;
	}
	
	static VideoContext createVideoContext(Context context) {
		VideoContext ret;
		
		// API 16 and above, including 19+, get VideoContext16_18, which hooks TimerFix into
		// WAKE_LOCK permission checks.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			ret = new VideoContext(context);
		} else {
			ret = new VideoContext16_18(context);
		}
		
		return ret;
	}
}
