package com.greedygame.android.core.campaign.uii.web;

import android.os.Build;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.greedygame.android.core.helper.UrlHelper;
import com.greedygame.android.core.logger.Logger;
import com.greedygame.android.core.network.MacroHelper;

/**
 * The WebClient which handles the WebView events for loading HTML content Uniquely.
 */

class WebViewClient extends android.webkit.WebViewClient {
    private static final String TAG = "WebClnt";

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Always true: external URLs leave the app through UrlHelper, and internal ones are loaded
        // here with their macros, so the WebView does not also load the original URL.
        // If the URL is not of our domain then we make the redirection
        // using the intent of the type ACTION_VIEW.
        if (UrlHelper.isExternal(url)) {
            Logger.d(TAG, "Loading External URL " + url);
            UrlHelper.redirect(view.getContext(), url);
        } else {
            // For internal URL, just load it in the webview.
            view.loadUrl(MacroHelper.applyMacros(url));
        }
        return true;
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        String logMsg;

        // WebResourceError getters need API 23; older devices log a message without details.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Users on SDK => 23  will be able to fetch error scode and description.
            logMsg = "[ERROR] Received resource failed error  with description: " + error.getDescription()
                    + " | error code: " + error.getErrorCode() + " | url: " + request.getUrl().toString();
        } else {
            // Normal description for older devices
            logMsg = "[ERROR] Received resource failed error ";
        }
        Logger.d(TAG, logMsg);
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        String logMsg;
        // WebResourceResponse status code and reason phrase need API 21, so older devices get the
        // shorter message.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Users on SDK => 21  will be able to fetch error scode and description.
            logMsg = "[ERROR] Received http error with status code: " + errorResponse.getStatusCode()
                    + " | reason: " + errorResponse.getReasonPhrase() + " | url: " + request.getUrl().toString();
        } else
        {
            // Normal description for older devices
            logMsg = "[ERROR] Received http error";
        }
        Logger.d(TAG, logMsg);
    }

    /**
     * Older platforms report load errors through this deprecated overload instead of the
     * WebResourceRequest one; super keeps the default handling.
     */
    @SuppressWarnings("Deprecation")
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        Logger.d(TAG, "[ERROR] Received html error with description: " + description
                + " | error code: " + errorCode + " | url: " + failingUrl);
    }
}
