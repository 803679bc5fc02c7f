/*
 * Builds one frame of a unit's engagement flow from its JSON: an id, a type ("video" or "web") and
 * a URL. Only when all three are usable does it also read a Style, the id of the next frame and,
 * for video frames, a list of video trackers. The constructor reads the three required keys first
 * and checks isComplete() before parsing the rest. As a result, an incomplete frame keeps a null
 * style, a null next id and an empty tracker list.
 */
package com.greedygame.android.core.campaign.units;

import android.text.TextUtils;

import com.greedygame.android.core.campaign.uii.video.VideoTracker;
import com.greedygame.android.core.logger.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FrameConfiguration implements Serializable {

    private static final String TAG = "FramCon";
    public static final String ID = "id";
    @SuppressWarnings("WeakerAccess")
    public static final String URL = "url";
    private static final String TYPE = "type";
    private static final String TRACKERS = "trackers";
    private static final String STYLE = "style";
    private static final String NEXT = "next";
    private boolean mClearHistory;
    /**
     * Filled only by addTrackers, so it stays empty for web frames, incomplete frames and a null
     * input.
     */
    private List<VideoTracker> mVideoTrackerList = new ArrayList<>();
    public static final int DEFAULT_MARGIN = 5;
    public static final int DEFAULT_WIDTH = 100;
    public static final int DEFAULT_HEIGHT = 100;
    public static final int DEFAULT_CLOSE_SIZE = 34;

    public enum Side {
        WIDTH,
        HEIGHT
    }

    public enum FrameType {
        VIDEO("video"),
        WEB("web");
        /**
         * Maps the lowercase JSON string to its constant and is built once in the static block.
         * valueFor is an exact, case-sensitive match, so "Video" or an unknown type gives null.
         */
        private static final Map<String, FrameType> map = new HashMap<>();

        static {
            for (FrameType type : FrameType.values()) {
                map.put(type.value, type);
            }
        }

        private String value;

        public static FrameType valueFor(String s) {
            return map.get(s);
        }

        FrameType(String value) {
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

    private String mId;
    private FrameType mType;
    private String mUrl;
    private Style mStyle;

    public List<VideoTracker> getVideoTrackerList() {
        return mVideoTrackerList;
    }

    public Style getStyle() {
        return mStyle;
    }

    public void setStyle(Style style) {
        this.mStyle = style;
    }

    public boolean isClearHistory() {
        return mClearHistory;
    }

    public String getNext() {
        return mNext;
    }

    private String mNext;

    public FrameConfiguration(JSONObject frameJson) {
        // With null JSON every reference field stays null and mClearHistory stays false, so
        // isComplete() returns false.
        if (frameJson == null) return;
        mId = frameJson.optString(ID);
        // A missing "type" key defaults to "web". A value that is present but unrecognised yields
        // null, which makes the frame incomplete.
        mType = FrameType.valueFor(frameJson.optString(TYPE, FrameType.WEB.toString()));
        mUrl = frameJson.optString(URL);
        // Only a frame with a non-empty id, a known type and a non-empty URL gets its style, next
        // id and trackers parsed.
        if (this.isComplete()) {

            JSONObject styleJson = frameJson.optJSONObject(STYLE);
            // A missing or non-object "style" passes null, and Style then falls back to all of its
            // defaults.
            setStyle(new Style(styleJson));
            // optString gives "" rather than null when "next" is absent.
            mNext = frameJson.optString(NEXT);
            if (mType == FrameType.VIDEO) {
                addTrackers(frameJson.optJSONArray(TRACKERS));
            }
        }
    }

    public String getId() {
        return mId;
    }

    public FrameType getType() {
        return mType;
    }

    public String getUrl() {
        return mUrl;
    }

    /**
     * UnitData calls this to choose the entry frame, and the constructor calls it to decide
     * whether to parse the optional parts.
     */
    boolean isComplete() {
        return !TextUtils.isEmpty(mId) && mType != null && !TextUtils.isEmpty(mUrl);
    }

    private void addTrackers(JSONArray trackersJsonArray) {
        if (trackersJsonArray == null) {
            Logger.d(TAG, "FrameConfiguration has no trackers");
            return;
        }

        for (int i = 0; i < trackersJsonArray.length(); i++) {
            JSONObject jsonObject = trackersJsonArray.optJSONObject(i);
            // Entries that are not objects, or that have an empty "type", are skipped before a
            // VideoTracker is built. The rest are kept only if VideoTracker reports them valid.
            // For example, three entries with one missing "type" yield at most two trackers.
            if (jsonObject == null || TextUtils.isEmpty(jsonObject.optString(TYPE))) continue;

            VideoTracker videoTracker = new VideoTracker(jsonObject);
            if (videoTracker.isValid()) {
                mVideoTrackerList.add(videoTracker);
            }
        }
        Logger.d(TAG, "Number of video trackers in the frame: " + mVideoTrackerList.size());
    }



    public void setType(FrameType frameType) {
        this.mType = frameType;
    }
}
