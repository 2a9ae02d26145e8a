/*
 * Stand-in for the IAS AVID viewability library (com.integralads.avid), which no registry serves: the video
 * playback events a session records. Called members only.
 */
package com.integralads.avid.library.verve.video;

public interface AvidVideoPlaybackListener {
    void recordAdError(String message);

    void recordAdLoadedEvent();

    void recordAdImpressionEvent();

    void recordAdClickThruEvent();

    void recordAdStartedEvent();

    void recordAdPausedEvent();

    void recordAdPlayingEvent();

    void recordAdVideoFirstQuartileEvent();

    void recordAdVideoMidpointEvent();

    void recordAdVideoThirdQuartileEvent();

    void recordAdCompleteEvent();

    void recordAdSkippedEvent();
}
