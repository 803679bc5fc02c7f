package com.greedygame.android.core.campaign.uii.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebView;

/**
 * The web view of an internal web frame, tagged with the unit it is shown for.
 */
@SuppressLint({"SetJavaScriptEnabled", "ViewConstructor"})
public class UiiWebView extends WebView {

    private String mUnitId;

    public UiiWebView(Context context, String unitId) {
        super(context);
        mUnitId = unitId;
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient());
        setWebChromeClient(new VideoChromeClient());
    }

    public void setUnitID(String unitId) {
        mUnitId = unitId;
    }
}
