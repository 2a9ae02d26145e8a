/*
 * Talks to a paywall server by posting form fields to the base URL's paywall.php and parsing the
 * reply into a Response. login, checkAccess and logout each build the fields for their action and
 * hand them to execute. execute adds the stored mobile id and the requestor id, posts on a
 * background thread and calls the callback on the main thread. A mobile id returned by the server
 * is saved in private shared preferences and sent with later requests, so it survives restarts.
 */
package eu.alritra.lcni;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import org.apache.http.message.BasicNameValuePair;
import com.garrotor.droid.journalcourier.v2.http.HttpHelper;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class Paywall {

    private static final String TAG = "lcni.Paywall";

    String mUrl;

    String mRequestorId;

    String mMobileId;

    SharedPreferences mSharedPreferences;

    private HttpHelper httpHelper;

    public Paywall(Context context, String url, String requestorId) {
        mUrl = url;
        mRequestorId = requestorId;
        setup(context);
    }

    /**
     * Reads the base URL and requestor id from string resources named paywall_url and
     * paywall_requestor_id in the app's package.
     */
    public Paywall(Context context) {
        mUrl = getResourceString(context,"paywall_url");
        mRequestorId = getResourceString(context, "paywall_requestor_id");
        setup(context);
    }

    private void setup(Context context) {
        mSharedPreferences = context.getSharedPreferences("paywall", Context.MODE_PRIVATE);
        // Null until the server first returns a mobile id.
        mMobileId = mSharedPreferences.getString("mobile_id", null);
        httpHelper = new HttpHelper();
    }

    public String getRegisterUrl() {
        return mUrl + "/regnow?mobile=1";
    }

    public String getUpgradeUrl() {
        return mUrl + "/regnow_upgrade?mobile=1";
    }

    private String getPaywallUrl() {
        return mUrl + "/paywall.php";
    }

    private String getResourceString(Context c, String s) {
        int resId = c.getResources().getIdentifier(s, "string", c.getPackageName());
        return c.getResources().getString(resId);
    }

    /**
     * Writes to preferences only when the id differs from the current one; apply saves
     * asynchronously.
     */
    private void setMobileId(String mobileId) {
        if (!mobileId.equals(mMobileId)) {
            mMobileId = mobileId;
            mSharedPreferences.edit().putString("mobile_id", mobileId).apply();
        }
    }

    public void login(String username, String password, Callback callback) {
        List<BasicNameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("username", username));
        nameValuePairs.add(new BasicNameValuePair("password", password));
        nameValuePairs.add(new BasicNameValuePair("action", "login"));
        execute(nameValuePairs, callback);
    }

    public void checkAccess(String articleId, Callback callback) {
        // Undoes URL encoding before the id is sent as a form field, so "a%2Fb" becomes "a/b" and
        // "+" becomes a space.
        articleId = URLDecoder.decode(articleId);
        List<BasicNameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("article_id", articleId));
        nameValuePairs.add(new BasicNameValuePair("action", "checkaccess"));
        execute(nameValuePairs, callback);
    }

    public void logout(Callback callback) {
        List<BasicNameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("action", "logout"));
        execute(nameValuePairs, callback);
    }

    private void execute(final List<BasicNameValuePair> nameValuePairs, final Callback callback) {
        new AsyncTask<Void, Void, Response>() {
            Exception error;

            @Override
            protected Response doInBackground(Void... params) {
                Response response = null;
                try {
                    // Read at send time, so a request issued before an earlier one returns still
                    // carries the old or null id.
                    nameValuePairs.add(new BasicNameValuePair("mobile_id", mMobileId));
                    nameValuePairs.add(new BasicNameValuePair("requestor_id", mRequestorId));
                    String result = null;
                    result = httpHelper.httpPost(getPaywallUrl(), nameValuePairs);
                    response = new Response(result);
                } catch (Exception e) {
                    error = e;
                    Log.e(TAG, "Error occurred", e);
                }
                return response;
            }

            @Override
            protected void onPostExecute(Response response) {
                // Runs on the main thread, and the id is stored before the callback, so any
                // request the callback starts sends it.
                storeMobileIdIfExists(response);

                callback.onExecute(Paywall.this, response, error);
            }

            private void storeMobileIdIfExists(Response response) {
                if (response != null) {
                    String mobile_id = response.getMobileId();
                    if (mobile_id != null) {
                        setMobileId(mobile_id);
                    }
                }
            }
        }.execute();
    }
}
