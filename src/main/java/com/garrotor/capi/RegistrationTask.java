package com.garrotor.capi;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

/**
 * Registers the device for an edition (locale). The registration made for the edition in use is taken again
 * from the preferences until the server asks for a new one (API status or a refused signature); another edition
 * is registered with the server at the registration URL (the string resource capi_registration_url). Without an
 * edition, given or in use, the listener gets the editions to pick from.
 */
abstract class RegistrationTask extends AbstractVerveTask<RegistrationInfo> {

    private static final String REREGISTRATION_REQUIRED = "reregistration-required";

    private final Locale locale;
    private final RegistrationListener listener;
    private List<Locale> locales;

    RegistrationTask(Locale locale, RegistrationListener listener) {
        this.locale = locale;
        this.listener = listener;
    }

    /**
     * Takes the registration into use; called on the UI thread before the listener hears of it.
     */
    protected abstract void setupRegistrationInfo(RegistrationInfo registrationInfo);

    static void setReregistrationRequired(SharedPreferences sh, boolean required) {
        sh.edit().putBoolean(REREGISTRATION_REQUIRED, required).commit();
    }

    static String getRegistrationUrl(Context context) {
        Resources res = context.getResources();
        return res.getString(res.getIdentifier("capi_registration_url", "string", context.getPackageName()));
    }

    @Override
    public RegistrationInfo call() throws Exception {
        SharedPreferences sh = getPreferences();
        Locale current = getApi().getLocale();
        Locale target = locale != null ? locale : current;
        if (target == null) {
            locales = GetLocalesTask.requestLocales(httpClient, context, appInfo);
            return null;
        }
        RegistrationInfo info = null;
        if (current != null && current.getKey().equals(target.getKey())
                && !sh.getBoolean(REREGISTRATION_REQUIRED, false)) {
            info = RegistrationInfo.load(sh);
        }
        if (info != null) {
            Logger.logDebug("Using the registration of " + target.getKey());
            info.setPreferences(getContentModel().getPreferences());
        } else {
            info = register(target);
            SharedPreferences.Editor editor = sh.edit();
            info.save(editor);
            editor.putString("locale-key", target.getKey());
            editor.putString("locale-name", target.getName());
            editor.putInt("locale-displayOrder", target.getDisplayOrder());
            editor.putString("locale-iconUrl", target.getIconUrl());
            editor.putBoolean(REREGISTRATION_REQUIRED, false);
            editor.commit();
            getContentModel().setPreferences(info.getPreferences());
        }
        return info;
    }

    private RegistrationInfo register(Locale target) throws Exception {
        Logger.logDebug("Registering for " + target.getKey());
        List<NameValuePair> form = new ArrayList<NameValuePair>();
        form.add(new BasicNameValuePair("appId", appInfo.getApplicationId()));
        form.add(new BasicNameValuePair("version", appInfo.getApplicationVersion()));
        form.add(new BasicNameValuePair("locale", target.getKey()));
        form.add(new BasicNameValuePair("deviceId", getApi().getDeviceId()));
        HttpPost post = new HttpPost(getRegistrationUrl(context));
        post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
        HttpResponse response = null;
        try {
            response = httpClient.execute(post);
            if (response.getStatusLine().getStatusCode() != 200) {
                throw new VerveRegistrationError("Registration refused: " + response.getStatusLine());
            }
            return RegistrationInfo.parse(Logger.debugDump("Registration response:", getStream(response)));
        } finally {
            VerveUtils.finished(response);
        }
    }

    @Override
    public void finishedSuccessfully(RegistrationInfo result) {
        if (result == null) {
            if (listener != null) {
                listener.onRegistrationLocaleNeeded(locales);
            }
        } else {
            setupRegistrationInfo(result);
            if (listener != null) {
                listener.onRegistrationFinished();
            }
        }
    }

    @Override
    public void failed(Exception e) {
        if (listener != null) {
            listener.onRegistrationFailed(VerveError.createFromException(e));
        }
    }
}
