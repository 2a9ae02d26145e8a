/*
 * Singleton that uses reflection on the platform WebView's HTML5 video player to capture its
 * playback Timer, so cancelTimer can stop it. tryInjectOnPreparedListener finds the current video
 * view and its MediaPlayer, and installs this object as the player's prepared and seek-complete
 * listener. onPrepared forwards to the view's own onPrepared, and onSeekComplete captures the
 * timer. References are weak, and every reflective failure is swallowed.
 */
package si.garratia.inuit.android.ui.webvideo;

import android.media.MediaPlayer;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Timer;

/**
 * Hooks into the WebView's HTML5 video player to track and cancel
 * its playback timer.
 */
public class TimerFix implements MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener {
	private static TimerFix instance;
	
	/**
	 * Weak, so this long-lived singleton does not keep the player view or its timer reachable.
	 */
	private WeakReference<Object> videoView = new WeakReference<Object>(null);
	private WeakReference<Timer> timer = new WeakReference<Timer>(null);
	
	private Class<?> html5ViewClass;
	private Field html5ViewTimerField;
	
	private TimerFix() {
		init();
	}
	
	private void init() {
		try {
			// If the class or field does not resolve, both stay null, and later reflective uses
			// throw inside their own try blocks.
			html5ViewClass = Class.forName("android.webkit.HTML5VideoView");
			html5ViewTimerField = html5ViewClass.getDeclaredField("mTimer");
			html5ViewTimerField.setAccessible(true);
		} catch(Exception e) {
		}
	}
	
	public static TimerFix getInstance() {
		if(instance == null) {
			instance = new TimerFix();
		}
		
		return instance;
	}
	
	public void tryInjectOnPreparedListener() {
		// get the video's MediaPlayer object, and overwrite its onPrepared and
		// onSeekComplete listeners if possible
		try {
			// Also refreshes videoView as a side effect when a current view exists.
			if(getHtmlVideoView()) {
				MediaPlayer mp = getMediaPlayer();
				if(mp != null) {
					// A MediaPlayer holds one prepared listener, so the view's own handler is
					// replaced. onPrepared below forwards to it.
					mp.setOnPreparedListener(this);
					mp.setOnSeekCompleteListener(this);
				}
			}
		} catch(Exception e) {
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		Object view = videoView.get();
		if(view != null) {
			Method onPreparedMethod;
			try {
				onPreparedMethod = html5ViewClass.getDeclaredMethod("onPrepared", MediaPlayer.class);
				onPreparedMethod.invoke(view, new Object[]{mp});
			} catch (Exception e) {
			}
		}
	}

	public void cancelTimer() {
		Timer timerInstance = timer.get();
		if(timerInstance != null) {
			// cancel stops future runs and purge drops the cancelled tasks. Resetting the
			// reference makes a repeat call do nothing until onSeekComplete captures a timer
			// again.
			timerInstance.cancel();
			timerInstance.purge();
			timer = new WeakReference<Timer>(null);
		}
	}
	
	private void getTimer() {
		try {
			// Reads the field as static. A null result keeps the previously captured timer.
			Timer t = (Timer) html5ViewTimerField.get(null);
			if(t != null) {
				timer = new WeakReference<Timer>(t);
			}
		} catch (Exception e) {
		}
	}
	

	private boolean getHtmlVideoView() throws NoSuchFieldException,
			IllegalArgumentException, IllegalAccessException,
			ClassNotFoundException {
		Field mPlayerField = Class.forName("android.webkit.HTML5VideoViewProxy$VideoPlayer").getDeclaredField("mHTML5VideoView");
		mPlayerField.setAccessible(true);
		Object mHTML5VideoView= mPlayerField.get(null);
		boolean ret;
		if(mHTML5VideoView != null) {
			videoView = new WeakReference<Object>(mHTML5VideoView);
			ret = true;
		} else {
			ret = false;
		}
		return ret;
	}
	
	private MediaPlayer getMediaPlayer() throws ClassNotFoundException, NoSuchFieldException, IllegalArgumentException, IllegalAccessException {
		Field mPlayerField = html5ViewClass.getDeclaredField("mPlayer");
		mPlayerField.setAccessible(true);
		Object mPlayer = mPlayerField.get(null);
		
		// Null or any non-MediaPlayer value yields null.
		return mPlayer instanceof MediaPlayer ? (MediaPlayer) mPlayer : null;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		getTimer();
	}
}
