/*
 * Returns the display-block hierarchy root for the active locale. The copy in the content model is
 * reused while the per-locale timestamp in shared preferences is under eleven days old. Otherwise
 * the task fetches the hierarchy URL, parses the XML, stores the root and live-streaming item, and
 * stamps the time. The listener receives the root or a VerveError.
 */
package com.garrotor.capi;

import android.content.SharedPreferences;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;

class HierachyTask extends AbstractVerveTask<DisplayBlock> {

	/**
	 * 86400000 * 11 = 950400000 ms, which fits in an int, so the int multiplication does not
	 * overflow before widening.
	 */
	private static final long HIEARARCHY_TIMEOUT = 86400000 * 11; //11 days
	
	private final String url;
	private final HierarchyListener listener;

	public HierachyTask(HierarchyListener listener, String url, String pageName) {
		this.listener = listener;
		// The request URL is built once: "hierarchy" is appended to the path, with pageName as an
		// encoded query parameter.
		Uri.Builder builder = Uri.parse(url).buildUpon();
		builder.appendEncodedPath("hierarchy");
		builder.appendQueryParameter("pageName", pageName);

		this.url = builder.toString();
	}

	@Override
	public void finishedSuccessfully(DisplayBlock result) {
		listener.onHierarchyRecieved(result);
	}

	@Override
	public void failed(Exception cause) {
		listener.onHierarchyFailed(VerveError.createFromException(cause));
	}

	static long getLastUpdate(SharedPreferences sh, Locale activeLocale) {
		// The key holds the locale key, so each locale keeps its own timestamp.
		String cacheKey = "hierachy_update_" + activeLocale.getKey();
		return sh.getLong(cacheKey, 0);
	}

	static void setLastUpdate(SharedPreferences sh, Locale activeLocale,
			long timestamp) {
		String cacheKey = "hierachy_update_" + activeLocale.getKey();
		SharedPreferences.Editor editor = sh.edit();
		// A timestamp of 0 or less removes the key, so getLastUpdate returns 0 and isCacheObsolete
		// becomes true, forcing a refetch.
		if (timestamp <= 0) {
			editor.remove(cacheKey);
		} else {
			editor.putLong(cacheKey, timestamp);
		}
		editor.commit();
	}

	static boolean isCacheObsolete(SharedPreferences sh, Locale activeLocale) {
		long now = System.currentTimeMillis();
		long lastUpdate = getLastUpdate(sh, activeLocale);
		return (now - lastUpdate) > HIEARARCHY_TIMEOUT;
	}
	
	@Override
	public DisplayBlock call() throws Exception {
		SharedPreferences sh = getPreferences();
		Locale activeLocale = getApi().getLocale();
		ContentModel contentModel = getContentModel();
		DisplayBlock root = null;
		// A fresh timestamp with no stored root still falls through to the network.
		if (!isCacheObsolete(sh, activeLocale)) {
			//not expired try cached
			root = contentModel.getContentHierachy(activeLocale);
		}

		if (root != null) {
			Logger.logDebug("Using cached hierarachy, top level displayBlock:" + root.getId());
		} else {
			HttpResponse response = null;
			try {
				response = getRequestDisptacher().doGet(url);
				Logger.logDebug("Fetching hiearchy from the server");
				InputStream stream = Logger.debugDump("Hieararchy response:", getStream(response));
				// A non-200 status throws with the status line before parsing, and the timestamp
				// is not updated, so the next call retries.
				checkResponseForErrors(response);
				Hierarchy hiearchy =new Hierarchy();
				hiearchy.parseFromXml(stream);

				root = hiearchy.getRoot();
				Logger.assertTrue(root != null);
				contentModel.updateContentHierachy(activeLocale, root, hiearchy.getLiveStreamingItem());
				// The timestamp is written only after the new hierarchy has been stored.
				setLastUpdate(sh, activeLocale, System.currentTimeMillis());
				
				reportApiStatus(hiearchy.getApiStatus());
			} finally {
				//release the response
				VerveUtils.finished(response);
			}
		}

		return root;
	}

	private void checkResponseForErrors(HttpResponse response)
			throws IOException {
		if (response.getStatusLine().getStatusCode() != 200) {
			throw new IOException(response.getStatusLine().toString());
		}
	}

}
