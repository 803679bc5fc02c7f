/*
 * Stand-in for the interactive-media ads SDK's ad error: the message of a failed load or playback.
 */
package com.google.ads.interactivemedia.v3.api;

public class AdError {

    private final String message;

    AdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
