/*
 * Forwards Interactive Media Ads (IMA) ad errors and ad events to an AVID video playback listener,
 * mapping each event type to the listener's matching record call. Each callback checks that the
 * weakly held listener is still alive before using it.
 */
package com.garrotor.advert.internal.webvideo;

import com.google.ads.interactivemedia.v3.api.Ad;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.integralads.avid.library.verve.video.AvidVideoPlaybackListener;

import java.lang.ref.WeakReference;

public class IASVideoEventsHandler implements AdErrorEvent.AdErrorListener, AdEvent.AdEventListener {

    /**
     * A weak reference, so this handler does not keep the listener alive. Once the listener is
     * collected, every callback becomes a no-op.
     */
    final WeakReference<AvidVideoPlaybackListener> listenerRef;
    public IASVideoEventsHandler(AvidVideoPlaybackListener listener){
        listenerRef = new WeakReference<AvidVideoPlaybackListener>(listener);
    }

    @Override
    public void onAdError(AdErrorEvent adErrorEvent) {
        if( listenerRef != null && listenerRef.get() != null){
            // Used when the event or its error is null; otherwise the error's own message is
            // recorded.
            String err = "Unknown Error";
            if( adErrorEvent != null && adErrorEvent.getError() != null ){
                err= adErrorEvent.getError().getMessage();
            }
            listenerRef.get().recordAdError(err);
        }
    }

    @Override
    public void onAdEvent(AdEvent adEvent) {
        if( listenerRef == null || listenerRef.get() == null) return;
        final AdEvent.AdEventType type = adEvent.getType();
        final Ad ad = adEvent.getAd();
        // Events that carry no Ad are dropped before the type is mapped.
        if( ad == null) return;
        switch(type){
            case LOADED:
                listenerRef.get().recordAdLoadedEvent();
                break;
            case CLICKED:
                listenerRef.get().recordAdClickThruEvent();
                break;
            case STARTED:
                listenerRef.get().recordAdStartedEvent();
                break;
            case PAUSED:
                listenerRef.get().recordAdPausedEvent();
                break;
            // A resume is reported as a playing event.
            case RESUMED:
                listenerRef.get().recordAdPlayingEvent();
                break;
            case FIRST_QUARTILE:
                listenerRef.get().recordAdVideoFirstQuartileEvent();
                break;
            case MIDPOINT:
                listenerRef.get().recordAdVideoMidpointEvent();
                break;
            case THIRD_QUARTILE:
                listenerRef.get().recordAdVideoThirdQuartileEvent();
                break;
            case COMPLETED:
                listenerRef.get().recordAdCompleteEvent();
                break;
            case SKIPPED:
                listenerRef.get().recordAdSkippedEvent();
                break;
            // Types not listed here, for example a tapped or log event, record nothing.
            default:
                break;
        }
    }
}
