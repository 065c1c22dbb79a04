package com.quavatra.base.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Older name of PrefsHelper (getValue, saveValue, saveBoolean, saveTodayValue use the same store).
 */
public class RhythmUtil extends PrefsHelper {

    public static boolean isApkInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
