/* Stand-in for ExoPlayer r1's MediaCodecTrackRenderer: only its decoder-initialisation failure, which the player's
 * error screen reads. The stand-in player decodes nothing and never raises it. */
package com.google.android.exoplayer;

public class MediaCodecTrackRenderer {

    public static class DecoderInitializationException extends Exception {
        public final String mimeType;
        public final boolean secureDecoderRequired;
        public final String decoderName;

        public DecoderInitializationException(String mimeType, boolean secureDecoderRequired, String decoderName,
                Throwable cause) {
            super(cause);
            this.mimeType = mimeType;
            this.secureDecoderRequired = secureDecoderRequired;
            this.decoderName = decoderName;
        }
    }
}
