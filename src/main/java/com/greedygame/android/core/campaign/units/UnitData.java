/*
 * Parses one ad unit from JSON: its id, creative URL, position in percent, size and the frame that
 * the engagement flow starts at. The constructor stops early, leaving later fields at zero or
 * null, when "id" or "url" is missing or the URL is malformed. isValid reports whether both the id
 * and the URL were set. Frames are searched for a complete one whose id matches "entry_frame",
 * falling back to the first frame. getFileName derives a local file name for the creative from its
 * URL.
 */
package com.greedygame.android.core.campaign.units;

import android.text.TextUtils;

import com.greedygame.android.core.logger.Logger;
import com.greedygame.android.core.utilities.FileUtils;
import com.greedygame.android.commons.utilities.StringUtils;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UnitData {

    private static final String TAG = "UnitDta";

    private static final int DEFAULT_X = 0;
    private static final int DEFAULT_Y = 0;

    // Most the commonly used constants
    public static final String ID = "id";
    public static final String URL = "url";
    public static final String FRAMES = "frames";
    private static final String X = "x";
    private static final String Y = "y";
    private static final String HEIGHT = "height";
    private static final String WIDTH = "width";
    private static final String ENTRY_FRAME = "entry_frame";
    // Constants used by parser to handle the values of x and y which is in percentage
    private static final int MAXIMUM_X = 100;
    private static final int MAXIMUM_Y = 100;

    // Constants for the defaults values of the banner
    private static final int FLOAT_DEFAULT_WIDTH = 100;
    private static final int FLOAT_DEFAULT_HEIGHT = 100;
    private static final String DEFAULT_FILENAME = "untitled";

    // Global class variables
    private String id;
    private URL mCreativeUrl;
    private int x;
    private int y;
    private int mHeight;
    private int mWidth;
    private FrameConfiguration mFrameConfiguration;
    private String mEntryFrame;



    public UnitData(JSONObject object) {
        // Both keys must exist; otherwise nothing is set and isValid() returns false.
        if (object.has(ID) && object.has(URL)) {
            this.id = object.optString(ID);

            try {
                this.mCreativeUrl = new URL(object.optString(URL));
            } catch (MalformedURLException e) {
                Logger.d(TAG, "[ERROR] Creative url received is malformed " + e.getMessage());
                // The id is already set at this point, but mCreativeUrl stays null, so isValid()
                // still returns false.
                return;
            }

            x = object.optInt(X, DEFAULT_X);
            // x and y are percentages clamped to 0–100; for example, -5 becomes 0 and 150 becomes
            // 100.
            x = x >= 0 ? x : 0;
            x = x <= MAXIMUM_X ? x : MAXIMUM_X;

            y = object.optInt(Y, DEFAULT_Y);
            y = y >= 0 ? y : 0;
            y = y <= MAXIMUM_Y ? y : MAXIMUM_Y;

            mWidth = object.optInt(WIDTH, FLOAT_DEFAULT_WIDTH);
            // A negative width or height falls back to 100 rather than 0, while a zero value is
            // kept.
            mWidth = mWidth >= 0 ? mWidth : FLOAT_DEFAULT_WIDTH;

            // Setting the height of the banner in case its absent or negative
            mHeight = object.optInt(HEIGHT, FLOAT_DEFAULT_HEIGHT);
            mHeight = mHeight >= 0 ? mHeight : FLOAT_DEFAULT_HEIGHT;
            // This is an empty string when the key is absent. An empty string never equals a
            // complete frame's non-empty id, so the fallback below is then taken.
            this.mEntryFrame = object.optString(ENTRY_FRAME);
            if (object.has(FRAMES)) {
                JSONArray framesJson = object.optJSONArray(FRAMES);
                // A "frames" value that is not an array, or is empty, leaves mFrameConfiguration
                // null.
                if (framesJson == null || framesJson.length() <= 0) return;
                for (int i = 0; i < framesJson.length(); i++) {
                    JSONObject frameJson = framesJson.optJSONObject(i);
                    FrameConfiguration frame = new FrameConfiguration(frameJson);
                    // The first complete frame whose id matches entry_frame, ignoring case, wins.
                    if (frame.isComplete() && frame.getId().equalsIgnoreCase(mEntryFrame)) {
                        mFrameConfiguration = frame;
                        break;
                    }
                }
                if (mFrameConfiguration == null) {
                    // Falls back to the first element even if it is incomplete. A first element
                    // that is not an object gives a FrameConfiguration with all fields null.
                    JSONObject frameJson = framesJson.optJSONObject(0);
                    mFrameConfiguration = new FrameConfiguration(frameJson);
                }
            }

        } else {
            Logger.d(TAG, "[ERROR] Invalid unit data with id: " + object.optString(ID) + " and url: " + object.optString(URL));
        }
    }

    public boolean isValid() {
        return !TextUtils.isEmpty(this.id) && this.mCreativeUrl != null;
    }

    public FrameConfiguration getFrameConfiguration() {
        return mFrameConfiguration;
    }

    public String getId() {
        return this.id;
    }

    public URL getCreativeUrl() {
        return this.mCreativeUrl;
    }

    public int getX() {
        return this.x;
    }

    public int getY() {
        return this.y;
    }

    public int getHeight() {
        return this.mHeight;
    }

    public int getWidth() {
        return this.mWidth;
    }

    public String getEntryFrameId() {
        return mEntryFrame;
    }

    /**
     * With a URL, the name is the MD5 hash of the URL string, then a dot, then the URL's
     * extension. Without a URL, it is "untitled" joined directly to the id, so id "abc" gives
     * "untitledabc".
     */
    public String getFileName() {
        return this.mCreativeUrl != null ?
                StringUtils.getMd5Hash(this.mCreativeUrl.toString()) + "." + FileUtils.getExtension(this.mCreativeUrl.toString())
                : DEFAULT_FILENAME + this.id;
    }
}
