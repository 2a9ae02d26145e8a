package si.garratia.inuit.android.ui.webvideo;

import android.Manifest;
import android.content.Context;

/**
 * Video context that applies {@link TimerFix} to the WebView's video player.
 */
public class VideoContext16_18 extends VideoContext {

	public VideoContext16_18(Context base) {
		super(base);
	}
	
	@Override
	public int checkCallingOrSelfPermission(String permission) {
		// a WAKE_LOCK permission check is used as the hook to inject the video player listeners
		if(permission.equals(Manifest.permission.WAKE_LOCK)) {
			// Runs on every WAKE_LOCK check, so injection can repeat; each time it sets the same
			// listeners again.
			TimerFix.getInstance().tryInjectOnPreparedListener();
		}
		
		// The permission result itself is never altered by the hook.
		return super.checkCallingOrSelfPermission(permission);
	}

}
