package com.greedygame.android.core.network;

import android.content.Context;

import com.greedygame.android.external.volley.Request;
import com.greedygame.android.external.volley.RequestQueue;
import com.greedygame.android.external.volley.VolleyLog;
import com.greedygame.android.external.volley.toolbox.HurlStack;
import com.greedygame.android.external.volley.toolbox.Volley;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class VolleyMan {

    private static VolleyMan mInstance;
    private RequestQueue mRequestQueue;
    private Context mContext;

    private VolleyMan() {
        VolleyLog.DEBUG = false;
    }

    public static synchronized VolleyMan getInstance() {
        if (mInstance == null) {
            mInstance = new VolleyMan();
        }

        return mInstance;
    }

    public void initialize(Context context) {
        mContext = context;
        mRequestQueue = getRequestQueue();

    }

    private RequestQueue getRequestQueue() {
        if (mRequestQueue == null && mContext != null) {
            mRequestQueue = Volley.newRequestQueue(mContext, new HurlStack() {
                @Override
                protected HttpURLConnection a(URL url) throws IOException {
                    HttpURLConnection connection = super.a(url);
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
