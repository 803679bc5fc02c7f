package com.greedygame.android.core.campaign.uii.video;

/**
 * A video player that the ad playback drives and that reports to {@link PlayerCallback}s.
 */
interface VideoPlayer {

    void play();

    void pause();

    void stopPlayback();

    void setVideoPath(String path);

    /**
     * @return the duration in ms, 0 or less while it is not known
     */
    int getDuration();

    /**
     * @return the position played so far, in ms
     */
    int getCurrentPosition();

    /**
     * Reports the position played so far to the callbacks.
     */
    void postEvents();

    /**
     * Stops playback and reports an error to the callbacks.
     */
    void error();

    /**
     * Reports a skip to the callbacks.
     */
    void skip();

    void addPlayerCallback(PlayerCallback callback);

    void removePlayerCallback(PlayerCallback callback);
}
