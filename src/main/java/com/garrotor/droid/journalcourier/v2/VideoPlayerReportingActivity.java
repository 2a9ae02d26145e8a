package com.garrotor.droid.journalcourier.v2;

import android.graphics.Point;
import android.support.annotation.NonNull;
import android.view.KeyEvent;

import com.garrotor.droid.journalcourier.managers.PageviewHandler;
import com.garrotor.droid.journalcourier.v2.videoplayer.cast.CastManager;

public abstract class VideoPlayerReportingActivity extends VerveFragmentActivity {

	/**
	 * Guards against reporting more than one create per create/destroy pair.
	 */
	private boolean wasCreateReported;

	/**
	 * @return true if {@link #reportVideoActCreate()} was called and then {@link #reportVideoActDestroy()}
	 * was not called yet.
     */
	public boolean wasCreateReported(){
		return wasCreateReported;
	}

	/**
	 * Reports to CAPI Video on create. Should be always called directly from the {@link #onCreate(Bundle)}.
	 * Don't report if already reported.
	 */
	public void reportVideoActCreate(){
		// Repeated calls do nothing until reportVideoActDestroy resets the flag.
		if(!wasCreateReported) {
			VerveApplication.getInstance().getCAPI().reportOnActivityCreate(this);
			wasCreateReported = true;
		}
	}

	/**
	 * Reports to CAPI Video on pause. Should be always called directly from the {@link #onPause()}.
     */
	public void reportVideoActPause(){
		VerveApplication.getInstance().getCAPI().reportOnActivityPause(this);

	}
	/**
	 * Reports to CAPI Video on resume. Should be always called directly from the {@link #onResume()}.
     */
	public void reportVideoActResume(){
		VerveApplication.getInstance().getCAPI().reportOnActivityResume(this);
	}

	/**
	 * Reports to CAPI Video on destroy. Should be always called directly from the {@link #onDestroy()}.
     */
	public void reportVideoActDestroy(){
		// Always reports, even if no create was reported.
		VerveApplication.getInstance().getCAPI().reportOnActivityDestroy(this);
		// Cleared so that a later reportVideoActCreate is reported again.
		wasCreateReported = false;
	}

	/**
	 * Reports the given video action to CAPI Video.
	 */
	public void reportVideo(PageviewHandler.VideoAction action){
		reportVideoPlay(action);
	}

    protected void handleLimitedAdTracking(GetLimitedAdTrackingTask.LimitedAdTrackingCallback callback) {
        // Runs asynchronously. The result arrives through callback, not as a return value.
        new com.garrotor.droid.journalcourier.v2.GetLimitedAdTrackingTask(this, callback).execute(new Void[0]);
    }

	//*****************************************************************************************
	// abstract
	//*****************************************************************************************

	protected abstract void reportVideoPlay(PageviewHandler.VideoAction action);

	public abstract float getVideoCurrentPosition();
	public abstract float getVideoDuration();
	public abstract boolean isVideoPlaying();
	public abstract boolean isLiveStream();
	public abstract String getVideoCaption();
	public abstract String getVideoTitle();
	public abstract String getVideoUrl();
	/**
	 * Returns size of the displayed video dimensions x and y. This is probably same as size of the {@link #getVideoViewSize()} but not always.
	 */
	public abstract Point getVideoSize();
	/**
	 * Returns size of the view or video displayed element dimensions x and y.
	 */
	public abstract Point getVideoViewSize();

	@Override
	public boolean dispatchKeyEvent(@NonNull KeyEvent event) {
		// The cast manager gets key events first. If it consumes one, normal dispatch is skipped.
		return CastManager.getInstance().onDispatchVolumeKeyEvent(event) || super.dispatchKeyEvent(event);
	}
}
