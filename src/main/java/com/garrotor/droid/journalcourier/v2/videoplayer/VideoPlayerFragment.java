package com.garrotor.droid.journalcourier.v2.videoplayer;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.MediaRouteButton;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.exoplayer.text.SubtitleLayout;
import com.garrotor.advert.video.VideoPlayer;
import com.garrotor.capi.UserPreferences;
import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.managers.ContentApiManager;
import com.garrotor.droid.journalcourier.managers.PageviewHandler;
import com.garrotor.droid.journalcourier.managers.SettingsManager;
import com.garrotor.droid.journalcourier.v2.VerveApplication;
import com.garrotor.droid.journalcourier.v2.VerveFragmentActivity;
import com.garrotor.droid.journalcourier.v2.VideoPlayerReportingActivity;
import com.garrotor.droid.journalcourier.v2.videoplayer.cast.CastManager;

/**
 * The video player screen part shared by the ExoPlayer and the native player: the pre-roll ad and the content
 * through {@link VideoAdController}, the controls, progress, error and subtitle views, the reports to the content
 * API and the activity, and casting.
 */
public abstract class VideoPlayerFragment extends CommonVideoPlayerFragment
        implements VideoSeekListener, VideoPlayerListener, CastManager.CastManagerListener {

    /** Told when the ExoPlayer cannot play the video, to swap in the native player. */
    public interface NativePlayerFallback {
        void onNativePlayerFallback(VerveFragmentActivity activity);
    }

    public interface VideoCloseAndFullScreenCallback {
        void onCloseVideo();

        void onToggleFullScreenVideo();
    }

    /** Told by the player controls when playback pauses or starts. */
    public class VideoViewStateListener {
        public void onPause() {
            onVideoPaused();
        }

        public void onStart(boolean triggeredByUser) {
            if (triggeredByUser) {
                onVideoResumed(returningFromBackground);
                returningFromBackground = false;
            }
        }
    }

    /** The content API user preference with the pre-roll ad tag (a VAST URL). */
    public static final String PREF_VIDEO_AD_TAG_URL = "video_ad_tag_url";

    private static final String ARG_PARAMS = "VideoPlayerFragment.params";
    private static final String ARG_DETAILS = "VideoPlayerFragment.isDetails";
    private static final String ARG_FORCE_NATIVE = "VideoPlayerFragment.forceNative";
    private static final String ARG_LIMITED_AD_TRACKING = "VideoPlayerFragment.limitedAdTracking";
    private static final String STATE_POSITION = "VideoPlayerFragment.position";

    protected VideoPlayerParams params;
    protected VideoPlayerControlHandler controlHandler;
    protected VideoAdController mAdVideo;
    protected VideoCloseAndFullScreenCallback videoCloseAndFullScreenCallback;
    protected ViewGroup rootView;
    protected SubtitleLayout subtitleLayout;
    protected View errorView;
    protected long currentPosition;
    protected boolean isCasting;
    protected boolean isDetailsActivity;
    protected boolean isForceNativeCallback;
    protected boolean videoAdRequested;
    protected boolean videoReady;

    private NativePlayerFallback nativePlayerFallback;
    private boolean limitedAdTracking;
    private boolean fullScreen;
    private boolean returningFromBackground;
    private View progressView;

    public static VideoPlayerFragment getFragment(VideoPlayerParams params, boolean isDetails, boolean forceNative,
                                                  boolean limitedAdTracking) {
        VideoPlayerFragment fragment = forceNative || SettingsManager.getInstance().getUseNativePlayer()
                ? NativeVideoPlayerFragment.newInstance(params) : ExoVideoPlayerFragment.newInstance(params);
        Bundle args = fragment.getArguments();
        args.putBoolean(ARG_DETAILS, isDetails);
        args.putBoolean(ARG_FORCE_NATIVE, forceNative);
        args.putBoolean(ARG_LIMITED_AD_TRACKING, limitedAdTracking);
        fragment.readArguments();
        return fragment;
    }

    public void setVideoParams(VideoPlayerParams params) {
        this.params = params;
        if (getArguments() == null) {
            setArguments(new Bundle());
        }
        getArguments().putParcelable(ARG_PARAMS, params);
    }

    private void readArguments() {
        Bundle args = getArguments();
        if (args != null) {
            params = args.getParcelable(ARG_PARAMS);
            isDetailsActivity = args.getBoolean(ARG_DETAILS);
            isForceNativeCallback = args.getBoolean(ARG_FORCE_NATIVE);
            limitedAdTracking = args.getBoolean(ARG_LIMITED_AD_TRACKING);
        }
    }

    public void setNativePlayerFallback(NativePlayerFallback nativePlayerFallback) {
        this.nativePlayerFallback = nativePlayerFallback;
    }

    protected NativePlayerFallback getNativePlayerCallback() {
        if (nativePlayerFallback == null && getActivity() instanceof NativePlayerFallback) {
            return (NativePlayerFallback) getActivity();
        }
        return nativePlayerFallback;
    }

    public void setVideoCloseAndFullScreenCallback(VideoCloseAndFullScreenCallback callback) {
        videoCloseAndFullScreenCallback = callback;
    }

    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    public boolean isLimitedAdTracking() {
        return limitedAdTracking;
    }

    public String getVideoTitle() {
        return params.getTitle();
    }

    public String getVideoUrl() {
        return params.getVideoUrl();
    }

    public String getVideoCaption() {
        return params.getCaption();
    }

    public String getMimeType() {
        return params.getMimeType();
    }

    public boolean isLiveStream() {
        return params.isLiveStream();
    }

    /** The pre-roll ad tag set for the app, if any. */
    protected String getAdTagUrl() {
        ContentApiManager capi = VerveApplication.getInstance().getCAPI();
        UserPreferences prefs = capi == null ? null : capi.getUserPreferences();
        String tag = prefs == null ? null : prefs.getValue(PREF_VIDEO_AD_TAG_URL, null);
        return TextUtils.isEmpty(tag) ? null : tag;
    }

    //*****************************************************************************************
    // what the players supply
    //*****************************************************************************************

    protected abstract void initVideoControls(View view);

    protected abstract View createVideoDisplayView(View videoView);

    protected abstract VideoPlayer getInternalVideoPlayer();

    protected abstract VideoPlayerControlHandler.PlayerControlHandlerInterface getPlayerControlInterface();

    protected abstract boolean isPlayingContentVideo();

    protected abstract void setIsPlayingContentVideo(boolean isPlayingContentVideo);

    protected abstract void stopCasting();

    public abstract int getCurrentPosition();

    //*****************************************************************************************
    // views
    //*****************************************************************************************

    /** Inflates the player layout and puts the player's video view into it. */
    protected View initUI() {
        rootView = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.video_player_fragment, null);
        initView(rootView, R.id.video_container);
        return rootView;
    }

    protected void initView(ViewGroup root, int videoId) {
        ViewGroup container = (ViewGroup) root.findViewById(videoId);
        View display = createVideoDisplayView(root);
        container.addView(display, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        subtitleLayout = (SubtitleLayout) root.findViewById(R.id.video_subtitles);
        progressView = root.findViewById(R.id.video_progress);
        errorView = root.findViewById(R.id.video_error);
        errorView.setVisibility(View.GONE);
        root.findViewById(R.id.video_error_retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tryAgain();
            }
        });
        // the native player brings its own controls
        root.findViewById(R.id.video_controls).setVisibility(View.GONE);

        if (root instanceof VideoPlayerContainer) {
            ((VideoPlayerContainer) root).setClickHandler(new VideoPlayerContainer.VideoPlayerContainerClickHandler() {
                @Override
                public boolean dispatchTouchEvent(MotionEvent ev) {
                    if (controlHandler == null || controlHandler.isShowing() || !isVideoAdFinished()) {
                        return false;
                    }
                    // the hidden controls' tap: taking its first event is what brings its last one here
                    if (ev.getAction() == MotionEvent.ACTION_UP) {
                        controlHandler.show();
                    }
                    return true;
                }
            });
        }

        mAdVideo = new VideoAdController(getInternalVideoPlayer(), params.getVideoUrl(), display);
        mAdVideo.setAdTagUrl(getAdTagUrl());
    }

    protected boolean isViewCreated() {
        return rootView != null && getView() != null;
    }

    protected boolean isVideoAdFinished() {
        return mAdVideo == null || mAdVideo.isAdFinished();
    }

    protected void showAdPlayingControls() {
        if (controlHandler != null) {
            controlHandler.showControls(isDetailsActivity ? VideoPlayerControlHandler.ControlsType.TYPE_AD_PLAYING_INLINED
                    : VideoPlayerControlHandler.ControlsType.TYPE_AD_PLAYING);
        }
    }

    public void forceHideVideoControls() {
        if (controlHandler != null) {
            controlHandler.setEnabled(false);
        }
    }

    protected void showProgressView() {
        if (progressView != null) {
            progressView.setVisibility(View.VISIBLE);
        }
    }

    protected void hideProgressView() {
        if (progressView != null) {
            progressView.setVisibility(View.GONE);
        }
    }

    protected void showErrorView(String message) {
        if (errorView != null) {
            ((TextView) errorView.findViewById(R.id.video_error_text)).setText(message);
            errorView.setVisibility(View.VISIBLE);
        }
        if (controlHandler != null) {
            controlHandler.hide();
        }
    }

    protected void hideError() {
        if (errorView != null) {
            errorView.setVisibility(View.GONE);
        }
    }

    protected void setKeepScreenOn(boolean keepScreenOn) {
        if (rootView != null) {
            rootView.setKeepScreenOn(keepScreenOn);
        }
    }

    //*****************************************************************************************
    // life cycle
    //*****************************************************************************************

    @Override
    public void onVCreate(Bundle savedInstanceState) {
        super.onVCreate(savedInstanceState);
        readArguments();
        if (savedInstanceState != null) {
            currentPosition = savedInstanceState.getLong(STATE_POSITION);
        }
        VideoPlayerReportingActivity activity = getReportingActivity();
        if (activity != null) {
            activity.reportVideoActCreate();
        }
        CastManager.getInstance().addListener(this);
    }

    @Override
    public void onVStart() {
        super.onVStart();
        if (controlHandler != null) {
            MediaRouteButton button = controlHandler.getChromeCastButton();
            if (button != null) {
                CastManager.getInstance().setUpMediaRouteButton(button);
            }
        }
    }

    @Override
    public void onVResume() {
        super.onVResume();
        VideoPlayerReportingActivity activity = getReportingActivity();
        if (activity != null) {
            activity.reportVideoActResume();
        }
    }

    @Override
    public void onVPause() {
        super.onVPause();
        returningFromBackground = true;
        VideoPlayerReportingActivity activity = getReportingActivity();
        if (activity != null) {
            activity.reportVideoActPause();
        }
    }

    @Override
    public void onVSaveInstanceState(Bundle outState) {
        super.onVSaveInstanceState(outState);
        outState.putLong(STATE_POSITION, currentPosition);
    }

    @Override
    public void onVDestroy() {
        super.onVDestroy();
        destroy();
    }

    protected void destroy() {
        CastManager.getInstance().removeListener(this);
        if (controlHandler != null) {
            controlHandler.destroy();
            controlHandler = null;
        }
        if (mAdVideo != null) {
            mAdVideo.destroy();
        }
        VideoPlayerReportingActivity activity = getReportingActivity();
        if (activity != null) {
            activity.reportVideoActDestroy();
        }
        rootView = null;
    }

    private VideoPlayerReportingActivity getReportingActivity() {
        Activity activity = getActivity();
        return activity instanceof VideoPlayerReportingActivity ? (VideoPlayerReportingActivity) activity : null;
    }

    private ContentApiManager capi() {
        return VerveApplication.getInstance().getCAPI();
    }

    //*****************************************************************************************
    // reports
    //*****************************************************************************************

    @Override
    public void onVideoEnterPlayMode() {
        hideProgressView();
        hideError();
        capi().reportOnVideoPlay();
    }

    @Override
    public void onVideoPlayEnd() {
        capi().reportOnVideoPlayEnd();
        VideoPlayerReportingActivity activity = getReportingActivity();
        if (activity != null && !activity.isFinishing() && isPlayingContentVideo()) {
            activity.reportVideo(PageviewHandler.VideoAction.VIDEO_END);
        }
        currentPosition = 0;
    }

    @Override
    public void onError(String message) {
        capi().reportOnVideoError(message);
    }

    @Override
    public void onVideoPaused() {
        capi().reportOnVideoPause();
    }

    @Override
    public void onVideoResumed(boolean isReturningFromBackground) {
        capi().reportOnVideoResume(isReturningFromBackground);
    }

    @Override
    public void onBufferingStart() {
        capi().reportOnBufferingStart();
    }

    @Override
    public void onBufferingEnd() {
        capi().reportOnBufferingEnd();
    }

    @Override
    public void onSeekStart(int position) {
        capi().reportOnSeekStart(position);
    }

    @Override
    public void onSeekEnd(int position) {
        capi().reportOnSeekEnd(position);
    }

    //*****************************************************************************************
    // casting
    //*****************************************************************************************

    /** Moves the content video to the cast device when one is connected. */
    protected void prepareCastItem(String url) {
        CastManager castManager = CastManager.getInstance();
        if (castManager.isConnected() && !isCasting && url != null && url.equals(params.getVideoUrl())) {
            VideoPlayerControlHandler.PlayerControlHandlerInterface control = getPlayerControlInterface();
            int position = control != null ? control.getCurrentPosition() : (int) currentPosition;
            int duration = control != null ? control.getDuration() : 0;
            showProgressView();
            castManager.loadMedia(url, params.getTitle(), position, duration);
        }
    }

    @Override
    public void onCastManagerConnected() {
        if (isViewCreated() && isVideoAdFinished() && isPlayingContentVideo()) {
            prepareCastItem(params.getVideoUrl());
        }
    }

    @Override
    public void onCastManagerDisconnected() {
        if (isCasting && isViewCreated()) {
            stopCasting();
        }
    }
}
