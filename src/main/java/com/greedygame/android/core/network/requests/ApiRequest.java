package com.greedygame.android.core.network.requests;

import android.net.Uri;

import com.greedygame.android.core.logger.Logger;
import com.greedygame.android.core.network.NetworkUtilities;
import com.greedygame.android.core.network.RequestHeaders;
import com.greedygame.android.core.network.RequestParams;
import com.greedygame.android.core.network.VolleyMan;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;

/**
 * Base of the SDK's requests. A subclass says where and how to send, and gets the answer in
 * onSuccess or onError; submit() sends it through VolleyMan's queue.
 */
public abstract class ApiRequest {

    private static final String TAG = "ApiRqst";

    public abstract void onSuccess(byte[] response);

    public abstract void onError(VolleyError error);

    public abstract Uri getUri();

    /**
     * @return a {@link com.android.volley.Request.Method}, GET by default
     */
    public int getRequestMethod() {
        return Request.Method.GET;
    }

    /**
     * @return the retry policy, or null to keep the request's default one
     */
    public RetryPolicy getRetryPolicy() {
        return null;
    }

    public Request.Priority getRequestPriority() {
        return Request.Priority.NORMAL;
    }

    public void modifyHeaders(RequestHeaders requestHeaders) {
        NetworkUtilities.setDefaultHeaders(requestHeaders);
    }

    /**
     * Fills the body of a POST request.
     */
    public void modifyPOSTParams(RequestParams requestParams) {
    }

    /**
     * @return the time of the request in ms
     */
    long getTimestamp() {
        return System.currentTimeMillis();
    }

    public void submit() {
        Uri uri = getUri();
        if (uri == null) {
            Logger.d(TAG, "[ERROR] Request not sent: it has no uri");
            return;
        }
        PriorityRequest request = new PriorityRequest(getRequestMethod(), uri.toString(),
                new Response.Listener<byte[]>() {
                    @Override
                    public void onResponse(byte[] response) {
                        onSuccess(response);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        onError(error);
                    }
                });
        request.setPriority(getRequestPriority());
        RetryPolicy retryPolicy = getRetryPolicy();
        if (retryPolicy != null) {
            request.setRetryPolicy(retryPolicy);
        }
        modifyHeaders(request.headers());
        if (getRequestMethod() == Request.Method.POST) {
            modifyPOSTParams(request.params());
        }
        VolleyMan.getInstance().addToRequestQueue(request);
    }
}
