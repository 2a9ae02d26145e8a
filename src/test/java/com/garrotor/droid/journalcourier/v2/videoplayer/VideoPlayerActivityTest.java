package com.garrotor.droid.journalcourier.v2.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.CaptioningManager;
import android.widget.TextView;
import android.widget.VideoView;

import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.managers.SettingsManager;
import com.garrotor.droid.journalcourier.v2.MixedMediaActivity;
import com.garrotor.droid.journalcourier.v2.NavigationActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

import standin.FilesService;
import standin.StandInServer;
import testsupport.App;

/**
 * Video from the app's start: an item of the Video section plays in the full-screen player (ExoPlayer, or the
 * platform's video view when the admin setting or a refusal of ExoPlayer's request calls for it), the live-stream
 * button plays the live playlist, and a stream's subtitles show under the CC button.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {

    private static final String CLIP = "http://localhost:18940/files/capi/clip.mp4";

    private FilesService files;

    @Before
    public void setUp() {
        files = StandInServer.start().service(FilesService.class);
    }

    @After
    public void tearDown() {
        files.refuse(null);
    }

    private static NavigationActivity start() throws Exception {
        NavigationActivity main = App.next(App.launch(), NavigationActivity.class);
        App.shows(main, "Top Stories");
        return main;
    }

    /** Opens the Video section, the item with the caption, and taps the play link of its page. */
    private static VideoPlayerActivity play(String caption) throws Exception {
        NavigationActivity main = start();
        main.findViewById(R.id.hamburger_button_menu).performClick();
        App.tap(main, "Video");
        App.tap(main, caption);
        MixedMediaActivity gallery = App.next(main, MixedMediaActivity.class);
        App.shows(gallery, caption);
        App.tapLink(gallery, "http://playvideo");
        return App.next(gallery, VideoPlayerActivity.class);
    }

    private static String text(VideoPlayerActivity player, int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    private static ShadowVideoView platformVideo(VideoPlayerActivity player) throws Exception {
        List<VideoView> views = new ArrayList<VideoView>();
        App.await("the platform's video view", () -> {
            views.clear();
            App.collect(player.getWindow().getDecorView(), VideoView.class, views);
            return !views.isEmpty();
        });
        return shadowOf(views.get(0));
    }

    @Test
    public void aVideoPlaysInTheFullScreenPlayerToItsEnd() throws Exception {
        VideoPlayerActivity player = play("Thunderstorms roll in over Lake Erie.");

        assertEquals(CLIP, player.getVideoUrl());
        App.await("playing", player::isVideoPlaying);
        App.await("the end", () -> !player.isVideoPlaying() && player.getVideoCurrentPosition() > 0);
        App.shows(player, "00:06");
        assertEquals("00:06", text(player, R.id.time_current));
        assertEquals("00:06", text(player, R.id.time_duration));
        assertFalse(player.findViewById(R.id.video_error).isShown());
        assertFalse(player.findViewById(R.id.toggleSubtitleButton).isShown());
    }

    @Test
    public void theLiveStreamButtonPlaysTheLivePlaylist() throws Exception {
        NavigationActivity main = start();
        View button = main.findViewById(R.id.liveStreamButton);
        App.await("the live-stream button", button::isShown);
        long now = SystemClock.uptimeMillis();
        float x = button.getWidth() / 2f;
        float y = button.getHeight() / 2f;
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        VideoPlayerActivity player = App.next(main, VideoPlayerActivity.class);

        assertEquals("http://localhost:18940/files/capi/live.m3u8", player.getVideoUrl());
        assertTrue(player.isLiveStream());
        // the playlist lists 6 s and no end: a live stream plays on
        App.await("10 s of the stream", () -> player.getVideoCurrentPosition() >= 10000);
        assertTrue(player.isVideoPlaying());
        assertFalse(player.findViewById(R.id.video_error).isShown());
    }

    @Test
    public void aVideoWithSubtitlesShowsTheCCButtonAndItsCues() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((CaptioningManager) app.getSystemService(Context.CAPTIONING_SERVICE)).setEnabled(true);
        VideoPlayerActivity player = play("The mayor presents the lakefront plan, with subtitles.");
        TextView cc = (TextView) player.findViewById(R.id.toggleSubtitleButton);
        TextView subtitles = (TextView) player.findViewById(R.id.video_subtitles);

        App.await("the CC button", () -> cc.getVisibility() == View.VISIBLE);
        assertFalse(subtitles.isShown());
        cc.performClick();
        App.shows(player, "Good evening, and thank you for coming.");
        App.shows(player, "Tonight the lakefront plan opens to everyone.");
        assertEquals("Tonight the lakefront plan opens to everyone.", subtitles.getText().toString());
        assertTrue(SettingsManager.getInstance().isVideoPlayerCCOn());

        cc.performClick();
        assertFalse(subtitles.isShown());
        assertEquals("", subtitles.getText().toString());
    }

    @Test
    public void theNativePlayerSettingPlaysThroughThePlatformVideoView() throws Exception {
        SettingsManager.getInstance().setUseNativePlayer(true);
        VideoPlayerActivity player = play("Thunderstorms roll in over Lake Erie.");

        ShadowVideoView video = platformVideo(player);
        assertEquals(CLIP, video.getVideoPath());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertTrue(player.findViewById(R.id.video_progress).isShown());
        // the platform's player reports the video prepared
        video.getOnPreparedListener().onPrepared(new MediaPlayer());
        assertFalse(player.findViewById(R.id.video_progress).isShown());
        assertFalse(player.findViewById(R.id.exoPlayerLabel).isShown());
    }

    @Test
    public void aRefusalOfExoPlayersRequestFallsBackToTheNativePlayer() throws Exception {
        files.refuse("capi/clip.mp4");
        VideoPlayerActivity player = play("Thunderstorms roll in over Lake Erie.");

        assertEquals(CLIP, platformVideo(player).getVideoPath());
        assertFalse(player.findViewById(R.id.video_error).isShown());
    }
}
