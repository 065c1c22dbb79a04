package com.quavatra.base.util;

/**
 * Older name of LogUtil's toast: ToastUtil.show(msg).
 */
public class ToastUtil extends LogUtil {
}
