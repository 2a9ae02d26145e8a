package com.garrotor.capi;

import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Xml;

import java.io.IOException;
import java.io.StringWriter;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.entity.StringEntity;
import org.xmlpull.v1.XmlSerializer;

/**
 * Starts a new page view session and uploads the page views of the earlier sessions (a pageViewHistory
 * document posted to {base}/pageviews); the uploaded sessions are removed, the others are kept for the next try.
 */
class StartPageSessionTask extends AbstractVerveTask<Void> {

    private final String network;
    private final RegistrationInfo registration;

    StartPageSessionTask(NetworkInfo info, RegistrationInfo registration) {
        this.network = PageViewSession.getNetworkName(info);
        this.registration = registration;
    }

    @Override
    public Void call() throws Exception {
        ContentModel model = getContentModel();
        List<PageViewSession> sessions = model.getPageViewSessions();
        model.createPageViewSession(network);

        XmlSerializer xml = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        xml.setOutput(writer);
        xml.startDocument("UTF-8", true);
        xml.setPrefix("", VerveUtils.PAGE_VIEW_HISTORY_NS);
        xml.startTag(VerveUtils.PAGE_VIEW_HISTORY_NS, "pageViewHistory");
        int views = 0;
        for (PageViewSession session : sessions) {
            List<PageView> pageViews = model.getPageViews(session.getId());
            if (!pageViews.isEmpty()) {
                session.toXml(xml, pageViews);
                views += pageViews.size();
            }
        }
        xml.endTag(VerveUtils.PAGE_VIEW_HISTORY_NS, "pageViewHistory");
        xml.endDocument();

        if (views > 0) {
            Logger.logDebug("Uploading " + views + " page views");
            VerveHttpPost post = new VerveHttpPost(Uri.parse(registration.getBaseUrl()).buildUpon()
                    .appendPath("pageviews").build().toString());
            post.setEntity(new StringEntity(writer.toString(), "UTF-8"));
            post.setHeader("Content-Type", "application/xml");
            HttpResponse response = null;
            try {
                response = getRequestDisptacher().doPost(post);
                if (response.getStatusLine().getStatusCode() != 200) {
                    throw new IOException("Page view upload failed with " + response.getStatusLine());
                }
            } finally {
                VerveUtils.finished(response);
            }
        }
        for (PageViewSession session : sessions) {
            model.removePageViewSession(session.getId());
        }
        return null;
    }

    @Override
    public void finishedSuccessfully(Void result) {
        Logger.logDebug("Page view session started");
    }

    @Override
    public void failed(Exception e) {
        Logger.logWarning("Failed to start a page view session", e);
    }
}
