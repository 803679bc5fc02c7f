package com.greedygame.android.core.utilities;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;

/**
 * Static resource lookups that return a fallback instead of throwing when the context is null.
 */
public class ResourceUtils {

    private static final int INVALID_RESOURCE = -1;
    private static final String RESOURCE_TYPE_STRING = "string";
    private static final String GAME_PROFILE_ID_RESOURCE_NAME = "greedygame_profile";

    /**
     * Returns the color associated with the particular resource ID, styled for the current theme.
     *
     * @param context application context.
     * @param colorId resource identifier of the desired color.
     *
     * @return the color associated with the particular resource ID, styled for the current theme.
     */
    @SuppressWarnings("deprecation")
    public static int getColor(Context context, int colorId) {
        if (context == null) {
            // Callers cannot tell this sentinel from a real colour, because -1 is 0xFFFFFFFF,
            // opaque white.
            return INVALID_RESOURCE;
        }

        // The theme-aware overload exists only from API 23 (M). Older devices use the deprecated
        // single-argument form.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                context.getResources().getColor(colorId, context.getTheme()) :
                context.getResources().getColor(colorId);
    }


    /**
     * Returns the drawable associated with the particular resource ID, styled for the current theme.
     *
     * @param context application context.
     * @param drawableId resource identifier of the desired drawable.
     *
     * @return the drawable associated with the particular resource ID and theme.
     */
    @SuppressWarnings("deprecation")
    public static Drawable getDrawable(Context context, int drawableId) {
        if (context == null) {
            return null;
        }

        // The theme-aware getDrawable exists only from API 21 (LOLLIPOP).
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                context.getResources().getDrawable(drawableId, context.getTheme()) :
                context.getResources().getDrawable(drawableId);
    }

    /**
     * params:: context : application context
     * returns:: the game profile id from the app's string resources, or an empty string.
     */
    public static String getGameProfileId(Context context) {
        // An empty string is returned when the context is null or the resource is absent.
        String profileIdString = "";

        if (context != null) {
            String packageName = context.getPackageName();
            // getIdentifier returns 0 when no string resource with this name exists in the app
            // package.
            int resId =
                    context.getResources().getIdentifier(GAME_PROFILE_ID_RESOURCE_NAME,
                            RESOURCE_TYPE_STRING, packageName);
            // Both 0 and 1 are treated as missing, so either keeps the empty string.
            if (resId > 1)
                profileIdString = context.getString(resId);

        }
        return profileIdString;
    }
}
