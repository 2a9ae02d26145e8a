package com.garrotor.droid.journalcourier.v2.videoplayer.cast;

/** Controls the video playing on the cast device, as the local player controls do. */
public class CastPlayerControl {

	private final CastManager castManager = CastManager.getInstance();

	public void start() {
		castManager.play();
	}

	public void pause() {
		castManager.pause();
	}

	public void seekTo(int position) {
		castManager.seek(position);
	}

	public int getDuration() {
		return castManager.getDuration();
	}

	public int getCurrentPosition() {
		return castManager.getPosition();
	}

	public boolean isPlaying() {
		return castManager.isPlaying();
	}

	public void setPlaying(boolean playing) {
		castManager.setPlaying(playing);
	}
}
