package com.garrotor.capi;

import android.content.Context;
import android.net.Uri;
import android.util.Xml;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Lists the editions (locales) the app can register for.
 */
class GetLocalesTask extends AbstractVerveTask<List<Locale>> {

    private final LocaleListener listener;

    GetLocalesTask(LocaleListener listener) {
        this.listener = listener;
    }

    /**
     * Asks the registration server for the app's editions: {@code <locale key name displayOrder iconUrl/>} each.
     */
    static List<Locale> requestLocales(HttpClient client, Context context, ApiInfo apiInfo)
            throws IOException, XmlPullParserException {
        Uri.Builder builder = Uri.parse(RegistrationTask.getRegistrationUrl(context)).buildUpon();
        builder.appendPath("locales");
        builder.appendQueryParameter("appId", apiInfo.getApplicationId());
        HttpResponse response = null;
        List<Locale> locales = new ArrayList<Locale>();
        try {
            response = client.execute(new HttpGet(builder.toString()));
            if (response.getStatusLine().getStatusCode() != 200) {
                throw new IOException("Locales request failed with " + response.getStatusLine());
            }
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(Logger.debugDump("Locales response:", response.getEntity().getContent()), null);
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && parser.getName().equals("locale")) {
                    String order = parser.getAttributeValue(null, "displayOrder");
                    locales.add(new Locale(parser.getAttributeValue(null, "key"),
                            parser.getAttributeValue(null, "name"),
                            order == null ? 0 : Integer.parseInt(order),
                            parser.getAttributeValue(null, "iconUrl")));
                }
            }
        } finally {
            VerveUtils.finished(response);
        }
        return locales;
    }

    @Override
    public List<Locale> call() throws Exception {
        return requestLocales(httpClient, context, appInfo);
    }

    @Override
    public void finishedSuccessfully(List<Locale> result) {
        listener.onLocalesRecieved(result);
    }

    @Override
    public void failed(Exception e) {
        listener.onLocalesFailed(VerveError.createFromException(e));
    }
}
