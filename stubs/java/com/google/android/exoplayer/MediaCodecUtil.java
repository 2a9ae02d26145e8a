/* Stand-in for ExoPlayer r1's MediaCodecUtil: only its decoder-query failure, which the player's error screen reads. */
package com.google.android.exoplayer;

public class MediaCodecUtil {

    public static class DecoderQueryException extends Exception {
        public DecoderQueryException(Throwable cause) {
            super(cause);
        }
    }
}
