package com.garrotor.advert;

/**
 * Options set on an ad before it is requested: the scheme handed to the ad's environment, and a query that replaces
 * the one the SDK builds (ad preview).
 */
public interface CustomOptions {
    void setScheme(String scheme);

    void setCustomQuery(String customQuery);
}
