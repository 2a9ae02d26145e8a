/*
 * Wraps the paywall login call. authenticate builds a request from the stored base URL, key and
 * secret and runs it on an AsyncTask. The background step makes the blocking HTTP call, and the
 * result step on the main thread passes the outcome to the callback. Error responses go to
 * onError, authentication responses are reduced to a display-name string, and anything else passes
 * through unchanged.
 */
package si.garratia.paywall.townnews;

import android.os.AsyncTask;
import android.text.TextUtils;

public class Api {
    public final static String TAG = "TownNewsPaywall";

    public final static String ACTION_AUTHENTICATE = "authenticate";
    public final static String MODULE_USER = "user";

    private String baseUrl;
    private String key;
    private String secret;

    public Api(String baseUrl, String key, String secret) {
        this.baseUrl = baseUrl;
        // Adds a trailing slash so request classes can append path segments directly; an empty or
        // null base URL is left as it is.
        if (!TextUtils.isEmpty(baseUrl) && !baseUrl.endsWith("/")) {
            this.baseUrl = this.baseUrl + "/";
        }
        this.key = key;
        this.secret = secret;
    }

    public void authenticate(String username, String password, ResponseCallback callback) {
        AuthenticationRequest request = new AuthenticationRequest(key, secret, baseUrl, username, password);
        request(request, callback);
    }

    private void request(BaseRequest request, ResponseCallback callback) {
        RequestTask requestTask = new RequestTask();
        requestTask.setResponseCallback(callback);
        requestTask.execute(request);
    }

    private static class RequestTask extends AsyncTask<BaseRequest, Void, BaseResponse> {
        private ResponseCallback callback;

        public void setResponseCallback(ResponseCallback callback) {
            this.callback = callback;
        }

        @Override
        protected BaseResponse doInBackground(BaseRequest... request) {
            BaseRequest baseRequest = request[0];
            return baseRequest.makeRequest();
        }

        @Override
        protected void onPostExecute(BaseResponse responseIn) {
            // With no callback set, the result is dropped.
            if (callback != null) {
                if (responseIn instanceof Error) {
                    callback.onError((Error) responseIn);
                } else if (responseIn instanceof AuthenticationResponse) {
                    AuthenticationResponse response = (AuthenticationResponse) responseIn;
                    String screen_neme = response.getScreen_name();
                    String screenneme = response.getScreenname();
                    
                    String screenName;
                    // Falls back from screen_name to screenname to the account id, so
                    // Paywall.login receives a String for this response.
                    if (!TextUtils.isEmpty(screen_neme)) {
                        screenName = screen_neme;
                    } else if (!TextUtils.isEmpty(screenneme)) {
                        screenName = screenneme;
                    } else {
                        screenName = response.getId();
                    }
                    
                    callback.onSuccess(screenName);
                } else {
                    callback.onSuccess(responseIn);
                }
            }
        }
    }
}
