package com.greedygame.android.core.campaign.units.floatunit;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.greedygame.android.core.logger.Logger;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holds at most one float image view for a unit. configure must supply a non-empty local path
 * before show can display anything.
 */
@SuppressLint("ViewConstructor")
public class FloatUnitLayout extends FrameLayout implements IFloatUnit {

    // Internal TAG Name
    private static final String TAG = "FltLayt";

    // AtomicBoolean
    private AtomicBoolean isRendered = new AtomicBoolean(false);

    // AbstractView being added to the layout
    private AbstractImageView mFloatView;

    // Unit detail
    private String mUnitId;
    private String mLocalPath;

    private onDisplayListener mOnDisplayListener;


    FloatUnitLayout(Context context, String unitId) {
        super(context);
        // Initialize the local paramaters of the Float Unit
        mUnitId = unitId;
    }

    /**
     * An empty path is ignored and any earlier path is kept.
     */
    void configure(String localPath) {
        if (TextUtils.isEmpty(localPath)) {
            Logger.d(TAG, "FloatUnit configure called with null path");
        } else {
            mLocalPath = localPath;
        }
    }

    public String getUnitId() {
        return this.mUnitId;
    }

    @Override
    public void fetchFloatUnit(String unitId) {
        show();
    }

    void setDisplayListener(onDisplayListener listener) {
        mOnDisplayListener = listener;
    }

    /**
     * Method called to show the float unit
     */
    @Override
    public synchronized void show() {
        // show and remove are synchronized on this layout, so they cannot interleave on the child
        // view. Both the path and the unit id are required.
        if (!TextUtils.isEmpty(mLocalPath) && !TextUtils.isEmpty(mUnitId)) {
            Logger.d(TAG, "Float Ad has new a unitId: " + mUnitId);
            // Only one child is kept, so the previous creative is removed before the new one is
            // added.
            if (getChildCount() > 0) {
                removeViewAt(0);
            }
            mFloatView = new GGImageFactory().getView(getContext(), mLocalPath, mUnitId);
            // The factory may return null. In that case nothing is added and the listener is not
            // called.
            if (mFloatView == null) return;
            addView(mFloatView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            ));

        } else {
            // Creative file is not synced in the local storage
            Logger.d(TAG, "[ERROR] Creative for FloatUnit " + mUnitId + " not found");
        }

        // The listener fires only when a view exists and its prepareView reported success.
        if (mOnDisplayListener != null && mFloatView != null && mFloatView.isInDisplay()) {
            mOnDisplayListener.onDisplay(mUnitId);
        }
    }

    /**
     * Interface method to remove the FloatUnit.
     */
    @Override
    public void removeCurrentFloatUnit() {
        remove();
    }

    /**
     * Removes the FloatUnit.
     * Views are removed and the unit reference is nullified.
     */
    @Override
    public synchronized void remove() {
        // Clearing and nulling the view makes repeated calls do nothing.
        if (mFloatView != null) {
            removeView(mFloatView);
            mFloatView.clear();
            mFloatView = null;
        }
    }

    public interface onDisplayListener {
        /**
         * Called when the FloatUnit is called to be rendered
         *
         * @param uId : Unit Id that is to be rendered
         */
        void onDisplay(String uId);
    }
}
