/* Stand-in for ExoPlayer r1's MediaFormat: the description of one track, as the track menus read it. */
package com.google.android.exoplayer;

public class MediaFormat {

    public static final int NO_VALUE = -1;

    public final String trackId;
    public final String mimeType;
    public final int bitrate = NO_VALUE;
    public final int width = NO_VALUE;
    public final int height = NO_VALUE;
    public final int channelCount = NO_VALUE;
    public final int sampleRate = NO_VALUE;
    public final String language = null;
    public final boolean adaptive = false;

    public MediaFormat(String trackId, String mimeType) {
        this.trackId = trackId;
        this.mimeType = mimeType;
    }
}
