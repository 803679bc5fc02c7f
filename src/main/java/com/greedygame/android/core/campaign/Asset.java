package com.greedygame.android.core.campaign;

import com.greedygame.android.core.campaign.units.UnitData;
import com.greedygame.android.core.logger.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/** Class - Asset
 *
 * Asset Object holds the details of single asset data
 * alongwith the type of the asset.
 *
 * Only valid asset type can be added to the campaign object
 */
public class Asset {

    private static final String TAG = "AsetObj";

    private UnitData mUnitData;
    private Type mType;

    private static final String TYPE = "type";
    private static final String DATA = "data";

    Asset(JSONObject rawObject) {
        mType = Type.valueFor(rawObject.optString(TYPE));
        JSONObject rawData = rawObject.optJSONObject(DATA);
        if(rawData==null) {
            Logger.d(TAG, "[ERROR] No raw data was found in asset. Cannot create unit data");
        } else {
            UnitData unitData = new UnitData(rawData);
            if(unitData.isValid()) {
                mUnitData = unitData;
            }
        }
    }

    // An asset is considered valid if its unit data and Type are not null.
    boolean isValid() {
        return (mUnitData!=null && mType !=null);
    }

    public UnitData getUnitData() {
        return mUnitData;
    }

    public Type getType() {
        return mType;
    }

    enum Type {
        NATIVE("native"),
        FLOAT("float");

        private final String value;
        private final static Map<String, Type> map = new HashMap<>();

        static {
            for (Type type : values()) {
                map.put(type.value, type);
            }
        }

        public static Type valueFor(String value) {
            return map.get(value);
        }

        // Private Constructor
        private Type(String value) {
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
}
