/*
 * Base image view for a float unit: each constructor stores the unit id and hands the creative
 * path to a subclass's prepareView. Listeners are attached only when prepareView reports success.
 * The click listener opens the engagement window for the unit through UiiManager. The touch
 * listener scales the view down on press and back up on release. isInDisplay exposes that success
 * flag, which FloatUnitLayout checks before notifying its display listener.
 */
package com.greedygame.android.core.campaign.units.floatunit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.greedygame.android.R;
import com.greedygame.android.core.campaign.uii.UiiManager;
import com.greedygame.android.core.logger.Logger;

public abstract class AbstractImageView extends ImageView {
    // Used for internal logging
    private static final String TAG = "GGImgV";

    /**
     * Holds the result of prepareView. When it is false, no listeners are attached and the view is
     * not reported as displayed.
     */
    private boolean isInDisplay = false;

    private Bitmap tmpBitmap;

    private String mUnitId;
    /**
     * Tracks whether the press animation is in effect, so repeated ACTION_DOWN events do not
     * restart it and ACTION_UP acts only after a press.
     */
    private boolean isPressed;

    // Click Listeners
    private View.OnClickListener onBannerClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Logger.d(TAG, "FloatUnit " + mUnitId + " is trying to open engagement window");
            UiiManager.getInstance().launchUII(mUnitId);
        }
    };

    private final View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (!isPressed) {
                        Animation pressAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.gg_scale_down);
                        // setFillAfter keeps the view at its scaled-down size after the animation
                        // ends, until the release animation replaces it.
                        pressAnimation.setFillAfter(true);
                        startAnimation(pressAnimation);
                        isPressed = true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (isPressed) {
                        // Clears the held press animation before starting the scale-up.
                        clearAnimation();
                        Animation backAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.gg_scale_up);
                        backAnimation.setFillAfter(true);
                        startAnimation(backAnimation);
                        isPressed = false;
                    }
                    break;
            }
            // Returning false leaves the event unconsumed, so the click listener still receives
            // the tap.
            return false;
        }
    };

    public AbstractImageView(final Context context, AttributeSet attrs, String path, String id) {
        super(context, attrs);
        setBackgroundColor(Color.TRANSPARENT);
        mUnitId = id;
        checkSetImageAndListeners(path);
    }

    public AbstractImageView(final Context context, String path, String id){
        super(context, null);
        setBackgroundColor(Color.TRANSPARENT);
        mUnitId = id;
        checkSetImageAndListeners(path);
    }

    public final boolean isInDisplay() {
        return this.isInDisplay;
    }

    private final void checkSetImageAndListeners(String path) {
        // prepareView runs inside the superclass constructor, before any field initialisers of the
        // subclass have run, so implementations cannot rely on their own initialised fields.
        isInDisplay = prepareView(path);

        if (isInDisplay) {
            setOnClickListener(onBannerClick);
            setOnTouchListener(mOnTouchListener);
        }
    }

    /**
     * Its return value becomes isInDisplay and decides whether the click and touch listeners are
     * attached.
     */
    abstract boolean prepareView(String path);

    /**
     * FloatUnitLayout.remove calls this after taking the view out of the layout.
     */
    abstract void clear();

}
