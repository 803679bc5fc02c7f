/*
 * Takes over fullscreen web video: when the WebView shows a custom view whose focused child is a
 * VideoView, it detaches that video, registers itself for the video's completion and error
 * callbacks, and starts playback. Both callbacks only log.
 */
package com.greedygame.android.core.campaign.uii.web;

import android.media.MediaPlayer;
import android.view.View;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.greedygame.android.core.logger.Logger;

/**
 * The ChromeClient which takes over videos shown in a custom view and logs their playback events.
 */

class VideoChromeClient extends WebChromeClient implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {
    private static final String TAG = "VidChrC";

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        super.onShowCustomView(view, callback);
        if (view instanceof FrameLayout) {
            FrameLayout frameLayout = (FrameLayout) view;
            // Any other custom view gets only the default handling from super.
            if (frameLayout.getFocusedChild() instanceof VideoView) {
                VideoView videoView = (VideoView) frameLayout.getFocusedChild();
                frameLayout.removeView(videoView);
                videoView.setOnCompletionListener(this);
                videoView.setOnErrorListener(this);
                videoView.start();
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Logger.d(TAG, "Video completed");
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Logger.d(TAG, "[ERROR] Video error type: " + what + " and additional error code: " + extra);
        // Returning false marks the error as unhandled, so the player then calls onCompletion as
        // well, and "Video completed" is logged after the error.
        return false;
    }

}
