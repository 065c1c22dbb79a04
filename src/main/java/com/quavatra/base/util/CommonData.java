package com.quavatra.base.util;

/**
 * Older names of a few AppConfig values; AppConfig.init fills them.
 */
public class CommonData {
    public static String ALBUM_PATH = "";
    public static String LOCAL_VERSION = "yima";
    public static int screenWidth = 1080;
    public static int screenHeight = 1920;
}
