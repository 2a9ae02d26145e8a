/* Stand-in for ExoPlayer r1's PrivMetadata: an ID3 private frame. */
package com.google.android.exoplayer.metadata;

public class PrivMetadata {

    public final String owner;
    public final byte[] privateData;

    public PrivMetadata(String owner, byte[] privateData) {
        this.owner = owner;
        this.privateData = privateData;
    }
}
