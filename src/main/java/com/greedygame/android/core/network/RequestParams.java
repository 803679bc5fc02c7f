/*
 * Collects POST parameters in a string map that skips null or empty keys and values, and renders
 * them as a JSON object for the body or for toString.
 */
package com.greedygame.android.core.network;

import android.text.TextUtils;

import com.greedygame.android.core.logger.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestParams {
    private HashMap<String, String> requestParams = new HashMap<>();
    private static final String TAG = "ReqParm";

    public RequestParams() {
    }

    /**
     * Copies each entry into this object's own map, so later changes to either object do not reach
     * the other.
     */
    public RequestParams(RequestParams requestParams) {
        for (Map.Entry<String, String> mapEntry : requestParams.getParamMap().entrySet()) {
            this.requestParams.put(mapEntry.getKey(), mapEntry.getValue());
        }
    }

    public HashMap<String, String> getParamMap() {
        return requestParams;
    }

    public void set(String key, String value) {
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value))
            return;
        requestParams.put(key, value);
    }

    public String get(String key) {
        return requestParams.get(key);
    }

    public void remove(String key) {
        requestParams.remove(key);
    }

    public void removeAll() {
        requestParams.clear();

    }

    /**
     * Adopts the given map itself rather than a copy, so the caller and this object share every
     * later change, and entries already in that map never went through set's empty checks.
     */
    public void setParamsMap(HashMap<String, String> prevParamsMap) {
        this.requestParams = prevParamsMap;
    }

    public JSONObject getJSON() {
        JSONObject jsonObject = new JSONObject();
        // An entry that JSONObject rejects is logged and left out, so the result can hold fewer
        // keys than the map.
        for (Map.Entry<String, String> entry : requestParams.entrySet()) {
            try {
                jsonObject.put(entry.getKey(), entry.getValue());
            } catch (JSONException e) {
                Logger.d(TAG, "[ERROR] Error in converting request parameter to json. Skipping" + e);
            }
        }
        return jsonObject;
    }

    public boolean isEmpty() {
        return requestParams.isEmpty();
    }

    @Override
    public String toString() {
        return getJSON().toString().trim();
    }


}
