/*
 * Adapts a VideoPlayer to the IMA VideoAdPlayer interface so IMA can load, play, pause, stop and
 * poll the ad, and relays the player's own lifecycle events back to every callback IMA has
 * registered. The constructor only stores the player and UI container. init() must run before
 * getVideoAdPlayer() is used, because it creates the adapter and registers the PlayerCallback on
 * the player. The callback list is shared: IMA fills it through addCallback/removeCallback, and
 * the PlayerCallback reads it on each relayed event.
 */
package com.greedygame.android.core.campaign.uii.video;

import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;

import java.util.ArrayList;
import java.util.List;

class VideoPlayback {

    private static final String TAG = "VidPlyr";
    private VideoPlayer mVideoPlayer;
    private ViewGroup mAdUiContainer;
    private VideoAdPlayer mVideoAdPlayer;
    /**
     * Each relayed event loops over this list in registration order; duplicates are kept, so a
     * callback added twice hears each event twice, and removeCallback drops only its first
     * occurrence.
     */
    private final List<VideoAdPlayer.VideoAdPlayerCallback> mAdCallbacks =
            new ArrayList<VideoAdPlayer.VideoAdPlayerCallback>();

    VideoPlayback(VideoPlayer videoPlayer, ViewGroup adUiContainer) {
        mVideoPlayer = videoPlayer;
        mAdUiContainer = adUiContainer;
    }

    /**
     * Until this runs, getVideoAdPlayer() returns null and no player events reach IMA.
     */
    public void init() {

        mVideoAdPlayer =  new VideoAdPlayer() {
            @Override
            public void playAd() {
                mVideoPlayer.play();
            }

            @Override
            public void loadAd(String url) {
                // Only sets the source; playback begins when IMA later calls playAd().
                mVideoPlayer.setVideoPath(url);
            }

            @Override
            public void stopAd() {
                mVideoPlayer.stopPlayback();
            }

            @Override
            public void pauseAd() {
                mVideoPlayer.pause();
            }

            @Override
            public void resumeAd() {
                // Resuming is handled the same way as playing.
                playAd();
            }

            @Override
            public void addCallback(VideoAdPlayer.VideoAdPlayerCallback videoAdPlayerCallback) {
                mAdCallbacks.add(videoAdPlayerCallback);
            }

            @Override
            public void removeCallback(VideoAdPlayer.VideoAdPlayerCallback videoAdPlayerCallback) {
                mAdCallbacks.remove(videoAdPlayerCallback);
            }

            @Override
            public VideoProgressUpdate getAdProgress() {
                // A duration of zero or less means the media is not ready yet, so IMA gets
                // VIDEO_TIME_NOT_READY instead of a 0-of-0 progress report.
                if (mVideoPlayer.getDuration() <= 0) {
                    return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
                }
                // Called on every progress poll once the duration is known.
                mVideoPlayer.postEvents();
                return new VideoProgressUpdate(mVideoPlayer.getCurrentPosition(),
                        mVideoPlayer.getDuration());
            }
        };

        // Player events become IMA events one to one, except that onCompleted is reported as
        // onEnded; playDuration, onSkip and onSeek are not forwarded.
        mVideoPlayer.addPlayerCallback( new PlayerCallback() {
            @Override
            public void onPlay() {
                for (VideoAdPlayer.VideoAdPlayerCallback callback: mAdCallbacks) {
                    callback.onPlay();
                }
            }

            @Override
            public void playDuration(int playDuration) {
                // DO nothing
            }

            @Override
            public void onPause() {
                for (VideoAdPlayer.VideoAdPlayerCallback callback: mAdCallbacks) {
                    callback.onPause();
                }
            }

            @Override
            public void onResume() {
                for (VideoAdPlayer.VideoAdPlayerCallback callback: mAdCallbacks) {
                    callback.onResume();
                }
            }

            @Override
            public void onError() {
                for (VideoAdPlayer.VideoAdPlayerCallback callback: mAdCallbacks) {
                    callback.onError();
                }
            }

            @Override
            public void onSkip() {
                // DO nothing
            }

            @Override
            public void onSeek() {
                // DO nothing
            }

            @Override
            public void onCompleted() {
                for (VideoAdPlayer.VideoAdPlayerCallback callback: mAdCallbacks) {
                    callback.onEnded();
                }
            }

        });
    }

    ViewGroup getAdUiContainer() {
        return mAdUiContainer;
    }

    VideoAdPlayer getVideoAdPlayer() {
        return mVideoAdPlayer;
    }
}
