/*
 * Requests an IMA video ad, plays it through a VideoPlayback adapter, and fires the tracker URLs
 * from the frame configuration as IMA ad events arrive. The constructor builds the adapter, groups
 * the configured trackers by type into mTrackerUrlMap, and creates an AdsLoader that reports to
 * this object. requestAds() sends the macro-expanded ad tag; the loader then calls
 * onAdsManagerLoaded(), which initialises the manager. LOADED starts the ad, and ALL_ADS_COMPLETED
 * or an error destroys the manager. Every ad event first passes through sendEvent(), which maps it
 * to a tracker type and submits one TrackerRequest per URL of that type.
 */
package com.greedygame.android.core.campaign.uii.video;

import android.content.Context;
import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.greedygame.android.core.campaign.units.FrameConfiguration;
import com.greedygame.android.core.logger.Logger;
import com.greedygame.android.core.network.MacroHelper;
import com.greedygame.android.core.network.requests.TrackerRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class VideoPlayerController  implements AdErrorEvent.AdErrorListener,
        AdEvent.AdEventListener, AdsLoader.AdsLoadedListener {

    private static final String TAG = "VPlCtlr";
    private VideoPlayback mVideoPlayback;
    private AdsLoader mAdsLoader;
    private AdsManager mAdsManager;
    private ImaSdkFactory mSdkFactory;
    private VideoPlayer mVideoPlayer;

    /**
     * Each list holds every URL for its type gathered across all configured trackers.
     */
    private Map<VideoTracker.TrackerType, List<String>> mTrackerUrlMap =
            new HashMap<VideoTracker.TrackerType, List<String>>();

    VideoPlayerController(Context context, VideoPlayer videoPlayer, ViewGroup adUIcontainer,
            FrameConfiguration frameConfiguration) {
        mVideoPlayback = new VideoPlayback(videoPlayer, adUIcontainer);
        // Must precede requestAds(), which hands the VideoAdPlayer created by init() to the
        // display container.
        mVideoPlayback.init();

        mVideoPlayer = videoPlayer;
        populateTrackers(frameConfiguration.getVideoTrackerList());
        mSdkFactory = ImaSdkFactory.getInstance();
        mAdsLoader = mSdkFactory.createAdsLoader(context);
        mAdsLoader.addAdErrorListener(this);
        mAdsLoader.addAdsLoadedListener(this);
    }

    // Converts tracker list to map where tracker event name act as key to tracker url list
    private void populateTrackers(List<VideoTracker> adsTrackers) {
        List<String> urls;
        VideoTracker tracker;
        for (int index = 0; index < adsTrackers.size(); index++) {
            tracker = adsTrackers.get(index);
            urls = mTrackerUrlMap.get(tracker.getTrackerType());

            // The first tracker of a type stores its own URL list; later trackers of that type are
            // appended into that same list object. Example: two START trackers with [a] and [b]
            // give START mapped to [a, b].
            if (urls != null) {
                urls.addAll(tracker.getUrls());
            } else {
                urls = tracker.getUrls();
            }
            mTrackerUrlMap.put(tracker.getTrackerType(), urls);
        }
    }

    void requestAds(String adTagUrl) {
        // A fresh display container per request binds the adapter and the UI container the ad
        // renders into.
        AdDisplayContainer adDisplayContainer = mSdkFactory.createAdDisplayContainer();
        adDisplayContainer.setPlayer(mVideoPlayback.getVideoAdPlayer());
        adDisplayContainer.setAdContainer(mVideoPlayback.getAdUiContainer());

        // Create the ads request.
        AdsRequest request = mSdkFactory.createAdsRequest();
        request.setAdTagUrl(MacroHelper.applyMacros(adTagUrl));
        request.setAdDisplayContainer(adDisplayContainer);

        // Request the ad. After the ad is loaded, onAdsManagerLoaded() will be called.
        mAdsLoader.requestAds(request);
    }

    /*
            AdsLoadedListener
     */
    @Override
    public void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent) {
        // Create ads manager
        mAdsManager = adsManagerLoadedEvent.getAdsManager();
        // Listeners are attached before init() so events raised during initialisation reach this
        // controller.
        mAdsManager.addAdErrorListener(this);
        mAdsManager.addAdEventListener(this);
        mAdsManager.init();
    }

    /*
            AdEventListener
     */
    @Override
    public void onAdEvent(AdEvent adEvent) {
        Logger.d(TAG, "AdEvent received: " + adEvent.getType().toString());
        // Trackers fire before the event is acted on, so SKIPPED sends the skip URLs before the
        // player is told to skip.
        sendEvent(adEvent);
        switch (adEvent.getType()) {
            case LOADED:
                // Start playing once the ad is loaded.
                mAdsManager.start();
                break;
            case ALL_ADS_COMPLETED:
                destroyAdsManager();
                break;
            case SKIPPED:
                mVideoPlayer.skip();
                break;
            default:
                // DO Nothing
                break;
        }
    }

    private void sendEvent(AdEvent adEvent) {
        VideoTracker.TrackerType trackerType = getTrackerType(adEvent);
        // Events with no tracker mapping, such as LOADED or ALL_ADS_COMPLETED, send nothing.
        if (trackerType == VideoTracker.TrackerType.NOT_SUPPORTED_TRACKER) {
            Logger.d(TAG, "Not a valid tracker event");
        } else {
            // IMPRESSION has no IMA event of its own, so its URLs go out here, just before the
            // START URLs.
            if (trackerType == VideoTracker.TrackerType.START) {
                Logger.d(TAG, "VideoTracker to be sent: "
                        + VideoTracker.TrackerType.IMPRESSION.toString());
                sendRequest(mTrackerUrlMap.get(VideoTracker.TrackerType.IMPRESSION));
            }
            Logger.d(TAG, "VideoTracker to be sent: " + trackerType);
            sendRequest(mTrackerUrlMap.get(trackerType));
        }
    }

    /*
            AdErrorEvent
     */
    @Override
    public void onAdError(AdErrorEvent adErrorEvent) {
        // With an error present, the player is notified, the ERROR tracker URLs are fired and the
        // manager is torn down; a null event or error is only logged.
        if (adErrorEvent != null && adErrorEvent.getError() != null) {
            Logger.d(TAG, "[ERROR] onAdError received " + adErrorEvent.getError().getMessage());
            mVideoPlayer.error();
            sendRequest(mTrackerUrlMap.get(VideoTracker.TrackerType.ERROR));
            destroyAdsManager();
        } else {
            Logger.d(TAG, "[ERROR] onAdError received with null object");
        }
    }

    private void sendRequest(List<String> urlList) {
        String url;
        // A type with no configured tracker gives a null list, and nothing is sent for it; the
        // logged index is 1-based.
        if (urlList != null && !urlList.isEmpty()) {
            for (int index = 0; index < urlList.size(); index++) {
                url = urlList.get(index);
                Logger.d(TAG, "VideoTracker url " + (index + 1) + " - " + url);
                new TrackerRequest(url).submit();
            }
        }
    }

    /**
     * PROGRESS, MUTE, UNMUTE, ERROR and IMPRESSION are never returned here; ERROR URLs are sent
     * from onAdError() and IMPRESSION URLs alongside START.
     */
    private VideoTracker.TrackerType getTrackerType(final  AdEvent adEvent) {
        VideoTracker.TrackerType trackerType;
        switch (adEvent.getType()) {
            case SKIPPED:
                trackerType = VideoTracker.TrackerType.SKIP;
                break;
            case STARTED:
                trackerType = VideoTracker.TrackerType.START;
                break;
            case FIRST_QUARTILE:
                trackerType = VideoTracker.TrackerType.FIRST_QUARTILE;
                break;
            case MIDPOINT:
                trackerType = VideoTracker.TrackerType.MID_POINT;
                break;
            case THIRD_QUARTILE:
                trackerType = VideoTracker.TrackerType.THIRD_QUARTILE;
                break;
            case COMPLETED:
                trackerType = VideoTracker.TrackerType.COMPLETE;
                break;
            case CLICKED:
                trackerType = VideoTracker.TrackerType.CLICK;
                break;
            case PAUSED:
                trackerType = VideoTracker.TrackerType.PAUSE;
                break;
            case RESUMED:
                trackerType = VideoTracker.TrackerType.RESUME;
                break;
            default:
                trackerType = VideoTracker.TrackerType.NOT_SUPPORTED_TRACKER;
                break;
        }
        return trackerType;
    }

    private void destroyAdsManager() {
        // The null check makes teardown run at most once per manager, for example when an error
        // follows ALL_ADS_COMPLETED; clearing the field afterwards keeps it that way.
        if (mAdsManager != null) {
            mAdsManager.destroy();
            mAdsLoader.contentComplete();
            mAdsManager = null;
        }
    }
}
