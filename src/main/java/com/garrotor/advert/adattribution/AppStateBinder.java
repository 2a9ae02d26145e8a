package com.garrotor.advert.adattribution;

import android.os.Binder;

/**
 * The support service's binder for the SDK: hands it the app's foreground/background state, the partner keyword
 * and the diagnostics configuration endpoint.
 */
public class AppStateBinder extends Binder {
    protected final VerveSupportService service;

    public AppStateBinder(VerveSupportService service) {
        this.service = service;
    }

    public void setAppInBackground(boolean inBackground) {
        service.setAppInBackground(inBackground);
    }

    public void overridePartnerKeyword(String partnerKeyword, boolean overridden) {
        service.overridePartnerKeyword(partnerKeyword, overridden);
    }

    public void setDiagnosticsEndpoint(String endpoint) {
        service.setDiagnosticsEndpoint(endpoint);
    }
}
