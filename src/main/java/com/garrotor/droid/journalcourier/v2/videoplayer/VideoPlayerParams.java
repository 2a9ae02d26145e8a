/*
 * Holds the title, caption, URL and MIME type of a video plus auto-play and live-stream flags, and
 * travels between components as a Parcelable. The constructor strips any query from the URL,
 * decides whether the stream is live and fills in a MIME type from the URL ending when none is
 * given. getStreamType maps the result to one of the TYPE constants.
 */
package com.garrotor.droid.journalcourier.v2.videoplayer;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.TextUtils;

public class VideoPlayerParams implements Parcelable {

    private String mimeType;
    private String videoUrl;
    private String title;
    private String caption;
    private boolean autoPlay;
    private boolean liveStream;

    /**
     * Stream kinds returned by both getStreamType methods.
     */
    public static final int TYPE_DASH = 0;
    public static final int TYPE_SS = 1;
    public static final int TYPE_HLS = 2;
    public static final int TYPE_OTHER = 3;

	 public static final String MEDIA_TYPE_M3U8 = "application/x-mpegurl";
	 public static final String MEDIA_TYPE_M3U8_VARIANT = "video/m3u8-variant";
	 public static final String MEDIA_TYPE_APPLE_MPEG = "application/vnd.apple.mpegurl";

    public static final Creator<VideoPlayerParams> CREATOR =
            new Creator<VideoPlayerParams>() {
                @Override
                public VideoPlayerParams createFromParcel(Parcel in) {
                    return new VideoPlayerParams(in);
                }

                @Override
                public VideoPlayerParams[] newArray(int size) {
                    return new VideoPlayerParams[size];
                }
            };

    /**
     * A null URL throws IllegalArgumentException; auto-play defaults to true.
     */
    public VideoPlayerParams(String title, String videoUrl, String caption, String mimeType) {
        if(videoUrl == null){
            throw new IllegalArgumentException("invalid videoUrl");
        }

        this.mimeType = mimeType;
        this.title = title;
        this.caption = caption;

        // We need to remove any query information from the URL, to avoid belive that it is in the wrong
        // format (dash vs ism vs m3u)
        int pos = videoUrl.indexOf("?");
        // Example: "clip.mp4?t=5" becomes "clip.mp4", so the extension checks and the live-stream
        // test below see the path only.
        if (pos > -1)
            videoUrl = videoUrl.substring(0, pos);
        this.videoUrl = videoUrl;

        this.autoPlay = true;

        liveStream = isLiveStream(videoUrl, mimeType);

	     // Only an empty MIME type is filled in: a live stream gets the HLS type, .mp4, .m4v, .mpd
	     // and .ism get video/mp4, .3gp and .3gpp get video/3gpp, and any other ending leaves it
	     // empty.
	     if(TextUtils.isEmpty(this.mimeType)) {
		     if (liveStream) {
			     this.mimeType = "application/x-mpegURL";
		     } else {
			     if (videoUrl.endsWith(".mp4") || videoUrl.endsWith(".m4v")) {
				     this.mimeType = "video/mp4";
			     } else if (videoUrl.endsWith(".3gp") || videoUrl.endsWith(".3gpp")) {
				     this.mimeType = "video/3gpp";
			     } else // Covers for DASH (.mpd) and SmoothStreaming files (.ism)
				     if (videoUrl.endsWith(".mpd")) {
					     this.mimeType = "video/mp4";
				     } else if (videoUrl.endsWith(".ism")) {
					     this.mimeType = "video/mp4";
				     }
		     }
	     }
    }

    /**
     * Reads fields in the exact order writeToParcel writes them; the boolean array must be length
     * 2 to match the written one.
     */
    private VideoPlayerParams(Parcel in){
        title = in.readString();
        caption = in.readString();
        videoUrl = in.readString();
        mimeType = in.readString();

        boolean[] booleans = new boolean[2];
        in.readBooleanArray(booleans);
        autoPlay = booleans[0];
        liveStream = booleans[1];
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(caption);
        dest.writeString(videoUrl);
        dest.writeString(mimeType);
        dest.writeBooleanArray(new boolean[]{autoPlay, liveStream});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getTitle() {
        return title;
    }

    public String getMimeType(){
        return mimeType;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setAutoPlay(boolean autoPlay){
        this.autoPlay = autoPlay;
    }

    public boolean isAutoPlay(){
        return autoPlay;
    }

    public boolean isLiveStream(){
        return liveStream;
    }

    public String getCaption(){
        return caption;
    }

    public int getStreamType(){
        // A live stream counts as HLS before the URL is checked for .mpd, then .ism.
        return isLiveStream() ? TYPE_HLS :
                videoUrl.contains(".mpd") ? TYPE_DASH :
                        videoUrl.contains(".ism") ? TYPE_SS : TYPE_OTHER;
    }

    public static int getStreamType(String url) {
		 // An empty URL throws IllegalArgumentException; unlike the instance method, HLS is judged
		 // from "m3u" in the URL alone, with no MIME type.
		 if(url.isEmpty()) throw new IllegalArgumentException();

		 return url.contains("m3u") ? TYPE_HLS :
				 url.contains(".mpd") ? TYPE_DASH :
						 url.contains(".ism") ? TYPE_SS : TYPE_OTHER;
    }

    /**
     * When a MIME type is given it alone decides, compared case-insensitively with the three HLS
     * types; only an empty MIME type falls back to "m3u" in the URL.
     */
    private static boolean isLiveStream(@NonNull String videoUrl, String mimeType) {

        return !TextUtils.isEmpty(mimeType)?
		   	(mimeType.equalsIgnoreCase(MEDIA_TYPE_M3U8) ||
                mimeType.equalsIgnoreCase(MEDIA_TYPE_M3U8_VARIANT) ||
                mimeType.equalsIgnoreCase(MEDIA_TYPE_APPLE_MPEG)) :
							videoUrl.contains("m3u");
    }
}
