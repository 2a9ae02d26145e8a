/*
 * Full-screen activity that plays the video described by a VideoPlayerParams parcel, hosting a
 * player fragment in the video_player_placeholder view. createIntent packs the params and the
 * reporting context into extras. onVCreate reads them back, or on recreation reads them from the
 * saved-state bundle that onSaveInstanceState fills. On first creation the fragment is added only
 * after the limited-ad-tracking lookup calls back. The fragment can request a native-player
 * fallback, which swaps in a new fragment. Playback queries delegate to the fragment or the
 * params, and reportVideoPlay forwards the stored context to getCAPI().
 */
package com.garrotor.droid.journalcourier.v2.videoplayer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;

import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.capi.MediaItem;
import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.common.Logger;
import com.garrotor.droid.journalcourier.managers.PageviewHandler;
import com.garrotor.droid.journalcourier.v2.GetLimitedAdTrackingTask;
import com.garrotor.droid.journalcourier.v2.VerveApplication;
import com.garrotor.droid.journalcourier.v2.VerveFragmentActivity;
import com.garrotor.droid.journalcourier.v2.VideoPlayerReportingActivity;

public class VideoPlayerActivity extends VideoPlayerReportingActivity implements VideoPlayerFragment.NativePlayerFallback {

    private final static String INTENT_VIDEO_PARAMS = "video_params";
    private static final String EXTRA_DISPLAY_BLOCK = "display_block";
    private static final String EXTRA_CONTENT_ITEM = "content_item";
    private static final String EXTRA_MEDIA_ITEM = "media_item";
    private static final String EXTRA_SWIPE_POS = "swipe_pos";
    private static final String EXTRA_IS_STORY_MEDIA = "is_story_media";
    private static final String EXTRA_EXTERNAL_PLAYER = "external_player";

    private static final String IS_FALLBACK = "VideoPlayerActivity.isFallback";

    private boolean isFallback;

    private DisplayBlock displayBlock = null;
    private ContentItem contentItem = null;
    private MediaItem mediaItem = null;
    private int swipePosition = 1;
    private boolean isStoryMedia = false;
    private String externalPlayer;

    private VideoPlayerParams params;
    private CommonVideoPlayerFragment fragment;

    /**
     * Every argument becomes an extra under a key that onVCreate reads back, so the keys on both
     * sides must match; params must be non-null or onVCreate throws.
     */
    public static Intent createIntent(
            VideoPlayerParams params,
            Context context,
            DisplayBlock displayBlock,
            ContentItem contentItem,
            MediaItem mediaItem,
            int swipePos,
            boolean isStoryMedia,
            String externalPlayer) {

        Intent intent = new Intent(context, VideoPlayerActivity.class);
        intent.putExtra(INTENT_VIDEO_PARAMS, params);
        // Passes the enum constant's name as a string so the base activity opens this screen
        // without a transition animation.
        intent.putExtra("FragmentActivity.ApplayTransitionAnimation", VerveFragmentActivity.TransitionAnimationStates.ANIMATION_NO_TRANSITION.name());
        intent.putExtra(EXTRA_DISPLAY_BLOCK, displayBlock);
        intent.putExtra(EXTRA_CONTENT_ITEM, contentItem);
        intent.putExtra(EXTRA_MEDIA_ITEM, mediaItem);
        intent.putExtra(EXTRA_SWIPE_POS, swipePos);
        intent.putExtra(EXTRA_IS_STORY_MEDIA, isStoryMedia);
        intent.putExtra(EXTRA_EXTERNAL_PLAYER, externalPlayer);

        return intent;
    }

    @Override
    protected void onVCreate(Bundle savedInstanceState) {
        super.onVCreate(savedInstanceState);

        setContentView(R.layout.video_player_activity);

        Intent intent = getIntent();
        if (intent != null) {
            // Params are mandatory: a missing extra stops creation with IllegalStateException
            // before any fragment is added.
            params = intent.getParcelableExtra(INTENT_VIDEO_PARAMS);
            if (params == null) {
                throw new IllegalStateException("Params are not set.");
            }

            displayBlock = intent.getParcelableExtra(EXTRA_DISPLAY_BLOCK);
            contentItem = intent.getParcelableExtra(EXTRA_CONTENT_ITEM);
            mediaItem = intent.getParcelableExtra(EXTRA_MEDIA_ITEM);
            // The default of 1 matches the field initializer and is used when the caller left the
            // extra out.
            swipePosition = intent.getIntExtra(EXTRA_SWIPE_POS, 1);
            isStoryMedia = intent.getBooleanExtra(EXTRA_IS_STORY_MEDIA, false);
            externalPlayer = intent.getStringExtra(EXTRA_EXTERNAL_PLAYER);
        }

        // A null or empty player name becomes "none", so the value saved in onSaveInstanceState
        // and restored later is never empty.
        if (TextUtils.isEmpty(externalPlayer)) {
            externalPlayer = "none";
        }

        Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Runs only on first creation, because on recreation the FragmentManager re-adds the
        // existing fragment and adding another would stack two players. The fragment appears only
        // once the lookup's onSuccess runs, so there is a gap with no fragment.
        if (savedInstanceState == null) {
            handleLimitedAdTracking(new GetLimitedAdTrackingTask.LimitedAdTrackingCallback() {
                @Override
                public void onSuccess(boolean isLimitedAdTrackingEnabled) {
                    FragmentManager fm = getSupportFragmentManager();

                    boolean isAnvatoPlayer = false;

                    if (params.isLiveStream()) {}

                    if (!isAnvatoPlayer) {
                        // The ad-tracking result is passed into the fragment, which later hands it
                        // back in onNativePlayerFallback. This activity is registered as the
                        // fallback listener.
                        fragment = VideoPlayerFragment.getFragment(
                                params,
                                false,
                                false,
                                isLimitedAdTrackingEnabled);

                        ((VideoPlayerFragment) fragment).setNativePlayerFallback(VideoPlayerActivity.this);
                    }

                    // If no fragment was produced, the activity logs a warning and closes instead
                    // of showing an empty screen.
                    if (fragment != null) {
                        FragmentTransaction transaction = fm.beginTransaction();
                        transaction.add(R.id.video_player_placeholder, fragment).commit();
                    } else {
                        Logger.logWarning("Could not show live stream - init error!");

                        finish();
                    }
                }
            });
        }

        // Restored values replace those read from the intent, using the same keys that
        // onSaveInstanceState writes.
        if (savedInstanceState != null) {
            isFallback = savedInstanceState.getBoolean(IS_FALLBACK);

            displayBlock = savedInstanceState.getParcelable(EXTRA_DISPLAY_BLOCK);
            contentItem = savedInstanceState.getParcelable(EXTRA_CONTENT_ITEM);
            mediaItem = savedInstanceState.getParcelable(EXTRA_MEDIA_ITEM);
            swipePosition = savedInstanceState.getInt(EXTRA_SWIPE_POS, 1);
            isStoryMedia = savedInstanceState.getBoolean(EXTRA_IS_STORY_MEDIA, false);

            params = savedInstanceState.getParcelable(INTENT_VIDEO_PARAMS);
            externalPlayer = savedInstanceState.getString(EXTRA_EXTERNAL_PLAYER);

            // The fragment re-added by the FragmentManager is found by its container id. The
            // listener is set again because this is a new activity instance.
            fragment = (CommonVideoPlayerFragment) getSupportFragmentManager().findFragmentById(R.id.video_player_placeholder);
            if (fragment instanceof VideoPlayerFragment) {
                ((VideoPlayerFragment) fragment).setNativePlayerFallback(this);
            }
        }
    }

    @Override
    public void onNativePlayerFallback(VerveFragmentActivity activity) {
        // Skipped while finishing, so no transactions run on a closing activity. The ad-tracking
        // flag is read from the old fragment before it is removed, so the replacement keeps the
        // same value.
        if (!isFinishing()) {
            boolean isLimitedAdTracking = ((VideoPlayerFragment) fragment).isLimitedAdTracking();
            FragmentManager fm = getSupportFragmentManager();

            fm.beginTransaction().remove(fragment).commit();
            // Forces the removal to complete before the replacement is added to the same
            // container.
            fm.executePendingTransactions();

            // Uses the same params as the first fragment, but passes true as the third argument
            // where the first creation passed false.
            fragment = VideoPlayerFragment.getFragment(params, false, true, isLimitedAdTracking);

            fm.beginTransaction().add(R.id.video_player_placeholder, fragment).commit();
            // Runs the add immediately, so the fragment field and the attached fragment agree when
            // this method returns.
            fm.executePendingTransactions();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Writes every field that onVCreate restores; a field added in one place must be added in
        // the other.
        outState.putBoolean(IS_FALLBACK, isFallback);

        outState.putParcelable(EXTRA_DISPLAY_BLOCK, displayBlock);
        outState.putParcelable(EXTRA_CONTENT_ITEM, contentItem);
        outState.putParcelable(EXTRA_MEDIA_ITEM, mediaItem);
        outState.putInt(EXTRA_SWIPE_POS, swipePosition);
        outState.putBoolean(EXTRA_IS_STORY_MEDIA, isStoryMedia);

        outState.putParcelable(INTENT_VIDEO_PARAMS, params);
        outState.putString(EXTRA_EXTERNAL_PLAYER, externalPlayer);
    }

    @Override
    public String getVideoUrl() {
        // Params is non-null after onVCreate, since a missing extra throws there.
        return params.getVideoUrl();
    }

    @Override
    public String getVideoTitle() {
        return params.getTitle();
    }

    @Override
    public boolean isLiveStream() {
        return params.isLiveStream();
    }

    @Override
    public boolean isVideoPlaying() {
        // Before the fragment exists, for example while waiting for the ad-tracking callback, this
        // and the query methods below return false, 0 or a (0, 0) point instead of failing.
        return fragment != null && fragment.isVideoPlaying();
    }

    @Override
    public String getVideoCaption() {
        return params.getCaption();
    }

    @Override
    public float getVideoCurrentPosition() {
        return fragment != null ? fragment.getVideoCurrentPosition() : 0;
    }

    @Override
    public float getVideoDuration() {
        return fragment != null ? fragment.getVideoDuration() : 0;
    }

    @Override
    public Point getVideoSize() {
        return fragment != null ? fragment.getVideoSize() : new Point(0, 0);
    }

    @Override
    public Point getVideoViewSize() {
        return fragment != null ? fragment.getVideoViewSize() : new Point(0, 0);
    }

    @Override
    protected void reportVideoPlay(PageviewHandler.VideoAction action) {
        // Forwards the video URL plus the context captured from the intent or the saved state.
        VerveApplication.getInstance().getCAPI()
                .reportVideoPlay(params.getVideoUrl(), displayBlock, contentItem, mediaItem, isStoryMedia, swipePosition, action);
    }

}
