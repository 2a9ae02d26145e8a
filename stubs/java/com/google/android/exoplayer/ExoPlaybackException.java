/* Stand-in for ExoPlayer r1's ExoPlaybackException: a failure while preparing or playing. */
package com.google.android.exoplayer;

public class ExoPlaybackException extends Exception {

    public ExoPlaybackException(Throwable cause) {
        super(cause);
    }
}
