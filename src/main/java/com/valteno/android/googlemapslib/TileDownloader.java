/*
 * Downloads a URL over HTTP into a byte array. The constructor fills the header map from the
 * manager's version info and authorization, and the setters change the timeout and cache use.
 * download() opens the connection, applies those headers and timeouts, reads the whole body, then
 * stores the status code for getResponseCode(). An IOException before the body is read leaves the
 * result null.
 */
package com.valteno.android.googlemapslib;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

final class TileDownloader {
	private String url = null;
	private String method = "GET";
	private boolean useCaches = false;
	private String body = null;

	private int responseCode = 0;
	/**
	 * Milliseconds, used for both the connect and the read timeout; zero or less keeps the
	 * connection's defaults.
	 */
	private int timeout = 30000;

	private HashMap<String, String> headers;

	public TileDownloader(String url){
		String userAgent = WDTSwarmManager.getInstance().getVersionInfo();
		String auth = WDTSwarmManager.getInstance().getAuthorization();

		this.url = url;
		this.headers = new HashMap<String, String>();
		
		if (userAgent != null){
			headers.put("User-Agent", userAgent);
		}
		
		if (auth != null){
			// The credential is sent exactly as the manager returns it, after the "Basic " prefix;
			// no encoding happens here.
			headers.put("Authorization", "Basic " + auth);
		}
	}

	public final int getResponseCode(){
		return responseCode;
	}

	public final void setTimeout(int timeout){
		this.timeout = timeout; 
	}

	public final void setUseCaches(boolean use){
		useCaches = use;
	}

	public final byte[] download(){
		HttpURLConnection connection = null;
		byte[] buffer = null;

		try {
			URL obj = new URL(this.url);
			connection = (HttpURLConnection) obj.openConnection();
			connection.setRequestMethod(this.method);
			connection.setUseCaches(this.useCaches);

			for (Iterator<Map.Entry<String,String>> it = headers.entrySet().iterator(); it.hasNext();){
			    Map.Entry<String,String> pairs = it.next();
			    String key = pairs.getKey();
			    String value = pairs.getValue();
			    connection.setRequestProperty(key, value);
			}
			

			if (this.timeout > 0){
				connection.setConnectTimeout(this.timeout);
				connection.setReadTimeout(this.timeout);
			}

			connection.connect();

			if (this.method == "GET") {
				BufferedInputStream instream = new BufferedInputStream(connection.getInputStream(), 16384);
				ByteArrayOutputStream outstream = new ByteArrayOutputStream(16384);
				byte[] temp = new byte[16384];
				int read = -1;
				// Reads 16 KB at a time until end of stream, so the output array grows to the full
				// body size.
				while((read = instream.read(temp, 0, temp.length)) != -1){
					outstream.write(temp, 0, read);
				}
				outstream.flush();
				buffer = outstream.toByteArray();
				instream.close();
				outstream.close();
			}
			else{
				buffer = null;
			}

			connection.getLastModified();

			// Read only after the body, so an error status (400 or above) makes getInputStream
			// throw first, leaving responseCode at 0 and the result null.
			this.responseCode = connection.getResponseCode();
			connection.getResponseMessage();

		} 
		catch (IOException e) {
			e.getMessage();
		}

		return buffer;
	}
}
