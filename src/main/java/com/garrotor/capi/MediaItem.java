package com.garrotor.capi;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A photo or video of a content item ({@code media:content}); the first item of a {@code media:group} holds the
 * others as its group items.
 */
public class MediaItem implements Parcelable {

    private static final String URL = "url";
    private static final String THUMB_URL = "thumbUrl";
    private static final String MEDIA_TYPE = "mediaType";
    private static final String CAPTION = "caption";
    private static final String WIDTH = "width";
    private static final String HEIGHT = "height";

    public static final Parcelable.Creator<MediaItem> CREATOR = new Parcelable.Creator<MediaItem>() {
        @Override
        public MediaItem createFromParcel(Parcel source) {
            return new MediaItem(source);
        }

        @Override
        public MediaItem[] newArray(int size) {
            return new MediaItem[size];
        }
    };

    private String url;
    private String thumbUrl;
    private String mediaType;
    private String caption;
    private int width;
    private int height;
    private boolean saved;
    private Bitmap thumbImage;
    private List<MediaItem> groupItems = new ArrayList<MediaItem>(0);

    public MediaItem() {
    }

    private MediaItem(Parcel in) {
        url = in.readString();
        thumbUrl = in.readString();
        mediaType = in.readString();
        caption = in.readString();
        width = in.readInt();
        height = in.readInt();
        saved = in.readByte() != 0;
        in.readList(groupItems, MediaItem.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(thumbUrl);
        dest.writeString(mediaType);
        dest.writeString(caption);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeByte((byte) (saved ? 1 : 0));
        dest.writeList(groupItems);
    }

    void load(ValueSource values) {
        url = values.getValue(URL, null);
        thumbUrl = values.getValue(THUMB_URL, null);
        mediaType = values.getValue(MEDIA_TYPE, null);
        caption = values.getValue(CAPTION, null);
        width = values.getInt(WIDTH, 0);
        height = values.getInt(HEIGHT, 0);
    }

    void save(ContentValues values) {
        values.put(URL, url);
        values.put(THUMB_URL, thumbUrl);
        values.put(MEDIA_TYPE, mediaType);
        values.put(CAPTION, caption);
        values.put(WIDTH, width);
        values.put(HEIGHT, height);
    }

    /**
     * Reads the {@code media:content} element the parser stands on, up to its end tag: the url, type, width
     * and height attributes, the thumbnail's url and the description as the caption.
     */
    void parse(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, "content");
        url = parser.getAttributeValue(null, URL);
        mediaType = parser.getAttributeValue(null, "type");
        width = parseInt(parser.getAttributeValue(null, WIDTH));
        height = parseInt(parser.getAttributeValue(null, HEIGHT));
        int event = parser.next();
        while (!(event == XmlPullParser.END_TAG && parser.getName().equals("content"))) {
            if (event == XmlPullParser.START_TAG && parser.getName().equals("thumbnail")) {
                thumbUrl = parser.getAttributeValue(null, URL);
            } else if (event == XmlPullParser.START_TAG && parser.getName().equals("description")) {
                caption = parser.nextText().trim();
            }
            event = parser.next();
        }
    }

    private static int parseInt(String value) {
        try {
            return value == null ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            Logger.logWarning("Failed to parse integer value:" + value, e);
            return 0;
        }
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    /**
     * @return the MIME type, e.g. image/jpeg or video/mp4
     */
    public String getMediaType() {
        return mediaType;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean isSaved() {
        return saved;
    }

    public void setSaved(boolean saved) {
        this.saved = saved;
    }

    /**
     * Sets the thumbnail kept with a saved photo.
     */
    public void setThumbImage(Bitmap thumbImage) {
        this.thumbImage = thumbImage;
    }

    /**
     * @return the other items of the media group this item heads
     */
    public List<MediaItem> getGroupItems() {
        return groupItems;
    }
}
