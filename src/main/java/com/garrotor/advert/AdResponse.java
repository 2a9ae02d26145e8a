package com.garrotor.advert;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The ad server's answer: the {@code <ad>} element of its XML, or nothing (no ad).
 */
public class AdResponse implements IAdTrackParams {

    private Ad ad;
    private Map<String, String> trackParams;

    public AdResponse() {
    }

    /** Reads the answer of the connection; the first {@code <ad>} element becomes the ad. */
    public void parse(URLConnection connection) throws IOException, XmlPullParserException {
        Ad parsed = new Ad();
        InputStream in = parsed.saveAdcellXmlResponse(connection.getInputStream());
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG && "ad".equals(parser.getName())) {
                    parsed.parseAdXml(parser);
                    ad = parsed;
                    return;
                }
                event = parser.next();
            }
        } finally {
            in.close();
        }
    }

    /** True when the server had no ad for the request. */
    public boolean isEmpty() {
        return ad == null;
    }

    public Ad getAd() {
        return ad;
    }

    @Override
    public void setAdTrackParams(Map<String, String> params) {
        trackParams = params;
    }

    @Override
    public Map<String, String> getAdTrackParams() {
        return trackParams;
    }
}
