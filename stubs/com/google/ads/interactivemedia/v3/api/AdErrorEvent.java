/*
 * Stand-in for the interactive-media ads SDK's error event, sent by the AdsLoader (no ad tag URL)
 * and by the AdsManager (the player failed) to their AdErrorListeners.
 */
package com.google.ads.interactivemedia.v3.api;

public class AdErrorEvent {

    private final AdError error;

    AdErrorEvent(AdError error) {
        this.error = error;
    }

    public AdError getError() {
        return error;
    }

    public interface AdErrorListener {
        void onAdError(AdErrorEvent adErrorEvent);
    }
}
