/*
 * Runs one HTTP request for a subclass. The subclass supplies the URL, headers, body and success
 * parser, while this class configures the connection, writes the body and sorts the reply.
 * makeGetRequest and makePostRequest pick the method, and makeRequest then calls initHeaders,
 * initRequest and adContentBody in that order before reading the status code. Every path,
 * including a thrown exception, returns a BaseResponse, with failures as Error objects, and any
 * connection that was opened is disconnected.
 */
package si.garratia.paywall.townnews;

import android.text.TextUtils;
import android.util.JsonReader;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

public abstract class BaseRequest {
    private enum RequestMethod {
        GET("GET"), POST("POST");

        private String method;

        private RequestMethod(String method) {
            this.method = method;
        }

        public String value() {
            return method;
        }
    }

    /**
     * Subclasses set baseUrl themselves, since the constructor only takes the key and secret.
     */
    protected String key;
    protected String secret;
    protected String baseUrl;

    public BaseRequest(String key, String secret) {
        this.key = key;
        this.secret = secret;
    }

    protected abstract String getRequestUrl();

    protected abstract String getContentBody();

    protected abstract void initHeaders(HttpURLConnection connection);

    public abstract BaseResponse makeRequest();

    protected abstract BaseResponse parseJsonStream(InputStream in) throws Exception;

    protected BaseResponse makeGetRequest() {
        return makeRequest(RequestMethod.GET);
    }

    protected BaseResponse makePostRequest() {
        return makeRequest(RequestMethod.POST);
    }

    private BaseResponse makeRequest(RequestMethod method) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(getRequestUrl());
            conn = (HttpURLConnection) url.openConnection();

            // Headers and the method must be set before the body is written, because opening the
            // output stream connects, and header changes after that are rejected.
            initHeaders(conn);
            initRequest(conn, method);
            adContentBody(conn, getContentBody());

            int responseCode = conn.getResponseCode();
            BaseResponse responseIn;
            // Statuses 400 through 500 inclusive are parsed as server error bodies. Only 200
            // reaches the subclass parser, and anything else, such as 201 or 503, becomes an
            // UNKNOWN error.
            if (responseCode >= 400 && responseCode <= 500) {
                responseIn = parseError(conn.getErrorStream());
            } else if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = conn.getInputStream();
                responseIn = parseJsonStream(inputStream);
            } else {
                responseIn = new Error(Error.ErrorType.UNKNOWN);
            }

            return responseIn;
        } catch (Exception e) {
            Log.e(Api.TAG, "makeRequest exception: " + e.getMessage());
            return new Error(Error.ErrorType.UNKNOWN);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private void adContentBody(HttpURLConnection conn, String body) throws IOException {
        // A null or empty body writes nothing. Otherwise Content-Length is set from the character
        // count before the stream opens. writeBytes sends the low byte of each char, which matches
        // that count for ASCII form text.
        if (!TextUtils.isEmpty(body)) {
            conn.setRequestProperty("Content-Length", String.valueOf(body.length()));

            DataOutputStream os = new DataOutputStream(conn.getOutputStream());
            os.writeBytes(body);
            os.flush();
            os.close();
        }
    }

    private void initRequest(HttpURLConnection conn, RequestMethod method) throws IOException {
        if (method == RequestMethod.GET) {
            initGetRequest(conn);
        } else if (method == RequestMethod.POST) {
            initPostRequest(conn);
        }
    }

    private void initPostRequest(HttpURLConnection conn) throws ProtocolException {
        // Both timeouts are 7000 ms; GET requests keep the connection defaults.
        conn.setReadTimeout(7000);
        conn.setConnectTimeout(7000);
        conn.setRequestMethod(RequestMethod.POST.value());
        conn.setDoInput(true);
        conn.setDoOutput(true);
    }

    private void initGetRequest(HttpURLConnection conn) throws ProtocolException {
        conn.setRequestMethod(RequestMethod.GET.value());
    }

    /**
     * Starts as an EXTERNAL error and fills in code, status and message from the JSON body; a body
     * that cannot be parsed yields an UNKNOWN error instead.
     */
    protected Error parseError(InputStream in) throws IOException {
        Error error = new Error(Error.ErrorType.EXTERNAL);
        JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equals("code")) {
                    error.setCode(reader.nextInt());
                } else if (name.equals("status")) {
                    error.setStatus(reader.nextString());
                } else if (name.equals("message")) {
                    error.setMessage(reader.nextString());
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
            return error;
        } catch (Exception e) {
            Log.e(Api.TAG, "parseError exception: " + e.getMessage());
            return new Error(Error.ErrorType.UNKNOWN);
        } finally {
            reader.close();
        }
    }
}
