package com.quavatra.base.swipeactivity;

/**
 * Text log kept in memory while the app runs (push messages append to it).
 */
public class DebugLog {
    public static String logContent = "";
}
