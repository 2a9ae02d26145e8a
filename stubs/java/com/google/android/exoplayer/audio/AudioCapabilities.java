/* Stand-in for ExoPlayer r1's AudioCapabilities: the encodings and channel count the audio output takes. */
package com.google.android.exoplayer.audio;

public final class AudioCapabilities {

    public final int[] encodings;
    public final int maxChannelCount;

    public AudioCapabilities(int[] encodings, int maxChannelCount) {
        this.encodings = encodings.clone();
        this.maxChannelCount = maxChannelCount;
    }
}
