package com.garrotor.advert;

import java.util.Map;

/**
 * Tracking parameters the ad server hands back with an answer (request id, network id).
 */
public interface IAdTrackParams {
    void setAdTrackParams(Map<String, String> params);

    Map<String, String> getAdTrackParams();
}
