package com.garrotor.droid.journalcourier.v2.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVideoView;

import standin.FilesService;
import standin.StandInServer;
import testsupport.AndroidHost;
import testsupport.AppUser;

/**
 * Video from the app's start: an item of the Video section plays in the full-screen player (ExoPlayer, or the
 * platform's video view when the admin setting or a refusal of ExoPlayer's request calls for it), the live-stream
 * button plays the live playlist, and a stream's subtitles show under the CC button.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidHost.WebEngine.class)
public class VideoPlayerActivityTest {

    private static final String CLIP = "http://localhost:18940/files/capi/clip.mp4";

    private FilesService files;
    private AppUser user;

    @Before
    public void setUp() {
        files = StandInServer.start().service(FilesService.class);
    }

    @After
    public void tearDown() {
        files.refuse(null);
    }

    private NavigationActivity start() throws Exception {
        user = AppUser.start();
        user.sees("Top Stories");
        return user.top(NavigationActivity.class);
    }

    /** Opens the Video section, the item with the caption, and taps the play link of its page. */
    private VideoPlayerActivity play(String caption) throws Exception {
        start();
        user.tap(R.id.hamburger_button_menu);
        user.tap("Video");
        user.tap(caption);
        user.top(MixedMediaActivity.class);
        user.sees(caption);
        user.tapLink("http://playvideo");
        return user.top(VideoPlayerActivity.class);
    }

    /** A finger's tap on the middle of the view: down, then up. */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static String text(VideoPlayerActivity player, int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    private ShadowVideoView platformVideo() throws Exception {
        user.await("the platform's video view", () -> !user.views(VideoView.class).isEmpty());
        return shadowOf(user.views(VideoView.class).get(0));
    }

    @Test
    public void aVideoPlaysInTheFullScreenPlayerToItsEnd() throws Exception {
        VideoPlayerActivity player = play("Thunderstorms roll in over Lake Erie.");

        assertEquals(CLIP, player.getVideoUrl());
        user.await("playing", player::isVideoPlaying);
        user.await("the end", () -> !player.isVideoPlaying() && player.getVideoCurrentPosition() > 0);
        user.sees("00:06");
        assertEquals("00:06", text(player, R.id.time_current));
        assertEquals("00:06", text(player, R.id.time_duration));
        assertFalse(player.findViewById(R.id.video_error).isShown());
        assertFalse(player.findViewById(R.id.toggleSubtitleButton).isShown());
    }

    @Test
    public void aPlayingVideoPlaysOnAfterTheScreenTurns() throws Exception {
        VideoPlayerActivity player = play("Thunderstorms roll in over Lake Erie.");
        user.await("playing", player::isVideoPlaying);

        RuntimeEnvironment.setQualifiers("+land");
        user.controller().configurationChange();
        VideoPlayerActivity turned = user.top(VideoPlayerActivity.class);
        assertNotSame(player, turned);
        user.await("playing after the turn", turned::isVideoPlaying);
        assertEquals(6000, turned.getVideoDuration(), 100);
    }

    @Test
    public void theLiveStreamButtonPlaysTheLivePlaylist() throws Exception {
        NavigationActivity main = start();
        View button = main.findViewById(R.id.liveStreamButton);
        user.await("the live-stream button", button::isShown);
        tap(button);
        VideoPlayerActivity player = user.top(VideoPlayerActivity.class);

        assertEquals("http://localhost:18940/files/capi/live.m3u8", player.getVideoUrl());
        assertTrue(player.isLiveStream());
        // the playlist lists 6 s and no end: a live stream plays on
        user.await("10 s of the stream", () -> player.getVideoCurrentPosition() >= 10000);
        assertTrue(player.isVideoPlaying());
        assertFalse(player.findViewById(R.id.video_error).isShown());
        // the controls hid while it played; a tap on the picture brings them back
        View controls = player.findViewById(R.id.video_controls);
        assertFalse(controls.isShown());
        tap(player.getWindow().getDecorView());
        assertTrue(controls.isShown());
    }

    @Test
    public void aVideoWithSubtitlesShowsTheCCButtonAndItsCues() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((CaptioningManager) app.getSystemService(Context.CAPTIONING_SERVICE)).setEnabled(true);
        VideoPlayerActivity player = play("The mayor presents the lakefront plan, with subtitles.");
        TextView cc = (TextView) player.findViewById(R.id.toggleSubtitleButton);
        TextView subtitles = (TextView) player.findViewById(R.id.video_subtitles);

        user.await("the CC button", () -> cc.getVisibility() == View.VISIBLE);
        assertFalse(subtitles.isShown());
        cc.performClick();
        user.sees("Good evening, and thank you for coming.");
        user.sees("Tonight the lakefront plan opens to everyone.");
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

        ShadowVideoView video = platformVideo();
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

        assertEquals(CLIP, platformVideo().getVideoPath());
        assertFalse(player.findViewById(R.id.video_error).isShown());
    }
}
