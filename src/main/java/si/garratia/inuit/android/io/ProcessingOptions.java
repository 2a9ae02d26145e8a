package si.garratia.inuit.android.io;

import java.net.HttpURLConnection;

/**
 * Carries per-request processing state, here only the opened HTTP connection.
 */
class ProcessingOptions {

    /**
     * An opened HTTP connection
     */
    public HttpURLConnection connection;
}
