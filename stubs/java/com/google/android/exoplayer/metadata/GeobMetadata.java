/* Stand-in for ExoPlayer r1's GeobMetadata: an ID3 general encapsulated object frame. */
package com.google.android.exoplayer.metadata;

public class GeobMetadata {

    public final String mimeType;
    public final String filename;
    public final String description;
    public final byte[] data;

    public GeobMetadata(String mimeType, String filename, String description, byte[] data) {
        this.mimeType = mimeType;
        this.filename = filename;
        this.description = description;
        this.data = data;
    }
}
