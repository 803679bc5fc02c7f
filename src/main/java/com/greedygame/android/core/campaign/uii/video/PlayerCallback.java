package com.greedygame.android.core.campaign.uii.video;

/**
 * Receives the playback events of a {@link VideoPlayer}.
 */
interface PlayerCallback {

    void onPlay();

    void onPause();

    void onResume();

    void onCompleted();

    void onError();

    void onSkip();

    void onSeek();

    /**
     * @param duration the position played so far, in whole seconds
     */
    void playDuration(int duration);
}
