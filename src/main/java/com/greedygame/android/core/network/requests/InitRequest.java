package com.greedygame.android.core.network.requests;

import android.net.Uri;

import com.greedygame.android.core.helper.UrlHelper;
import com.greedygame.android.core.logger.Logger;
import com.greedygame.android.core.network.NetworkUtilities;
import com.greedygame.android.core.network.RequestConstants;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;

import java.net.MalformedURLException;

/**
 * A request to the init endpoint. This would gather and send all the needed information
 * about publisher's app in order to receive the relevant ad units.
 */
public class InitRequest extends ApiRequest {
    /** The static tag for this instance */
    private static final String TAG = "IniRqst";

    /** A custom backoff multiplier for controlling the timeouts. */
    private static final float RETRY_FACTOR = 1.0f;
    /** The number of retry attempts for this request */
    private static final int RETRY_ATTEMPTS = 0;
    /** The expiry timeout of this request */
    private static final int REQ_EXPIRY_MS = 30000;
    /** The call back to pass the response back */
    private InitListener mInitListener;

    /** The uri of the request. This is hardcoded to {@link RequestConstants.API#INIT} endpoint */
    private Uri mUri;

    /**
     * The uri is built once, here. If building it throws, the failure is only logged and mUri
     * keeps its last assigned value, which is null if the first call threw.
     */
    public InitRequest(InitListener listener) {
        mInitListener = listener;

        try {
            mUri = UrlHelper.getApiUri(RequestConstants.API.INIT);
            // Each call's result is assigned back to mUri, so every later key builds on the
            // previous step and the keys keep this order.
            mUri = NetworkUtilities.appendQuery(mUri, "ll");
            mUri = NetworkUtilities.appendQuery(mUri, "lla");
            mUri = NetworkUtilities.appendQuery(mUri, "os");
            mUri = NetworkUtilities.appendQuery(mUri, "model");
            mUri = NetworkUtilities.appendQuery(mUri, "carrier");
            mUri = NetworkUtilities.appendQuery(mUri, "netn");
            mUri = NetworkUtilities.appendQuery(mUri, "ct");
            mUri = NetworkUtilities.appendQuery(mUri, "cr");
            mUri = NetworkUtilities.appendQuery(mUri, "bundle");
            mUri = NetworkUtilities.appendQuery(mUri, "mcc");
            mUri = NetworkUtilities.appendQuery(mUri, "d");
            mUri = NetworkUtilities.appendQuery(mUri, "screen");
            mUri = NetworkUtilities.appendQuery(mUri, "optout");
            mUri = NetworkUtilities.appendQuery(mUri, "ts");
        } catch (MalformedURLException e) {
            Logger.d(TAG, "[ERROR] Building initialize url failed " + e.getMessage());
        }
    }

    @Override
    public void onSuccess(byte[] data) {
        // A null or zero-length body goes to onError rather than to onSuccess with an empty
        // string.
        if (data != null && data.length > 0) {
            // Decoded with the platform default charset.
            String result = new String(data);
            mInitListener.onSuccess(result);
        } else {
            mInitListener.onError(new VolleyError("Init Request received with no response from the server"));
        }

    }

    @Override
    public void onError(VolleyError error) {
        Logger.d(TAG, "[ERROR] Init job has given up hope. -_- \n" + error.getMessage());

        mInitListener.onError(error);
    }

    @Override
    public int getRequestMethod() {
        /*
            The init request sends its data as url query parameters, so the method is always GET
         */
        return Request.Method.GET;
    }

    @Override
    public RetryPolicy getRetryPolicy() {
        // 30000 ms timeout with zero retries, so there is exactly one attempt. The 1.0 multiplier
        // would leave the timeout unchanged anyway.
        return new DefaultRetryPolicy(REQ_EXPIRY_MS, RETRY_ATTEMPTS, RETRY_FACTOR);
    }

    @Override
    public Uri getUri() {
        return mUri;
    }

    @Override
    public Request.Priority getRequestPriority() {
        // HIGH is queued ahead of NORMAL and LOW requests.
        return Request.Priority.HIGH;
    }
}
