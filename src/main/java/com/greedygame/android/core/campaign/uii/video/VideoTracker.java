/*
 * Parses one tracker entry from JSON, a type name plus a list of URLs, into a Serializable object.
 * The type name is looked up through TrackerType.valueFor(); a missing or unknown name leaves the
 * type null and skips URL parsing entirely, so isValid() is false. Empty URL entries are dropped.
 */
package com.greedygame.android.core.campaign.uii.video;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoTracker implements Serializable {

    private TrackerType mType;
    private List<String> mUrls = new ArrayList<String>();

    // Keys used to extract the data from a JSON Object.
    private static final String TYPE = "type";
    private static final String URLS = "urls";

    public VideoTracker(JSONObject trackerResponse) {
        // A missing key or any name that matches no TrackerType value gives null here.
        final TrackerType type = TrackerType.valueFor(trackerResponse.optString(TYPE));

        if (type != null) {
            mType = type;
            final JSONArray urlJsonArray = trackerResponse.optJSONArray(URLS);
            if (urlJsonArray != null) {
                for (int index = 0; index < urlJsonArray.length(); index++) {
                    final String url = urlJsonArray.optString(index);
                    if (!TextUtils.isEmpty(url)) {
                        mUrls.add(url);
                    }
                }
            }
        }
    }

    /**
     * Needs a recognised type and at least one non-empty URL; for example,
     * {"type":"pause","urls":[]} is invalid.
     */
    public boolean isValid() {
        return mType != null && mUrls.size() > 0;
    }

    TrackerType getTrackerType() {
        return mType;
    }

    List<String> getUrls() {
        return mUrls;
    }

    /**
     * Each constant carries its JSON name, which toString() also returns, so log lines show names
     * like "midpoint".
     */
    enum TrackerType {
        FIRST_QUARTILE("firstQuartile"),
        MID_POINT("midpoint"),
        THIRD_QUARTILE("thirdQuartile"),
        COMPLETE("complete"),
        PROGRESS("progress"),
        MUTE("mute"),
        UNMUTE("unmute"),
        RESUME("resume"),
        PAUSE("pause"),
        SKIP("skip"),
        ERROR("error"),
        START("start"),
        CLICK("click"),
        IMPRESSION("impression"),
        NOT_SUPPORTED_TRACKER("not_supported_tracker");

        private final String value;
        /**
         * Filled once when the enum loads; lookups are exact and case-sensitive, so "Pause" yields
         * null.
         */
        private static final Map<String, TrackerType> map = new HashMap<String, TrackerType>();

        static {
            for (TrackerType type : TrackerType.values()) {
                map.put(type.value, type);
            }
        }

        public static TrackerType valueFor(String type) {
            return map.get(type);
        }

        TrackerType(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return this.value;
        }
    }

}
