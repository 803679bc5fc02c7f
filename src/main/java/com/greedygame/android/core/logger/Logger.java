/*
 * Wraps Android logging so each tag is rewritten as GG[tag][sdk version]. Debug output is gated by
 * a shared DEBUG flag that checkDebug can set from the system log level, and a separate profiler
 * prints the milliseconds elapsed between successive calls.
 */
package com.greedygame.android.core.logger;

import android.util.Log;

import com.greedygame.android.core.helper.SDKHelper;

public class Logger {

    public static boolean DEBUG = false;
    private static final String TAG_PREFIX = "GG";
    private static final String CHECK_DEBUG_PREFIX = "GG_";
    private static long previousProfileTime = System.currentTimeMillis();

    public static void i(String tag, String msg){
        Log.i(getTag(tag), msg);
    }

    /**
     * Writes at verbose level, and only while DEBUG is true.
     */
    public static void d(String tag, String msg){
        if(DEBUG){
            Log.v(getTag(tag), msg);
        }
    }

    public static void e(String tag, String msg){
        Log.e(getTag(tag), msg);
    }

    public static void e(String tag, String msg, Exception ex){
        Log.e(getTag(tag), msg + "\nException: " + ex.getMessage());
        ex.printStackTrace();
    }

    /**
     * For key "Net" this builds "GG[Net][" + SDK version + "]", calling SDKHelper on every log
     * line.
     */
    private static String getTag(String key){
        StringBuilder tagBuilder = new StringBuilder();
        tagBuilder.append(TAG_PREFIX);
        tagBuilder.append("[").append(key).append("]");
        tagBuilder.append("[").append(SDKHelper.getInstance().getSDKVersion()).append("]");
        return tagBuilder.toString();
    }

    public static void checkDebug(String tag){
        DEBUG = Log.isLoggable(CHECK_DEBUG_PREFIX + tag, Log.DEBUG);
    }

    /**
     * Reports the time since the previous logProfiler call, or since class load on the first call,
     * then moves the mark to now.
     */
    public static void logProfiler(String title){
        long currentTimeStamp = System.currentTimeMillis();
        Log.d("PROFILE", title + "\nTime difference: " + (currentTimeStamp - previousProfileTime) + " ms");
        previousProfileTime = currentTimeStamp;
    }

}
