package com.quavatra.base.error;

import android.util.Log;

/**
 * Records a sign-in failure (platform, code, message) in the log.
 */
public class ErrorReporter {

    public static void report(String platform, int code, String message) {
        Log.e("ErrorReporter", platform + " error " + code + ": " + message);
    }
}
