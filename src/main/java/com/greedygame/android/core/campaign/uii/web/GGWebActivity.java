/*
 * Full-screen activity that shows a unit's web frame. On creation it reports an ad-open event and
 * takes UiiManager's preloaded web view for the unit and frame, or builds and loads a new one, and
 * adds it to the container. On destroy it reports ad-close, detaches the view, and destroys it
 * only if it was built here. An instance that the system recreates from saved state finishes at
 * once and skips all of that work. Each instance overwrites the static container size on every
 * window focus change.
 */
package com.greedygame.android.core.campaign.uii.web;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.greedygame.android.R;
import com.greedygame.android.core.campaign.uii.UiiManager;
import com.greedygame.android.core.campaign.units.FrameConfiguration;
import com.greedygame.android.core.campaign.units.Style;
import com.greedygame.android.core.helper.DisplayHelper;
import com.greedygame.android.core.helper.ViewHelper;
import com.greedygame.android.core.logger.Logger;
import com.greedygame.android.core.network.MacroHelper;
import com.greedygame.android.core.network.RequestConstants;
import com.greedygame.android.core.network.requests.EventRequest;

/**
 * Full-screen activity that shows the internal web frame from the "frames" extra and reports ad
 * open and close events for the "id" extra. It shows UiiManager's preloaded web view for the
 * frame, else a new one, and gives the view back when it closes.
 */
@SuppressLint("NewApi")
public class GGWebActivity extends Activity
{
    private static final String TAG = "GGWebAc";

    private RelativeLayout mUiiFrame;
    private FrameLayout mContainer;
    private FrameConfiguration mFrameConfiguration;
    private String mUnitID;
    private UiiWebView mWebView;
    private boolean isPreloaded;

    /**
     * Set only when onCreate finishes a recreated instance early; onDestroy then sends no close
     * event and skips the view cleanup, since no view was ever set up.
     */
    private boolean gcCollected = false;
    /**
     * Last measured container size, shared by all instances; stays -1 until the window first
     * reports a focus change.
     */
    static int height = -1;
    static int width = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Activity recreated by the system: close it instead of rebuilding the page
        if (savedInstanceState != null && savedInstanceState.containsKey("restart"))
        {
            // The return below skips every later step, so the views, the frame configuration and
            // mWebView stay null.
            finishActivity();
            gcCollected = true;
            return;
        }

        // Must come before the findViewById calls, which would otherwise return null.
        setContentView(R.layout.gg_uii_layout);
        setFinishOnTouchOutside(true);

        // Fade-in for this activity; 0 gives the activity underneath no exit animation.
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
        // The styling steps need the frame configuration, so they run only when the intent carries
        // extras.
        if (extras != null)
        {
            mFrameConfiguration = (FrameConfiguration) extras.getSerializable("frames");
            mUnitID = extras.getString("id");

            changeOpacity();

            setFullScreen();
            changeOrientation();
        }

        // Only a click that reaches the frame's own background comes here, and it closes the
        // window only when the style allows closing from outside.
        mUiiFrame.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (mFrameConfiguration.getStyle().isOutsideClose())
                {
                    Logger.d(TAG, "Finishing activity by outside click");
                    finishActivity();
                }
            }
        });

        // Sent before the web view is obtained, so an open is recorded however the view is
        // obtained.
        reportFloatAdEvents(RequestConstants.EventType.GG_ADOPEN, mUnitID);

        mWebView = UiiManager.getInstance().getEngagementWebView(mUnitID, mFrameConfiguration);
        // Decides the cleanup in onDestroy: a preloaded view is kept, and a view built here is
        // destroyed.
        isPreloaded = mWebView != null;
        if (!isPreloaded)
        {
            mWebView = new UiiWebView(this, mUnitID);
            mWebView.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            // Macros in the frame URL are replaced before loading; a preloaded view skips this
            // step.
            mWebView.loadUrl(MacroHelper.applyMacros(mFrameConfiguration.getUrl()));
        }
        ViewHelper.addViewSafe(mWebView, mContainer);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // onCreate checks only that this key is present, not its value, so any restore from saved
        // state closes the activity.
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
        // A focus gain or loss in any instance overwrites the shared values, so the getters report
        // the last measurement.
        height = mContainer.getHeight();
        width = mContainer.getWidth();
    }

    private void changeOpacity()
    {
        Style style = mFrameConfiguration.getStyle();
        mUiiFrame.setBackgroundColor(DisplayHelper.getOpacityHexColor(style.getOpacity()));
    }

    private void setFullScreen()
    {
        Window window = getWindow();
        if (window != null)
        {
            // The window fills the whole screen with the status bar hidden.
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // FLAG_DIM_BEHIND with a dim amount of 0 leaves whatever is behind the window
            // undimmed.
            window.setDimAmount(0f);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        else
        {
            Logger.d(TAG, "[ERROR] getWindow method returned null");
        }
    }

    /**
     * PORT and LAND lock that orientation and allow a 180-degree flip. Any other style locks the
     * current orientation.
     */
    private void changeOrientation()
    {
        Style style = mFrameConfiguration.getStyle();

        if (style.getOrientation() == Style.Orientation.PORT)
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        else if (style.getOrientation() == Style.Orientation.LAND)
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Applied on every resume, because the system can clear these system UI flags while the
        // activity is in the background.
        mUiiFrame.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // False for every instance that completed onCreate normally.
        if (!gcCollected)
        {
            reportFloatAdEvents(RequestConstants.EventType.GG_ADCLOSE, mUnitID);
            // A preloaded view goes back to UiiManager for the next opening; a new one is freed.
            ViewHelper.removeFromParent(mWebView);
            if (!isPreloaded)
            {
                mWebView.destroy();
            }
        }
    }

    private void reportFloatAdEvents(RequestConstants.EventType type, String unitId)
    {
        // Each event carries this activity's simple name and the unit id, which can be null when
        // the intent had no extras.
        Logger.d(TAG, "Recording event: " + type + " with unitId = " + unitId);
        EventRequest eventRequest = new EventRequest(type);
        eventRequest.addParams("activity", GGWebActivity.class.getSimpleName());
        eventRequest.setUnitID(unitId);
        eventRequest.submit();
    }

    @Override
    public void onBackPressed()
    {
        // Back goes through finishActivity, so the fade-out transition is used instead of the
        // default one.
        finishActivity();
    }

    public void finishActivity()
    {
        finish();
        // Called after finish() so that it sets this activity's exit animation; 0 gives the
        // activity underneath no enter animation.
        overridePendingTransition(0, R.anim.gg_fade_out);
    }
}
