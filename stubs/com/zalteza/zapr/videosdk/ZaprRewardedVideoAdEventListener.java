/*
 * Stand-in for the ad SDK's rewarded video callback interface.
 */
package com.zalteza.zapr.videosdk;

import com.zalteza.zapr.videosdk.net.VideoAdResponse;

public interface ZaprRewardedVideoAdEventListener {

    void onResponseReceived(VideoAdResponse videoAdResponse);

    void onAdReady(VideoAdResponse videoAdResponse, String adUnitId);

    void onVideoAdStarted();

    void onVideoAdClicked();

    void onVideoAdFinished();

    void onVideoAdRewardGratified(String rewardName, double rewardAmount);

    void onVideoPlayerClosed();

    void onVideoAdError(int errorCode, String errorMessage);
}
