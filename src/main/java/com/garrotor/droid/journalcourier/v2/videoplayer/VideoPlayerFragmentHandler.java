/*
 * Places a video player fragment over the details screen and switches it between inline and
 * fullscreen layouts. createVideoFragmentAndPlaceholder inflates a placeholder container into the
 * details root view and adds the fragment into it under a fixed tag; handleVideoClose removes both
 * and resets the state. The toggle methods and setInlineContainerSizeAndMargin rebuild the
 * placeholder's layout params from the stored inline size and margins, using tablet or phone
 * rules. After a configuration change the caller raises the flag with setConfigChanged, and
 * handleViewsVisibilityAfterConfigChanges then restores view visibility and, on phones, forces
 * fullscreen in landscape. When the fragment requests the native fallback, it is swapped for a new
 * fragment built from the old one's values.
 */
package com.garrotor.droid.journalcourier.v2.videoplayer;

import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.common.Logger;
import com.garrotor.droid.journalcourier.v2.DetailsActivity;
import com.garrotor.droid.journalcourier.v2.VerveFragmentActivity;
import com.garrotor.droid.journalcourier.v2.VerveUtils;

public class VideoPlayerFragmentHandler implements VideoPlayerFragment.NativePlayerFallback {

    /**
     * Fragment tag used for every add and lookup of the player fragment in this class.
     */
    public static final String VIDEO_PLAYER_FRAGMENT_TAG = "VideoPlayerFragmentTag";

    /**
     * Pager position of the page the video was created for; -1 means no video has been placed
     * since the last close, so handleViewsVisibilityAfterConfigChanges does not match.
     */
    private int position = -1;

    private boolean mIsFullScreen;
    private boolean mIsPlaying;
    private boolean isConfigChanged;

    /**
     * Inline size and margins stored by setInlineContainerSizeAndMargin; the layout builders read
     * them whenever the video is not fullscreen, so they must be set before an inline placement.
     */
    private int inlineContainerWidth, inlineContainerHeight;
    private int marginLeft, marginTop;
    /**
     * Fullscreen state chosen on a phone, at creation or through the public toggle; internal
     * toggles leave it unchanged, so portrait can restore it after landscape forced fullscreen.
     */
    private boolean isPhoneInitFullscreen;
    /**
     * Inflated placeholder container and the inner frame that hosts the fragment; both are null
     * before creation and after a close.
     */
    private RelativeLayout fragmentViewParent;
    private FrameLayout fragmentView;

    @SuppressWarnings({"MissingPermission"})
    public void toggleVideoFullScreen(DetailsActivity activity){
        toggleVideoFullScreen(activity, false);
    }

    /**
     * isInternalLogic marks a toggle made by rotation handling rather than by the user, so the
     * remembered phone choice is kept.
     */
    private void toggleVideoFullScreen(DetailsActivity activity, boolean isInternalLogic){

        mIsFullScreen = !mIsFullScreen;

        if(!isInternalLogic)
            isPhoneInitFullscreen = mIsFullScreen;

        View detailsRootView = activity.findViewById(R.id.detailsRootView);

        // when not fullscreen, offset the video below the title view
        fragmentViewParent.setTranslationY(mIsFullScreen ? 0 : activity.findViewById(R.id.title).getHeight());
        // isCreate is false, so the placeholder's existing layout params are modified; the
        // placeholder must already have been added by createPlaceholderView.
        fragmentViewParent.setLayoutParams(getAndAdjustFragmentViewLayoutParams(activity, mIsFullScreen, false));
        handleVideoFullScreenFlags(activity, mIsFullScreen);

        detailsRootView.invalidate();
    }

    @SuppressWarnings("MissingPermission")
    public void createVideoFragmentAndPlaceholder(DetailsActivity activity,
                                             VideoPlayerParams videoParams,
                                             int position,
                                             boolean isFullscreen,
                                             boolean isLimitedAdTracking){

        if(activity == null || activity.isFinishing())
            return;

        if(!VerveUtils.isTablet())
            isPhoneInitFullscreen = isFullscreen;

        this.position = position;

        FragmentManager fragmentManager = activity.getSupportFragmentManager();

        // The placeholder has to be in the hierarchy before the add transaction below, because the
        // fragment is added into its videoFragmentPlaceholder frame.
        createPlaceholderView(activity, isFullscreen);

        VideoPlayerFragment videoFragment =
                (VideoPlayerFragment) fragmentManager.findFragmentByTag(VIDEO_PLAYER_FRAGMENT_TAG);

        // A fragment left under the same tag is removed first, so later lookups by tag find only
        // the new one.
        if(videoFragment != null){
            Logger.logDebug("Video Fragment still exists !!!");
            fragmentManager
                    .beginTransaction()
                    .remove(videoFragment)
                    .commit();

            // Completes the removal now, before the new fragment is added under the same tag.
            fragmentManager.executePendingTransactions();
        }

        videoFragment = VideoPlayerFragment.getFragment(videoParams, true, false, isLimitedAdTracking);
        videoFragment.setNativePlayerFallback(this);
        videoFragment.setVideoCloseAndFullScreenCallback(activity);
        videoFragment.setFullScreen(isFullscreen);

        fragmentManager
                .beginTransaction()
                .add(R.id.videoFragmentPlaceholder, videoFragment, VIDEO_PLAYER_FRAGMENT_TAG)
                .commit();

        // Runs the add at once, so the fragment is attached before the playing state and view
        // visibility are updated below.
        fragmentManager.executePendingTransactions();

        setVideoPlaying(isFullscreen);
        activity.handleViewsVisibilityOnVideoPlay(true,  position);
    }

    @SuppressWarnings("MissingPermission")
    private void createPlaceholderView(DetailsActivity activity,
                                      boolean isFullscreen){

        // Inflated with no parent; the view is attached below with layout params built for
        // creation.
        fragmentViewParent = (RelativeLayout) LayoutInflater.from(activity).inflate(R.layout.video_player_placeholder, null);
        fragmentView = (FrameLayout) fragmentViewParent.findViewById(R.id.videoFragmentPlaceholder);

        if(!isFullscreen) fragmentViewParent.setTranslationY(activity.findViewById(R.id.title).getHeight());
        View detailsRootView = activity.findViewById(R.id.detailsRootView);

        ((ViewGroup) detailsRootView).addView(fragmentViewParent, getAndAdjustFragmentViewLayoutParams(activity, isFullscreen, true));
        detailsRootView.invalidate();
    }

    /**
     * Chooses tablet or phone layout rules; isCreate picks between new params and editing the
     * placeholder's current ones.
     */
    private RelativeLayout.LayoutParams getAndAdjustFragmentViewLayoutParams(DetailsActivity activity,
                                                                             boolean isFullscreen,
                                                                             boolean isCreate){

        return VerveUtils.isTablet() ?
                getAndAdjustFragmentViewLayoutParamsTablet(activity, isFullscreen, isCreate) :
                getAndAdjustFragmentViewLayoutParamsPhone(activity, isFullscreen, isCreate);
    }

    /**
     * Inline on tablets, the placeholder is sized from the stored inline values plus the left and
     * top offsets, and the inner frame is inset by the same offsets; fullscreen fills the parent
     * with no inset.
     */
    private RelativeLayout.LayoutParams getAndAdjustFragmentViewLayoutParamsTablet(DetailsActivity activity,
                                                                                   boolean isFullScreen,
                                                                                   boolean isCreate){

        int width = isFullScreen ? ViewGroup.LayoutParams.MATCH_PARENT : inlineContainerWidth;
        int height = isFullScreen ? ViewGroup.LayoutParams.MATCH_PARENT : inlineContainerHeight;

        RelativeLayout.LayoutParams params;

        if(isCreate){
            params = new RelativeLayout.LayoutParams(width, height);
        } else {
            params = (RelativeLayout.LayoutParams) fragmentViewParent.getLayoutParams();

            params.width = width;
            params.height = height;
        }

        // A subject of 0 turns the horizontal centering rule off; the phone layout turns it on.
        params.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);

        RelativeLayout.LayoutParams fragmentViewParams = (RelativeLayout.LayoutParams) fragmentView.getLayoutParams();
        int finalMarginLeft =
                activity.isLandscape() ? marginLeft + VerveUtils.pixFromDip(10, activity) : marginTop;
        fragmentViewParams.leftMargin =
                isFullScreen ? 0 : finalMarginLeft;
        fragmentViewParams.topMargin =
                isFullScreen ? 0 : marginTop;
        fragmentView.setLayoutParams(fragmentViewParams);

        // The outer container grows by the offsets so the inner frame keeps the full inline size;
        // e.g. 600x340 inline with a left offset of 20 and a top of 10 gives a 620x350 container.
        // Fullscreen skips this because MATCH_PARENT is a negative constant that must not be
        // changed.
        if(!isFullScreen){
            params.width += finalMarginLeft;
            params.height += marginTop;
        }
        return params;
    }

    /**
     * On phones, the placeholder is either inline size or fills the parent; portrait always fills
     * the width, and no margins are applied.
     */
    private RelativeLayout.LayoutParams getAndAdjustFragmentViewLayoutParamsPhone(DetailsActivity activity,
                                                                                  boolean isFullScreen,
                                                                                  boolean isCreate) {
        /**
         * Setting width and height
         * */
        int width = isFullScreen ? ViewGroup.LayoutParams.MATCH_PARENT : inlineContainerWidth;
        int height = isFullScreen ? ViewGroup.LayoutParams.MATCH_PARENT : inlineContainerHeight;

        RelativeLayout.LayoutParams params;

			if(isCreate){
            params = new RelativeLayout.LayoutParams(width, height);
		  } else {
            params = (RelativeLayout.LayoutParams) fragmentViewParent.getLayoutParams();

            params.width = width;
            params.height = height;
        }

        // if portrait, the video view width matches the parent
        if(!activity.isLandscape()){
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        }

        // Centers the placeholder, which matters when a landscape inline width is narrower than
        // the parent.
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);

        return params;
    }

    // Stores the inline container width and height, and the margin,
    // so that when video is shown in inline mode, we already have the size and margin in hand.
    public void setInlineContainerSizeAndMargin(
            DetailsActivity activity, int inlineWidth, int inlineHeight, int marginLeft, int marginTop){

        inlineContainerWidth = inlineWidth;
        inlineContainerHeight = inlineHeight;

        this.marginLeft = marginLeft;
        this.marginTop = marginTop;

        // Layout is reapplied only while a configuration change is pending and a placeholder
        // exists; on first placement createPlaceholderView applies it.
        if(isConfigChanged && fragmentViewParent != null){
            fragmentViewParent.setLayoutParams(getAndAdjustFragmentViewLayoutParams(activity, mIsFullScreen, false));
        }
    }

    /**
     * Sets both flags together; the fullscreen flag follows the given argument.
     */
    private void setVideoPlaying(boolean isFullScreen){
        mIsPlaying = true;
        mIsFullScreen = isFullScreen;
    }

    /**
     * Tears down the player: resets the flags, leaves fullscreen, restores the page views, hides
     * the controls and removes the fragment and then the placeholder. Without a placeholder only
     * position and the configuration flag are reset.
     */
    public void handleVideoClose(DetailsActivity activity){
        if(activity == null || activity.isFinishing()) return;

        if(fragmentViewParent != null){

            FragmentManager fragmentManager = activity.getSupportFragmentManager();

            VideoPlayerFragment videoFragment =
                    (VideoPlayerFragment) fragmentManager
                            .findFragmentByTag(VIDEO_PLAYER_FRAGMENT_TAG);

            if(videoFragment != null){
                setVideoPlaying(false);

                // Fullscreen is switched off and the window flag cleared before removal, so the
                // activity leaves fullscreen before the fragment goes.
                videoFragment.setFullScreen(false);
                handleVideoFullScreenFlags(activity, false);

                activity.handleViewsVisibilityOnVideoPlay(false, position);

                videoFragment.forceHideVideoControls();

                fragmentManager
                        .beginTransaction()
                        .remove(videoFragment)
                        .commit();

                // Completes the removal before the placeholder holding the fragment's container is
                // detached.
                fragmentManager.executePendingTransactions();

                mIsPlaying = false;
                mIsFullScreen = false;
            }

            ((ViewGroup)activity.findViewById(R.id.detailsRootView)).removeView(fragmentViewParent);
            // Clearing both references makes isVideoViewCreated return false and makes moveXOffset
            // and setInlineContainerSizeAndMargin skip the view.
            fragmentView = null;
            fragmentViewParent = null;
        }
        position = -1;
        isConfigChanged = false;
    }


    /**
     * Adds or clears the window's FLAG_FULLSCREEN, which hides the status bar while the video is
     * fullscreen.
     */
    private void handleVideoFullScreenFlags(
            VerveFragmentActivity activity,
            boolean isFullScreen){

        Window window = activity.getWindow();

        if(isFullScreen){
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public boolean isPlaying(){
        return mIsPlaying;
    }

    public boolean isFullScreen(){
        return mIsFullScreen;
    }

    public VideoPlayerFragment getVideoPlayerFragment(VerveFragmentActivity activity){
        return (VideoPlayerFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(VIDEO_PLAYER_FRAGMENT_TAG);
    }

    /**
     * Sets the placeholder's absolute x position rather than shifting it; does nothing when no
     * placeholder exists.
     */
    public void moveXOffset(int offsetX){
        if(fragmentViewParent != null) {
            fragmentViewParent.setX(offsetX);
        }
    }

    /**
     * Example: a phone video opened inline in portrait, then rotated to landscape, is toggled to
     * fullscreen internally while isPhoneInitFullscreen stays false; after rotating back,
     * fullscreen with a false initial choice toggles it inline again.
     */
    public void handleViewsVisibilityAfterConfigChanges(DetailsActivity activity, int currentPagerPosition) {

        // The flag is cleared only on the page holding the video, so calls for other pages leave
        // it pending.
        if(isConfigChanged && position == currentPagerPosition){

            isConfigChanged = false;

            activity.handleViewsVisibilityOnVideoPlay(true, position);

            if(!VerveUtils.isTablet()){
                if(activity.isLandscape()){ // In phone landscape mode, video should always be in fullscreen mode.
                    if(!mIsFullScreen){
                        toggleVideoFullScreen(activity, true);
                    }
                } else { // In portrait mode, we take the very first decision on how video should initially appear.
                    if(mIsFullScreen && !isPhoneInitFullscreen){
                        toggleVideoFullScreen(activity, true /*internal logic*/);
                    }
                }
            }

        }
    }

    public void setConfigChanged(boolean isConfigChanged) {
        this.isConfigChanged = isConfigChanged;
    }

    public boolean isVideoViewCreated(){
        return fragmentViewParent != null;
    }

    /**
     * Replaces the player with a new fragment built from the current one's title, URL, caption,
     * MIME type, ad tracking and fullscreen state, passing true as the third getFragment argument
     * where creation passes false. Any exception, including the IllegalArgumentException from a
     * null URL, is only logged, leaving whatever step was reached.
     */
    @Override
    public void onNativePlayerFallback(VerveFragmentActivity activity) {
        // Swap with native media player
        try {
            FragmentManager fragmentManager = activity.getSupportFragmentManager();

            VideoPlayerFragment videoFragment = (VideoPlayerFragment) fragmentManager.
                    findFragmentByTag(VideoPlayerFragmentHandler.VIDEO_PLAYER_FRAGMENT_TAG);

            if (videoFragment != null) {

                boolean isFullScreen = videoFragment.isFullScreen();
                boolean isLimitedAdTracking = videoFragment.isLimitedAdTracking();
                VideoPlayerParams videoParams = new VideoPlayerParams(videoFragment.getVideoTitle(),
                        videoFragment.getVideoUrl(), videoFragment.getVideoCaption(), videoFragment.getMimeType());

                Logger.logDebug("Native player callback - Removind old fragment");
                // remove the current fragment before we start the native player fragment
                fragmentManager
                        .beginTransaction()
                        .remove(videoFragment)
                        .commit();

                fragmentManager.executePendingTransactions();

                videoFragment = VideoPlayerFragment.getFragment(videoParams, true, true, isLimitedAdTracking);

                // setNativePlayerFallback is not called on the replacement; the close and
                // fullscreen callback is set only when the host is a DetailsActivity.
                if (activity instanceof DetailsActivity)
                    videoFragment.setVideoCloseAndFullScreenCallback((DetailsActivity) activity);

                videoFragment.setFullScreen(isFullScreen);

                fragmentManager
                        .beginTransaction()
                        .add(R.id.videoFragmentPlaceholder, videoFragment, VideoPlayerFragmentHandler.VIDEO_PLAYER_FRAGMENT_TAG)
                        .commit();

                fragmentManager.executePendingTransactions();

                setVideoPlaying(isFullScreen);
                if (activity instanceof DetailsActivity)
                    ((DetailsActivity)activity).handleViewsVisibilityOnVideoPlay(true, position);
            }
        }catch(Exception e){
            Logger.logDebug("onNativePlayerFallback exception: " + e.getMessage());
        }
    }
}
