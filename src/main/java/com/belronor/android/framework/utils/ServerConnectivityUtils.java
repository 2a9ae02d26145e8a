package com.belronor.android.framework.utils;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/** Loads documents from the map's data services. */
public final class ServerConnectivityUtils {

    private static final int TIMEOUT_MS = 15000;

    private ServerConnectivityUtils() {
    }

    /** Fetches the XML document at the URL and feeds it to the handler. */
    public static void loadAndParseXml(String url, ContentHandler handler, boolean useCaches)
            throws IOException, SAXException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setUseCaches(useCaches);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status + " from " + url);
            }
            InputStream in = connection.getInputStream();
            try {
                Xml.parse(in, Xml.Encoding.UTF_8, handler);
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
