/*
 * ContextWrapper for a VideoWebView that routes service lookups and activity launches through the
 * attached web view. getSystemService lets the web view answer first. It then sends window-manager
 * lookups to the web view's activity context when there is one, and everything else to the wrapped
 * base context. startActivity and startActivities forward only to that activity context and do
 * nothing without it.
 */
package si.garratia.inuit.android.ui.webvideo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;

/**
 * Used to override default Context functionality, mainly to start the video Activity for embedded video completely inside the WebView.
 */
public class VideoContext extends ContextWrapper {
	/**
	 * Null until setVideoWebView. While null, every lookup goes to the base context and every
	 * activity start is ignored.
	 */
	private VideoWebView videoWebView = null;
	
	public VideoContext(Context base) {
		super(base);
	}
	
	public void setVideoWebView(VideoWebView webView) {
		videoWebView = webView;
	}

	@Override
	public Object getSystemService(String name) {
		Object ret;
		if(videoWebView == null) {
			ret = super.getSystemService(name);
		} else {
			// A non-null answer from the web view wins, and null falls through to the defaults
			// below.
			ret = videoWebView.onActivityGetSystemService(name);
			if(ret == null) {
				// An Activity's window manager is tied to its own window, hence the preference for
				// the activity context.
				if(name.equals(WINDOW_SERVICE)) {
					Context activity = getActivityContext();
					if(activity != null) {
						ret = activity.getSystemService(name);
					} else {
						ret = super.getSystemService(name);
					}
				} else {
					ret = super.getSystemService(name);
				}
			}
		}
		return ret;
	}
	
	private Context getActivityContext() {
		if(videoWebView != null) {
			Context activityContext = videoWebView.getActivityContext();
			return activityContext != null ? activityContext : null;
		} else {
			return null;
		}
	}

	@Override
	public void startActivity(Intent intent) {
		Context activityContext = getActivityContext();
		// With no activity context the intent is dropped instead of being started from the base
		// context.
		if(activityContext != null) {
			activityContext.startActivity(intent);
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void startActivity(Intent intent, Bundle options) {
		Context activityContext = getActivityContext();
		if(activityContext != null) {
			activityContext.startActivity(intent, options);
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void startActivities(Intent[] intents) {
		Context activityContext = getActivityContext();
		if(activityContext != null) {
			activityContext.startActivities(intents);
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void startActivities(Intent[] intents, Bundle options) {
		Context activityContext = getActivityContext();
		if(activityContext != null) {
			activityContext.startActivities(intents, options);
		}
	}
}
