/*
 * Base for tasks that talk to the API over HTTP. Collaborators (API, context, HTTP client, app
 * info, preferences, content model, request dispatcher, handler and status listener) are set from
 * outside through setters and kept only as references. Subclasses read them and use two helpers:
 * reportApiStatus passes an int status to the listener, and getStream opens a response body.
 * setCapiChangeListener has to be called before any status is reported.
 */
package com.garrotor.capi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;

abstract class AbstractVerveTask <T> implements VerveTask<T> {

    protected Verve api;

    protected Context context;

    protected HttpClient httpClient;

    protected ApiInfo appInfo;

    private SharedPreferences preferences;

    private ContentModel contentModel;

    private CapiChangeListener statusListener;

    /**
     * Accessors for this field are package-private, so only code in this package can set or read
     * the dispatcher.
     */
    private RequestDisptacher requestDisptacher;

    private Handler handler;

    @Override
    public Verve getApi() {
        return api;
    }

    @Override
    public void setApi(final Verve api) {
        this.api = api;
    }

    @Override
    public void setHttpClient(HttpClient client) {
        httpClient = client;
    }

    @Override
    public void setContext(final Context context) {
        this.context = context;
    } 

    @Override
    public ApiInfo getAppInfo() {
        return appInfo;
    }

    @Override
    public void setAppInfo(ApiInfo appInfo) {
        this.appInfo = appInfo;
    } 

    @Override
    public SharedPreferences getPreferences() {
        return preferences;
    }

    @Override
    public void setPreferences(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    @Override
    public ContentModel getContentModel() {
        return contentModel;
    }

    @Override
    public void setContentModel(ContentModel contentModel) {
        this.contentModel = contentModel;
    }

    RequestDisptacher getRequestDisptacher() {
        return requestDisptacher;
    }

    void setRequestDisptacher(RequestDisptacher requestDisptacher) {
        this.requestDisptacher = requestDisptacher;
    }

    protected void reportApiStatus(int apiStatus) {
        // A status listener must already be set through setCapiChangeListener. The assertion flags
        // a missing one, and with a null listener the notify call below would fail. The status
        // goes to the listener unchanged.
        Logger.assertTrue(statusListener != null);
        Logger.logDebug("reporting API status:" + apiStatus);
        statusListener.notifyCapiStatus(apiStatus);
    } 

    @SuppressLint("DefaultLocale")
    protected InputStream getStream(HttpResponse response) throws IllegalStateException, IOException {
        // Only the first Content-Encoding header is inspected.
        Header h = response.getFirstHeader("Content-Encoding");

        Logger.logDebug("Got response with content " + h);

        InputStream in = response.getEntity().getContent();
        if (h != null) {
            // The match is a case-insensitive substring test, so "GZIP" or "x-gzip" both wrap the
            // body in a GZIPInputStream. With no header or any other encoding, the raw entity
            // stream is returned as is.
            if (h.getValue().toLowerCase().indexOf("gzip") >= 0) {
                in = new GZIPInputStream(in);
            }

        }
        return in;
    }

    @Override
    public void setCapiChangeListener(CapiChangeListener statusListener) {
        this.statusListener = statusListener;
    }

    protected Handler getHandler() {
        return handler;
    }

    protected void setHandler(Handler handler) {
        this.handler = handler;
    }
}
