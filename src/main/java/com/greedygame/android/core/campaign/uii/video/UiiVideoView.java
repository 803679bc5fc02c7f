/*
 * Wraps a VideoView so that playback events reach a list of PlayerCallbacks, keeping a
 * PlaybackState and an isPaused flag alongside the player. init installs its own completion, error
 * and prepared listeners, and the public setters for completion and error listeners do nothing, so
 * outside code observes playback only through callbacks. pause sets isPaused and seekTo clears it;
 * the prepared and seek-complete listeners check the flag before starting, so calling seekTo is
 * also how paused playback restarts. start compares the previous state to decide between onPlay
 * and onResume, and the video-frame controls such as skip, error and postEvents only notify
 * callbacks.
 */
package com.greedygame.android.core.campaign.uii.video;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.VideoView;

import com.greedygame.android.core.logger.Logger;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ViewConstructor")
final class UiiVideoView extends VideoView implements VideoPlayer
{

    /**
     * Milliseconds to wait after a seek-triggered start before checking for a pause again and
     * firing onSeek.
     */
    public final int SEEK_LISTENER_DELAY = 500;
    private static final String TAG = "UiVView";
    /**
     * Holds no duplicates when filled through addPlayerCallback; callbacks run in the order they
     * were added.
     */
    private final List<PlayerCallback> mVideoPlayerCallbacks;
    private enum PlaybackState {
        INITIALIZED, STOPPED, PAUSED, PLAYING, COMPLETED
    }
    /**
     * Read only by start, to choose between onPlay and onResume.
     */
    private PlaybackState mPlaybackState;

    private boolean isPaused;



    private MediaPlayer.OnSeekCompleteListener mOnSeekCompleteListener  = new MediaPlayer.OnSeekCompleteListener() {

        @Override
        public void onSeekComplete(MediaPlayer mp) {
            Logger.d(TAG, "Seek completed");

            // isPaused is true here only if pause ran after the seekTo that led to this
            // completion, because seekTo clears it.
            if(isPaused) {
                Logger.d(TAG, "Video is currently paused. Video will not be played");
            }
            else {
                start();

                // If pause is called during the 500 ms wait, pause runs again, which fires onPause
                // callbacks a second time; onSeek is fired either way.
                postDelayed(
                        new Runnable() {

                            @Override
                            public void run() {
                                if(isPaused) {
                                    Logger.d(TAG, "Video is paused after waiting for the delay");
                                    pause();
                                }
                                for(PlayerCallback callback : mVideoPlayerCallbacks)
                                {
                                    callback.onSeek();
                                }
                            }
                        },
                        SEEK_LISTENER_DELAY
                );

            }

        }
    };

    /**
     * Divisor for postEvents; integer division drops the remainder, so 12500 ms becomes 12.
     */
    public static final int MILLIS_TO_SECONDS = 1000;

    /**
     * This code is logged and reported as handled without changing state or notifying callbacks.
     */
    private static final int MEDIA_PLAYER_NOT_FOUND_EXCEPTION = -38;

    UiiVideoView(Context context)
    {
        super(context);

        // The list must exist before init, because the listeners installed there iterate over it.
        mVideoPlayerCallbacks = new ArrayList<PlayerCallback>();

        init();

    }

    private void init() {

        mPlaybackState = PlaybackState.INITIALIZED;

        super.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer mp)
            {
                // Resets the finished player and attaches the surface holder again; the state
                // becomes COMPLETED so that a later start reports onPlay rather than onResume.
                mp.reset();
                mp.setDisplay(getHolder());
                mPlaybackState = PlaybackState.COMPLETED;
                for(PlayerCallback callback : mVideoPlayerCallbacks)
                {
                    callback.onCompleted();
                }
            }
        });

        super.setOnErrorListener(new MediaPlayer.OnErrorListener()
        {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra)
            {

                // The three known codes are only logged before falling through; they and any
                // unrecognised code set STOPPED and notify onError. Returning true tells the
                // platform the error was handled, so the completion listener is not called for it.
                if(what == MediaPlayer.MEDIA_ERROR_SERVER_DIED)
                {
                    Logger.d(TAG, "[ERROR] Video stopped, Server DIED. Instantiate new media server instance.");
                }
                else if(what == MediaPlayer.MEDIA_ERROR_UNKNOWN)
                {
                    Logger.d(TAG, "[ERROR] Video stopped, Unknown error");
                }
                else if(what == MediaPlayer.MEDIA_ERROR_UNSUPPORTED)
                {
                    Logger.d(TAG, "[ERROR] Video stopped, Media not supported.");
                }

                else if(what == MEDIA_PLAYER_NOT_FOUND_EXCEPTION)
                {
                    Logger.d(TAG, "[ERROR] Media player not available.");
                    return  true;
                }

                mPlaybackState = PlaybackState.STOPPED;
                for(PlayerCallback callback : mVideoPlayerCallbacks)
                {
                    callback.onError();
                }

                return true;
            }
        });

        super.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {
            @Override
            public void onPrepared(MediaPlayer mp)
            {

                Logger.d(TAG, "Video player prepared");
                // isPaused is set here only if pause ran before preparation finished, so the
                // player is left unstarted until a later seekTo or start.
                if(isPaused) {
                    Logger.d(TAG, "VideoView paused before preparing. So not starting the MediaPlayer");
                }
                else {
                    mp.start();
                }

                // The listener is set on each newly prepared MediaPlayer instance.
                mp.setOnSeekCompleteListener(mOnSeekCompleteListener);
            }
        });
    }

    /**
     * Left empty so callers cannot replace the completion listener installed in init;
     * setOnErrorListener below works the same way.
     */
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener l)
    {
        //disable client call for set unwanted completion listener
    }


    public void setOnErrorListener(MediaPlayer.OnErrorListener l)
    {
        //disable client call for set unwanted error listener
    }

    @Override
    public void play()
    {
        this.start();
    }

    @Override
    public void setVideoURI(Uri uri)
    {
        super.setVideoURI(uri);
        Logger.d(TAG, "Video play uri: " + uri);
    }

    @Override
    public void setVideoPath(String path)
    {
        super.setVideoPath(path);
        Logger.d(TAG, "Video play path: " + path);
    }

    @Override
    public synchronized void pause()
    {
        super.pause();
        Logger.d(TAG, "Video paused");

        // The flag and state are set after the platform pause, and then every callback receives
        // onPause.
        isPaused = true;
        mPlaybackState = PlaybackState.PAUSED;

        for(PlayerCallback callback : mVideoPlayerCallbacks)
        {
            callback.onPause();
        }
    }

    @Override
    public void stopPlayback()
    {
        super.stopPlayback();

        Logger.d(TAG, "Video stop playback");
        // The state becomes STOPPED, so the next start reports onPlay; isPaused is left as it was.
        mPlaybackState = PlaybackState.STOPPED;
    }

    @Override
    public synchronized void start() {
        super.start();

        // The state is read before being overwritten. From INITIALIZED, STOPPED or COMPLETED
        // callbacks get onPlay, from PAUSED they get onResume, and from PLAYING only a log line is
        // written.
        PlaybackState oldPlaybackState = mPlaybackState;
        mPlaybackState = PlaybackState.PLAYING;

        switch (oldPlaybackState) {
            case INITIALIZED:
            case STOPPED:
            case COMPLETED:
                for(PlayerCallback callback : mVideoPlayerCallbacks)
                {
                    callback.onPlay();
                }
                break;
            case PAUSED:
                for(PlayerCallback callback : mVideoPlayerCallbacks)
                {
                    callback.onResume();
                }
                break;
            default:
                Logger.d(TAG, "Video already playing. start ignoring");
                break;
        }
    }

    @Override
    public void seekTo(int millis) {
        super.seekTo(millis);
        Logger.d(TAG, "Video seekTo " + millis);
        // Clearing the flag lets the seek-complete or prepared listener start playback.
        isPaused = false;
    }

    @Override
    public synchronized void  addPlayerCallback(PlayerCallback callback)
    {
        Logger.d(TAG, "Added player callback");
        // contains uses equals, so registering the same callback twice leaves a single entry.
        if(!mVideoPlayerCallbacks.contains(callback))
        {
            mVideoPlayerCallbacks.add(callback);
        }
    }

    @Override
    public void postEvents()
    {
        for(PlayerCallback callback : mVideoPlayerCallbacks)
        {
            // Every callback receives the position in whole seconds.
            callback.playDuration(getCurrentPosition() / MILLIS_TO_SECONDS);
        }
    }

    @Override
    public void error()
    {
        // Stops the player first, which sets STOPPED, and then notifies every callback of the
        // error.
        stopPlayback();
        for(PlayerCallback callback : mVideoPlayerCallbacks)
        {
            callback.onError();
        }
    }

    @Override
    public void skip()
    {
        // Only notifies the callbacks; the player itself is not stopped here.
        for(PlayerCallback callback : mVideoPlayerCallbacks)
        {
            callback.onSkip();
        }
    }

    @Override
    public synchronized void removePlayerCallback(PlayerCallback callback)
    {
        Logger.d(TAG, "Removed player callback");
        // removeAll with a one-element list removes every entry equal to the callback, not just
        // the first.
        ArrayList<PlayerCallback> tempCallback = new ArrayList<PlayerCallback>();
        tempCallback.add(callback);
        mVideoPlayerCallbacks.removeAll(tempCallback);
    }
}
