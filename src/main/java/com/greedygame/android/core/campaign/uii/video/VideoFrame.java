/*
 * Lays out the ad video as a RelativeLayout holding a full-size UiiVideoView, a centred buffering
 * spinner and a thin progress bar along the bottom. The frame also registers itself as the video
 * view's first PlayerCallback. Once the children exist, a VideoPlayerController is given the video
 * view, this frame and the configuration, and it requests the ad from the configuration's URL.
 * Each playDuration call animates the bar to the current position and checks a bounded history of
 * positions; while playback looks stalled, the spinner and a semi-opaque backdrop are shown, and
 * otherwise they are hidden. onResume and onCompleted also hide the spinner.
 */
package com.greedygame.android.core.campaign.uii.video;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.greedygame.android.R;
import com.greedygame.android.core.campaign.units.FrameConfiguration;
import com.greedygame.android.core.helper.DisplayHelper;
import com.greedygame.android.core.helper.ViewHelper;
import com.greedygame.android.core.utilities.ResourceUtils;
import com.greedygame.android.core.utilities.SizeBoundArrayList;

import java.util.HashSet;

@SuppressLint("ViewConstructor")
final class VideoFrame extends RelativeLayout implements PlayerCallback
{

    /**
     * The property name ObjectAnimator resolves to ProgressBar.setProgress(int).
     */
    public static String PROGRESS_PROPERTY_NAME = "progress";

    public static final float INTERPOLATOR_DEGREE = 1f;
    /**
     * Each progress animation lasts 50 ms.
     */
    public static final int PROGRESS_ANIMATION_DURATION = 50;

    private UiiVideoView mVideoView;

    private ProgressBar mBufferProgress;
    private ProgressBar mVideoProgress;
    private FrameConfiguration mFrameConfiguration;

    /**
     * Recent playback positions in milliseconds; how many are kept is set by SizeBoundArrayList.
     */
    private SizeBoundArrayList<Integer> mSizeBoundArrayList = new SizeBoundArrayList<>();

    /**
     * Position seen on the previous playDuration call; it starts at 0.
     */
    private int previousFrameValue;
    /**
     * Color placed behind the video while it looks stalled, derived from the style's opacity
     * through the frame-border opacity.
     */
    private int mBackgroundOpacity;

    VideoFrame(Context context, FrameConfiguration frameConfiguration)
    {
        super(context);
        mFrameConfiguration = frameConfiguration;
        init();
    }

    private void init()
    {
        // Being clickable makes the frame consume taps, so they do not reach the activity's
        // outside-close listener. The children are added in order video, spinner, bar, so later
        // ones draw on top.
        setClickable(true);
        addVideoViewProperties();
        addBufferProgress();
        addVideoProgress();

        mBackgroundOpacity = DisplayHelper.getOpacityHexColor(DisplayHelper.getFrameBorderOpacity(mFrameConfiguration.getStyle().getOpacity()));

        // Runs last, because the controller needs mVideoView and this frame's views to exist
        // already.
        new VideoPlayerController(getContext(), mVideoView, this, mFrameConfiguration).requestAds(mFrameConfiguration.getUrl());
    }

    UiiVideoView getVideoView()
    {
        return mVideoView;
    }

    private void addVideoViewProperties()
    {
        mVideoView = new UiiVideoView(getContext());

        // MATCH_PARENT together with all four parent-alignment rules makes the video fill the
        // frame.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);


        mVideoView.setLayoutParams(layoutParams);

        ViewHelper.addViewSafe(mVideoView, this);
        mVideoView.addPlayerCallback(this);

    }

    private void addVideoProgress()
    {
        mVideoProgress = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);

        // Zero corner radii give square ends. The ClipDrawable shows the red fill from the left in
        // proportion to its level, which ProgressBar sets from the progress.
        ShapeDrawable drawable = new ShapeDrawable(new RoundRectShape(new float[]{0, 0, 0, 0, 0, 0, 0, 0}, null, null));
        int clr = ResourceUtils.getColor(getContext(), R.color.gg_red_color);
        drawable.getPaint().setColor(clr);

        ClipDrawable clipDrawable = new ClipDrawable(drawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);

        mVideoProgress.setProgressDrawable(clipDrawable);

        // setBackground exists from API 16; older versions use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            mVideoProgress.setBackground(ResourceUtils.getDrawable(getContext(), android.R.drawable.progress_horizontal));
        }
        else
        {
            mVideoProgress.setBackgroundDrawable(ResourceUtils.getDrawable(getContext(), android.R.drawable.progress_horizontal));
        }

        int height = getResources().getDimensionPixelSize(R.dimen.gg_video_progress_height);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        layoutParams.addRule(ALIGN_PARENT_BOTTOM);
        mVideoProgress.setLayoutParams(layoutParams);

        ViewHelper.addViewSafe(mVideoProgress, this);

        // The bar stays hidden until playDuration reports at least one whole second.
        mVideoProgress.setVisibility(View.GONE);
    }


    private void addBufferProgress()
    {
        mBufferProgress = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleLarge);
        // The spinner is visible from creation until a callback hides it, so it shows while the ad
        // loads.
        mBufferProgress.setIndeterminate(true);
        int size = getContext().getResources().getDimensionPixelSize(R.dimen.gg_buffer_progress_size);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(size, size);
        layoutParams.addRule(CENTER_IN_PARENT);
        mBufferProgress.setLayoutParams(layoutParams);
        ViewHelper.addViewSafe(mBufferProgress, this);
    }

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
        // Hides the spinner when playback resumes after a pause.
        mBufferProgress.setVisibility(View.GONE);
    }

    @Override
    public void onCompleted()
    {
        // Fills the bar to the full duration on completion, since the last periodic update may
        // fall short of the end.
        mVideoProgress.setProgress(mVideoView.getDuration());
        mBufferProgress.setVisibility(View.GONE);
    }

    @Override
    public void onError()
    {

    }

    @Override
    public void playDuration(int duration)
    {
        // duration is in seconds, so the bar appears once at least 1000 ms have played; nothing
        // here hides it again.
        if (mVideoProgress.getVisibility() == GONE && duration > 0)
        {
            mVideoProgress.setVisibility(View.VISIBLE);
        }

        // The maximum and the animated value are both in milliseconds; the seconds argument is
        // used only for the visibility check.
        mVideoProgress.setMax(mVideoView.getDuration());

        // Animates from the bar's current progress to the current position.
        ObjectAnimator animator = ObjectAnimator.ofInt(mVideoProgress, PROGRESS_PROPERTY_NAME, mVideoView.getCurrentPosition());
        animator.setDuration(PROGRESS_ANIMATION_DURATION);
        animator.setInterpolator(new DecelerateInterpolator(INTERPOLATOR_DEGREE));
        animator.start();

        // Playback considered stalled (buffering) when recent positions are all equal or it moved backwards
        int currentPosition = mVideoView.getCurrentPosition();
        mSizeBoundArrayList.add(currentPosition);
        // A set of size 1 means every recent position is equal. For example, a history of 4000,
        // 4000, 4000 shows the spinner, while 4000, 4500 with 4500 at or above the previous value
        // hides it. On the very first call the history holds one entry, so the spinner stays
        // visible.
        HashSet<Integer> positionTrace = new HashSet<>(mSizeBoundArrayList);

        if (positionTrace.size() == 1 || currentPosition < previousFrameValue)
        {
            mVideoView.setBackgroundColor(mBackgroundOpacity);
            mBufferProgress.setVisibility(View.VISIBLE);
        }
        else
        {
            mBufferProgress.setVisibility(View.GONE);
            mVideoView.setBackgroundColor(Color.TRANSPARENT);
        }

        // Saved so the next call can detect a backward jump.
        previousFrameValue = currentPosition;
    }

    @Override
    public void onSkip()
    {
    }

    @Override
    public void onSeek()
    {

    }
}
