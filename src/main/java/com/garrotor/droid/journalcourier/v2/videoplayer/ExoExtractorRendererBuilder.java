package com.garrotor.droid.journalcourier.v2.videoplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.text.TextTrackRenderer;

/**
 * Builds the renderers for a single media file (mp4, 3gp, ...): a video renderer over the URL, fetched with the
 * given user agent, and a text renderer for the subtitles the stream carries, whose cues go to the player. The
 * manifest kinds (DASH, SmoothStreaming, HLS) extend it.
 */
public class ExoExtractorRendererBuilder implements VerveExoPlayer.RendererBuilder {

    protected final String userAgent;
    protected final String url;
    private boolean canceled;

    public ExoExtractorRendererBuilder(Context context, String userAgent, String url) {
        this.userAgent = userAgent;
        this.url = url;
    }

    @Override
    public void buildRenderers(final VerveExoPlayer player) {
        canceled = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (canceled) {
                    return;
                }
                TrackRenderer[] renderers = new TrackRenderer[VerveExoPlayer.RENDERER_COUNT];
                renderers[VerveExoPlayer.TYPE_VIDEO] = new TrackRenderer(url, userAgent);
                renderers[VerveExoPlayer.TYPE_TEXT] = new TextTrackRenderer(url, userAgent, player);
                player.onRenderers(renderers);
            }
        });
    }

    @Override
    public void cancel() {
        canceled = true;
    }
}
