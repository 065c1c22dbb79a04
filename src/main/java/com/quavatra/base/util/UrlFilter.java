package com.quavatra.base.util;

import android.text.TextUtils;

/**
 * Blocks URLs that contain an entry of the comma-separated pref "dns_config" (ad hosts).
 */
public class UrlFilter {

    public static boolean isAllowed(String url) {
        for (String blocked : PrefsHelper.getString("dns_config").split(",")) {
            if (!TextUtils.isEmpty(blocked.trim()) && url.contains(blocked.trim())) {
                return false;
            }
        }
        return true;
    }
}
