/*
 * Posts a user's name and password to the user authenticate endpoint and turns the JSON reply into
 * an AuthenticationResponse. The API key and secret travel in a Basic Authorization header, and
 * the user's credentials travel in a form-encoded body. BaseRequest drives the connection and
 * calls back into these methods.
 */
package si.garratia.paywall.townnews;

import android.util.Base64;
import android.util.JsonReader;
import android.util.Log;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

public class AuthenticationRequest extends BaseRequest {
    private String userName;
    private String password;
    
    public AuthenticationRequest(String key, String secret, String baseUrl, String username, String password) {
        super(key, secret);
        this.baseUrl = baseUrl;
        this.userName = username;
        this.password = password;
    }

    @Override
    protected String getRequestUrl() {
        // Api has already given baseUrl a trailing slash, so this yields baseUrl followed by
        // "user/authenticate/".
        return String.format("%s%s/%s/", baseUrl, Api.MODULE_USER, Api.ACTION_AUTHENTICATE);
    }

    @Override
    protected String getContentBody() {
        return String.format("user=%s&password=%s", encode(userName), encode(password));
    }

    // Form-encodes a value so that characters like '&' or '=' cannot alter the body.
    private static String encode(String value) {
        if (value == null) {
            return null;
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    @Override
    protected void initHeaders(HttpURLConnection conn) {
        String login = String.format("%s:%s", key, secret);
        // NO_WRAP keeps the Base64 value on one line, since a line break inside a header value
        // would corrupt the header.
        String auth = "Basic " + Base64.encodeToString(login.getBytes(), Base64.NO_WRAP);
        conn.setRequestProperty("Authorization", auth);
    }

    @Override
    protected BaseResponse parseJsonStream(InputStream in) throws Exception {
        AuthenticationResponse response = new AuthenticationResponse();
        JsonReader reader = new JsonReader(new InputStreamReader(in,"UTF-8"));
        try {
            // Expects a single JSON object. Only id, screen_name and screenname are kept and every
            // other field is skipped, so extra server fields do not break parsing.
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equals("id")) {
                    response.setId(reader.nextString());
                } else if (name.equals("screen_name")) {
                    response.setScreen_name(reader.nextString());
                } else if (name.equals("screenname")) {
                    response.setScreenname(reader.nextString());
                } else {
                    reader.skipValue();
                 }
            }
            reader.endObject();
            return response;
        } catch (Exception e) {
            Log.e(Api.TAG, "parseJsonStream exception: " + e.getMessage());
            // Malformed JSON becomes an UNKNOWN error, which Paywall's periodic login check treats
            // as access allowed.
            return new Error(Error.ErrorType.UNKNOWN);
        } finally {
            // Closes the reader and the stream whether parsing succeeded or failed.
            reader.close();
            in.close();
        }
    }

    @Override
    public BaseResponse makeRequest() {
        return makePostRequest();
    }
}
