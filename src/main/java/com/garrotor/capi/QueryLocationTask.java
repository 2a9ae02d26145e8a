/*
 * Asks the server for the postal code, city and state that match either a coordinate pair or a
 * postal code, then reports to a QueryLocationListener. call runs doRequest with the shared HTTP
 * client. doRequest builds the URL, sends a GET through the request dispatcher and pulls the
 * answer out of the XML reply. finishedSuccessfully and failed then turn the outcome into a
 * listener callback.
 */
package com.garrotor.capi;

import android.net.Uri;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class QueryLocationTask extends AbstractVerveTask<QueryLocationResponse> {

	private final String baseUrl;
	private final QueryLocationListener listener;
  private final double latitude;
  private final double longitude;
  private final String postal;

	/**
	 * Coordinate lookup: postal stays null, so doRequest takes the queryloc path.
	 */
	public QueryLocationTask(QueryLocationListener verveQueryLocationListener, String baseUrl,
			double latitude, double longitude) {
		this.listener = verveQueryLocationListener;
		this.baseUrl = baseUrl;
		this.latitude = latitude;
		this.longitude = longitude;
		this.postal = null;
	}

  /**
   * Postal-code lookup: the coordinates are zeroed and unused. A null postal would fall back to
   * queryloc with lat 0.0 and long 0.0.
   */
  public QueryLocationTask(QueryLocationListener verveQueryLocationListener, String baseUrl,
                           String postal) {
    this.listener = verveQueryLocationListener;
    this.baseUrl = baseUrl;
    this.latitude = 0.0;
    this.longitude = 0.0;
    this.postal = postal;
  }

	@Override
	public QueryLocationResponse call() throws Exception {
		return doRequest(httpClient, getAppInfo());
	}

	QueryLocationResponse doRequest(HttpClient client, ApiInfo apiInfo) throws IOException, XmlPullParserException {
		Logger.logDebug("Requesting location from server");
		Uri.Builder builder = Uri.parse(baseUrl).buildUpon();
    // The path depends only on postal. Postal "12345" appends querypostal?postal_code=12345, while
    // coordinates 1.5 and -2.25 append queryloc?lat=1.5&long=-2.25.
    if (postal != null) {
      builder.appendPath("querypostal");
      builder.appendQueryParameter("postal_code", postal);
    } else {
      builder.appendPath("queryloc");
      builder.appendQueryParameter("lat", String.valueOf(latitude));
      builder.appendQueryParameter("long", String.valueOf(longitude));
    }
		HttpResponse response = null;
		QueryLocationResponse locationResponse = null;
		try {
			response = getRequestDisptacher().doGet(builder.toString());
			InputStream stream = Logger.debugDump("Query Location response:", getStream(response));
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(stream, null);
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					if (parser.getName().equals("postal_code")) {
						// The reply is read to its end, but only the first postal_code element
						// fills the response; later ones are skipped. Attributes absent from that
						// element are stored as null.
						if (locationResponse == null) {
							locationResponse = new QueryLocationResponse();
							locationResponse.setPostal(parser.getAttributeValue("", "postal_code"));
							locationResponse.setCity(parser.getAttributeValue("", "city"));
							locationResponse.setState(parser.getAttributeValue("", "state"));
							locationResponse.setStateAbbreviation(parser.getAttributeValue("", "state_abbr"));
              locationResponse.setLocaleKey(parser.getAttributeValue("", "locale_key"));
						}
					}
					break;
				}
				eventType = parser.next();
			}
		} finally {
			// Passes the response to VerveUtils.finished on every exit, including parse errors;
			// the response is null if the GET itself threw.
			VerveUtils.finished(response);
		}
		return locationResponse;
	}

	@Override
	public void finishedSuccessfully(QueryLocationResponse object) {
		// A null result means no postal_code element came back, and it is reported as a failure,
		// not a success.
		if(object != null) {
			listener.onLocationRecieved(object);
		} else {
			listener.onLocationFailed(VerveError.createFromException(new Exception("No postal code existed for given location.")));
		}
	}

	@Override
	public void failed(Exception e) {
		listener.onLocationFailed(VerveError.createFromException(e));
	}
}
