package com.quavatra.base.util;

/**
 * Start status for the screens: -1 means the launcher must be reopened (LaunchMode's -1).
 */
public class UserSession {

    private static final UserSession instance = new UserSession();

    public static UserSession getInstance() {
        return instance;
    }

    public int getStatus() {
        return LaunchMode.getInstance().getMode();
    }
}
