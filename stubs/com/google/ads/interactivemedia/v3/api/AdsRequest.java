/*
 * Stand-in for the interactive-media ads SDK's ads request: the ad tag URL and the display
 * container that an AdsLoader is asked to load an ad for.
 */
package com.google.ads.interactivemedia.v3.api;

public class AdsRequest {

    String adTagUrl;
    AdDisplayContainer adDisplayContainer;

    AdsRequest() {
    }

    public void setAdTagUrl(String adTagUrl) {
        this.adTagUrl = adTagUrl;
    }

    public void setAdDisplayContainer(AdDisplayContainer adDisplayContainer) {
        this.adDisplayContainer = adDisplayContainer;
    }
}
