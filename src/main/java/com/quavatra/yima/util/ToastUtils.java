/*
 * Shows messages through one shared Toast made from the application instance. Later messages reuse
 * it through setText, so a new message replaces the one on screen instead of queuing behind it.
 */
package com.quavatra.yima.util;

import android.widget.Toast;

import com.quavatra.base.BaseApplication;

public class ToastUtils {
    private static Toast toast = Toast.makeText(
            BaseApplication.instance, "", 1000);
    private static boolean enabled = true;

    public static void show(String msg) {
        showWithDuration(msg, Toast.LENGTH_SHORT);
    }

    public static void showLong(String msg) {
        showWithDuration(msg, Toast.LENGTH_LONG);
    }


    /**
     * Returns false without showing anything when disabled or when BaseApplication.instance is
     * null. duration takes effect only when the Toast is created here, because the reused Toast
     * keeps the duration it was made with.
     */
    public static boolean showWithDuration(String msg, int duration) {
        if (!enabled) {
            return false;
        }
        BaseApplication context = BaseApplication.instance;
        if (context == null) {
            return false;
        }

        if (toast == null) {
            toast = Toast.makeText(context, msg, duration);
            toast.show();

        } else {
            toast.setText(msg);
            toast.show();
        }
        return true;
    }
}
