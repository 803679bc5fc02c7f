/*
 * Parses one campaign from a JSON string into an id, session id, beacon array, priority, lifecycle
 * flag, a list of assets and a list of impression links. All parsing happens once in the
 * constructor. If the string is not a JSON object, the id stays empty, the lists and beacon array
 * stay empty, and session id and priority stay null. Only assets for which Asset.isValid() holds
 * are kept, so lookups and counts over the list can rely on each asset having unit data and a
 * type.
 */
package com.greedygame.android.core.campaign;

import android.text.TextUtils;

import com.greedygame.android.core.logger.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Class - Campaign
 *
 * Campaign Object holds all the asset data along with
 * other main information like id, priority etc.
 *
 * Campaign Object provides the easy access to assets data
 * so that come corresponding units can later attach to campaign data.
 */
public class Campaign {

    private static final String TAG = "CampObj";
    private static final String CAMPAIGN_ID = "campaign_id";
    public static final String RANDOM = "random";
    private static final String ASSETS = "assets";
    private static final String IMPRESSIONS = "impressions";
    private static final String PRIORITY = "priority";
    public static final String LIFECYCLE_FLAG = "lifecycle";
    /**
     * Marks the epoch suffix on exhausted campaign ids; getBaseId cuts at its last occurrence.
     */
    private static final String EPOCH_SEPARATOR = "-";

    private String mId;
    private String mSessionId;
    private JSONArray mBeaconArray;
    private String mPriority;
    private boolean mLifecycleFlag;
    private ArrayList<Asset> mAssetsList;
    private List<String> mImpressionList;

    // Constructor
    public Campaign(String raw) {
        // Defaults are set before parsing, so a malformed string still leaves an empty id and
        // non-null lists.
        mId = "";
        mAssetsList = new ArrayList<>();
        mBeaconArray = new JSONArray();
        mImpressionList = new ArrayList<>();

        JSONObject rawObject;
        try {
            rawObject = new JSONObject(raw);
        } catch (JSONException e) {
            Logger.d(TAG, "[ERROR] Parsing with response json failed. Campaign object cannot be populated");
            return;
        }

        mId = rawObject.optString(CAMPAIGN_ID);
        mSessionId = rawObject.optString(RANDOM);
        // optJSONArray returns null when beacons is missing or not an array, which replaces the
        // empty default set above.
        mBeaconArray = rawObject.optJSONArray("beacons");
        mPriority = rawObject.optString(PRIORITY);
        // Defaults to true when the key is absent or cannot be read as a boolean.
        mLifecycleFlag = rawObject.optBoolean(LIFECYCLE_FLAG, true);

        JSONArray assetsArray = rawObject.optJSONArray(ASSETS);
        if(assetsArray!=null) {
            for (int i=0; i<assetsArray.length(); i++) {
                JSONObject rawAsset = assetsArray.optJSONObject(i);
                // Assets lacking a known type or valid unit data are dropped here, which lets
                // getAssetById call getUnitData() without a null check.
                Asset asset = new Asset(rawAsset);
                if(asset.isValid()) {
                    mAssetsList.add(asset);
                }
            }
        }

        // Add the impression link to the list
        JSONArray impressionArray = rawObject.optJSONArray(IMPRESSIONS);
        if(impressionArray!=null) {
            for (int i = 0; i < impressionArray.length(); i++) {
                String impression = impressionArray.optString(i);
                // Empty strings are skipped, so the list holds only non-empty links.
                if(!TextUtils.isEmpty(impression)) {
                    mImpressionList.add(impression);

                }
            }
        }
    }

    Asset getAssetById(final String id) {
        Asset asset = null;
        // Scans every asset without stopping, so when several unit ids match, ignoring case, the
        // last one is returned; with no match the result is null.
        for (int i=0; i<mAssetsList.size(); i++) {
            String unitId = mAssetsList.get(i).getUnitData().getId();
            if(unitId.equalsIgnoreCase(id)) {
                asset = mAssetsList.get(i);
            }
        }
        return asset;
    }

    // Getters for all the data in campaign object
    public String getId() {
        return mId;
    }

    public boolean getLifecycleFlag() {
        return mLifecycleFlag;
    }

    public String getSessionId() {
        return mSessionId;
    }

    public JSONArray getBeaconArray() {
        return mBeaconArray;
    }

    public ArrayList<Asset> getAssetsList() {
        return mAssetsList;
    }

    public List<String> getImpressionList() {
        return mImpressionList;
    }

    /**
     * Stops at the first float asset, whereas getFloatCount below counts all of them.
     */
    public boolean hasFloat() {

        boolean gotFloat = false;

        for(Asset asset : mAssetsList) {
            if(asset.getType() == Asset.Type.FLOAT) {
                gotFloat = true;
                break;
            }
        }

        return gotFloat;
    }

    public boolean hasNative() {

        boolean gotNative = false;

        for(Asset asset : mAssetsList) {
            if(asset.getType() == Asset.Type.NATIVE) {
                gotNative = true;
                break;
            }
        }

        return gotNative;
    }

    /**
     * Example: assets of types float, native, float give 2 here and 1 from getNativeCount.
     */
    public int getFloatCount() {
        int positions = 0;
        for(Asset asset : mAssetsList) {
            if(asset.getType() == Asset.Type.FLOAT) {
                positions++;
            }
        }
        return positions;
    }

    public int getNativeCount() {
        int positions = 0;
        for(Asset asset : mAssetsList) {
            if(asset.getType() == Asset.Type.NATIVE) {
                positions++;
            }
        }
        return positions;
    }

    /**
     * Example: id "abc-123" gives "abc", and "a-b-123" gives "a-b" because only the last separator
     * is cut; an id without a separator is returned unchanged.
     */
    String getBaseId() {
        String baseID = mId;
        // For campaigns which have the exhausted flavour i.e. -epoch added to their id
        // this will provide the basecampaign id without the epoch attached to it.
        if(mId.contains(EPOCH_SEPARATOR)) {
            int lastHyphenIndex = mId.lastIndexOf(EPOCH_SEPARATOR);
            baseID = mId.substring(0, lastHyphenIndex);
        }
        return baseID;
    }
}
