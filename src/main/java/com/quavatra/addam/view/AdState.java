/*
 * Process-wide display state, with both values starting at -1 before any show is recorded.
 */
package com.quavatra.addam.view;

public class AdState {
    //上次出现的时间
    public static long lastShowTime = -1;
    //出现的次数
    public static int showCount = -1;
}
