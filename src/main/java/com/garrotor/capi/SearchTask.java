/*
 * Runs a search either against local content or against the server, and reports the result to a
 * SearchListener. In offline mode, the content model searches the display block directly.
 * Otherwise, a GET naming the block and query returns a channel XML feed. That feed is parsed into
 * items, its API status is reported, and its items are checked against saved content before being
 * wrapped in a response.
 */
package com.garrotor.capi;

import android.net.Uri;
import android.util.Xml;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.xmlpull.v1.XmlPullParser;

class SearchTask extends AbstractVerveTask<SearchResponse> {

  private final SearchListener listener;
  private final String baseUrl;
  private final SearchRequest request;

  public SearchTask(SearchListener listener, String baseUrl, SearchRequest request) {
    this.listener = listener;
    this.baseUrl = baseUrl;
    this.request = request;
  }

  @Override
  public void finishedSuccessfully(SearchResponse searchResponse) {
    listener.onSearchFinished(searchResponse);
  }

  @Override
  public void failed(Exception e) {
    listener.onSearchFailed(VerveError.createFromException(e));
  }

  @Override
  public SearchResponse call() throws Exception {
    SearchResponse response;
    if (request.isSearchOffline()) {
      // Offline results are wrapped with cached left false, the same as online ones.
      response = new SearchResponse(getContentModel().search(request.getDisplayBlock(), request.getQuery()));
    } else {
      DisplayBlock displayBlock = request.getDisplayBlock();
      Uri.Builder builder = Uri.parse(baseUrl).buildUpon();
      // Block 42 with query "rain" gives a search path with segment db_42 and searchTerms=rain;
      // appendPath and appendQueryParameter encode their values.
      builder.appendEncodedPath("search/");
      builder.appendPath("db_" + displayBlock.getId());
      builder.appendQueryParameter("searchTerms", request.getQuery());
      Channel result;
      HttpResponse httpResponse = null;
      try {
        httpResponse = getRequestDisptacher().doGet(builder.toString());
        InputStream stream = Logger.debugDump("Search response for " + displayBlock.getId() + ":", getStream(httpResponse));
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(stream, null);
        // Skips ahead to the channel element before Channel.parse, so anything earlier in the
        // reply is ignored.
        VerveUtils.skipToTag(parser, "channel");
        result = new Channel();
        result.parse(parser);

        reportApiStatus(result.getApiStatus());
      } finally {
        // Passes httpResponse to VerveUtils.finished before the saved-state check, including when
        // the fetch or the parse throws.
        VerveUtils.finished(httpResponse);
      }
      getContentModel().checkSavedContentItems(result.getItems());
      response = new SearchResponse(result.getItems());
    }
    return response;
  }
}
