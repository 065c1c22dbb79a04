// Stand-in for the Pangle ad SDK (com.bytedance.sdk.openadsdk), which is not served and whose ad service is not
// rebuilt: its entry point. Init succeeds; the manager's loaders deliver no ad.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class TTAdSdk {
    private static final TTAdManager manager = context -> new NoAdNative();

    public static void init(Context context, TTAdConfig config, final InitCallback callback) {
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(callback::success);
        }
    }

    public static TTAdManager getAdManager() {
        return manager;
    }

    public interface InitCallback {
        void success();

        void fail(int code, String message);
    }

    /** Every request reports Pangle's "no ad" error, so the caller's fallback runs. */
    private static class NoAdNative implements TTAdNative {
        private static final int NO_AD = 20001;

        private static void noAd(final ErrorListener listener) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onError(NO_AD, "没有广告"));
        }

        @Override
        public void loadNativeExpressAd(AdSlot slot, NativeExpressAdListener listener) {
            noAd(listener);
        }

        @Override
        public void loadBannerExpressAd(AdSlot slot, NativeExpressAdListener listener) {
            noAd(listener);
        }

        @Override
        public void loadFullScreenVideoAd(AdSlot slot, FullScreenVideoAdListener listener) {
            noAd(listener);
        }
    }
}
