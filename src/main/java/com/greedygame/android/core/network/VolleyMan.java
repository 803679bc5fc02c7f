/*
 * Keeps one process-wide Volley request queue, built on the first initialize with a connection
 * stack that follows HTTP redirects. Requests added before an initialize with a non-null context
 * are dropped silently.
 */
package com.greedygame.android.core.network;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class VolleyMan {

    private static VolleyMan mInstance;
    private RequestQueue mRequestQueue;
    private Context mContext;

    private VolleyMan() {
        // Turns off Volley's internal debug logging once, when the singleton is first built.
        VolleyLog.DEBUG = false;
    }

    public static synchronized VolleyMan getInstance() {
        if (mInstance == null) {
            mInstance = new VolleyMan();
        }

        return mInstance;
    }

    /**
     * Calling this again swaps the context but keeps the first queue, since getRequestQueue builds
     * one only while the queue is null.
     */
    public void initialize(Context context) {
        mContext = context;
        mRequestQueue = getRequestQueue();

    }

    private RequestQueue getRequestQueue() {
        if (mRequestQueue == null && mContext != null) {
            // HurlStack is overridden only to turn on redirect following for each new connection.
            mRequestQueue = Volley.newRequestQueue(mContext, new HurlStack() {
                @Override
                protected HttpURLConnection createConnection(URL url) throws IOException {
                    HttpURLConnection connection = super.createConnection(url);
                    connection.setInstanceFollowRedirects(true);

                    return connection;
                }
            });
        }

        return mRequestQueue;
    }

    public void addToRequestQueue(Request request) {
        if (mRequestQueue != null)
            mRequestQueue.add(request);
    }
}
