/*
 * Stand-in for the ad SDK's interstitial callback interface.
 */
package com.zalteza.zapr.bannersdk;

public interface ZaprInterstitialAdEventListener {

    void onInterstitialAdLoaded();

    void onInterstitialAdShown();

    void onInterstitialAdClicked();

    void onInterstitialAdClosed();

    void onFailedToLoadInterstitialAd(int errorCode, String errorMessage);
}
