package si.garratia.inuit.android.ui.webvideo;

/**
 * Interface for some common video lifetime/state handling.
 * 
 * Android versions may differ in behaviour, that is why we introduced this interface.
 */
public interface VideoHandler {
	
	/**
	 * Called when the video should be destroyed, i.e. when the owning Activity is finishing.
	 */
	public void onDestroy();

	/**
	 * Called from the {@link Activity#onPause()} method. 
	 * 
	 * This can occur when an Activity is finishing, or when an Activity instance is destroyed 
	 * and recreated (it can be a new instance based on retainInstance parameter). It can all also be a 'temporary pause' when the activity is minimized, where we need to pause playback.
	 * 
	 * @param retainInstance True if the Activity instance is being retained in a hidden state, false otherwise
	 * @param isFinishing True when the Activity is being killed due to finish() calls, false otherwise
	 * @param changingConfiguration The config change bitmask, if any (will be {@link ActivityInfo#CONFIG_ORIENTATION} if the orientation has changed, for example)
	 */
	public void onPause(boolean retainInstance, boolean isFinishing, int changingConfiguration);
	
	/**
	 * Called from the {@link Activity#onResume()} method. 
	 * 
	 * This occurs when an Activity is created the first time, or gets instantiated or when it gets into focus. It is used
	 * to resume playback etc.
	 */
	public void onResume();
}
