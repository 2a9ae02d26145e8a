package eu.alritra.wehco.paywall;

import android.content.Context;
import android.widget.ProgressBar;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

public class TimesFreePressPublisher implements Publisher {

	/**
	 * The two %s are filled in order with the encoded email and then the password.
	 */
	private static final String DEFAULT_LOGIN_URL = "http://authorize.newsportal.example/api/accounts/verifyaccount?email=%s&password=%s";
	
	private static final String DEFAULT_REGISTER_URL = "http://www.newsportal.example/accounts/register";
	
	String login_url = "";
	String register_url;

	public TimesFreePressPublisher() {
		login_url = DEFAULT_LOGIN_URL;
		register_url = DEFAULT_REGISTER_URL;
	}

	/**
	 * Creates a publisher with the specified login and register URLs. 
	 * 
	 * <p>This can be used if your params are added to the URL with a different name,
	 * e.g. <code>&login=%s&password%s</code>.</p>
	 * 
	 * @param login_url the login URL, to which the email and password params are appended
	 * @param register_url the register URL
	 */
	public TimesFreePressPublisher(String login_url, String register_url) {
		if (login_url == null || login_url.length() == 0) {
			throw new IllegalArgumentException("invalid login_url: " + login_url);
		}
		// Uses '&' when the URL already has a query, else '?'. Any literal '%' in login_url must
		// be written "%%", since the result goes through String.format.
		this.login_url = login_url + (login_url.contains("?") ? "&email=%s&password=%s" : "?email=%s&password=%s");
		this.register_url = register_url;
	}

	@Override
	public void login(Context context, String username, String password, final Runnable success, final Runnable error, ProgressBar progress) {
		AQuery query = new AQuery(context);
		if (progress != null) {
			query.progress(progress);
		}
		// Encoding keeps '&', '=' or spaces in credentials from breaking the query. A null value
		// is formatted as the text "null".
		String url = String.format(login_url, encode(username), encode(password));
		AjaxCallback<JSONObject> callback = new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject object, AjaxStatus status) {
				// Only a JSON body whose "Valid" field is boolean true counts as success; a
				// missing or non-boolean field means failure.
				if (object == null || !object.optBoolean("Valid")) { // object will be null if status code is not 2xx
					error.run();
				} else {
					success.run();
				}
			}
		};
		query.ajax(url, JSONObject.class, callback);
	}

	// URL-encodes a query parameter value, leaving null as it is
	private static String encode(String value) {
		if (value == null) {
			return null;
		}
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Java always supports UTF-8, so this fallback returns the unencoded value only in
			// theory.
			return value;
		}
	}

	@Override
	public String getRegisterUrl(Context context) {
		return register_url;
	}

}
