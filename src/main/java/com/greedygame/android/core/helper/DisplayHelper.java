package com.greedygame.android.core.helper;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;

/**
 * Screen metrics of the current activity and colour helpers for the engagement windows.
 */
public class DisplayHelper {

    /**
     * Screen size in px and density, as saved by the last saveMetrics call.
     */
    public static int screenWidth;
    public static int screenHeight;
    public static float density;

    public static void saveMetrics(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        density = metrics.density;
    }

    public static float pxFromDp(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Black with the given opacity, from 0 (clear) to 1 (opaque).
     */
    public static int getOpacityHexColor(float opacity) {
        return Color.argb(Math.round(clamp(opacity) * 255), 0, 0, 0);
    }

    /**
     * The backdrop opacity shown behind a stalled video: halfway between the frame's opacity and
     * opaque, so it stands out from the frame.
     */
    public static float getFrameBorderOpacity(float opacity) {
        return clamp((1f + clamp(opacity)) / 2f);
    }

    private static float clamp(float opacity) {
        return Math.max(0f, Math.min(1f, opacity));
    }
}
