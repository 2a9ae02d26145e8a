/*
 * Hosts an ExoPlayer-based video player that plays a preroll ad and then the content video on a
 * SurfaceView. It also serves as the VideoPlayer that the ad module drives. The lifecycle hooks
 * build the player wrapper on first resume and ask the ad module for ads. setVideoPath then
 * receives either the content URL or an ad URL, picks a renderer builder, prepares the player and
 * starts it. Player state changes drive the progress view, the controls, PlayerCallback events and
 * the subtitle widget. While casting, the local player is left alone and stopCasting rebuilds it.
 */
package com.garrotor.droid.journalcourier.v2.videoplayer;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.accessibility.CaptioningManager;
import android.widget.PopupMenu;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.MediaCodecUtil;
import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.audio.AudioCapabilitiesReceiver;
import com.google.android.exoplayer.drm.UnsupportedDrmException;
import com.google.android.exoplayer.metadata.GeobMetadata;
import com.google.android.exoplayer.metadata.PrivMetadata;
import com.google.android.exoplayer.metadata.TxxxMetadata;
import com.google.android.exoplayer.text.Cue;
import com.google.android.exoplayer.util.MimeTypes;
import com.google.android.exoplayer.util.Util;
import com.garrotor.advert.video.VideoPlayer;
import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.common.Logger;
import com.garrotor.droid.journalcourier.managers.PageviewHandler;
import com.garrotor.droid.journalcourier.managers.SettingsManager;
import com.garrotor.droid.journalcourier.v2.VerveFragmentActivity;
import com.garrotor.droid.journalcourier.v2.VideoPlayerReportingActivity;
import com.garrotor.droid.journalcourier.v2.videoplayer.cast.CastManager;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * getInternalVideoPlayer returns this instance, so play, pause, seekTo and setVideoPath calls can
 * come from the ad module as well as from the on-screen controls.
 */
public class ExoVideoPlayerFragment extends VideoPlayerFragment implements SurfaceHolder.Callback,
		VerveExoPlayer.Listener, VerveExoPlayer.CaptionListener, VerveExoPlayer.Id3MetadataListener,
        AudioCapabilitiesReceiver.Listener, VideoPlayer {

	/**
	 * Local play state kept beside ExoPlayer's own state. It decides which PlayerCallback event
	 * play() fires and whether pause() acts as a toggle: from STOPPED, play() reports onPlay; from
	 * PAUSED, it reports onResume.
	 */
	private enum PlaybackState {
		STOPPED,
		PAUSED,
		PLAYING
	}

    /**
     * Popup menu ids: the Off item uses id 1 and track i uses id i + ID_OFFSET. Subtracting
     * ID_OFFSET therefore gives -1 for Off and the track index otherwise; for example, id 4 maps
     * to track 2.
     */
    private static final int MENU_GROUP_TRACKS = 1;
    private static final int ID_OFFSET = 2;
    /**
     * Bundle key under which autoPlay survives recreation; onVCreate reads it back before falling
     * back to the params.
     */
    private static final String EXO_AUTOPLAY = "ExoPlayerAutoPlay";

    /**
     * Shared by all instances and configured once in the static block below to accept cookies only
     * from the original server.
     */
    private static final CookieManager defaultCookieManager = new CookieManager();

	private VerveExoPlayer player;
    /**
     * Set true by setVideoPath once it receives the content URL. It lets exoPlayerError show
     * errors even before the ad module reports the ad as finished.
     */
    protected boolean playingContentVideo;
	/**
	 * Set on every init and after every error, so the next prepare() calls player.prepare()
	 * exactly once and then clears it.
	 */
	private boolean playerNeedsPrepare;
    private boolean autoPlay;
	/**
	 * Set when the player enters BUFFERING; a later READY uses it to call onBufferingEnd and keep
	 * the screen on.
	 */
	private boolean isBuffering;

	private PlaybackState mPlaybackState = PlaybackState.STOPPED;

	private SurfaceView surfaceView;
	private View shutterView;
    private SurfaceHolder surfaceHolder;

	/**
	 * Last size reported by onVideoSizeChanged; getVideoSize returns null while either value is
	 * still 0.
	 */
	private int videoWidth;
	private int videoHeight;
	private ExoPlayerControl playerControl;
	/**
	 * Listeners added by the ad module; each notify method walks them in insertion order.
	 */
	private List<PlayerCallback> videoPlayerCallbacks;

	/**
	 * Cached so enableSubtitleWidget only reconfigures the CC button when the enabled state
	 * actually changes.
	 */
	private boolean subtitleWidgetEnabled;
	/**
	 * True between onVPause and onVResume. While it is set, a READY state change does not hide the
	 * progress view or report a start.
	 */
	private boolean isFromPause;

    private AudioCapabilitiesReceiver audioCapabilitiesReceiver;

    static {
        defaultCookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    /**
     * The params must be set before onVCreate, which reads isAutoPlay from them when there is no
     * saved state.
     */
    public static ExoVideoPlayerFragment newInstance(VideoPlayerParams params){
        ExoVideoPlayerFragment f = new ExoVideoPlayerFragment();
        f.setVideoParams(params);
        return f;
    }

    @Override
	public void onVCreate(Bundle savedInstanceState) {
		super.onVCreate(savedInstanceState);

        // A saved autoPlay value takes priority over the params, so a value tryAgain set to true
        // survives rotation.
        if (null != savedInstanceState){
            autoPlay = savedInstanceState.getBoolean(EXO_AUTOPLAY);
        }else {
            autoPlay = params.isAutoPlay();
        }

        videoPlayerCallbacks = new ArrayList<>(1);

        // Registered here and unregistered in onVDestroy.
        audioCapabilitiesReceiver = new AudioCapabilitiesReceiver(getContext(), this);
        audioCapabilitiesReceiver.register();
    }

    @Override
	public void onVResume() {
		super.onVResume();
        // While casting, playback runs on the remote device, so the local player and views are not
        // touched.
        if (!isCasting){
            isFromPause = false;

            // First resume: builds the player, then asks the ad module for ads. The ad module is
            // then expected to call setVideoPath with the ad or content URL.
            if (player == null) {
                initExoPlayer();
                mAdVideo.requestAndPlayAds();
                videoAdRequested = true;
            }else if (isVideoAdFinished()){
                if ((errorView == null || errorView.getVisibility() != View.VISIBLE)) {
                    shutterView.setVisibility(View.GONE);

                    if (playerControl != null && !playerControl.isVideoAtEnd()) {
                        playerControl.seekInternalTo((int) currentPosition);
                        hideProgressView();
                    }

                    controlHandler.show();
                }
            }else {
                showProgressView();
                playerControl.start();
                playerControl.seekInternalTo((int)currentPosition);
                player.setPlayWhenReady(true);
            }

            shutterView.setVisibility(View.GONE);
        }
	}

	@Override
	public void onVPause() {
        super.onVPause();
        if (!isCasting){
            isFromPause = true;
            if (player != null){
                // Recording PAUSED makes a later play() fire onResume instead of onPlay.
                if (playerControl != null && playerControl.isPlaying()){
                    mPlaybackState = PlaybackState.PAUSED;
                    playerControl.pause();
                }

                // The position is saved only once some data is buffered, so a player that has not
                // loaded yet does not overwrite an earlier position with 0.
                if (player.getBufferedPercentage() > 0)
                    currentPosition = player.getCurrentPosition();
            }

            if (isDetailsActivity)
                shutterView.setVisibility(View.VISIBLE);

            // The ad module keeps its own position while an ad is in progress.
            if (!isVideoAdFinished()){
                mAdVideo.savePosition();
            }

            audioCapabilitiesReceiver.register();
        }
	}

    @Override
    public void onVDestroy() {
        super.onVDestroy();

        // Stops audio capability updates before the player is released.
        audioCapabilitiesReceiver.unregister();

        releasePlayer();
    }

    private void initExoPlayer() {
        // Listeners are attached only when a new wrapper is created; an existing one keeps its
        // listeners.
        mPlaybackState = PlaybackState.STOPPED;
        if (player == null){
            player = new VerveExoPlayer();
            player.addListener(this);
            player.setCaptionListener(this);
            player.setMetadataListener(this);
        }
        // Seeking before prepare makes a rebuilt player start at the saved position, for example
        // after an error or the end of casting.
        player.seekTo(currentPosition);
        playerNeedsPrepare = true;
        // A fresh control wraps each player and is handed to the control handler; releasePlayer
        // detaches it again.
        playerControl = new ExoPlayerControl(player.getPlayer(), new VideoViewStateListener());
        controlHandler.setPlayerControl(playerControl);
    }

    /**
     * The renderer builder is replaced on every call, but player.prepare() runs only when
     * playerNeedsPrepare is set. The surface is attached and playback starts at once, onPlay is
     * sent to the callbacks, and the CC widget is updated from the tracks known so far.
     */
    private void prepare(int streamType, String videoUrl) {
        player.setRendererBuilder(getRendererBuilder(streamType, videoUrl));
        if (playerNeedsPrepare) {
            player.prepare();
            playerNeedsPrepare = false;
        }
        player.setSurface(surfaceView.getHolder().getSurface());
        player.setPlayWhenReady(true);
        mPlaybackState = PlaybackState.PLAYING;
        videoAdPlayerCallbackOnPlay();
        enableSubtitleWidget(haveSubtitles());

        prepareCastItem(videoUrl);
    }

    /**
     * Used whenever the next source needs a clean player: a new ad, content after an ad, a retry,
     * or the end of casting.
     */
    private void reinitExoPlayer(){
        releasePlayer();

        initExoPlayer();
    }

    /**
     * The control handler is detached first so the UI cannot reach the player while it is being
     * released.
     */
    private void releasePlayer() {
        // Null when the view was never created.
        if (controlHandler != null)
            controlHandler.setPlayerControl(null);

        if (player != null){
            player.removeListener(this);
            player.removeCaptionListener();
            player.removeMetadataListener();
            player.release();
            player = null;
        }
        playerControl = null;
    }

	@Override
	public View onVCreateView(LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {
        // Ad controls are shown first because the ad, when there is one, plays before the content.
        View view = initUI();

		initVideoControls(view);

        showAdPlayingControls();
		return view;
	}

	@Override
	protected void destroy(){
		releasePlayer();
		// Callbacks are dropped together with the player, so later notify calls reach nobody.
		videoPlayerCallbacks.clear();

		super.destroy();
	}

	@Override
	protected void initVideoControls(View view) {
        // Initialize our Video Controls
        controlHandler = new VideoPlayerControlHandler(view.findViewById(R.id.video_controls), this, new VideoPlayerControlHandler.VideoControlCallback() {
            // Leaves the choice of full screen to the host's callback; nothing happens when none
            // is set.
            @Override
            public void toggleFullScreen() {
                if( videoCloseAndFullScreenCallback != null ) {
                    videoCloseAndFullScreenCallback.onToggleFullScreenVideo();
                }
            }

            @Override
            public void onTogglePlay(){
                // Only the local state is flipped here; it keeps play() and pause() choosing the
                // right callback event.
                if (mPlaybackState == PlaybackState.PAUSED) {
                    mPlaybackState = PlaybackState.PLAYING;
                } else {
                    mPlaybackState = PlaybackState.PAUSED;
                }

            }

            @Override
            public void onCloseVideo() {
                //close video
                if( videoCloseAndFullScreenCallback != null ) {
                    videoCloseAndFullScreenCallback.onCloseVideo();
                }
            }

        }, false);
	}

    @Override
    protected boolean isPlayingContentVideo() {
        return playingContentVideo;
    }

    @Override
    protected void setIsPlayingContentVideo(boolean isPlayingContentVideo) {
        this.playingContentVideo = isPlayingContentVideo;
    }

    @Override
    protected VideoPlayerControlHandler.PlayerControlHandlerInterface getPlayerControlInterface(){
        return playerControl;
    }

    /**
     * Registers this fragment as the SurfaceHolder callback, so surfaceCreated and
     * surfaceDestroyed attach the surface to the player and detach it. The shutter view covers the
     * surface until a video size is reported.
     */
    @Override
    protected View createVideoDisplayView(View videoView) {
        surfaceView = new SurfaceView(videoView.getContext());
        shutterView = ((ViewStub) videoView.findViewById(R.id.shutter)).inflate();
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        return surfaceView;
    }

    @Override
    protected VideoPlayer getInternalVideoPlayer(){
        return this;
    }

	/**
	 * Each method below notifies every registered PlayerCallback of one event.
	 */
	public void videoAdPlayerCallbackOnPlay() {
		for (PlayerCallback callback : videoPlayerCallbacks){
			callback.onPlay();
		}
	}

	public void videoAdPlayerCallbackOnPause() {
		for (PlayerCallback callback : videoPlayerCallbacks){
			callback.onPause();
		}
	}

	public void videoAdPlayerCallbackOnResume() {
		for (PlayerCallback callback : videoPlayerCallbacks){
			callback.onResume();
		}
	}

	public void videoAdPlayerCallbackOnCompleted() {
		for (PlayerCallback callback : videoPlayerCallbacks){
			callback.onCompleted();
		}
	}

	public void videoAdPlayerCallbackOnError() {
		for (PlayerCallback callback : videoPlayerCallbacks){
			callback.onError();
		}
	}

	/**
	 * From PLAYING no event is fired, so repeated play() calls do not repeat onPlay.
	 */
	@Override
	public void play() {
		if( null != playerControl ) {
			playerControl.start();
			switch (mPlaybackState){
                case STOPPED:
                    videoAdPlayerCallbackOnPlay();
                    break;
                case PAUSED:
                    videoAdPlayerCallbackOnResume();
                    break;
            }
			mPlaybackState = PlaybackState.PLAYING;
		}
	}

	/**
	 * Acts as a toggle: when already PAUSED, it calls play(), which fires onResume; otherwise it
	 * pauses and fires onPause.
	 */
	@Override
	public void pause() {
		if( null != playerControl ) {
			if (mPlaybackState == PlaybackState.PAUSED) {
				play();
			} else {
				playerControl.pause();
				videoAdPlayerCallbackOnPause();
				mPlaybackState = PlaybackState.PAUSED;
			}
		}
	}

	/**
	 * While casting, the position comes from playerControl, which must exist at that point.
	 * Otherwise it is the player's long position cast to int, or 0 when there is no player.
	 */
	@Override
	public int getCurrentPosition() {
        int position = 0;

        if (isCasting)
            position = playerControl.getCurrentPosition();
        else if (player != null)
            position = (int) player.getCurrentPosition();

		return position;
	}

	@Override
	public void seekTo(int msec) {
		if( null != playerControl ) {
			playerControl.seekInternalTo( msec );
		}
	}

	/**
	 * Same source choice as getCurrentPosition; gives 0 when not casting and there is no player.
	 */
	@Override
	public int getDuration() {
        int position = 0;

        if (isCasting)
            position = playerControl.getDuration();
        else if (player != null)
            position = (int) player.getDuration();

		return position;
	}

	@Override
	public void stopPlayback() {
		// Not supported
	}

	@Override
	public void disablePlaybackControls() {
		// Not supported
	}

	@Override
	public void enablePlaybackControls() {
		// Not supported
	}

	/**
	 * The URL decides the stage: the content URL from params means content, and any other URL is
	 * treated as an ad. In both cases the progress view is shown until the player reaches READY.
	 */
	@Override
	public void setVideoPath(String videoPath) {
        if (!isDetailsActivity)
            controlHandler.showControls(VideoPlayerControlHandler.ControlsType.TYPE_MIXED_MEDIA);

        showProgressView();

		// params.getVideoUrl() must not be null here.
		if (params.getVideoUrl().equals(videoPath)){
            VideoPlayerReportingActivity activity = (VideoPlayerReportingActivity)getActivity();
            if (null != activity && !activity.isFinishing()){
                activity.reportVideo(PageviewHandler.VideoAction.VIDEO_START);
            }

			// An ad tag means the player was just used for the ad, so it is rebuilt before the
			// content is prepared.
			if (!TextUtils.isEmpty(getAdTagUrl())) {
				reinitExoPlayer();
			}

            playingContentVideo = true;
            prepare(params.getStreamType(), videoPath);

            // Inside this branch isDetailsActivity is true, so the inlined controls are chosen.
            if (isDetailsActivity)
                controlHandler.showControls(isDetailsActivity ? VideoPlayerControlHandler.ControlsType.TYPE_INLINED
                        : VideoPlayerControlHandler.ControlsType.TYPE_MIXED_MEDIA);
        }else {
            VideoPlayerReportingActivity activity = (VideoPlayerReportingActivity)getActivity();
            if (null != activity && !activity.isFinishing()){
                activity.reportVideo(PageviewHandler.VideoAction.PREROLL_AD_START);
            }

            // Each ad gets a freshly built player.
            showAdPlayingControls();
            reinitExoPlayer();
            // ads are played through the extractor renderer
            prepare(3, videoPath);
        }
	}

	@Override
	public void addPlayerCallback(PlayerCallback playerCallback) {
		videoPlayerCallbacks.add(playerCallback);
	}

	@Override
	public void removePlayerCallback(VideoPlayer.PlayerCallback playerCallback){
		videoPlayerCallbacks.remove( playerCallback );
	}

	/**
	 * The aspect ratio is computed in display pixels. For example, 1280x720 with a pixel ratio of
	 * 1.0 gives about 1.78, and a height of 0 falls back to 1.
	 */
	@Override
	public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
		shutterView.setVisibility(View.GONE);
		videoWidth = width;
		videoHeight = height;
		float aspectRatio = height == 0 ? 1 : (width * pixelWidthHeightRatio) / height;
        mAdVideo.setAspectRatio( aspectRatio );
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// A player created after the surface already existed gets its surface in prepare()
		// instead.
		if (player != null) {
			player.setSurface(holder.getSurface());
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Do nothing
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (player != null) {
			// Clears the surface and waits, so the player stops drawing before the surface is
			// destroyed.
			player.blockingClearSurface();
		}
	}

	/**
	 * onCastManagerItemFinished also calls this with STATE_ENDED to reuse the end-of-video
	 * handling.
	 */
	@Override
	public void onStateChanged(boolean playWhenReady, int playbackState) {
		Logger.logDebug(String.format("ExoPlayer - onPlayerStateChanged: playWhenReady: %b, playbackState: %d", playWhenReady, playbackState));
		switch(playbackState){
			case ExoPlayer.STATE_IDLE:
				videoReady = false;
				break;
			case ExoPlayer.STATE_BUFFERING:
				isBuffering = true;
				showProgressView();
				onBufferingStart();
				break;
			case ExoPlayer.STATE_READY:
                // READY is ignored before the view exists or while paused, so a resume does not
                // report a second start.
                if (isViewCreated() && !isFromPause){
                    hideProgressView();

                    // The controls are enabled for details pages or for content, and stay disabled
                    // for an ad elsewhere.
                    if (isDetailsActivity || isPlayingContentVideo())
                        controlHandler.setEnabled(true);

                    if (isBuffering) {
                        onBufferingEnd();
                        setKeepScreenOn(true);
                    }

                    // Only content counts as ready; an ad reaching READY does not set videoReady
                    // or report a start.
                    if (isVideoAdFinished()) {
                        videoReady = true;
                        onVideoEnterPlayMode();
                        playerControl.reportStart(false);
                    }
                }
                break;
			case ExoPlayer.STATE_ENDED:
                setKeepScreenOn(false);
                // Marking the end makes onVResume skip its re-seek.
                playerControl.setVideoAtEnd(true);
                if (!isDetailsActivity)
                    controlHandler.show();
                mPlaybackState = PlaybackState.STOPPED;
				videoAdPlayerCallbackOnCompleted();
				onVideoPlayEnd();
				break;
		}
		// This runs on every state change because the text track count is known only after the
		// player has prepared.
		enableSubtitleWidget(haveSubtitles());
	}

	@Override
	public void onError(Exception e) {
		String errorString = e.getMessage();
		// The player's message is replaced with a localized one for DRM and decoder failures.
		// Below SDK 18 any DRM failure means DRM is not supported. With no decoder name, a nested
		// query failure, a missing secure decoder or a missing decoder for the MIME type each get
		// their own message.
		if (e instanceof UnsupportedDrmException) {
			// Special case DRM failures.
			UnsupportedDrmException unsupportedDrmException = (UnsupportedDrmException) e;
			errorString = getString(Util.SDK_INT < 18 ? R.string.exo_player_error_drm_not_supported
					: unsupportedDrmException.reason == UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME
					? R.string.exo_player_error_drm_unsupported_scheme : R.string.exo_player_error_drm_unknown);
		} else if (e instanceof ExoPlaybackException
				&& e.getCause() instanceof MediaCodecTrackRenderer.DecoderInitializationException) {
			// Special case for decoder initialization failures.
			MediaCodecTrackRenderer.DecoderInitializationException decoderInitializationException =
					(MediaCodecTrackRenderer.DecoderInitializationException) e.getCause();
			if (decoderInitializationException.decoderName == null) {
				if (decoderInitializationException.getCause() instanceof MediaCodecUtil.DecoderQueryException) {
					errorString = getString(R.string.exo_player_error_querying_decoders);
				} else if (decoderInitializationException.secureDecoderRequired) {
					errorString = getString(R.string.exo_player_error_no_secure_decoder,
							decoderInitializationException.mimeType);
				} else {
					errorString = getString(R.string.exo_player_error_no_decoder,
							decoderInitializationException.mimeType);
				}
			} else {
				errorString = getString(R.string.exo_player_error_instantiating_decoder,
						decoderInitializationException.decoderName);
			}
		}
		exoPlayerError("Player Error: " + errorString);
		// Forces the next prepare() to run player.prepare() again.
		playerNeedsPrepare = true;

	}

	private void exoPlayerError(String error) {
		// Callbacks are told of every error, but the UI reacts only once the ad is finished or
		// content is playing; an ad error shows nothing.
		videoAdPlayerCallbackOnError();

		if (isVideoAdFinished() || playingContentVideo) {

			// A message containing "403" hands off to the native player fallback instead of
			// showing the error view.
			if (!TextUtils.isEmpty(error) && error.contains("403")) {
				NativePlayerFallback nativePlayerCallback = getNativePlayerCallback();
				if (nativePlayerCallback != null) {
					nativePlayerCallback.onNativePlayerFallback( (VerveFragmentActivity) getActivity());
				}
			}
			else {
				hideProgressView();
				showErrorView(error);
				onError(error);
			}
		}
	}

	@Override
	public int getVideoDuration() {
		return player != null ?
				(int)player.getDuration() : 0;
	}

	@Override
	public Point getVideoViewSize() {
		// Returns null until the surface has been laid out with a non-zero size.
		int w = surfaceView.getWidth();
		int h = surfaceView.getHeight();
		if( w > 0 && h > 0 ) {
			return new Point(w, h);
		} else {
			return null;
		}
	}

	@Override
	public Point getVideoSize() {
		if( player != null && videoWidth > 0 && videoHeight > 0 ) {
			return new Point( videoWidth, videoHeight );
		} else {
			return null;
		}
	}

	@Override
	public long getVideoCurrentPosition() {
		// Needs a live player; there is no null check.
		return player.getCurrentPosition();
	}

	@Override
	protected void tryAgain() {
        // The surface and progress view are restored before rebuilding. The content is prepared
        // only if ads were already requested, and a saved position is resumed when it is greater
        // than 0.
        hideError();
		surfaceView.setVisibility(View.VISIBLE);
		shutterView.setVisibility(View.GONE);
		showProgressView();
        // autoPlay is stored in onVSaveInstanceState, so the retry also survives recreation.
        autoPlay = true;
        reinitExoPlayer();
        if (videoAdRequested)
            prepare(params.getStreamType(), params.getVideoUrl());

        if (currentPosition > 0)
            playerControl.startFromPosition((int)currentPosition);
	}

    @Override
    public boolean isVideoPlaying() {
        // READY counts as playing whatever playWhenReady is, so a paused but loaded player reports
        // true.
        return player != null && player.getPlaybackState() == ExoPlayer.STATE_READY;
    }

    @Override
    public void onSeekEnd(int msec) {
        super.onSeekEnd(msec);
    }

	@Override
	public void onVSaveInstanceState(Bundle outState) {
        super.onVSaveInstanceState(outState);

        outState.putBoolean(EXO_AUTOPLAY, autoPlay);
	}

    // VerveExoPlayer.CaptionListener
    @Override
    public void onCues(List<Cue> cues) {
        // Text cues from the player go straight to the subtitle layout.
        subtitleLayout.setCues(cues);
    }

    // VerveExoPlayer.Id3MetadataListener
    @Override
    public void onId3Metadata(Map<String, Object> metadata) {
        // Each value is cast according to its key (TXXX, PRIV, GEOB). Other frames log only their
        // key, and nothing is acted on besides logging.
        for (Map.Entry<String, Object> entry : metadata.entrySet()) {
            if ("TXXX".equals(entry.getKey())) {
                TxxxMetadata txxxMetadata = (TxxxMetadata) entry.getValue();
                Logger.logDebug(String.format("Exo Player - ID3 TimedMetadata %s: description=%s, value=%s",
                        "TXXX", txxxMetadata.description, txxxMetadata.value));
            } else if ("PRIV".equals(entry.getKey())) {
                PrivMetadata privMetadata = (PrivMetadata) entry.getValue();
                Logger.logDebug(String.format("Exo Player - ID3 TimedMetadata %s: owner=%s",
                        "PRIV", privMetadata.owner));
            } else if ("GEOB".equals(entry.getKey())) {
                GeobMetadata geobMetadata = (GeobMetadata) entry.getValue();
                Logger.logDebug(String.format("Exo Player - ID3 TimedMetadata %s: mimeType=%s, filename=%s, description=%s",
                        "GEOB", geobMetadata.mimeType, geobMetadata.filename, geobMetadata.description));
            } else {
                Logger.logDebug(String.format("Exo Player - ID3 TimedMetadata %s", entry.getKey()));
            }
        }
    }

	/**
	 * Nothing happens when the state is unchanged. Enabling shows the CC button and applies the
	 * saved CC setting, while disabling hides both the button and the subtitles.
	 */
	private void enableSubtitleWidget(boolean enable){
		if (enable != subtitleWidgetEnabled){
			subtitleWidgetEnabled = enable;

			if (enable) {
				boolean ccOn = SettingsManager.getInstance().isVideoPlayerCCOn();
				subtitleLayout.setVisibility( ccOn ? View.VISIBLE : View.GONE);

				controlHandler.setCCButtonOn(ccOn);
				controlHandler.setCCButtonVisibility(View.VISIBLE);

				controlHandler.setSubtitleClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						boolean ccOn = SettingsManager.getInstance().isVideoPlayerCCOn();
						// With several text tracks a chooser popup opens. With one track the
						// button toggles the saved setting and selects track 0, or -1 to turn text
						// off.
						if (canShowTextTrackPopup()) {
							controlHandler.setCCButtonOn(ccOn);
							showTextTracksPopup(controlHandler.getSubtitleButton(), ccOn);
						} else {
							ccOn = !ccOn;
							SettingsManager.getInstance().setVideoPlayerCCOn(ccOn);
							controlHandler.setCCButtonOn(ccOn);
							subtitleLayout.setVisibility(ccOn ? View.VISIBLE : View.GONE);
							int trackNum = ccOn ? 0 : -1;
							player.setSelectedTrack(VerveExoPlayer.TYPE_TEXT, trackNum);
						}
					}
				});

			}else {
				subtitleLayout.setVisibility(View.GONE);
				controlHandler.setCCButtonVisibility(View.GONE);
			}
		}
	}

    @Override
    public void onAudioCapabilitiesChanged(AudioCapabilities audioCapabilities) {
        if (player != null) {
            // Any change in audio capabilities only clears the player's backgrounded flag.
            player.setBackgrounded(false);
        }
    }

    public VerveExoPlayer.RendererBuilder getRendererBuilder(int streamType, String videoUrl) {
        // The system http.agent property is used as the user agent. Smooth Streaming, DASH and HLS
        // have their own builders, and every other stream type uses the extractor builder.
        String userAgent = System.getProperty("http.agent");
        switch (streamType) {
            case VideoPlayerParams.TYPE_SS:
                return new ExoSmoothStreamingRendererBuilder(getContext(), userAgent, videoUrl);
            case VideoPlayerParams.TYPE_DASH:
                return new ExoDashRendererBuilder(getContext(), userAgent, videoUrl);
            case VideoPlayerParams.TYPE_HLS:
                return new ExoHlsRendererBuilder(getContext(), userAgent, videoUrl);
            default:
                return new ExoExtractorRendererBuilder(getContext(), userAgent, videoUrl);
        }
    }

    private boolean haveTracks(int type) {
        return player != null && player.getTrackCount(type) > 0;
    }

    public boolean haveSubtitles(){
        boolean haveTextTrack = haveTracks(VerveExoPlayer.TYPE_TEXT);
        // From SDK 19 subtitles also need system captioning turned on. When it is off, the caption
        // listener is removed, so no cues reach the layout.
        if (Util.SDK_INT >= 19) {
            CaptioningManager captioningManager
                    = (CaptioningManager) this.getContext().getSystemService(Context.CAPTIONING_SERVICE);
            haveTextTrack = haveTextTrack && captioningManager.isEnabled();
            if (!captioningManager.isEnabled()) {
                player.removeCaptionListener();
            }
        }
        return haveTextTrack;
    }

    /**
     * Adaptive formats are named "auto". Otherwise the available parts are joined; for example,
     * 1280x720 at 2500000 with trackId "1" gives "1280x720, 2.50Mbit,  (1)". If every part is
     * empty the name is "unknown".
     */
    private static String buildTrackName(MediaFormat format) {
        String trackName;
        if (format.adaptive) {
            trackName = "auto";
        } else {
            if (MimeTypes.isVideo(format.mimeType)) {
                trackName = joinWithSeparator(joinWithSeparator(buildResolutionString(format),
                        buildBitrateString(format)), buildTrackIdString(format));
            } else if (MimeTypes.isAudio(format.mimeType)) {
                trackName = joinWithSeparator(joinWithSeparator(joinWithSeparator(buildLanguageString(format),
                        buildAudioPropertyString(format)), buildBitrateString(format)), buildTrackIdString(format));
            } else {
                trackName = joinWithSeparator(joinWithSeparator(buildLanguageString(format),
                        buildBitrateString(format)), buildTrackIdString(format));
            }
            if (trackName.length() == 0) {
                trackName = "unknown";
            }
        }
        return trackName;
    }

    private static String joinWithSeparator(String first, String second) {
        // An empty side is dropped, so no stray ", " appears when a part is missing.
        return (first.length() == 0) ? second : (second.length() == 0) ? first : (first + ", " + second);
    }

    private static String buildResolutionString(MediaFormat format) {
        return format.width == MediaFormat.NO_VALUE || format.height == MediaFormat.NO_VALUE
                ? "" : format.width + "x" + format.height;
    }

    private static String buildAudioPropertyString(MediaFormat format) {
        return format.channelCount == MediaFormat.NO_VALUE || format.sampleRate == MediaFormat.NO_VALUE
                ? "" : format.channelCount + "ch, " + format.sampleRate + "Hz";
    }

    private static String buildLanguageString(MediaFormat format) {
        // "und" (undetermined) is treated as having no language.
        return TextUtils.isEmpty(format.language) || "und".equals(format.language) ? ""
                : format.language;
    }

    private static String buildBitrateString(MediaFormat format) {
        // The bitrate is shown in Mbit with two decimals in the US locale, so 2500000 becomes
        // "2.50Mbit" whatever the device locale.
        return format.bitrate == MediaFormat.NO_VALUE ? ""
                : String.format(Locale.US, "%.2fMbit", format.bitrate / 1000000f);
    }

    private static String buildTrackIdString(MediaFormat format) {
        return format.trackId == null ? "" : " (" + format.trackId + ")";
    }

    private boolean canShowTextTrackPopup() {
        // The popup is used only when there is more than one text track; with a single track the
        // CC button is a plain toggle.
        return player.getTrackCount(VerveExoPlayer.TYPE_TEXT) > 1;
    }

    private void showTextTracksPopup(View anchorView, boolean ccOn) {
        PopupMenu popup = new PopupMenu(getContext(), anchorView);
        configurePopupWithTracks(popup, null, VerveExoPlayer.TYPE_TEXT, ccOn);
        popup.show();
    }

    private void configurePopupWithTracks(PopupMenu popup,
                                          final PopupMenu.OnMenuItemClickListener customActionClickListener,
                                          final int trackType, boolean ccOn) {
        // With no player or no tracks the popup is left empty and without a click listener.
        if (player == null) {
            return;
        }
        final int trackCount = player.getTrackCount(trackType);
        if (trackCount == 0){
            return;
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // A custom listener, when given, may consume the click first; otherwise the track
                // handler decides.
                return (customActionClickListener != null
                        && customActionClickListener.onMenuItemClick(item))
                        || onTrackItemClick(item, trackType);
            }
        });
        Menu menu = popup.getMenu();
        // Off takes id 1, matching what onTrackItemClick reads as -1 after subtracting ID_OFFSET.
        menu.add(MENU_GROUP_TRACKS, MENU_GROUP_TRACKS, Menu.NONE, R.string.exo_off);
        for (int i = 0; i < trackCount; i++) {
            menu.add(MENU_GROUP_TRACKS, ID_OFFSET + i, Menu.NONE, buildTrackName(player.getTrackFormat(trackType, i)));
        }
        // The group is single-choice, so exactly one item shows as checked.
        menu.setGroupCheckable(MENU_GROUP_TRACKS, true, true);
        // With CC on, the currently selected track is checked; with CC off, the Off item (id 1) is
        // checked.
        menu.findItem(ccOn ? player.getSelectedTrack(trackType) + ID_OFFSET : 1).setChecked(true);
    }

    private boolean onTrackItemClick(MenuItem item, int type) {
        // Items outside the track group are not handled.
        if (player == null || item.getGroupId() != MENU_GROUP_TRACKS) {
            return false;
        }

        int id = item.getItemId() - ID_OFFSET;
        boolean ccOn = id > -1;
        boolean subtitlesVisible = subtitleLayout.getVisibility() == View.VISIBLE;
        // The setting, layout and button change only when visibility must change; picking another
        // track while subtitles show only switches the track.
        if (!subtitlesVisible && ccOn){
            SettingsManager.getInstance().setVideoPlayerCCOn(true);
            subtitleLayout.setVisibility(View.VISIBLE);
            controlHandler.setCCButtonOn(true);

        }else if (subtitlesVisible && !ccOn){
            SettingsManager.getInstance().setVideoPlayerCCOn(false);
            subtitleLayout.setVisibility(View.GONE);
            controlHandler.setCCButtonOn(false);
        }

        // An id of -1 (Off) is passed through to turn text output off.
        player.setSelectedTrack(type, id);
        return true;
    }

    @Override
    public void onCastManagerItemPrepared(boolean buffering) {
        // From here on, position and duration come from playerControl instead of the local player.
        isCasting = true;
        if (playerControl != null)
            playerControl.setCasting(true);

    }

    @Override
    public void onCastManagerItemFinished() {
        // Reuses the end-of-video handling so the callbacks and UI see a normal end.
        onStateChanged(false, ExoPlayer.STATE_ENDED);

        // After content, the device is disconnected and videoAdRequested is set, so a later
        // tryAgain prepares the content directly.
        if (playingContentVideo){
            playerControl.setPlaying(false);
            playerControl.setCasting(false);
            CastManager.getInstance().disconnectDevice(true);
            videoAdRequested = true;
            playerControl.pause();
        }
    }

    @Override
    public void onCastManagerPlayingStatusUpdate(boolean isPlaying) {
        // Remote status keeps the local state in step, so the next play() or pause() fires the
        // matching callback.
        mPlaybackState = isPlaying ? PlaybackState.PLAYING : PlaybackState.PAUSED;
        playerControl.setPlaying(isPlaying);
    }

    @Override
    protected void stopCasting() {
        if (playerControl != null)
            playerControl.setCasting(false);
        hideProgressView();

        isCasting = false;

        reinitExoPlayer();

        // If the ad is already done, the content is prepared again from its saved position.
        // Otherwise ads are requested again and videoAdRequested is cleared first.
        if (isVideoAdFinished()){
            videoAdRequested = false;
            prepare(params.getStreamType(), params.getVideoUrl());
        }else {
            mAdVideo.requestAndPlayAds();
        }
    }
}
