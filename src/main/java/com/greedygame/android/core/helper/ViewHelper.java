package com.greedygame.android.core.helper;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

/**
 * View helpers for adding and removing views safely.
 */
public class ViewHelper {

    public static int generateViewId(View view) {
        int id = View.generateViewId();
        view.setId(id);
        return id;
    }

    /**
     * Adds the child to the parent, detaching it from any earlier parent first.
     */
    public static void addViewSafe(View child, ViewGroup parent) {
        removeFromParent(child);
        parent.addView(child);
    }

    public static void removeFromParent(View view) {
        ViewParent parent = view != null ? view.getParent() : null;
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
        }
    }
}
