package eu.alritra.stl;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.solrora.PayMeterLib.PMErr;
import com.solrora.PayMeterLib.PayMeter;
import com.solrora.PayMeterLib.PayMeterAgent;
import com.solrora.PayMeterLib.PayMeterDelegate;

import java.util.concurrent.atomic.AtomicBoolean;

import cz.msebera.android.httpclient.Header;
import eu.alritra.stl.access.CheckAccessResponse;
import eu.alritra.stl.login.BloxAuthenticationClient;

import org.json.JSONObject;

/**
 * The St. Louis paywall: readers sign in with their Blox account; each article's access is decided by the Solrora
 * PayMeter of the company's property, as that signed-in user. The user is kept between starts.
 */
public class Paywall {

	private static final String PREFS = "stl_paywall";
	private static final String USER_ID = "user_id";
	private static final String SCREEN_NAME = "screen_name";
	private static final String SESSION_ID = "session_id";

	private final Context context;
	private final SharedPreferences preferences;
	private final String accessUrl;
	private final String bloxDomain;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private PayMeter payMeter;

	public Paywall(Context context, String solroraUrl, String company, String property,
				   String bloxDomain, String bloxKey, String bloxSecret) {
		this.context = context.getApplicationContext();
		this.bloxDomain = bloxDomain;
		accessUrl = solroraUrl + (solroraUrl.contains("?") ? "&" : "?") + "company=" + company + "&property=" + property;
		BloxAuthenticationClient.setAuthorizationParams(bloxKey, bloxSecret);
		preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		payMeter = newPayMeter();
	}

	private PayMeter newPayMeter() {
		return new PayMeter(context, preferences.getString(SESSION_ID, null), preferences.getString(USER_ID, null), null);
	}

	/** The signed-in reader's name, or null. */
	public String getUserId() {
		return preferences.getString(SCREEN_NAME, null);
	}

	public void checkAccess(String contentId, final ResponseListener<CheckAccessResponse> listener) {
		payMeter.authorizeContent(contentId, accessUrl, new PayMeterDelegate() {
			@Override
			public void payMeterContentAuthorized(PayMeterAgent agent, JSONObject dict) {
				answer(true);
			}

			@Override
			public void payMeterWarning(PayMeterAgent agent, JSONObject dict) {
				answer(true);
			}

			@Override
			public void payMeterOffLineAccessAuthorized(String contentId) {
				answer(true);
			}

			@Override
			public void payMeterRequiresLogin(PayMeterAgent agent, JSONObject dict) {
				answer(false);
			}

			@Override
			public void payMeterFailed(PayMeterAgent agent, PMErr reason) {
				listener.onResponse(Paywall.this, null, new IllegalStateException(String.valueOf(reason)));
			}

			@Override
			public void payMeterLoginSuccess(PayMeterAgent agent, JSONObject dict) {
				answer(false);
			}

			@Override
			public void payMeterLoginFailed(PayMeterAgent agent, PMErr reason) {
				answer(false);
			}

			private void answer(boolean authorized) {
				preferences.edit().putString(SESSION_ID, payMeter.getSessionID()).apply();
				listener.onResponse(Paywall.this, new CheckAccessResponse(authorized), null);
			}
		});
	}

	/** Signs in with Blox; the listener gets the reader's name, or the error. */
	public void login(String email, String password, final ResponseListener<String> listener) {
		final AtomicBoolean answered = new AtomicBoolean();
		BloxAuthenticationClient.post(bloxDomain, email, password, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				String id = response == null ? "" : response.optString("id");
				if (TextUtils.isEmpty(id)) {
					fail(new IllegalStateException("login refused"));
					return;
				}
				if (answered.compareAndSet(false, true)) {
					String name = response.optString("screen_name", response.optString("screenname", id));
					preferences.edit().putString(USER_ID, id).putString(SCREEN_NAME, name).remove(SESSION_ID).apply();
					payMeter = newPayMeter();
					listener.onResponse(Paywall.this, name, null);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				fail(throwable);
			}

			private void fail(final Throwable error) {
				if (answered.compareAndSet(false, true)) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							listener.onResponse(Paywall.this, null, error);
						}
					});
				}
			}
		});
	}

	public void logout() {
		preferences.edit().clear().apply();
		payMeter = newPayMeter();
	}
}
