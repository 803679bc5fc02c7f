/*
 * Collects header name-value pairs in a map, silently skipping any entry whose name or value is
 * null or empty.
 */
package com.greedygame.android.core.network;

import android.text.TextUtils;

import java.util.HashMap;

public class RequestHeaders {
    private HashMap<String, String> requestHeaders;

    public RequestHeaders() {
        requestHeaders = new HashMap<>();
    }

    /**
     * Returns the live map, so changes made by the caller alter these headers.
     */
    public HashMap<String, String> getHeaderMap() {
        return requestHeaders;
    }

    public void set(String key, String value) {
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value))
            return;
        requestHeaders.put(key, value);
    }

    public String get(String key) {
        return requestHeaders.get(key);
    }

    public void remove(String key) {
        requestHeaders.remove(key);
    }

    public void removeAll() {
        requestHeaders.clear();

    }
}
