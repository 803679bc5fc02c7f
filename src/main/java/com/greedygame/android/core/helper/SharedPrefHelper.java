/*
 * Stores and reads typed key-value pairs in one private preferences file, such as the generated
 * UUID that DeviceHelper keeps across launches. Each method reopens the file by its fixed name, so
 * separate helper instances share the same data. Writes use apply(), which updates the in-memory
 * copy at once and saves to disk in the background.
 */
package com.greedygame.android.core.helper;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public class SharedPrefHelper {

    /**
     * All methods open this single file, so every key shares one namespace whatever the type of
     * its value.
     */
    private static final String PREFS_NAME = "GreedyGamePrefsFile";
    public static final String API_PATH = "api_path";
    public static final String STAGE_INIT = "stage_init";

    private Context mContext;

    /**
     * Builds a new helper on each call rather than sharing one, so the context passed here belongs
     * only to that helper.
     */
    public static SharedPrefHelper with(Context context) {
        SharedPrefHelper spHelper = new SharedPrefHelper();
        spHelper.mContext = context;
        return spHelper;
    }

    public void remove(String keyName) {
        // MODE_PRIVATE makes the file readable only by this app.
        SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(keyName);
        editor.apply();
    }

    /**
     * Replaces any earlier value under the key, even one written by another overload.
     */
    public void add(String keyName, String value) {
        SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(keyName, value);
        editor.apply();
    }

    public void add(String keyName, boolean value) {
        SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(keyName, value);
        editor.apply();
    }

    public void add(String keyName, int value) {
        SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(keyName, value);
        editor.apply();
    }

    public void add(String keyName, long value) {
        SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(keyName, value);
        editor.apply();
    }

    /**
     * Returns defaultValue when the key is absent; DeviceHelper passes null, so an empty result
     * there means no UUID has been saved yet.
     */
    public String getPrefs(String keyName, String defaultValue) {
        SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getString(keyName, defaultValue);
    }

    /**
     * Like the other typed getters, throws ClassCastException if the key holds a value of a
     * different type.
     */
    public boolean getPrefs(String keyName, boolean defaultValue) {
        SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getBoolean(keyName, defaultValue);
    }

    public int getPrefs(String keyName, int defaultValue) {
        SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getInt(keyName, defaultValue);
    }

    public long getPrefs(String keyName, long defaultValue) {
        SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getLong(keyName, defaultValue);
    }

    /**
     * Gives every stored pair, each value in whichever type its add overload wrote.
     */
    public Map<String, ?> getAll() {
        SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getAll();
    }

}
