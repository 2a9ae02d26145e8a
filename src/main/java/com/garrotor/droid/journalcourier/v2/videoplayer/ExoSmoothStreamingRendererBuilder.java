package com.garrotor.droid.journalcourier.v2.videoplayer;

import android.content.Context;

/** Builds the renderers for a SmoothStreaming stream (.ism manifest); the manifest is read when the renderers are prepared. */
public class ExoSmoothStreamingRendererBuilder extends ExoExtractorRendererBuilder {

    public ExoSmoothStreamingRendererBuilder(Context context, String userAgent, String url) {
        super(context, userAgent, url);
    }
}
