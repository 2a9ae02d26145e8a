package eu.alritra.stl.login;

import android.os.AsyncTask;
import android.util.Base64;

import com.loopj.android.http.JsonHttpResponseHandler;
import org.apache.http.message.BasicNameValuePair;
import com.garrotor.droid.journalcourier.v2.http.HttpHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Simple HTTP REST client that implements Blox V1 authentication.
 * In general, the only important methods are {@link #post(String, String, String, JsonHttpResponseHandler)} and {@link #setAuthorizationParams(String, String)}
 */
public class BloxAuthenticationClient {

    /**
     * Form field names sent in the authentication POST body.
     */
    public static interface PARAMS {
        /**
         * The username/email address of the user
         */
        String USER = "user";

        /**
         * The password of the user
         */
        String PASSWORD = "password";

        /**
         * Whether OpenID is allowed
         */
        String ALLOW_OPEN_ID = "allow_openid";
    }

    /** authentication url, formatted with the publication domain */
    private final static String URL = "https://%s/tncms/webservice/v1/user/authenticate/";


    /**
     * The Basic Authorization key that will be used for making any request.
     */
    private static String BLOX_AUTHORIZATION;

    /**
     * Makes an authentication POST request to the given Blox domain.
     * @param userEmail the user's login name
     * @param password the user's raw password
     */
    public static void post(String publicationDomain, String userEmail, String password, JsonHttpResponseHandler responseHandler) {
        AuthenticationAsyncTask task = new AuthenticationAsyncTask(responseHandler);
        // The order here (URL, user, password) must match the indexes read in doInBackground.
        task.execute(getUrl(publicationDomain), userEmail, password);
    }

    /**
     * Sets the constant authorization parameters for the library
     * @param key the blox API key
     * @param secret the blox API secret
     */
    public static void setAuthorizationParams(String key, String secret) {
        // NO_WRAP keeps the Base64 text on one line, as a header value needs. For key "k" and
        // secret "s" it encodes the bytes of "k:s".
        BLOX_AUTHORIZATION = new String(Base64.encode((key + ":" + secret).getBytes(), Base64.NO_WRAP));
    }

    private static String getUrl(String publicationDomain) {
        return String.format(URL, publicationDomain);
    }

    /**
     * Posts the credentials with {@link HttpHelper} and reports the parsed JSON response to the handler.
     */
    private static class AuthenticationAsyncTask extends AsyncTask<String, Void, JSONObject> {

        JsonHttpResponseHandler responseHandler = null;

        private Throwable error = null;
        private String errorResponse = "";

        public AuthenticationAsyncTask(JsonHttpResponseHandler responseHandler) {
            this.responseHandler = responseHandler;
        }

        /**
         * Runs on the UI thread, so the handler callbacks may touch views. Failure always reports
         * status -1 and success always reports 200, because the real HTTP status is not read here.
         */
        @Override
        protected void onPostExecute(JSONObject result) {
            if (error != null) {
                responseHandler.onFailure(-1, null, errorResponse, error);
                return;
            }
            responseHandler.onSuccess(200, null, result);
        }

        @Override
        protected JSONObject doInBackground(String... urlparams) {

            // Index 0 is the URL, 1 the user and 2 the password, as passed to execute in post.
            String url = urlparams[0];
            List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();

            params.add(new BasicNameValuePair(PARAMS.USER, urlparams[1]));
            params.add(new BasicNameValuePair(PARAMS.PASSWORD, urlparams[2]));

            List<BasicNameValuePair> header = new ArrayList<BasicNameValuePair>();
            header.add(new BasicNameValuePair("Authorization", "Basic " + BLOX_AUTHORIZATION));

            JSONObject res = null;
            String response = "";

            try {
                HttpHelper.HttpParams params2 = new HttpHelper.HttpParams();
                // Both timeouts are in milliseconds, so 15 seconds each.
                params2.readTimeout = 15000;
                params2.connectionTimeout = 15000;
                HttpHelper httpHelper = new HttpHelper(params2);
                response = httpHelper.httpPost(url, params, header);
                res = new JSONObject(response);
            } catch (final Throwable ex) {
                error = ex;
                if(response != null){
                    // If the body arrived but did not parse, the raw text is passed on; if the
                    // request itself threw, response is still "".
                    errorResponse = response;
                } else {
                    errorResponse = "";
                }
            }

            return res;
        }
    }
}
