package com.quavatra.base.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.quavatra.base.BaseApplication;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * The app's one key/value store (SharedPreferences "quavatra_prefs"). Every other prefs helper
 * name (RhythmUtil, PreferencesUtil) reads and writes this same store. Unset values read as "".
 * Today-scoped values (putValue / saveTodayValue) also store the day they were written under
 * key + "_day"; getCachedString returns them on that day only.
 */
public class PrefsHelper {

    private static final String DAY_SUFFIX = "_day";

    private static SharedPreferences prefs() {
        return BaseApplication.instance.getSharedPreferences("quavatra_prefs", Context.MODE_PRIVATE);
    }

    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    public static String getString(String key) {
        return getString(key, "");
    }

    public static String getString(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    public static String getValue(String key) {
        return getString(key);
    }

    public static void putString(String key, String value) {
        prefs().edit().putString(key, value).commit();
    }

    public static void saveString(String key, String value) {
        putString(key, value);
    }

    public static void saveValue(String key, String value) {
        putString(key, value);
    }

    public static void putBoolean(String key, boolean value) {
        putString(key, String.valueOf(value));
    }

    public static void saveBoolean(String key, boolean value) {
        putBoolean(key, value);
    }

    /** Stores a value that counts for today only. */
    public static void putValue(String key, String value) {
        prefs().edit().putString(key, value).putString(key + DAY_SUFFIX, today()).commit();
    }

    public static void saveTodayValue(String key, String value) {
        putValue(key, value);
    }

    /** A today-scoped value, or "" when it was written on another day. */
    public static String getCachedString(String key) {
        if (today().equals(getString(key + DAY_SUFFIX))) {
            return getString(key);
        }
        return "";
    }

    /** Removes every today-scoped value, whatever its day. */
    public static void clearAll() {
        SharedPreferences.Editor editor = prefs().edit();
        for (String key : prefs().getAll().keySet()) {
            if (key.endsWith(DAY_SUFFIX)) {
                editor.remove(key).remove(key.substring(0, key.length() - DAY_SUFFIX.length()));
            }
        }
        editor.commit();
    }

    /** Drops today-scoped values left from an earlier day, so plain reads see today's only. */
    public static void load() {
        String today = today();
        SharedPreferences.Editor editor = prefs().edit();
        for (Map.Entry<String, ?> e : prefs().getAll().entrySet()) {
            if (e.getKey().endsWith(DAY_SUFFIX) && !today.equals(e.getValue())) {
                editor.remove(e.getKey()).remove(e.getKey().substring(0, e.getKey().length() - DAY_SUFFIX.length()));
            }
        }
        editor.commit();
    }

    /** Bytes as B, KB, MB or GB with two decimals. */
    public static String formatFileSize(long size) {
        DecimalFormat df = new DecimalFormat("#.00");
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            return df.format(size / 1024.0) + "KB";
        } else if (size < 1024 * 1024 * 1024) {
            return df.format(size / (1024.0 * 1024)) + "MB";
        }
        return df.format(size / (1024.0 * 1024 * 1024)) + "GB";
    }
}
