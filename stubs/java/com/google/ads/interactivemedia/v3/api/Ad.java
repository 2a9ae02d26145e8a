/*
 * Stand-in for the Google IMA SDK v3 (com.google.ads.interactivemedia.v3), which no registry serves: the video ad
 * an event is about. Called members only.
 */
package com.google.ads.interactivemedia.v3.api;

public interface Ad {
    String getAdId();
}
