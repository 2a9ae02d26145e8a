package com.garrotor.advert.configuration;

/**
 * The outcome of a configuration request: {@link #ERROR}, {@link #NEW_CONFIGURATION} or {@link #NOT_MODIFIED}.
 */
public class ConfigurationResult {
    public static final int ERROR = -1;
    public static final int NEW_CONFIGURATION = 0;
    public static final int NOT_MODIFIED = 1;

    private final int code;
    private final int statusCode;
    private final String statusMessage;
    private final Configuration configuration;
    /** The configuration as fetched, and its ETag, to store once the request is done. */
    String json;
    String etag;

    ConfigurationResult(int code, int statusCode, String statusMessage, Configuration configuration) {
        this.code = code;
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
        this.configuration = configuration;
    }

    public int getCode() {
        return code;
    }

    /** The status code the server sent (0 when it sent none). */
    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public Configuration getConfiguration() {
        return configuration;
    }
}
