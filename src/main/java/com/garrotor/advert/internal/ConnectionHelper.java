package com.garrotor.advert.internal;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens the SDK's HTTP connections with the connection parameters the host app set (timeout, cookie policy).
 */
public final class ConnectionHelper {

    /** Whether the SDK's connections keep and send cookies. */
    public enum CookiePolicy {
        ACCEPT_NONE, ACCEPT_ALL
    }

    /** The parameters of one connection. */
    public static class ConnectionParams {
        /** Connect and read timeout in milliseconds; 0 or less keeps the platform default. */
        public int timeout;
        public CookiePolicy cookiePolicy = CookiePolicy.ACCEPT_NONE;
    }

    private ConnectionHelper() {
    }

    public static HttpURLConnection createGetConnection(String url) throws IOException {
        return createGetConnection(url, new ConnectionParams());
    }

    public static HttpURLConnection createGetConnection(String url, ConnectionParams params) throws IOException {
        HttpURLConnection connection = createConnection(url, params);
        connection.setRequestMethod("GET");
        return connection;
    }

    /** An unopened connection to the URL with the given parameters applied. */
    public static HttpURLConnection createConnection(String url, ConnectionParams params) throws IOException {
        if (params != null && params.cookiePolicy == CookiePolicy.ACCEPT_ALL && CookieHandler.getDefault() == null) {
            CookieHandler.setDefault(new CookieManager(null, java.net.CookiePolicy.ACCEPT_ALL));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (params != null && params.timeout > 0) {
            connection.setConnectTimeout(params.timeout);
            connection.setReadTimeout(params.timeout);
        }
        connection.setInstanceFollowRedirects(true);
        return connection;
    }
}
