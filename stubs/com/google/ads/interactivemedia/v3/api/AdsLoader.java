/*
 * Stand-in for the interactive-media ads SDK's ads loader. There is no ad server behind it: it
 * answers each request, on the main looper, with an AdsManager that plays the ad tag URL itself
 * as the ad's media, or with an AdErrorEvent when the request has no ad tag URL.
 */
package com.google.ads.interactivemedia.v3.api;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class AdsLoader {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<AdErrorEvent.AdErrorListener> errorListeners =
            new ArrayList<AdErrorEvent.AdErrorListener>();
    private final List<AdsLoadedListener> loadedListeners = new ArrayList<AdsLoadedListener>();

    AdsLoader() {
    }

    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        errorListeners.add(listener);
    }

    public void addAdsLoadedListener(AdsLoadedListener listener) {
        loadedListeners.add(listener);
    }

    public void requestAds(final AdsRequest request) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(request.adTagUrl)) {
                    AdErrorEvent event = new AdErrorEvent(new AdError("No ad tag URL in the request"));
                    for (AdErrorEvent.AdErrorListener listener : new ArrayList<AdErrorEvent.AdErrorListener>(errorListeners)) {
                        listener.onAdError(event);
                    }
                    return;
                }
                AdsManagerLoadedEvent event = new AdsManagerLoadedEvent(
                        new AdsManager(request.adTagUrl, request.adDisplayContainer.player));
                for (AdsLoadedListener listener : new ArrayList<AdsLoadedListener>(loadedListeners)) {
                    listener.onAdsManagerLoaded(event);
                }
            }
        });
    }

    /** Tells the loader that the content after the ad is over; this stand-in has none to follow. */
    public void contentComplete() {
    }

    public interface AdsLoadedListener {
        void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent);
    }
}
