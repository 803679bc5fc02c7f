/*
 * Keeps one process-wide wrapper around a private SharedPreferences file and offers typed reads
 * and writes for strings, TTL longs and failure counters. getInstance must be called first, and
 * every later read or write goes through that one instance.
 */
package com.zalteza.zapr.basesdk.adsettings;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class BaseSettingsManagerPrefs {
	
	private SharedPreferences sharedPreferences;
	private static volatile BaseSettingsManagerPrefs mBaseSettingsManagerPrefs;
	private static Object mutex = new Object();
	
	/**
	 * Double-checked locking on mutex, with the volatile field, builds the instance once. The
	 * first caller's preferenceName fixes the file, and names passed on later calls are ignored.
	 */
	public static BaseSettingsManagerPrefs getInstance(Context context, String preferenceName){
		if(mBaseSettingsManagerPrefs == null){
			synchronized(mutex){
				if(mBaseSettingsManagerPrefs == null){
					mBaseSettingsManagerPrefs = new BaseSettingsManagerPrefs(context, preferenceName);
				}
			}
		}
		return mBaseSettingsManagerPrefs;
	}
	
	private BaseSettingsManagerPrefs(Context context, String preferenceName){
		sharedPreferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
	}
	
	/**
	 * An empty key or value is skipped, so an empty string can't overwrite a stored one. commit
	 * writes synchronously before returning.
	 */
	public void saveData(String key, String value) {
		if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString(key, value);
			editor.commit();
		}
	}

	public void saveTTL(String key, long ttl) {
		if (!TextUtils.isEmpty(key)) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putLong(key, ttl);
			editor.commit();
		}
	}

	public String getData(String key) {
		String data = null;
		if (sharedPreferences != null) {
			data = sharedPreferences.getString(key, null);
		}
		return data;
	}

	/**
	 * Returns 0 when the key has never been saved.
	 */
	public long getTTL(String key) {
		long ttl = 0;
		if (sharedPreferences != null) {
			ttl = sharedPreferences.getLong(key, ttl);
		}
		return ttl;
	}
	
	public int getRequestFailedCount(String key) {
		int count = 0;
		if (sharedPreferences != null) {
			count = sharedPreferences.getInt(key, count);
		}
		return count;
	}
	public void setRequestFailedCount(String key, int count) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt(key, count);
		editor.commit();
	}
}
