package si.garratia.inuit.android.ui.webvideo;

import android.content.Context;
import android.media.AudioManager;
import android.view.View;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Used to perform some tasks using Java Reflection.
 */
public class Reflection {
	
	/**
	 * Clears all inline videos from the Android audio manager.
	 * 
	 * @param context A context where the AudioManager is fetched.
	 */
	public static void clearAudioManagerInlineVideos(Context context) {
		clearAudioManager(context, "android.webkit.HTML5VideoInline");
	}
	
	/**
	 * Clears all fullscreen videos from the Android audio manager.
	 * 
	 * @param context A context where the AudioManager is fetched.
	 */
	public static void clearAudioManagerFullscreenVideos(Context context) {
		clearAudioManager(context, "android.webkit.HTML5VideoFullScreen");
	}

	/**
	 * Uses reflection on AudioManager's private mAudioFocusIdListenerMap. Only an exact class-name
	 * match is removed; subclasses are kept. Any reflection failure, such as the field being
	 * absent, is swallowed and nothing is removed.
	 */
	public static void clearAudioManager(Context context, String className) {
		// Remove every audio focus listener registered by an instance of the given class
		try {
			Field mAudioFocusIdListenerMapField = AudioManager.class.getDeclaredField("mAudioFocusIdListenerMap");
			mAudioFocusIdListenerMapField.setAccessible(true);
			AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			HashMap<?, ?> mAudioFocusIdListenerMap = (HashMap) mAudioFocusIdListenerMapField.get(am);
			
			if(mAudioFocusIdListenerMap != null) {
				Iterator<?> it = mAudioFocusIdListenerMap.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<?, ?> entry = (Map.Entry<?, ?>) it.next();
					Object value = entry.getValue();
					if(value != null) {
						Class<?> clazz = value.getClass();
						if(clazz.getName().equals(className)) {
                            // Removing through the iterator avoids a
                            // ConcurrentModificationException while walking the map.
                            it.remove();
						}
					}
				}
			}
		} catch(Exception e) {
		}
	}

	/**
	 * Clears listeners and removes any click handlers from the view.
	 * 
	 * @param view The view to apply the changes to.
	 */
	public static void clearViewListenerInfo(View view) { 
		// Replaces the view's private mListenerInfo with a fresh empty ListenerInfo, dropping
		// every listener at once. On any failure the view is left unchanged.
		Field mListenerInfo = null;
		Constructor<?> listenerInfoConstructor = null;
		try {
			mListenerInfo = View.class.getDeclaredField("mListenerInfo");
			mListenerInfo.setAccessible(true);

			Class<?> listenerInfoClass = Class.forName("android.view.View$ListenerInfo");
			listenerInfoConstructor = listenerInfoClass.getDeclaredConstructor(); 
			listenerInfoConstructor.setAccessible(true); 

			if (listenerInfoClass != null) {
				mListenerInfo.set(view, listenerInfoConstructor.newInstance()); 
			}
		}catch(Exception e) {
		} finally {
			// Accessibility is reset in finally whether or not the assignment succeeded.
			if (mListenerInfo != null) {
				mListenerInfo.setAccessible(false);
			}
			if (listenerInfoConstructor != null) {
				listenerInfoConstructor.setAccessible(false);
			}
		}
	}
}
