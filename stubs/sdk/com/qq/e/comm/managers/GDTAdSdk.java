// Stand-in for the GDT (Tencent ad network) SDK, which is not served and whose ad service is not rebuilt: its set-up
// call.
package com.qq.e.comm.managers;

import android.content.Context;

public class GDTAdSdk {
    private static String appId;

    public static void init(Context context, String appId) {
        GDTAdSdk.appId = appId;
    }

    public static String getAppId() {
        return appId;
    }
}
