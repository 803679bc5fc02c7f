/*
 * Stand-in for the interactive-media ads SDK's ad event, sent by the AdsManager to its
 * AdEventListeners. The stand-in sends LOADED, STARTED, the quartiles, PAUSED, RESUMED, COMPLETED
 * and ALL_ADS_COMPLETED; SKIPPED and CLICKED exist for the callers' switches.
 */
package com.google.ads.interactivemedia.v3.api;

public class AdEvent {

    public enum AdEventType {
        LOADED, STARTED, FIRST_QUARTILE, MIDPOINT, THIRD_QUARTILE, COMPLETED, ALL_ADS_COMPLETED,
        PAUSED, RESUMED, SKIPPED, CLICKED
    }

    private final AdEventType type;

    AdEvent(AdEventType type) {
        this.type = type;
    }

    public AdEventType getType() {
        return type;
    }

    public interface AdEventListener {
        void onAdEvent(AdEvent adEvent);
    }
}
