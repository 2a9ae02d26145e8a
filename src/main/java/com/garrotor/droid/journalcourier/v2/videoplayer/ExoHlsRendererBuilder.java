package com.garrotor.droid.journalcourier.v2.videoplayer;

import android.content.Context;

/** Builds the renderers for a HLS stream (.m3u8 manifest); the manifest is read when the renderers are prepared. */
public class ExoHlsRendererBuilder extends ExoExtractorRendererBuilder {

    public ExoHlsRendererBuilder(Context context, String userAgent, String url) {
        super(context, userAgent, url);
    }
}
