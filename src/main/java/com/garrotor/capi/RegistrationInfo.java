package com.garrotor.capi;

import android.content.SharedPreferences;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * What a registration hands back: the API id and token that sign the requests, the content API's base URL and
 * hierarchy page, the ad server's base URL and the user preferences.
 */
class RegistrationInfo {

    private static final String API_ID = "apiId";
    private static final String AUTH_TOKEN = "authToken";
    private static final String BASE_URL = "baseUrl";
    private static final String HIERARCHY_PAGE = "hierarchyPage";
    private static final String AD_BASE_URL = "adBaseUrl";
    private static final String STORED = "registration-";

    private String apiId;
    private String authToken;
    private String baseUrl;
    private String hierachyPage;
    private String adBaseUrl;
    private UserPreferences preferences = new UserPreferences();

    /**
     * Reads the server's answer: {@code <registration apiId authToken baseUrl hierarchyPage adBaseUrl>} with a
     * {@code <preference name value/>} for each user preference.
     */
    static RegistrationInfo parse(InputStream in)
            throws XmlPullParserException, IOException, VerveRegistrationError {
        RegistrationInfo info = new RegistrationInfo();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, null);
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG && parser.getName().equals("registration")) {
                info.apiId = parser.getAttributeValue(null, API_ID);
                info.authToken = parser.getAttributeValue(null, AUTH_TOKEN);
                info.baseUrl = parser.getAttributeValue(null, BASE_URL);
                info.hierachyPage = parser.getAttributeValue(null, HIERARCHY_PAGE);
                info.adBaseUrl = parser.getAttributeValue(null, AD_BASE_URL);
            } else if (event == XmlPullParser.START_TAG && parser.getName().equals("preference")) {
                info.preferences.setValue(parser.getAttributeValue(null, "name"),
                        parser.getAttributeValue(null, "value"));
            }
        }
        if (info.apiId == null || info.authToken == null || info.baseUrl == null) {
            throw new VerveRegistrationError("Incomplete registration");
        }
        return info;
    }

    /**
     * @return the registration stored with {@link #save(SharedPreferences.Editor)}, null if there is none
     */
    static RegistrationInfo load(SharedPreferences sh) {
        RegistrationInfo info = new RegistrationInfo();
        info.apiId = sh.getString(STORED + API_ID, null);
        info.authToken = sh.getString(STORED + AUTH_TOKEN, null);
        info.baseUrl = sh.getString(STORED + BASE_URL, null);
        info.hierachyPage = sh.getString(STORED + HIERARCHY_PAGE, null);
        info.adBaseUrl = sh.getString(STORED + AD_BASE_URL, null);
        return info.authToken == null ? null : info;
    }

    void save(SharedPreferences.Editor editor) {
        editor.putString(STORED + API_ID, apiId);
        editor.putString(STORED + AUTH_TOKEN, authToken);
        editor.putString(STORED + BASE_URL, baseUrl);
        editor.putString(STORED + HIERARCHY_PAGE, hierachyPage);
        editor.putString(STORED + AD_BASE_URL, adBaseUrl);
    }

    String getApiId() {
        return apiId;
    }

    String getAuthToken() {
        return authToken;
    }

    String getBaseUrl() {
        return baseUrl;
    }

    String getHierachyPage() {
        return hierachyPage;
    }

    String getAdBaseUrl() {
        return adBaseUrl;
    }

    UserPreferences getPreferences() {
        return preferences;
    }

    void setPreferences(UserPreferences preferences) {
        this.preferences = preferences;
    }
}
