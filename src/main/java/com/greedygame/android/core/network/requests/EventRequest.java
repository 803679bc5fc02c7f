/*
 * Builds a POST to the events endpoint for one event type, with optional extra headers, parameters
 * and a unit id added by the caller. The ApiRequest overrides supply the URI, method, retry
 * policy, headers and body fields, and responses are only logged.
 */
package com.greedygame.android.core.network.requests;

import android.net.Uri;
import android.text.TextUtils;

import com.greedygame.android.core.campaign.CampaignManager;
import com.greedygame.android.core.helper.UrlHelper;
import com.greedygame.android.core.logger.Logger;
import com.greedygame.android.core.network.RequestConstants;
import com.greedygame.android.core.network.RequestHeaders;
import com.greedygame.android.core.network.RequestParams;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

public class EventRequest extends ApiRequest {
    private static final String TAG = "EvnRqst";
    private HashMap<String, String> mParams = new HashMap<>();
    private HashMap<String, String> mHeaders = new HashMap<>();
    private Uri mUri;
    private RequestConstants.EventType mEventType;

    /**
     * 30 s per attempt with zero retries and a backoff multiplier of 1, so a failed or slow event
     * is sent once and not repeated.
     */
    private static final int REQ_EXPIRY_MS = 30000;
    private static final int RETRY_ATTEMPTS = 0;
    private static final float RETRY_FACTOR = 1f;

    private String mUnitID;

    /**
     * If the URI cannot be built the error is only logged, which leaves mUri null for getUri.
     */
    public EventRequest(RequestConstants.EventType eventType) {
        try {
            mUri = UrlHelper.getApiUri(RequestConstants.API.EVENTS);
        } catch (MalformedURLException e) {
            Logger.d(TAG, "[ERROR] Exception when creating the URI for events. " + e.getMessage());
        }
        this.mEventType = eventType;
    }

    /**
     * Empty keys or values are ignored; a repeated key keeps the last value.
     */
    public void addParams(String key, String value) {
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value))
            return;
        mParams.put(key, value);
    }

    public void addHeaders(String key, String value) {
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value))
            return;
        mHeaders.put(key, value);
    }

    /**
     * A null or empty value keeps the unit id out of the body, since modifyPOSTParams sends only a
     * non-empty one.
     */
    public void setUnitID(String unitID) {
        mUnitID = unitID;
    }

    @Override
    public void onSuccess(byte[] response) {
        Logger.d(TAG, "Event Request successful");
    }

    @Override
    public void onError(VolleyError error) {
        Logger.d(TAG, "[ERROR] Error response for EventRequest " + error.toString());
    }

    @Override
    public Uri getUri() {
        return mUri;
    }

    @Override
    public int getRequestMethod() {
        // POST
        return Request.Method.POST;
    }

    @Override
    public RetryPolicy getRetryPolicy() {
        return new DefaultRetryPolicy(REQ_EXPIRY_MS, RETRY_ATTEMPTS, RETRY_FACTOR);
    }

    @Override
    public void modifyHeaders(RequestHeaders requestHeaders) {
        // Defaults are added first, so an extra header with the same name replaces the default.
        super.modifyHeaders(requestHeaders);
        for (Map.Entry<String, String> entry : mHeaders.entrySet()) {
            requestHeaders.set(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public void modifyPOSTParams(RequestParams requestParams) {

        requestParams.set(RequestConstants.TIMESTAMP, String.valueOf(getTimestamp()));

        // The campaign id is left out when there is no active campaign, because set skips empty
        // values.
        requestParams.set(RequestConstants.CAMPAIGN_ID, CampaignManager.getInstance().getActiveCampaignId());
        // For GG_ADCLICK the "event" field is "gg_adclick".
        requestParams.set(RequestConstants.Params.EVENT, mEventType.toString());

        if (!TextUtils.isEmpty(mUnitID)) {
            requestParams.set(RequestConstants.UNIT_ID, mUnitID);
        }

        // Extra parameters are applied last and replace any earlier field with the same key,
        // including ts, campaign_id or event.
        for (Map.Entry<String, String> entry : mParams.entrySet()) {
            requestParams.set(entry.getKey(), entry.getValue());
        }
    }
}
