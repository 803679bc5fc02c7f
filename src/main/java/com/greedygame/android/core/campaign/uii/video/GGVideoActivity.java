/*
 * Shows a video ad inside a full-screen activity whose look and behaviour come from a
 * FrameConfiguration passed in the intent extras. onCreate builds the layout and applies the
 * Style's opacity, full-screen window and orientation. It then creates a VideoFrame, which starts
 * the ad request, and registers this activity's PlayerCallback on the frame's UiiVideoView, so
 * that completion or skip closes the activity and an error lays an error layout over the video.
 * onPause saves the playback position and onResume seeks back to it. Open and close events are
 * sent through EventRequest, and a state-restore flag makes a recreated instance finish without
 * rebuilding or reporting.
 */
package com.greedygame.android.core.campaign.uii.video;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.greedygame.android.R;
import com.greedygame.android.core.campaign.units.FrameConfiguration;
import com.greedygame.android.core.campaign.units.Style;
import com.greedygame.android.core.helper.DisplayHelper;
import com.greedygame.android.core.helper.ViewHelper;
import com.greedygame.android.core.logger.Logger;
import com.greedygame.android.core.network.RequestConstants;
import com.greedygame.android.core.network.requests.EventRequest;

/**
 * Activity that hosts one video ad; the configuration under the "frames" extra and the unit id
 * under the "id" extra must be present for setup to complete.
 */
@SuppressLint("NewApi")
public class GGVideoActivity extends Activity
{
    private static final String TAG = "GGUiiAc";

    private UiiVideoView mVideoView;
    private RelativeLayout mUiiFrame;

    private FrameLayout mContainer;
    private FrameConfiguration mFrameConfiguration;
    private String mUnitID;
    /**
     * Position in milliseconds captured in onPause; it starts at 0, so the first onResume seeks to
     * the beginning.
     */
    private int mSavedVideoPosition;

    /**
     * Set only on the recreated-instance path, where no views or video were built, so onDestroy
     * skips the close event and the callback removal.
     */
    private boolean gcCollected = false;
    private VideoFrame mVideoFrame;
    /**
     * Static, so the last measured container size is shared by every instance and read through
     * getHeight and getWidth; it stays -1 until the first focus change.
     */
    static int height = -1;
    static int width = -1;



    /**
     * Only completion, error and skip act here; completion and skip close the activity, and the
     * other events are ignored.
     */
    private PlayerCallback mPlayerCallback = new PlayerCallback()
    {
        @Override
        public void onPlay()
        {

        }

        @Override
        public void onPause()
        {


        }

        @Override
        public void onResume()
        {

        }

        @Override
        public void onCompleted()
        {
            finishActivity();
        }

        @Override
        public void onError()
        {

            // Error frame fills the whole video frame and is laid over the video.
            View errorFrame =  LayoutInflater.from(getApplication()).inflate(R.layout.gg_error_frame, null);
            // Added after the video view, so the error layout draws above it and covers the whole
            // frame.
            mVideoFrame.addView(errorFrame, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        }

        @Override
        public void onSkip()
        {
            finishActivity();
        }

        @Override
        public void onSeek()
        {

        }

        @Override
        public void playDuration(int duration)
        {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Activity recreated by the system: close it instead of rebuilding the ad
        if (savedInstanceState != null && savedInstanceState.containsKey("restart"))
        {
            // The activity finishes here before any view is created, so fields such as mVideoView
            // stay null on this path.
            finishActivity();
            gcCollected = true;
        }
        else
        {

            setContentView(R.layout.gg_uii_layout);
            // Lets a touch outside the window finish the activity, alongside the style-controlled
            // outside-close listener set up below.
            setFinishOnTouchOutside(true);

            overridePendingTransition(R.anim.gg_fade_in, 0);

            mUiiFrame = (RelativeLayout) findViewById(R.id.gg_engagement_frame);
            mContainer = (FrameLayout) findViewById(R.id.gg_container);


            ImageView close = (ImageView) findViewById(R.id.close);
            close.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    finishActivity();
                }
            });
            Bundle extras = getIntent().getExtras();
            // changeOpacity, setFullScreen and changeOrientation all read mFrameConfiguration, so
            // they can only run after it is read from the extras.
            if (extras != null)
            {
                mFrameConfiguration = (FrameConfiguration) extras.getSerializable("frames");
                mUnitID = extras.getString("id");

                changeOpacity();

                setFullScreen();
                changeOrientation();
            }

            mUiiFrame.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // VideoFrame is clickable and consumes its own taps, so this listener sees
                    // only taps on the area around the video, and closes only when the style
                    // allows outside close.
                    if (mFrameConfiguration.getStyle().isOutsideClose())
                    {
                        Logger.d(TAG, "Finishing activity by close button");
                        finishActivity();
                    }
                }
            });


            // The open event is reported once per fresh creation, before the video frame exists.
            reportFloatAdEvents(RequestConstants.EventType.GG_ADOPEN, mUnitID);


            // Building the VideoFrame also starts the ad request, and its video view has already
            // registered the frame as a callback, so the frame is notified before this activity.
            mVideoFrame = new VideoFrame(this, mFrameConfiguration);
            mVideoView = mVideoFrame.getVideoView();
            ViewHelper.generateViewId(mVideoFrame);


            mVideoView.addPlayerCallback(mPlayerCallback);

            mContainer.addView(mVideoFrame);
        }

    }
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Only the presence of the "restart" key is checked in onCreate; the value is never read.
        outState.putString("restart", "oncreatealreadycalled");
        super.onSaveInstanceState(outState);
    }

    public static int getHeight()
    {
        return height;
    }

    public static int getWidth()
    {
        return width;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

            // The size is re-read on every focus change, whether focus is gained or lost.
            height = mContainer.getHeight();
            width = mContainer.getWidth();

    }

    private void changeOpacity()
    {
        Style style = mFrameConfiguration.getStyle();
        // The style's opacity is turned into a color by DisplayHelper and used as the backdrop
        // behind the video.
        mUiiFrame.setBackgroundColor(DisplayHelper.getOpacityHexColor(style.getOpacity()));
    }

    private void setFullScreen()
    {
        Window window = getWindow();
        if (window != null)
        {
            // The window is made full-screen and stretched to fill the display; a dim amount of 0
            // with FLAG_DIM_BEHIND means nothing behind is darkened, so only mUiiFrame's color
            // shows.
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.setDimAmount(0f);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        else
        {
            Logger.d(TAG, "[ERROR] getWindow method returned null");
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if(!gcCollected)
        {
            // Only on the normal path do the close event and the callback removal run, since
            // mVideoView exists only there.
            reportFloatAdEvents(RequestConstants.EventType.GG_ADCLOSE, mUnitID);
            mVideoView.removePlayerCallback(mPlayerCallback);
        }
    }

    private void reportFloatAdEvents(RequestConstants.EventType type, String unitId)
    {
        Logger.d(TAG, "Recording event: " + type + " with unitId = " + unitId);
        EventRequest eventRequest = new EventRequest(type);
        // Every event is tagged with the simple class name, "GGVideoActivity", under the
        // "activity" parameter.
        eventRequest.addParams("activity", GGVideoActivity.class.getSimpleName());

        eventRequest.setUnitID(unitId);
        eventRequest.submit();
    }


    @Override
    protected void onResume()
    {
        super.onResume();

        // The immersive flags and the opacity are applied again on each resume, not only at
        // creation.
        mUiiFrame.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        changeOpacity();


        // seekTo also clears the view's paused flag, so playback restarts when the seek completes,
        // or when the video is prepared if it was paused before that.
        if(mVideoView != null)
        {
            mVideoView.seekTo(mSavedVideoPosition);
            Logger.d(TAG, "Video seek to " + mSavedVideoPosition);
        }
    }



    @Override
    public void onPause()
    {
        super.onPause();
        if (mVideoView != null)
        {
            // The video is paused before its position is read, so the saved value is where
            // playback actually stopped.
            mVideoView.pause();
            mSavedVideoPosition = mVideoView.getCurrentPosition();
            Logger.d(TAG, "Video paused at " + mSavedVideoPosition);
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {

        super.onConfigurationChanged(newConfig);
        // DisplayHelper is handed this activity after each configuration change, such as a
        // rotation.
        DisplayHelper.saveMetrics(this);


    }

    private void changeOrientation()
    {
        Style style = mFrameConfiguration.getStyle();

        // PORT and LAND lock to the sensor variant of that orientation, which still allows a
        // 180-degree flip. Any other value locks to whatever orientation the device is in at
        // creation; if that is neither portrait nor landscape, the requested orientation is left
        // unchanged.
        if (style.getOrientation() == Style.Orientation.PORT)
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        else if (style.getOrientation() == Style.Orientation.LAND)
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        else
        {
            switch (getResources().getConfiguration().orientation)
            {
                case Configuration.ORIENTATION_PORTRAIT:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    break;
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back behaves like the close button: the activity finishes with the fade-out animation.
        finishActivity();
    }

    public void finishActivity()
    {
        finish();
        // Called after finish so that the exit uses gg_fade_out; the enter animation is set to
        // none.
        overridePendingTransition(0, R.anim.gg_fade_out);
    }
}
