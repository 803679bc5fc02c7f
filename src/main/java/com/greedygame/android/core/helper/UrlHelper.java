package com.greedygame.android.core.helper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.greedygame.android.core.network.NetworkUtilities;
import com.greedygame.android.core.network.RequestConstants;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Builds the API URLs and tells the SDK's own URLs from external ones.
 */
public class UrlHelper {

    private static String getApiBase() {
        return RequestConstants.getApiBase(SDKHelper.getInstance().getContext());
    }

    /**
     * The API base, the api name and the game id, e.g. "base/init?game_id=42".
     *
     * @throws MalformedURLException for a bad API base
     */
    public static Uri getApiUri(RequestConstants.API api) throws MalformedURLException {
        String url = new URL(getApiBase() + "/" + api).toString();
        return NetworkUtilities.appendQuery(Uri.parse(url), RequestConstants.GAME_ID);
    }

    /**
     * True unless the URL's host is the API base's host.
     */
    public static boolean isExternal(String url) {
        String host = TextUtils.isEmpty(url) ? null : Uri.parse(url).getHost();
        return host == null || !host.equalsIgnoreCase(Uri.parse(getApiBase()).getHost());
    }

    public static String getUrlWithoutFragment(String url) throws URISyntaxException {
        URI uri = new URI(url);
        return new URI(uri.getScheme(), uri.getSchemeSpecificPart(), null).toString();
    }

    /**
     * Opens the URL outside the app.
     */
    public static void redirect(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
