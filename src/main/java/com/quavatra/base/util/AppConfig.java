/*
 * Fills app-wide static settings once at startup from the package manager, the display metrics and
 * the file system. It copies several of them into duplicate older names and into CommonData. Each
 * field keeps its declared default until init runs, so code that reads the folders earlier gets
 * empty strings. A failed package lookup leaves only the version and channel at their defaults;
 * the rest still runs.
 */
package com.quavatra.base.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;

import java.io.File;

/**
 * App-wide settings, filled once by {@link #init(Context)} when the application starts.
 * All local folders (ROOT_DIR, ROOT_PATH, cacheDir, baseDir, basePath, storagePath and
 * CommonData.ALBUM_PATH) are one root, so a file written under one name is read under another.
 */
public class AppConfig {

    public static String packageName = "";
    public static String PACKAGE_NAME = "";
    public static String appPkg = "";
    public static String appTag = "yima";
    public static String versionName = "1.0";
    public static String appVersion = "1.0";
    public static int versionCode = 1;
    public static String channel = "official";
    public static String channelName = "official";

    public static int screenWidth = 1080;
    public static float density = 3f;

    public static String ROOT_DIR = "";
    public static String ROOT_PATH = "";
    public static String cacheDir = "";
    public static String baseDir = "";
    public static String basePath = "";
    public static String storagePath = "";

    public static String baseUrl = "https://files.app.example/";
    public static String imageBaseUrl = "https://files.app.example/";
    public static String privacyUrl = "file:///android_asset/privacy.htm";

    public static String updateUrl = "";
    public static String updateVersionName = "";
    public static String updateDescription = "";
    public static long updateFileSize;
    public static int updateVersionCode;

    public static void init(Context context) {
        // The same package name goes into three fields.
        packageName = PACKAGE_NAME = appPkg = context.getPackageName();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            // versionName can be null in the manifest; in that case "1.0" is kept.
            if (info.versionName != null) {
                versionName = appVersion = info.versionName;
            }
            versionCode = info.versionCode;
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(packageName,
                    PackageManager.GET_META_DATA);
            // Manifest meta-data that looks numeric is stored in the Bundle as an Integer.
            // String.valueOf of get therefore handles both numbers and strings, where getString
            // would return null for a number.
            if (ai.metaData != null && ai.metaData.get("UMENG_CHANNEL") != null) {
                channel = channelName = String.valueOf(ai.metaData.get("UMENG_CHANNEL"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        density = dm.density;
        CommonData.screenWidth = dm.widthPixels;
        CommonData.screenHeight = dm.heightPixels;

        // getExternalFilesDir returns null when shared storage is unavailable, so the internal
        // files dir is used instead. Neither folder needs a storage permission.
        File root = context.getExternalFilesDir(null);
        if (root == null) {
            root = context.getFilesDir();
        }
        root.mkdirs();
        // The trailing slash lets callers append a file name directly, e.g. ROOT_DIR + "a.jpg".
        String dir = root.getAbsolutePath() + "/";
        ROOT_DIR = ROOT_PATH = cacheDir = baseDir = basePath = storagePath = dir;
        CommonData.ALBUM_PATH = dir;
        // LOCAL_VERSION takes appTag, not the version name read above.
        CommonData.LOCAL_VERSION = appTag;
    }
}
