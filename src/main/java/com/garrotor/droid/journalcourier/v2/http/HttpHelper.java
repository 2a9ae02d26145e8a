/*
 * Blocking HTTP client over HttpURLConnection for GET and POST requests; each returns the response
 * body as one string. For each request it opens a connection and applies the HttpParams timeouts
 * and redirect setting. It also installs a new CookieManager, backed by a persistent cookie store,
 * as the process-wide CookieHandler. Headers are then set, a form body is written for POST, and
 * the connection is opened before the response is read. Only 2xx codes are accepted. The do
 * methods catch I/O, URI and null-pointer errors, log them and return null, so callers must check
 * for null. cookieManager is replaced on each request and is null before the first one.
 */
package com.garrotor.droid.journalcourier.v2.http;

import com.garrotor.droid.journalcourier.common.Logger;
import com.garrotor.droid.journalcourier.v2.VerveApplication;

import eu.alritra.lcni.PersistantCookieStore;

import org.apache.http.message.BasicNameValuePair;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

public class HttpHelper {

	public static final int BUFFER_SIZE = 32768;

	public static final int CONNECT_TIMEOUT = 10000;

	public static final String TAG = HttpHelper.class.toString();
	private static final String PARAMETER_SEPARATOR = "&";
	private static final String NAME_VALUE_SEPARATOR = "=";

	/**
	 * Defaults are 10-second connect and read timeouts, redirects followed and all cookies
	 * accepted.
	 */
	public static class HttpParams {
		public int connectionTimeout = CONNECT_TIMEOUT;
		public int readTimeout = CONNECT_TIMEOUT;
		public boolean followRedirects = true;
		public CookiePolicy cookiePolicy = CookiePolicy.ACCEPT_ALL;
	}

	public enum HTTP_METHOD {
		PUT("PUT"), POST("POST"), GET("GET");

		private String value = "";

		private HTTP_METHOD(String str) {
			this.value = str;
		}

		/**
		 * Returns the verb that prepeareConnection passes to setRequestMethod.
		 */
		public String toString() {
			return value;
		}
	}

	private HttpParams params = new HttpParams();
	private CookieManager cookieManager;

	public HttpHelper() {
		super();
	}

	public HttpHelper(HttpParams params) {
		this.params = params;
	}

	private void initHttpParams(HttpURLConnection connection) {
		// A new manager is built for every connection. setDefault makes it the handler for all
		// HttpURLConnection use in the process, not only for this helper.
		cookieManager =
				new CookieManager(new PersistantCookieStore(VerveApplication.getInstance().getApplicationContext()), params.cookiePolicy);
		CookieHandler.setDefault(cookieManager);
		connection.setReadTimeout(params.readTimeout);
		connection.setConnectTimeout(params.connectionTimeout);
		connection.setInstanceFollowRedirects(params.followRedirects);
	}

	public String httpPost(String url, List<BasicNameValuePair> values) throws IOException {
		return httpPost(url, values, null);
	}

	public String httpPost(String url, List<BasicNameValuePair> values, List<BasicNameValuePair> headers) throws IOException {
		return doHttpPost(url, values, headers);

	}

	/**
	 * Queries the cookie manager for the connection's URI, then connects. If getOutputStream has
	 * already opened the connection, as it does for a POST with a body, connect does nothing.
	 */
	private void handleCookies(HttpURLConnection httpURLConnection) throws IOException, URISyntaxException {
		getCookieManager().get(httpURLConnection.getURL()
		                                        .toURI(), httpURLConnection.getHeaderFields());
		httpURLConnection.connect();
	}

	/**
	 * For example, [(a,"1"),(b,null)] gives "a=1&b=". The separator goes only before the second
	 * and later pairs, so an empty list gives "".
	 */
	public static String formatParams(List<? extends BasicNameValuePair> parameters, String charsetName) {
		final StringBuilder result = new StringBuilder();
		for (BasicNameValuePair parameter : parameters) {
			final String encodedName = encode(parameter.getName(), charsetName);
			final String value = parameter.getValue();
			final String encodedValue = value != null ? encode(value, charsetName) : "";
			if (result.length() > 0) {
				result.append(PARAMETER_SEPARATOR);
			}
			result.append(encodedName);
			result.append(NAME_VALUE_SEPARATOR);
			result.append(encodedValue);
		}
		return result.toString();
	}

	private static String encode(final String content, final String eCharset) {
		try {
			// A null charset falls back to UTF-8; an unsupported charset is rethrown as
			// IllegalArgumentException.
			return URLEncoder.encode(content, eCharset != null ? eCharset : "UTF-8");
		} catch (UnsupportedEncodingException problem) {
			throw new IllegalArgumentException(problem);
		}
	}

	private void prepeareConnection(HttpURLConnection httpURLConnection, HTTP_METHOD protocol) throws ProtocolException {
		// A null connection is turned into a NullPointerException, which the do methods catch.
		// Only POST enables output, which addBody needs in order to write.
		if (httpURLConnection != null) {
			initHttpParams(httpURLConnection);
			switch (protocol) {
				case GET:
					httpURLConnection.setRequestMethod(protocol.toString());
					break;
				case POST:
					httpURLConnection.setRequestMethod(protocol.toString());
					httpURLConnection.setDoOutput(true);
					break;
				case PUT:
					httpURLConnection.setRequestMethod(protocol.toString());
					break;

				default:
					throw new ProtocolException("Invalid protocol for httpUrlConnection: " + protocol.toString());
			}
		} else {
			throw new NullPointerException("httpURLConnection was null");
		}
	}

	private void addHeaders(HttpURLConnection httpURLConnection, List<BasicNameValuePair> headers) {
		if (headers != null && !headers.isEmpty()) {
			for (BasicNameValuePair nvp : headers) {
				httpURLConnection.setRequestProperty(nvp.getName(), nvp.getValue());
			}
		}
	}

	private void addBody(HttpURLConnection httpURLConnection, List<BasicNameValuePair> body) throws IOException {
		// A null or empty body writes nothing. Closing the stream ends the body before the
		// response is requested.
		if (body != null && !body.isEmpty()) {
			String parameters = getPostDataString(body);
			DataOutputStream wr = new DataOutputStream(httpURLConnection.getOutputStream());
			wr.writeBytes(parameters);
			wr.flush();
			wr.close();
			Logger.logDebug("Post parameters: " + parameters);
		}
	}

	public CookieStore getCookieStore() {
		return cookieManager.getCookieStore();
	}

	private CookieManager getCookieManager() {
		return cookieManager;
	}

	public String httpGet(String url) throws IOException {
		return doHttpGet(url, null, null);
	}

	public String httpGet(String url, List<BasicNameValuePair> params) throws IOException {
		return doHttpGet(url, params, null);
	}

	public String httpGet(String uri, List<BasicNameValuePair> values, List<BasicNameValuePair> headers) throws IOException {
		return doHttpGet(uri, values, headers);
	}

	private String doHttpGet(String uri, List<BasicNameValuePair> values, List<BasicNameValuePair> headers) {
		String finalURI;
		if (values == null) {
			finalURI = uri;
		} else {
			// The values become the query string; an empty list leaves the URI ending in "?".
			finalURI = uri + "?" + formatParams(values, "utf-8");
		}
		Logger.logDebug("Opening HTTP GET to " + finalURI);
		HttpURLConnection urlConnection = null;
		try {
			URL url = new URL(finalURI);
			urlConnection = (HttpURLConnection) url.openConnection();
			prepeareConnection(urlConnection, HTTP_METHOD.GET);
			addHeaders(urlConnection, headers);
			handleCookies(urlConnection);
			InputStream data = urlConnection.getInputStream();
			// The original uri is passed, so an error message leaves out the query string.
			return handleRespose(urlConnection.getResponseCode(), data, uri);

		} catch (NullPointerException | IOException | URISyntaxException e) {
			Logger.logDebug("doHttpGet: " + e.getMessage());
		} finally {
			if (urlConnection != null) {
				// Runs on success too; by then the body has already been read fully into a string.
				urlConnection.disconnect();
			}
		}
		return null;
	}

	private String doHttpPost(String uri, List<BasicNameValuePair> values, List<BasicNameValuePair> headers) {
		Logger.logDebug("Opening HTTP POST to " + uri);
		HttpURLConnection urlConnection = null;
		try {
			URL url = new URL(uri);
			urlConnection = (HttpURLConnection) url.openConnection();
			prepeareConnection(urlConnection, HTTP_METHOD.POST);
			addHeaders(urlConnection, headers);
			addBody(urlConnection, values);
			handleCookies(urlConnection);
			Logger.logDebug("Sending 'POST' request to URL : " + url);
			// Read once for logging and again for handleRespose; the connection keeps the first
			// result and does not resend the request.
			int responseCode = urlConnection.getResponseCode();
			Logger.logDebug("Response Code : " + responseCode);
			InputStream data = urlConnection.getInputStream();
			return handleRespose(urlConnection.getResponseCode(), data, uri);

		} catch (NullPointerException | URISyntaxException | IOException e) {
			Logger.logDebug("doHttpPost: " + e.getMessage());
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		return null;
	}

	private String handleRespose(int responseCode, InputStream data, String uri) throws IOException {
		String responseAsString = null;
		// Response OK
		if (responseCode >= 200 && responseCode <= 299) {
			BufferedReader in =
					new BufferedReader(new InputStreamReader(data), HttpHelper.BUFFER_SIZE);
			StringBuilder sb = new StringBuilder();
			String inputLine;
			// readLine drops line terminators, so the lines of a multi-line body are joined with
			// nothing between them.
			while ((inputLine = in.readLine()) != null) {
				sb.append(inputLine);
			}
			in.close();
			responseAsString = sb.toString();
		} else {
			throw new IOException("Status code " + responseCode + " from " + uri);
		}
		return responseAsString;
	}

	/**
	 * Same format as formatParams with the charset fixed to UTF-8; a null value becomes an empty
	 * string.
	 */
	private String getPostDataString(List<BasicNameValuePair> values) throws UnsupportedEncodingException {
		StringBuilder result = new StringBuilder();
		boolean first = true;
		for (BasicNameValuePair pair :
				values)
		{
			if (first) {
				first = false;
			} else
				result.append("&");
			result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
			result.append("=");
			result.append(URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue(), "UTF-8"));
		}

		return result.toString();
	}

}
