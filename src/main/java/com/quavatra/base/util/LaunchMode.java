package com.quavatra.base.util;

/**
 * How the app was started: 2 = normal start (the main page is built); -1 = hand off to the
 * installed package. UserSession.getStatus() reads the same value.
 */
public class LaunchMode {

    private static final LaunchMode instance = new LaunchMode();

    private final int mode = 2;

    public static LaunchMode getInstance() {
        return instance;
    }

    public int getMode() {
        return mode;
    }
}
