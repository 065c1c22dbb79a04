package com.quavatra.starts.cache;

import android.content.Context;

/**
 * Small key/value cache for horoscope replies and the chosen sign, kept in its own preferences
 * file. A missing key reads as null.
 */
public class ResultCache {

	private static final String NAME = "stars_result_cache";

	public static String get(Context context, String key) {
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(key, null);
	}

	public static void put(Context context, String key, String value) {
		context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
	}
}
