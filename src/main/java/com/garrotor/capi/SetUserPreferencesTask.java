package com.garrotor.capi;

import android.net.Uri;
import android.util.Xml;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.entity.StringEntity;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

/**
 * Sends changed user preferences to the content API ({@code <preferences>} of {@code <preference name value/>},
 * posted to {base}/preferences) and keeps the preferences the server answers with.
 */
class SetUserPreferencesTask extends AbstractVerveTask<UserPreferences> {

    private final RegistrationInfo registration;
    private final UserPreferences preferences;

    SetUserPreferencesTask(RegistrationInfo registration, UserPreferences preferences) {
        this.registration = registration;
        this.preferences = preferences;
    }

    @Override
    public UserPreferences call() throws Exception {
        XmlSerializer xml = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        xml.setOutput(writer);
        xml.startDocument("UTF-8", true);
        xml.startTag(null, "preferences");
        for (Map.Entry<String, String> entry : preferences.entries().entrySet()) {
            xml.startTag(null, "preference");
            xml.attribute(null, "name", entry.getKey());
            xml.attribute(null, "value", entry.getValue() == null ? "" : entry.getValue());
            xml.endTag(null, "preference");
        }
        xml.endTag(null, "preferences");
        xml.endDocument();

        VerveHttpPost post = new VerveHttpPost(Uri.parse(registration.getBaseUrl()).buildUpon()
                .appendPath("preferences").build().toString());
        post.setEntity(new StringEntity(writer.toString(), "UTF-8"));
        post.setHeader("Content-Type", "application/xml");
        HttpResponse response = null;
        UserPreferences result = new UserPreferences();
        try {
            response = getRequestDisptacher().doPost(post);
            if (response.getStatusLine().getStatusCode() != 200) {
                throw new IOException("Preferences update failed with " + response.getStatusLine());
            }
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(Logger.debugDump("Preferences response:", getStream(response)), null);
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && parser.getName().equals("preference")) {
                    result.setValue(parser.getAttributeValue(null, "name"), parser.getAttributeValue(null, "value"));
                }
            }
        } finally {
            VerveUtils.finished(response);
        }
        getContentModel().setPreferences(result);
        return result;
    }

    @Override
    public void finishedSuccessfully(UserPreferences result) {
        Logger.logDebug("User preferences updated: " + result.entries().size());
    }

    @Override
    public void failed(Exception e) {
        Logger.logWarning("Failed to update the user preferences", e);
    }
}
