package com.garrotor.droid.journalcourier.v2.videoplayer;

import android.content.Context;

/** Builds the renderers for a DASH stream (.mpd manifest); the manifest is read when the renderers are prepared. */
public class ExoDashRendererBuilder extends ExoExtractorRendererBuilder {

    public ExoDashRendererBuilder(Context context, String userAgent, String url) {
        super(context, userAgent, url);
    }
}
