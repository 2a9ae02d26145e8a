/*
 * Reaches into WebView's HTML5 video player by reflection, so it can cancel the player's timer
 * later. tryInjectOnPreparedListener finds the current video view and puts this singleton in as
 * its MediaPlayer's prepared and seek-complete listener. onPrepared forwards to the view's own
 * handler, and each completed seek stores the view's timer. cancelTimer then cancels and purges
 * that timer. All references are weak, and reflection failures are only logged or ignored.
 */
package com.garrotor.advert.internal.webvideo;

import android.media.MediaPlayer;

import com.garrotor.advert.AdSdkLogger;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Timer;

/**
 * Hooks into the WebView's HTML5 video player through reflection to capture and cancel its timer.
 */
public class TimerFix implements MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener {
  /**
   * A weak reference, so a finished video view can be collected. It is refreshed on each
   * successful findVideoView.
   */
  private WeakReference<Object> videoViewRef = new WeakReference<Object>(null);
  private WeakReference<Timer> timerRef = new WeakReference<Timer>(null);
  /**
   * Both stay null when the hidden class or field is absent. Every later use is inside a try, so
   * the helper then does nothing.
   */
  private Field timerField;
  private Class<?> videoViewClass;
  private static TimerFix instance;

  private TimerFix() {
      initReflection();
  }

  private void initReflection(){
      try {
          videoViewClass = Class.forName("android.webkit.HTML5VideoView");
          timerField = videoViewClass.getDeclaredField("mTimer");
          timerField.setAccessible(true);
      } catch(Exception ignored) {
      }
  }

  /**
   * Created lazily on first use. The reflection lookup in the constructor therefore runs once per
   * process.
   */
  public static TimerFix getInstance(){
      if( instance == null ) instance = new TimerFix();
      return instance;
  }

  public void tryInjectOnPreparedListener(){
    try {
        if( findVideoView() ){
            MediaPlayer mp = getMediaPlayer();
            if( mp != null){
                // Replacing the player's listeners would bypass the video view's own handling, so
                // onPrepared below passes the call on.
                mp.setOnPreparedListener(this);
                mp.setOnSeekCompleteListener(this);
            }
        }
    } catch (Exception e) {
        AdSdkLogger.logDebug("prepared: " + e.getMessage());
    }
  }

  @Override
  public void onPrepared(final MediaPlayer mp) {
      final Object videoView = videoViewRef.get();
      if( videoView != null){
          try {
              // forward to the video view's own onPrepared
              Method onPrepared = videoViewClass.getDeclaredMethod("onPrepared", MediaPlayer.class);
              onPrepared.invoke(videoView, mp);
          } catch(Exception e){
              AdSdkLogger.logDebug("prepend: " + e.getMessage());
          }
      }
  }

    public void cancelTimer(){
      Timer timer = timerRef.get();
      if( timer != null ){
          timer.cancel();
          // purge drops the cancelled tasks from the timer's queue. The weak reference is then
          // reset, so a second call does nothing until another seek stores a new timer.
          timer.purge();
          timerRef = new WeakReference<Timer>(null);
      }
    }

    private void captureTimer(){
        try {
            // Only a non-null timer replaces the one held, so a failed read keeps the previous
            // capture.
            Timer timer = (Timer)timerField.get(null);
            if( timer != null ) timerRef = new WeakReference<Timer>(timer);
        } catch (Exception e) {
            AdSdkLogger.logDebug("getTime: " + e.getMessage());
        }
    }

    private boolean findVideoView() throws NoSuchFieldException, IllegalArgumentException, IllegalAccessException, ClassNotFoundException {
      final Field field = Class.forName("android.webkit.HTML5VideoViewProxy$VideoPlayer").getDeclaredField("mHTML5VideoView");
      field.setAccessible(true);
      // The player field is read from the HTML5VideoViewProxy$VideoPlayer class. A null result
      // means no video view is showing, and the stored reference is left unchanged.
      final Object obj = field.get(null);
      if (obj != null) {
        videoViewRef = new WeakReference<Object>(obj);
        return true;
      }
      return false;
    }

    private MediaPlayer getMediaPlayer() throws ClassNotFoundException, NoSuchFieldException, IllegalArgumentException, IllegalAccessException {
      final Field field = videoViewClass.getDeclaredField("mPlayer");
      field.setAccessible(true);
      final Object obj = field.get(null);
      // Anything that is not a MediaPlayer, including null, yields null, and the caller then
      // installs no listeners.
      if (obj instanceof MediaPlayer) {
        return (MediaPlayer)obj;
      } else {
        return null;
      }
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        // The timer is captured after each completed seek, not at prepare time.
        captureTimer();
    }
}
