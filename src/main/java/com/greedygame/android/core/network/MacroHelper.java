package com.greedygame.android.core.network;

import android.text.TextUtils;

import com.greedygame.android.core.logger.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fills the macros of a URL: each {{name}} becomes the URL-encoded request value of that name.
 */
public class MacroHelper {

    private static final String TAG = "MacHlpr";
    private static final Pattern MACRO = Pattern.compile("\\{\\{([^{}]*)\\}\\}");

    /**
     * A macro with no value becomes empty, e.g. "a?g={{game_id}}&x={{none}}" gives "a?g=42&x=".
     */
    public static String applyMacros(String url) {
        if (TextUtils.isEmpty(url)) {
            return url;
        }
        Matcher matcher = MACRO.matcher(url);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String value = NetworkUtilities.getParams(matcher.group(1));
            String encoded = "";
            if (!TextUtils.isEmpty(value)) {
                try {
                    encoded = URLEncoder.encode(value, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    Logger.d(TAG, "[ERROR] Cannot encode the macro " + matcher.group(1));
                }
            }
            matcher.appendReplacement(result, Matcher.quoteReplacement(encoded));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
