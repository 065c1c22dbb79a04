/*
 * Starts the two ad SDKs: TtAdInit with the passed application, then GDTAdSdk with the stored GDT
 * app id.
 */
package com.quavatra.addam;

import android.app.Application;

import com.quavatra.base.BaseApplication;
import com.qq.e.comm.managers.GDTAdSdk;

public class AdSdkInitializer {
    public static void initialize(Application context) {
        TtAdInit.init(context);
        GDTAdSdk.init(BaseApplication.instance, AdHelper.gdtAppId);
    }
}
