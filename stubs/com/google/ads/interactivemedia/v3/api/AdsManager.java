/*
 * Stand-in for the interactive-media ads SDK's ads manager for one loaded ad. init() sends LOADED;
 * start() loads the ad tag URL into the VideoAdPlayer and plays it. The player's callbacks become
 * STARTED, PAUSED, RESUMED, COMPLETED (then ALL_ADS_COMPLETED) and, for an error, an AdErrorEvent
 * (sent once). While the ad plays, the player's progress is polled on the main looper and each
 * quartile (FIRST_QUARTILE, MIDPOINT, THIRD_QUARTILE) is sent once as it is passed.
 */
package com.google.ads.interactivemedia.v3.api;

import android.os.Handler;
import android.os.Looper;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;

import java.util.ArrayList;
import java.util.List;

public class AdsManager {

    private static final long PROGRESS_INTERVAL_MS = 200;
    private static final AdEvent.AdEventType[] QUARTILES = {AdEvent.AdEventType.FIRST_QUARTILE,
            AdEvent.AdEventType.MIDPOINT, AdEvent.AdEventType.THIRD_QUARTILE};

    private final String adTagUrl;
    private final VideoAdPlayer player;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<AdEvent.AdEventListener> eventListeners = new ArrayList<AdEvent.AdEventListener>();
    private final List<AdErrorEvent.AdErrorListener> errorListeners =
            new ArrayList<AdErrorEvent.AdErrorListener>();

    private boolean started;
    /** Set once the ad has ended, failed or been destroyed: the player's callbacks are then ignored. */
    private boolean finished;
    private boolean polling;
    private int quartilesSent;

    private final Runnable progressPoll = new Runnable() {
        @Override
        public void run() {
            if (!polling) {
                return;
            }
            VideoProgressUpdate progress = player.getAdProgress();
            long duration = progress.getDuration();
            while (duration > 0 && quartilesSent < QUARTILES.length
                    && progress.getCurrentTime() * 4 >= duration * (quartilesSent + 1)) {
                send(QUARTILES[quartilesSent++]);
            }
            if (polling) {
                handler.postDelayed(this, PROGRESS_INTERVAL_MS);
            }
        }
    };

    private final VideoAdPlayer.VideoAdPlayerCallback playerCallback =
            new VideoAdPlayer.VideoAdPlayerCallback() {
        @Override
        public void onPlay() {
            if (!finished) {
                send(AdEvent.AdEventType.STARTED);
                startPolling();
            }
        }

        @Override
        public void onPause() {
            if (!finished) {
                stopPolling();
                send(AdEvent.AdEventType.PAUSED);
            }
        }

        @Override
        public void onResume() {
            if (!finished) {
                send(AdEvent.AdEventType.RESUMED);
                startPolling();
            }
        }

        @Override
        public void onEnded() {
            if (!finished) {
                finished = true;
                stopPolling();
                send(AdEvent.AdEventType.COMPLETED);
                send(AdEvent.AdEventType.ALL_ADS_COMPLETED);
            }
        }

        @Override
        public void onError() {
            if (!finished) {
                finished = true;
                stopPolling();
                AdErrorEvent event = new AdErrorEvent(new AdError("The ad could not be played"));
                for (AdErrorEvent.AdErrorListener listener : new ArrayList<AdErrorEvent.AdErrorListener>(errorListeners)) {
                    listener.onAdError(event);
                }
            }
        }
    };

    AdsManager(String adTagUrl, VideoAdPlayer player) {
        this.adTagUrl = adTagUrl;
        this.player = player;
    }

    public void addAdEventListener(AdEvent.AdEventListener listener) {
        eventListeners.add(listener);
    }

    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        errorListeners.add(listener);
    }

    public void init() {
        send(AdEvent.AdEventType.LOADED);
    }

    public void start() {
        if (started || finished) {
            return;
        }
        started = true;
        player.addCallback(playerCallback);
        player.loadAd(adTagUrl);
        player.playAd();
    }

    public void destroy() {
        finished = true;
        stopPolling();
        eventListeners.clear();
        errorListeners.clear();
        // Posted: destroy() may run inside the player's own callback loop, which must not change.
        handler.post(new Runnable() {
            @Override
            public void run() {
                player.removeCallback(playerCallback);
            }
        });
    }

    private void startPolling() {
        if (!polling) {
            polling = true;
            handler.post(progressPoll);
        }
    }

    private void stopPolling() {
        polling = false;
        handler.removeCallbacks(progressPoll);
    }

    private void send(AdEvent.AdEventType type) {
        AdEvent event = new AdEvent(type);
        for (AdEvent.AdEventListener listener : new ArrayList<AdEvent.AdEventListener>(eventListeners)) {
            listener.onAdEvent(event);
        }
    }
}
