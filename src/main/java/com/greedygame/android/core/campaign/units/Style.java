/*
 * Holds the on-screen layout of a frame, read from a "style" JSON object: height, width, four
 * margins, an opacity, an orientation and two close-behaviour flags. Every key is optional, and
 * the constructor substitutes a default for each missing value. A null or empty object therefore
 * produces height and width 100, margins of 5, opacity 0.51, no outside-close, a visible cross
 * button and AUTO orientation. There are no setters, so values are fixed once the object is built.
 */
package com.greedygame.android.core.campaign.units;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Style implements Serializable {
    private static final String HEIGHT = "height";
    private static final String WIDTH = "width";
    private static final String MARGIN_BOTTOM = "margin_bottom";
    private static final String MARGIN_RIGHT = "margin_right";
    private static final String MARGIN_LEFT = "margin_left";
    private static final String MARGIN_TOP = "margin_top";
    private static final String OPACITY = "opacity";
    private static final String ORIENTATION = "orientation";
    private static final String OUTSIDE_CLOSE = "outside_close";
    private static final String CROSS_BUTTON = "cross_button";
    /**
     * Default opacity used when "opacity" is absent; unlike the other defaults it is public.
     */
    public static final float ENGAGEMENT_WINDOW_DIM= 0.51f;

    public enum Orientation {
        PORT("port"), LAND("land"), AUTO("auto");

        /**
         * Maps "port", "land" and "auto" to their constants and is filled once by the static block
         * below.
         */
        private static final Map<String, Orientation> map = new HashMap<>();

        static {
            for (Orientation type : values()) {
                map.put(type.value, type);
            }
        }

        private final String value;

        /**
         * Performs an exact, case-sensitive lookup, so any other string, such as "portrait",
         * returns null.
         */
        public static Orientation valueFor(String s) {
            return map.get(s);
        }

        Orientation(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    private int mHeight;
    private int mWidth;
    private int mMarginBottom;
    private int mMarginLeft;
    private int mMarginRight;
    private int mMarginTop;
    private float mOpacity;
    private Orientation mOrientation;
    private boolean mOutsideClose;
    private boolean mCrossButton;

    private static final int DEFAULT_HEIGHT = 100;
    private static final int DEFAULT_WIDTH = 100;
    private static final int DEFAULT_MARGIN = 5;
    private static final boolean IS_OUTSIDE_CLOSABLE = false;
    private static final boolean SHOW_CROSS = true;

    /**
     * Package-private; FrameConfiguration builds it from its "style" object.
     */
    Style(JSONObject styleJson) {
        if (styleJson == null) {
            // Replacing null with an empty object lets every opt call below fall back to its
            // default without a separate branch.
            styleJson = new JSONObject();
        }
        // Values are taken as given with no range checks, so a negative height or margin from the
        // JSON is kept.
        mHeight = styleJson.optInt(HEIGHT, DEFAULT_HEIGHT);
        mWidth = styleJson.optInt(WIDTH, DEFAULT_WIDTH);

        mMarginBottom = styleJson.optInt(MARGIN_BOTTOM, DEFAULT_MARGIN);
        mMarginLeft = styleJson.optInt(MARGIN_LEFT, DEFAULT_MARGIN);
        mMarginRight = styleJson.optInt(MARGIN_RIGHT, DEFAULT_MARGIN);
        mMarginTop = styleJson.optInt(MARGIN_TOP, DEFAULT_MARGIN);

        // optDouble returns a double, which is narrowed to float here; an absent key gives 0.51.
        mOpacity = (float) styleJson.optDouble(OPACITY, ENGAGEMENT_WINDOW_DIM);
        mOutsideClose = styleJson.optBoolean(OUTSIDE_CLOSE, IS_OUTSIDE_CLOSABLE);
        mCrossButton = styleJson.optBoolean(CROSS_BUTTON, SHOW_CROSS);
        // A missing key yields AUTO, but a present and unknown value yields null, so callers of
        // getOrientation must handle null.
        mOrientation = Orientation.valueFor(styleJson.optString(ORIENTATION, Orientation.AUTO.toString()));
    }

    public boolean isOutsideClose() {
        return mOutsideClose;
    }

    public boolean isCrossButton() {
        return mCrossButton;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getMarginBottom() {
        return mMarginBottom;
    }

    public int getMarginLeft() {
        return mMarginLeft;
    }

    public int getMarginRight() {
        return mMarginRight;
    }

    public int getMarginTop() {
        return mMarginTop;
    }

    public float getOpacity() {
        return mOpacity;
    }

    public Orientation getOrientation() {
        return mOrientation;
    }

}
