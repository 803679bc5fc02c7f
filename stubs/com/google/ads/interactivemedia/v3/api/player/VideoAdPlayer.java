/*
 * Stand-in for the interactive-media ads SDK's video player interface: the app implements it, and
 * the SDK's ads manager loads, plays, pauses and polls the ad through it and listens to its
 * callbacks.
 */
package com.google.ads.interactivemedia.v3.api.player;

public interface VideoAdPlayer {

    void loadAd(String url);

    void playAd();

    void pauseAd();

    void resumeAd();

    void stopAd();

    void addCallback(VideoAdPlayerCallback callback);

    void removeCallback(VideoAdPlayerCallback callback);

    VideoProgressUpdate getAdProgress();

    /** What the player reports back to the ads manager. */
    interface VideoAdPlayerCallback {

        void onPlay();

        void onPause();

        void onResume();

        void onEnded();

        void onError();
    }
}
