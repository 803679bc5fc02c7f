package com.greedygame.android.core.network.requests;

import com.greedygame.android.core.network.RequestHeaders;
import com.greedygame.android.core.network.RequestParams;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.HashMap;
import java.util.Map;

/**
 * A custom {@link com.android.volley.Request} that uses callbacks
 * as an adapter to provide error and success states from http layer.
 */
class PriorityRequest extends Request<byte[]> {

    /** Charset used for the request body content type. */
    private static final String PROTOCOL_CHARSET = "utf-8";

    /**
     * Default content type for all the app->server communication. This can be overridden anytime
     * by passing <code>Content-Type</code> header.
     */
    private static final String PROTOCOL_CONTENT_TYPE =
            String.format("application/json; charset=%s", PROTOCOL_CHARSET);

    /** The number of retry attempts for this request */
    private static final int VOLLEY_RETRY_ATTEMPTS = 0;
    /** The timeout of this request */
    private static final int VOLLEY_REQ_EXPIRY_MS = 30000;
    /** A custom backoff multiplier for controlling the timeouts. */
    private static final float VOLLEY_INCREMENT_FACTOR = 1.2f;

    /** The callback we use to pass data from http response processor to devs. */
    private final Response.Listener<byte[]> mListener;
    /**
     * Starts as NORMAL in the constructor and changes only through setPriority.
     */
    private Priority mPriority;

    private RequestHeaders mHeaders;
    private RequestParams mParams;

    /**
     * Parameterized constructor that takes the request type and url for this request object.
     *
     * @param method The http method type. See {@link com.android.volley.Request.Method}
     * @param url The http endpoint url
     * @param listener The listener to hold the success data returned from http response
     * @param errorListener The listener to hold returned errors from http response
     */
    PriorityRequest(int method, final String url, final Response.Listener<byte[]> listener, final Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mPriority = Priority.NORMAL;
        mListener = listener;
        // Default policy is one 30000 ms attempt. With zero retries the 1.2 backoff multiplier is
        // never applied.
        setRetryPolicy(new DefaultRetryPolicy(VOLLEY_REQ_EXPIRY_MS, VOLLEY_RETRY_ATTEMPTS, VOLLEY_INCREMENT_FACTOR));
        // Responses are never cached, so every dispatch goes to the network.
        setShouldCache(false);

        mParams = new RequestParams();
        mHeaders = new RequestHeaders();
    }

    /**
     * @return The priority of the request. It could be IMMEDIATE, HIGH, NORMAL, or LOW.
     */
    @Override
    public Priority getPriority() {
        return mPriority;
    }

    /** Parses the network response into the raw response bytes. */
    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        // The body bytes are passed through unchanged. Decoding is left to the listener.
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
    }

    /** Delivers the parsed response to the listener. */
    @Override
    protected void deliverResponse(byte[] response) {
        // With a null listener the response is dropped silently.
        if (mListener != null) {
            mListener.onResponse(response);
        }
    }

    /**
     * Sets the priority of the request. By default, the priority remains <code>NORMAL</code>.
     *
     * @param priority The priority to set for this request.
     */
    public void setPriority(Priority priority) {
        mPriority = priority;
    }

    /**
     * Both the post-body and body paths delegate to the same methods, so either one sends
     * identical content.
     */
    @Override
    public String getPostBodyContentType() {
        return getBodyContentType();
    }

    @Override
    public byte[] getPostBody() {
        return getBody();
    }

    @Override
    public byte[] getBody() {
        // The body is always the JSON form of the params, encoded with the platform default
        // charset. mParams is set in the constructor.
        if (mParams == null) return null;
        else return mParams.getJSON().toString().getBytes();
    }

    /** Returns the request parameters. */
    @Override
    protected Map<String, String> getParams() {
        // This map comes from the same params object that getBody serialises.
        return mParams.getParamMap();
    }

    @Override
    public String getBodyContentType() {
        // Only POST declares the JSON content type. Every other method keeps the superclass
        // default.
        if (getMethod() == Method.POST) {
            return PROTOCOL_CONTENT_TYPE;
        } else {
            return super.getBodyContentType();
        }
    }

    /**
     * Returns the {@link com.greedygame.android.core.network.RequestParams} object set for this
     * request. When the request type is JSON, the params object would be converted to JSON object
     * and post it. Otherwise, it would be appended to the url when it is url type.
     *
     * @return The {@link RequestParams} instance of this request.
     */
    public RequestParams params() {
        return mParams;
    }

    @Override
    public HashMap<String, String> getHeaders() {
        return mHeaders.getHeaderMap();
    }


    /**
     * Returns the {@link com.greedygame.android.core.network.RequestHeaders} object set for this
     * request. The headers would be appended to the header section of the request.
     *
     * @return The {@link RequestHeaders} instance of this request.
     */
    public RequestHeaders headers() {
        return mHeaders;
    }
}
