/*
 * Looks up one external ID within a display block and hands the result to the listener given at
 * construction. call() either searches the local content model or builds a lookup URL, fetches the
 * server's XML, and parses its channel into items. finishedSuccessfully and failed pass the
 * outcome or error on to that listener.
 */
package com.garrotor.capi;

import android.net.Uri;
import android.util.Xml;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.xmlpull.v1.XmlPullParser;

public class ContentLookupTask extends AbstractVerveTask<ContentLookupResponse> {
    private final ContentLookupListener listener;
    private final String baseUrl;
    private final ContentLookupRequest request;
    public ContentLookupTask(ContentLookupListener listener,  String baseUrl, ContentLookupRequest request) {
        this.listener = listener;
        this.baseUrl = baseUrl;
        this.request = request;
    }

    @Override
    public void finishedSuccessfully(ContentLookupResponse result) {
        listener.onContentLookupFinished(result);
    }

    @Override
    public void failed(Exception cause) {
        listener.onContentLookupFailed(VerveError.createFromException(cause));
    }

    @Override
    public ContentLookupResponse call() throws Exception {
        // Offline lookups skip the network, the API status report and the saved-item check.
        if(request.isSearchOffline()) {
            return new ContentLookupResponse(getContentModel().contentLookup(request.getDisplayBlock(), request.getExternalId()));
        }
        DisplayBlock block = request.getDisplayBlock();
        Uri.Builder urlBuilder = Uri.parse(baseUrl).buildUpon();
        urlBuilder.appendEncodedPath("contentlookup/");
        // For block id 12 this gives the path "contentlookup/db_12" under the base URL, with the
        // external ID as the "target" query value.
        urlBuilder.appendPath("db_"+block.getId());
        urlBuilder.appendQueryParameter("target", request.getExternalId());
        HttpResponse response = null;
        Channel channel = null;
        try {
            response = getRequestDisptacher().doGet(urlBuilder.toString());
            InputStream stream = Logger.debugDump("Content lookup response for " + block.getId() + ":", getStream(response));

            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(stream, null);
            VerveUtils.skipToTag(parser, "channel");

            channel = new Channel();
            channel.parse(parser);

            reportApiStatus(channel.getApiStatus());
        } finally {
            // The response is released even when parsing throws, and the exception then
            // propagates, so the channel is read only after a full parse.
            VerveUtils.finished(response);
        }
        
        // Items are marked as saved before they reach the listener.
        getContentModel().checkSavedContentItems(channel.getItems());
        return new ContentLookupResponse(channel.getItems());
    }
    
}
