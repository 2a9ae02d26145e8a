/*
 * Plays a content video in a VideoPlayerView after the ad player (mAdVideo) finishes, and handles
 * pause and resume, errors, subtitles, buffering feedback and hand-off to a cast device on top of
 * VideoPlayerFragment. onVCreateView builds the view, adds the control overlay and wires the
 * MediaPlayer listeners. onPrepared then keeps a weak player reference, selects a timed-text
 * track, restores any saved position and prepares a cast item. The inherited currentPosition
 * survives pause and retry, while videoLastPosition survives configuration changes and full-screen
 * toggles until onPrepared uses it. isCasting keeps lifecycle calls off the local view.
 */
package com.garrotor.droid.journalcourier.v2.videoplayer;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.exoplayer.text.Cue;
import com.garrotor.advert.video.VideoPlayer;
import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.common.Logger;
import com.garrotor.droid.journalcourier.managers.PageviewHandler;
import com.garrotor.droid.journalcourier.managers.SettingsManager;
import com.garrotor.droid.journalcourier.v2.VerveUtils;
import com.garrotor.droid.journalcourier.v2.VideoPlayerReportingActivity;
import com.garrotor.droid.journalcourier.v2.videoplayer.cast.CastManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

public class NativeVideoPlayerFragment extends VideoPlayerFragment
		implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnInfoListener, VideoPlayerView.VideoReadyCallback, VideoProgressBarVisibilityCallback {

	/**
	 * Created in createVideoDisplayView and set to null in destroy, which is why several getters
	 * check it for null.
	 */
	private VideoPlayerView video;
	/**
	 * Held weakly so this fragment does not keep the framework player reachable; set in onPrepared
	 * and read by getVideoSize.
	 */
	private WeakReference<MediaPlayer> mediaPlayer;
	/**
	 * Position saved before a configuration change or full-screen toggle; onPrepared seeks to it
	 * and resets it to 0, so 0 means there is nothing to restore.
	 */
	private int videoLastPosition;

	/**
	 * Forwards play-tracking actions to the hosting activity, dropping them once the activity is
	 * detached or finishing; the cast requires the host to be a VideoPlayerReportingActivity.
	 */
	private ReportVideoCallback reportVideoCallback = new ReportVideoCallback() {
		@Override
		public void onVideoPlay(PageviewHandler.VideoAction action) {
			VideoPlayerReportingActivity activity = (VideoPlayerReportingActivity) getActivity();
			if (activity != null && !activity.isFinishing()) {
				activity.reportVideo(action);
			}
		}
	};

	/**
	 * The params are handed over with setVideoParams after the no-argument constructor.
	 */
	public static NativeVideoPlayerFragment newInstance(VideoPlayerParams params) {
		NativeVideoPlayerFragment fragment = new NativeVideoPlayerFragment();
		fragment.setVideoParams(params);
		return fragment;
	}

	/**
	 * @see VideoPlayerFragment#onVResume()
	 */
	@Override
	public void onVResume() {
		super.onVResume();
		hideError();
		// While casting, neither the local view nor the ad player is touched.
		if (!isCasting) {
			// A pending forced native callback comes first: ads are requested now and the flag is
			// cleared so this happens only once.
			if (isForceNativeCallback) {
				isForceNativeCallback = false;
				videoAdRequested = true;
				mAdVideo.requestAndPlayAds();
			} else if (isVideoAdFinished() && isPlayingContentVideo()) {
				if (video.getBufferPercentage() > 0) {
					onVideoReady();
				} else {
					videoReady = false;
				}
				video.resume();
				if (currentPosition > 0) {
					video.seekTo((int) currentPosition, true);
				}
				controlHandler.show();
			} else if (!videoAdRequested) {
				mAdVideo.requestAndPlayAds();
				videoAdRequested = true;
			} else {
				mAdVideo.resume();
			}
		}
	}

	/**
	 * @see VideoPlayerFragment#onVPause()
	 */
	@Override
	public void onVPause() {
		super.onVPause();
		if (!isCasting) {
			// The content position is saved only when something has buffered, so a pause before
			// data arrives keeps the earlier currentPosition; during ads the ad player saves its
			// own position.
			if (isVideoAdFinished()) {
				video.pause();
				if (video.getBufferPercentage() > 0) {
					currentPosition = video.getCurrentPosition();
				}
			} else {
				mAdVideo.savePosition();
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Captured before super handles the change so onPrepared can restore it.
		videoLastPosition = video.getCurrentPosition();
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * @see VideoPlayerFragment#onVCreateView(android.view.LayoutInflater,
	 * android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onVCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// initVideoControls and initVideoPlayer both use video, so it must exist once initUI
		// returns.
		View view = initUI();
		initVideoControls(view);
		initVideoPlayer();

		return view;
	}

	@Override
	protected void initVideoControls(View view) {
		// Inflated without a parent, then added to rootView centred and full size so it overlays
		// the video.
		View controlsView = LayoutInflater.from(view.getContext()).inflate(R.layout.video_player_controls, null);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		rootView.addView(controlsView, params);

		// Full-screen toggling saves the position first so playback can continue there; the play
		// toggle does nothing here; close is forwarded only if a host callback is set.
		controlHandler = new VideoPlayerControlHandler(controlsView, this, new VideoPlayerControlHandler.VideoControlCallback() {

			@Override
			public void toggleFullScreen() {
				videoLastPosition = video.getCurrentPosition();
				if (videoCloseAndFullScreenCallback != null) {
					videoCloseAndFullScreenCallback.onToggleFullScreenVideo();
				}
			}

			@Override
			public void onTogglePlay() {
			}

			@Override
			public void onCloseVideo() {
				if (videoCloseAndFullScreenCallback != null) {
					videoCloseAndFullScreenCallback.onCloseVideo();
				}
			}
		}, true);
		// The view and the handler refer to each other: the view reports to the handler, and the
		// handler drives playback through the view's control interface.
		video.setVideoPlayerControlHandler(controlHandler);
		controlHandler.setPlayerControl(video);
		showAdPlayingControls();
	}

	@Override
	protected boolean isPlayingContentVideo() {
		return (video != null && video.isPlayingContentVideo());
	}

	@Override
	protected void setIsPlayingContentVideo(boolean isPlayingContentVideo) {
		if (video != null) {
			video.setIsPlayingContentVideo(isPlayingContentVideo);
		}
	}

	@Override
	protected VideoPlayerControlHandler.PlayerControlHandlerInterface getPlayerControlInterface() {
		return video;
	}

	@Override
	protected void destroy() {
		// Playback is suspended and all five callbacks set in createVideoDisplayView are detached
		// before the reference is dropped.
		video.suspend();
		video.setReportVideoCallback(null);
		video.setProgressBarCallback(null);
		video.setVideoReadyCallback(null);
		video.setStateListener(null);
		video.setOnCompletionListener(null);
		video = null;
		super.destroy();
	}

	private void initVideoPlayer() {
		video.setOnPreparedListener(this);
		video.setOnErrorListener(this);

		// Autoplay starts at once unless hosted in a details screen.
		if (params.isAutoPlay() && !isDetailsActivity) {
			video.start(false);
		}
	}

	@Override
	protected void initView(ViewGroup root, int video_id) {
		super.initView(root, video_id);
		// With a forced native callback the ad tag is set to null; onVResume still calls
		// requestAndPlayAds in that case.
		if (!isForceNativeCallback) {
			mAdVideo.setAdTagUrl(getAdTagUrl());
		} else {
			mAdVideo.setAdTagUrl(null);
		}

	}

	@Override
	protected VideoPlayer getInternalVideoPlayer() {
		return video;
	}

	@Override
	protected View createVideoDisplayView(View videoView) {
		// Creates the content view, attaches the reporting, progress, readiness, state and
		// completion callbacks and sets the content URL; the prepared and error listeners are
		// added later in initVideoPlayer.
		video = new VideoPlayerView(videoView.getContext());
		video.setReportVideoCallback(reportVideoCallback);
		video.setProgressBarCallback(this);
		video.setIsDetailsActivity(isDetailsActivity);
		video.setContentVideoPath(getVideoUrl());
		video.setVideoReadyCallback(this);
		video.setStateListener(new VideoViewStateListener());
		video.setOnCompletionListener(this);
		return video;
	}

	/**
	 * Readiness counts only once the view exists and ads are done, so readiness reported during an
	 * ad is ignored.
	 */
	private void onVideoReady() {
		if (isViewCreated() && isVideoAdFinished()) {
			videoReady = true;
		}
	}

	@Override
	public boolean isVideoPlaying() {
		return video != null && video.isPlaying();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Callbacks that arrive after the view is gone are ignored.
		if (isViewCreated()) {
			mediaPlayer = new WeakReference<MediaPlayer>(mp);
			mp.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
				@Override
				public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
					if (mAdVideo != null) {
						// Gives the ad player the video's aspect ratio and uses 1 when height is 0
						// to avoid dividing by zero; for example 1280x720 gives about 1.78.
						mAdVideo.setAspectRatio(height == 0 ? 1 : (float) width / height);
					}
				}
			});

			onVideoReady();

			if (video.isPlaying()) {
				onVideoEnterPlayMode();
			}

			String videoUrl = video.getCurrentVideoUrl();

			// Subtitles load only for the params content URL ending in mp4 in any case, for
			// example clip.MP4; ad and other URLs skip this.
			if (!TextUtils.isEmpty(videoUrl) && videoUrl.toLowerCase(Locale.getDefault()).endsWith("mp4") && videoUrl.equals(params.getVideoUrl())) {
				loadSubtitles(mp);
			}

			initOnInfoListener(mp);
			// Posted to the view's queue so it runs after this callback returns. If ads were
			// requested and content is not playing, the ad position is restored first; then
			// playback starts, seeks, and clears the saved position so a later prepare does not
			// seek again.
			if (videoLastPosition > 0) {
				video.post(new Runnable() {
					@Override
					public void run() {
						if (!video.isPlayingContentVideo() && NativeVideoPlayerFragment.this.videoAdRequested) {
							mAdVideo.restorePosition();
						}
						video.start();
						video.seekTo(videoLastPosition);
						videoLastPosition = 0;
						controlHandler.update();
					}
				});
			}

			prepareCastItem(videoUrl);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Turns off keep-screen-on and reports the end; onCastManagerItemFinished also calls this
		// with a null player.
		if (isViewCreated()) {
			setKeepScreenOn(false);
			onVideoPlayEnd();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Shows a user-facing message from getMediaErrorString and passes the technical text from
		// getErrorString to the base onError; returning true marks the error handled, so
		// MediaPlayer does not follow it with a completion callback.
		if (isViewCreated()) {
			video.videoAdPlayerCallbackOnError();
			hideProgressView();
			showErrorView(getMediaErrorString(what));
			videoReady = false;
			onError(getErrorString(what, extra));
		}
		return true;
	}

	/**
	 * Joins one text for what and one for extra; codes outside the listed cases add nothing, so
	 * MEDIA_ERROR_SERVER_DIED with MEDIA_ERROR_IO gives two sentences, and an unlisted pair gives
	 * an empty string.
	 */
	private String getErrorString(int what, int extra) {
		StringBuilder sb = new StringBuilder();
		switch (what) {
			case MediaPlayer.MEDIA_ERROR_UNKNOWN:
				sb.append("Unspecified media player info.");
				break;
			case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
				sb.append("Media server died.");
				break;
			default:
				break;
		}
		switch (extra) {
			case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
				sb.append(" Bitstream is conforming to the related coding standard or file spec, but the media framework does not support the feature.");
				break;
			case MediaPlayer.MEDIA_ERROR_MALFORMED:
				sb.append(" Bitstream is not conforming to the related coding standard or file spec");
				break;
			case MediaPlayer.MEDIA_ERROR_IO:
				sb.append(" File or network related operation errors.");
				break;
			case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
				sb.append(" Some operation takes too long to complete, usually more than 3-5 seconds.");
				break;
			default:
				break;
		}
		return sb.toString();
	}

	/**
	 * The first matching case wins: no connectivity, then live stream, then an unknown error code,
	 * else a generic message; a live stream failing offline therefore shows the no-connection
	 * text.
	 */
	private String getMediaErrorString(int what) {
		return (!VerveUtils.checkForNetworkConnectivity(getActivity())) ? getString(R.string.video_error_no_connection) :
				(params.isLiveStream()) ? getString(R.string.video_error_live_streaming_not_available) :
						(what == MediaPlayer.MEDIA_ERROR_UNKNOWN) ? getString(R.string.video_error_unsupported_media) :
								getString(R.string.error_888);
	}

	@Override
	protected void tryAgain() {
		hideError();
		video.setVisibility(View.VISIBLE);
		showProgressView();
		video.resume();
		if (currentPosition > 0) {
			video.seekTo((int) currentPosition, true);
		}
	}

	@Override
	public void onShowProgress() {
		showProgressView();
	}

	@Override
	public void onHideProgress() {
		hideProgressView();
	}

	@Override
	public Point getVideoViewSize() {
		// Returns null until the view is laid out with a positive width and height.
		Point videoSize = null;
		if (video != null) {
			int w = video.getWidth();
			int h = video.getHeight();
			if (w > 0 && h > 0) {
				videoSize = new Point(w, h);
			}
		}
		return videoSize;
	}

	@Override
	public Point getVideoSize() {
		Point videoSize = null;
		// Size of the decoded video; null if the player has been collected or reports no size yet.
		MediaPlayer mp = mediaPlayer.get();
		if (mp != null) {
			int w = mp.getVideoWidth();
			int h = mp.getVideoHeight();
			if (w > 0 && h > 0) {
				videoSize = new Point(w, h);
			}
		}
		return videoSize;
	}

	@Override
	public int getVideoDuration() {
		return video == null ? 0 : video.getDuration();
	}

	@Override
	public long getVideoCurrentPosition() {
		return video == null ? 0 : video.getCurrentPosition();
	}

	private void loadSubtitles(MediaPlayer mp) {
		// When a subtitle track is selected, the CC button is shown, the subtitle layout follows
		// the stored CC preference, and toggling the button updates both; otherwise the button and
		// layout are hidden.
		boolean isCCAvailable = loadSubtitleTrack(mp);
		if (isCCAvailable) {
			boolean isCCOn = SettingsManager.getInstance().isVideoPlayerCCOn();
			subtitleLayout.setVisibility(isCCOn ? View.VISIBLE : View.GONE);
			controlHandler.setCCButtonOn(isCCOn);
			controlHandler.setCCButtonVisibility(View.VISIBLE);
			controlHandler.setSubtitleChangeListener(new VideoPlayerControlHandler.OnCCButtonChangeListener() {
				@Override
				public void onCCOn() {
					SettingsManager.getInstance().setVideoPlayerCCOn(true);
					subtitleLayout.setVisibility(View.VISIBLE);
				}

				@Override
				public void onCCOff() {
					SettingsManager.getInstance().setVideoPlayerCCOn(false);
					subtitleLayout.setVisibility(View.GONE);
				}
			});
		} else {
			subtitleLayout.setVisibility(View.GONE);
			controlHandler.setCCButtonVisibility(View.GONE);
		}
	}

	@SuppressLint("NewApi")

	public boolean loadSubtitleTrack(MediaPlayer mp) {
		boolean selected = false;

		// Track info and timed-text selection need API 16, hence the version check and lint
		// suppression; older devices get no subtitles.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			int preferredSubtitle = -1;
			// Any exception while reading tracks is only logged and leaves preferredSubtitle at
			// -1, meaning no subtitles.
			try {
				preferredSubtitle = findBestSubtitleTrack(mp.getTrackInfo());
			} catch (Exception e) {
				Logger.logDebug(e.getMessage());
			}
			if (preferredSubtitle >= 0) {
				Logger.logDebug("selected subtitle track[" + preferredSubtitle + "]");
				mp.selectTrack(preferredSubtitle);
				mp.setOnTimedTextListener(new MediaPlayer.OnTimedTextListener() {
					@Override
					public void onTimedText(MediaPlayer mp, TimedText text) {
						// Each timed-text event replaces the shown cues with one cue; null text
						// shows an empty string.
						String subtitleText = text == null || text.getText() == null ? "" : text.getText();
						ArrayList<Cue> cues = new ArrayList<Cue>();
						cues.add(new Cue(subtitleText));
						subtitleLayout.setCues(cues);
					}
				});
				selected = true;
			}
		}

		return selected;
	}

	@SuppressLint("NewApi")
	private int findBestSubtitleTrack(MediaPlayer.TrackInfo[] trackInfo) {
		int bestTrack = -1;
		int maxScore = -1;
		Locale locale = Locale.getDefault();

		for (int i = 0; i < trackInfo.length; i++) {
			logTrack(i, trackInfo[i]);
			if (trackInfo[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
				String language = trackInfo[i].getLanguage();
				boolean languageMatches = locale == null || locale.getLanguage().equals("") ||
						locale.getISO3Language().equals(language) || locale.getLanguage().equals(language);
				boolean isEnglish = Locale.ENGLISH.getISO3Language().equals(language) ||
						Locale.ENGLISH.getLanguage().equals(language);
				int score = (languageMatches ? 4 : 0) + (isEnglish ? 1 : 0);
				if (score > maxScore) {
					maxScore = score;
					bestTrack = i;
				}
			}
		}
		return bestTrack;
	}

	@SuppressLint("NewApi")
	private void logTrack(int index, MediaPlayer.TrackInfo track) {
		// The log line is built only when debug logging is on.
		if (Logger.isDebugEnabled()) {
			StringBuilder s = new StringBuilder();
			s.append("track[");
			s.append(index);
			s.append("]: ");
			switch (track.getTrackType()) {
				case MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO: {
					s.append("TYPE_AUDIO");
					break;
				}
				case MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT: {
					s.append("TYPE_TIMEDTEXT");
					break;
				}
				case MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO: {
					s.append("TYPE_VIDEO");
					break;
				}
				case MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_UNKNOWN:
				default: {
					s.append("TYPE_UNKNOWN");
					break;
				}
			}
			s.append(" language:");
			s.append(track.getLanguage());

			Logger.logDebug(s.toString());
		}
	}

	@SuppressLint("NewApi")
	private void initOnInfoListener(MediaPlayer mp) {
		mp.setOnInfoListener(this);
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		final int MEDIA_INFO_BUFFERING_START = 701;
		final int MEDIA_INFO_BUFFERING_END = 702;
		final int MEDIA_INFO_RENDERING_START = 3;
		switch (what) {
			case MEDIA_INFO_BUFFERING_START: {
				showProgressView();
				onBufferingStart();
				break;
			}
			case MEDIA_INFO_BUFFERING_END: {
				hideProgressView();
				onBufferingEnd();
				break;
			}
			case MEDIA_INFO_RENDERING_START: {
				hideProgressView();
				if (isDetailsActivity || isPlayingContentVideo()) {
					controlHandler.setEnabled(true);
				}
				break;
			}
		}
		return true;
	}

	@Override
	public void onVideoReadyCallback() {
		onVideoReady();
	}

	@Override
	public void onCastManagerItemPrepared(boolean hideProgress) {
		// Marks casting as active so the lifecycle callbacks stop driving the local view.
		isCasting = true;
		// signify to the video player view that we are casting
		if (video != null) {
			video.setCasting(true);
		}
	}

	@Override
	public void onCastManagerItemFinished() {
		// If content was playing on the cast device, local playback is stopped, completion is
		// reported as for local playback, casting is switched off and the device disconnected;
		// otherwise the view is only marked as ended.
		if (video != null && video.isPlayingContentVideo()) {
			video.setPlaying(false);
			onCompletion(null);
			video.setCasting(false);
			CastManager.getInstance().disconnectDevice(true);
			hideProgressView();
			video.pause();
		} else if (video != null) {
			video.setEnded();
		}
	}

	@Override
	public void onCastManagerPlayingStatusUpdate(boolean playing) {
		if (video != null) {
			video.setPlaying(playing);
		}
	}

	@Override
	public int getCurrentPosition() {
		return video != null ? video.getCurrentPosition() : 0;
	}

	@Override
	protected void stopCasting() {
		if (video != null) {
			video.setCasting(false);
		}
		isCasting = false;
		if (isVideoAdFinished()) {
			videoAdRequested = false;
			if (video != null) {
				hideProgressView();
				video.setVideoPath(params.getVideoUrl());
			}
		} else {
			mAdVideo.requestAndPlayAds();
		}
	}
}
