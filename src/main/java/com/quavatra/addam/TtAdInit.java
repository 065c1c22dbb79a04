/*
 * Initializes the TT ad SDK once per process from AdHelper.ttAppId and exposes its manager.
 * initialized turns true as soon as init is called, before the success or fail callback runs. It
 * stays false if the app id is empty, in which case getAdManager throws.
 */
package com.quavatra.addam;

import android.content.Context;
import android.text.TextUtils;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.quavatra.lib_ad.R;

public class TtAdInit {
    private static boolean initialized = false;

    /**
     * Builds the SDK config; the app name comes from the app_name string resource and
     * multi-process support is off.
     */
    private static TTAdConfig buildConfig(Context context) {
        String appId = AdHelper.ttAppId;

        return new TTAdConfig.Builder()
                .appId(appId)
                .useTextureView(true)
                .appName(context.getResources().getString(R.string.app_name))
                .titleBarTheme(1)
                .allowShowNotify(true) //是否允许sdk展示通知栏提示
                .allowShowPageWhenScreenLock(true) //是否在锁屏场景支持展示广告落地页
                .directDownloadNetworkType(4, 3)
                .supportMultiProcess(false) //是否支持多进程，true支持
                .build();
    }

    private static void initSdk(Context context) {
        if (TextUtils.isEmpty(AdHelper.ttAppId)) return;

        if (!initialized) {
            TTAdSdk.init(context, buildConfig(context), new TTAdSdk.InitCallback() {
                @Override
                public void success() {

                }

                @Override
                public void fail(int code, String msg) {

                }
            });
            // Set regardless of outcome, so a failed init is not retried by later calls.
            initialized = true;
        }
    }

    /**
     * Fails fast with a RuntimeException when init has not run or was skipped for an empty id.
     */
    public static TTAdManager getAdManager() {
        if (!initialized) {
            throw new RuntimeException("TTAdSdk is not init, please check.");
        }
        return TTAdSdk.getAdManager();
    }

    public static void init(Context context) {
        initSdk(context);
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
