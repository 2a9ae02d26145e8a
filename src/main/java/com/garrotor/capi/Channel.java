package com.garrotor.capi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The {@code <channel>} of a content answer: its items and the API status the server sends with them.
 */
class Channel {

    private final List<ContentItem> items = new ArrayList<ContentItem>();
    private int apiStatus;

    /**
     * Reads the channel the parser stands on, up to its end tag.
     */
    void parse(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, "channel");
        int depth = parser.getDepth();
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT
                && !(event == XmlPullParser.END_TAG && parser.getDepth() == depth); event = parser.next()) {
            if (event == XmlPullParser.START_TAG && parser.getDepth() == depth + 1) {
                if (parser.getName().equals("item")) {
                    ContentItem item = new ContentItem();
                    item.parse(parser);
                    items.add(item);
                } else if (parser.getName().equals("apistatus")) {
                    apiStatus = Integer.parseInt(parser.nextText().trim());
                }
            }
        }
    }

    List<ContentItem> getItems() {
        return items;
    }

    int getApiStatus() {
        return apiStatus;
    }
}
