/*
 * Stand-in for the ad SDK's banner callback interface.
 */
package com.zalteza.zapr.bannersdk;

public interface ZaprBannerAdEventListener {

    void onBannerAdLoaded();

    void onBannerAdClicked();

    void onFailedToLoadBannerAd(int errorCode, String errorMessage);
}
