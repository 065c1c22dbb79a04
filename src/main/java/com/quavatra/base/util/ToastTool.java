package com.quavatra.base.util;

/**
 * Short toast from any thread (LogUtil.show).
 */
public class ToastTool extends LogUtil {

    public static void showToast(String msg) {
        show(msg);
    }
}
