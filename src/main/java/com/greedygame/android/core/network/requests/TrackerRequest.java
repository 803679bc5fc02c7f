package com.greedygame.android.core.network.requests;

import android.net.Uri;

import com.greedygame.android.core.logger.Logger;
import com.greedygame.android.core.network.RequestHeaders;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;

/**
 * A request class to the <code>tracker</code> api.
 */
public class TrackerRequest extends ApiRequest {
    /** The static tag for this instance */
    private static final String TAG = "TrkRqst";

    /** A custom backoff multiplier for controlling the timeouts. */
    private static final float RETRY_FACTOR = 0.0f;

    /** The number of retry attempts for this request */
    private static final int RETRY_ATTEMPTS = 0;

    /** The expiry timeout of this request */
    private static final int REQ_EXPIRY_MS = 30000;

    /** The tracker url to hit */
    private String mUrl;

    /**
     * Parameterized constructor that gets the tracker url as parameter in order to hit
     * the given endpoint.
     *
     * @param trackerUrl The endpoint to ping.
     */
    public TrackerRequest(String trackerUrl) {
        mUrl = trackerUrl;
    }

    @Override
    public Request.Priority getRequestPriority() {
        // IMMEDIATE puts tracker pings ahead of every other priority in the queue.
        return Request.Priority.IMMEDIATE;
    }

    @Override
    public Uri getUri() {
        return Uri.parse(mUrl);
    }

    @Override
    public int getRequestMethod() {
        return Request.Method.GET;
    }

    @Override
    public void onSuccess(byte[] response) {

        Logger.d(TAG, "Tracker request successful");

        /*
         * The response body is not used.
         */
    }

    @Override
    public void onError(VolleyError error) { /* Do nothing */ }

    @Override
    public void modifyHeaders(RequestHeaders headers) {
        // Clears every header passed to this hook, so the tracker call goes out with none of them.
        headers.removeAll();
    }

    @Override
    public RetryPolicy getRetryPolicy() {
        // One 30000 ms attempt. With no retries the zero backoff factor never takes effect.
        return new DefaultRetryPolicy(REQ_EXPIRY_MS, RETRY_ATTEMPTS, RETRY_FACTOR);
    }
}
