/*
 * Stand-in for the interactive-media ads SDK's progress value: the position and duration (ms) that
 * a VideoAdPlayer reports when polled, or VIDEO_TIME_NOT_READY before the media is known. The
 * stand-in ads manager reads it to send the quartile events.
 */
package com.google.ads.interactivemedia.v3.api.player;

public class VideoProgressUpdate {

    public static final VideoProgressUpdate VIDEO_TIME_NOT_READY = new VideoProgressUpdate(-1, -1);

    private final long currentTime;
    private final long duration;

    public VideoProgressUpdate(long currentTimeMs, long durationMs) {
        currentTime = currentTimeMs;
        duration = durationMs;
    }

    /** @return the position in ms, -1 when not ready */
    public long getCurrentTime() {
        return currentTime;
    }

    /** @return the duration in ms, -1 when not ready */
    public long getDuration() {
        return duration;
    }
}
