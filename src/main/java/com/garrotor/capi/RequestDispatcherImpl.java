/*
 * Sends GET and POST requests through one HttpClient after signing each URL with the API id, the
 * auth token and a fresh nonce. Both request paths check for HTTP 403. Only the first 403 seen by
 * an instance makes it tell the change listener status 1; later 403s just return the response. The
 * caller gets the response in every case. The nonce counter is seeded from the clock and shared by
 * all calls, so each signature from an instance carries a distinct, higher nonce.
 */
package com.garrotor.capi;

import android.net.Uri;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;

class RequestDispatcherImpl implements RequestDisptacher {

	private final HttpClient httpClient;
	private final String authToken;
	private final String apiId;
  /**
   * Seeded with the current millis in the constructor and incremented atomically for each
   * signature, so concurrent requests on one instance never reuse a nonce.
   */
  private AtomicLong nonce = new AtomicLong();
	private final CapiChangeListener capiChangeListener;
  /**
   * Set to true on the first 403 and never reset, so notifyCapiStatus(1) fires at most once per
   * instance.
   */
  private AtomicBoolean hasTriedReregister = new AtomicBoolean(false);


	public RequestDispatcherImpl(String apiId, String authToken,
                               HttpClient httpClient, CapiChangeListener capiChangeListener) {
		this.apiId = apiId;
		this.authToken = authToken;
		this.httpClient = httpClient;
		this.capiChangeListener = capiChangeListener;
    nonce.set(System.currentTimeMillis());
	}

	@Override
	public HttpResponse doPost(HttpPost postRequest)
			throws IOException {
    URI uri = postRequest.getURI();
    // The caller's POST object is changed in place: its URI is replaced by the signed one before
    // it is executed.
    String signedUri = signRequest(uri.toString(), true);
    postRequest.setURI(URI.create(signedUri));
		Logger.logDebug("POSTING " + postRequest.getURI().toString());
		HttpResponse response = httpClient.execute(postRequest);
		if (response.getStatusLine().getStatusCode() == 403) {
			if (hasTriedReregister.compareAndSet(false, true)) {
				capiChangeListener.notifyCapiStatus(1);
			}
		}
		return response;
	}

	@Override
	public HttpResponse doGet(String url) throws IOException {
		return doGet(url, -1);
	}

  @Override
  public HttpResponse doGet(String url, int timeout)
			throws IOException {

		long time = System.currentTimeMillis();

		HttpGet getRequest;
		// A positive timeout is carried by a VerveHttpGet; zero or a negative value, including the
		// -1 from the one-argument doGet, uses a plain HttpGet.
		if (timeout > 0) {
			VerveHttpGet verveHttpGet = new VerveHttpGet(signRequest(url, false));
			verveHttpGet.setTimeout(timeout);
			getRequest = verveHttpGet;
		} else {
			getRequest = new HttpGet(signRequest(url, false));
		}
		getRequest.setHeader("Accept-Encoding", "gzip");
		Logger.logDebug("GETing " + getRequest.getURI().toString());
		HttpResponse response = httpClient.execute(getRequest);
		if (response.getStatusLine().getStatusCode() == 403) {
			if (hasTriedReregister.compareAndSet(false, true)) {
				capiChangeListener.notifyCapiStatus(1);
			}
		}
		return response;
	}

  /**
   * The signed text joins apiId, the method, the URL without its query string, the auth token and
   * the nonce with colons. For example, id "A", a GET of P?x=1, token "T" and nonce 7 sign
   * "A:GET:P:T:7". The SHA1 digest of its UTF-8 bytes is hex-encoded. It is then appended with the
   * id and nonce as the vid, vnonce and vdigest parameters, after any query parameters already in
   * the URL.
   */
  public String signRequest(String url, boolean post) {
    long nonce = this.nonce.incrementAndGet();
    int i = url.indexOf('?');
    String urlForLogging;
    // A '?' at index 0 is not treated as the start of a query, so the whole string is signed in
    // that case.
    if (i > 0) {
      urlForLogging = url.substring(0, i);
    } else {
      urlForLogging = url;
    }
    Logger.logDebug("Signing " + urlForLogging);

		StringBuilder builder = new StringBuilder();
    builder.append(apiId);
    builder.append(post ? ":POST:" : ":GET:");
    builder.append(urlForLogging);
    builder.append(":").append(authToken).append(":");
    builder.append(nonce);

		byte[] digest;
		try {
			MessageDigest md = MessageDigest.getInstance("SHA1");
			digest = md.digest(builder.toString().getBytes("UTF8"));
    } catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("SHA1 support is required");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException("UTF8 support is required");
		}
    Uri.Builder uriBuilder = Uri.parse(url.toString()).buildUpon();
    uriBuilder.appendQueryParameter("vid", apiId);
    uriBuilder.appendQueryParameter("vnonce", String.valueOf(nonce));
		uriBuilder.appendQueryParameter("vdigest", VerveUtils.toHexString(digest));
    return uriBuilder.toString();
	}
}
