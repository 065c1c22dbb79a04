package com.quavatra.base.util;

import android.util.Log;
import android.widget.Toast;

import com.quavatra.base.BaseApplication;

/**
 * log() writes to logcat only; show/d/debug/showMessage also show the message to the user as a
 * short toast (from any thread).
 */
public class LogUtil {

    private static final String TAG = "quavatra";

    public static void log(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void show(final String msg) {
        log(msg);
        BaseApplication.postToMainThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BaseApplication.instance, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void d(String msg) {
        show(msg);
    }

    public static void debug(String msg) {
        show(msg);
    }

    public static void showMessage(String msg) {
        show(msg);
    }
}
