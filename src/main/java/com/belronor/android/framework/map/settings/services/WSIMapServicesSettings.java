package com.belronor.android.framework.map.settings.services;

import android.content.Context;

/**
 * Where the map's data services are: the services URL comes from the app's string resource "wsi_map_services_url",
 * the service id is the WSI member id the map was set up with.
 */
public class WSIMapServicesSettings {

    private static final String SERVICES_URL_RESOURCE = "wsi_map_services_url";

    private final String servicesUrl;
    private String serviceId;

    public WSIMapServicesSettings(Context context) {
        int id = context.getResources().getIdentifier(SERVICES_URL_RESOURCE, "string", context.getPackageName());
        servicesUrl = id != 0 ? context.getString(id) : null;
    }

    public String getServicesUrl() {
        return servicesUrl;
    }

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }
}
