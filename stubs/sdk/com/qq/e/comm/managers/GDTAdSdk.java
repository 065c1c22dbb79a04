// Stand-in for the GDT (Tencent ad network) SDK, which is not served and whose ad service is not rebuilt: its set-up
// call.
package com.qq.e.comm.managers;

import android.content.Context;

public class GDTAdSdk {
    public static void init(Context context, String appId) {
    }
}
