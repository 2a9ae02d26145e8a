/*
 * Holds a target URL with optional request headers and a JSON POST body, and turns them into an
 * HttpURLConnection on demand. Headers and body must be set before openConnection, which applies
 * them along with the PMTIMEOUT connect and read timeouts and, when a body is set, sends it as a
 * POST.
 */
package com.solrora.PayMeterLib;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;

public class URLRequest {
    private URL url_;
    private String postBody_;
    private HashMap<String, String> requestHeaders_;

    public URLRequest(String theURL) throws MalformedURLException {
        url_ = new URL(theURL);
        postBody_ = null;
        requestHeaders_ = null;
    }

    /**
     * The given charset only goes into the Content-Type header; the accept header always names
     * UTF-8.
     */
    public void setPostBody(HashMap<String, String> postParams, String charset) {
        setRequestProperty("Content-Type", String.format("application/json; charset=%s", charset));
        setRequestProperty("accept", String.format("application/json; charset=%s", "UTF-8"));
		postBody_ = jsonEncodeParams(postParams);
    }

    public void setRequestProperty(String key, String value) {
        // The map is created lazily, and setting the same key again replaces the earlier value.
        if (requestHeaders_ == null) requestHeaders_ = new HashMap<String, String>(4);
        requestHeaders_.put(key, value);
    }

	public HttpURLConnection openConnection() throws IOException {
        HttpURLConnection connection = (HttpURLConnection)url_.openConnection(); 
		connection.setConnectTimeout(PayMeter.PMTIMEOUT);
		connection.setReadTimeout(PayMeter.PMTIMEOUT);
        // Timeouts are in milliseconds, so each phase may take up to 10 seconds.
        connection.setUseCaches(true);
        
        // set any request headers
        if (requestHeaders_ != null) {
            Set<String> keys = requestHeaders_.keySet();
            Iterator<String> i = keys.iterator();
            while (i.hasNext()) {
                String key = i.next();
                String value = requestHeaders_.get(key);
                connection.setRequestProperty(key, value);
            }
        }
		
        // write the HTTP post parameters, if any
		if (postBody_ != null) {
	        connection.setDoOutput(true);
	        connection.setRequestMethod("POST");
            OutputStream output = connection.getOutputStream();
			// The body is always encoded as UTF-8; PayMeter passes UTF-8 to setPostBody, so the
			// declared charset agrees.
			OutputStreamWriter writer = new OutputStreamWriter(output, "UTF-8");
			try {
    			writer.append(postBody_);
				writer.flush();
			} finally {
				writer.close();
			}  
        }

        return connection;
	}

	/**
	 * Each map entry becomes a string member, in no fixed key order: {sessionId=abc, contentId=42}
	 * gives {"sessionId":"abc","contentId":"42"}.
	 */
	private String jsonEncodeParams(HashMap<String, String> params) {
        JSONObject jsonObj= new JSONObject(params);
		return jsonObj.toString();
	}

}
