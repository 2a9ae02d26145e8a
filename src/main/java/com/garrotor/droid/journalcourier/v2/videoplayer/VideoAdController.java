package com.garrotor.droid.journalcourier.v2.videoplayer;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.garrotor.advert.video.VideoPlayer;
import com.garrotor.droid.journalcourier.common.Logger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plays the pre-roll ad and then the content video on a {@link VideoPlayer}. With an ad tag it fetches the VAST
 * answer and plays its first media file; without one, or when the ad fails, the content plays at once.
 */
public class VideoAdController implements VideoPlayer.PlayerCallback {

    private static final Pattern MEDIA_FILE =
            Pattern.compile("<MediaFile[^>]*>\\s*(?:<!\\[CDATA\\[)?\\s*([^<\\]\\s]+)", Pattern.CASE_INSENSITIVE);

    private final VideoPlayer player;
    private final String contentUrl;
    private final View videoView;
    private String adTagUrl;
    private boolean playingAd;
    private boolean adFinished;
    private int adPosition;
    private AsyncTask<String, Void, String> request;

    public VideoAdController(VideoPlayer player, String contentUrl, View videoView) {
        this.player = player;
        this.contentUrl = contentUrl;
        this.videoView = videoView;
        player.addPlayerCallback(this);
    }

    public void setAdTagUrl(String adTagUrl) {
        this.adTagUrl = adTagUrl;
    }

    public boolean isAdFinished() {
        return adFinished;
    }

    public void requestAndPlayAds() {
        if (TextUtils.isEmpty(adTagUrl) || adFinished) {
            playContent();
            return;
        }
        request = new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... tags) {
                return fetchAdMediaUrl(tags[0]);
            }

            @Override
            protected void onPostExecute(String adMediaUrl) {
                if (adMediaUrl == null) {
                    playContent();
                } else {
                    playingAd = true;
                    adPosition = 0;
                    player.setVideoPath(adMediaUrl);
                    player.play();
                }
            }
        }.execute(adTagUrl);
    }

    static String fetchAdMediaUrl(String tagUrl) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(tagUrl).openConnection();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                Matcher m = MEDIA_FILE.matcher(out.toString("UTF-8"));
                return m.find() ? m.group(1).trim() : null;
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            Logger.logWarning("Video ad request failed", e);
            return null;
        }
    }

    private void playContent() {
        playingAd = false;
        adFinished = true;
        player.setVideoPath(contentUrl);
        player.play();
    }

    /** Keeps the ad's position while the player is paused in the background. */
    public void savePosition() {
        if (playingAd) {
            adPosition = player.getCurrentPosition();
        }
    }

    public void restorePosition() {
        if (playingAd) {
            player.seekTo(adPosition);
        }
    }

    public void resume() {
        if (playingAd) {
            restorePosition();
            player.play();
        }
    }

    /** Fits the video view into its parent with the given width / height ratio. */
    public void setAspectRatio(float ratio) {
        ViewGroup parent = (ViewGroup) videoView.getParent();
        if (parent == null || ratio <= 0 || parent.getWidth() == 0 || parent.getHeight() == 0) {
            return;
        }
        int width = parent.getWidth();
        int height = (int) (width / ratio);
        if (height > parent.getHeight()) {
            height = parent.getHeight();
            width = (int) (height * ratio);
        }
        ViewGroup.LayoutParams params = videoView.getLayoutParams();
        params.width = width;
        params.height = height;
        videoView.setLayoutParams(params);
    }

    public void destroy() {
        if (request != null) {
            request.cancel(true);
        }
        player.removePlayerCallback(this);
    }

    @Override
    public void onCompleted() {
        if (playingAd) {
            playContent();
        }
    }

    @Override
    public void onError() {
        if (playingAd) {
            playContent();
        }
    }

    @Override
    public void onPlay() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }
}
