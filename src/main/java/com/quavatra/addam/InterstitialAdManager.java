/*
 * Picks between two interstitial formats using static configuration shared by every caller.
 * showInterstitial checks that a GDT id is set and that chapingChance is not -1, then rolls 0 to
 * 99. A roll up to chapingChance opens the exit dialog ad, and any other roll loads a Toutiao
 * full-screen video. A Toutiao failure falls back to a GDT interstitial. A GDT no-fill either
 * reports to the listener or opens the exit dialog, depending on type.
 */
package com.quavatra.addam;

import android.app.Activity;
import android.text.TextUtils;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdLoadType;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;
import com.qq.e.ads.interstitial2.UnifiedInterstitialADListener;
import com.qq.e.ads.interstitial2.UnifiedInterstitialMediaListener;
import com.qq.e.comm.util.AdError;

import java.util.Random;

public class InterstitialAdManager {
    /**
     * Held statically so onRenderSuccess can show it; each load replaces it.
     */
    private static UnifiedInterstitialAD gdtInterstitialAd;
    public static boolean showCloseButton;
    public static String toutiaoChapingId;
    public static String gdtExitId;
    public static String gdtChapingId;
    /**
     * Percentage threshold, where -1 turns interstitials off. With 30, rolls 0 to 30 open the exit
     * dialog, which is 31 of 100 rolls, and the other 69 load the full-screen video.
     */
    public static int chapingChance = -1;

    public static void showInterstitial(Activity context, final AdHelper.AdListener listener) {
        // Gives up only when both GDT ids are empty; the Toutiao id is not checked.
        if (TextUtils.isEmpty(gdtExitId) && TextUtils.isEmpty(gdtChapingId)) {
            listener.onResult("no Code Id", "没有设置插屏id",-1024);
            return;
        }
        if (chapingChance == -1) {
            listener.onResult("关闭插屏广告", "chaping_chance == -1",-1024);
            return;
        }
        int rand = (new Random()).nextInt(100);
        if (rand <= chapingChance) {
            ExitDialogHelper.showExitDialog(context, gdtExitId);
        } else {
            loadToutiaoFullscreen(context, toutiaoChapingId,0, listener);
        }
    }
    /**
     * With type 1, a no-fill is reported to the listener; any other type opens the exit dialog
     * instead. The ad is shown from onRenderSuccess, and closing it reports "close" with code 0.
     */
    public static void loadGdtInterstitial(Activity context, final int type, AdHelper.AdListener listener){
        gdtInterstitialAd = new UnifiedInterstitialAD(context, gdtChapingId, new UnifiedInterstitialADListener() {
            @Override
            public void onADReceive() {

            }

            @Override
            public void onVideoCached() {

            }

            @Override
            public void onNoAD(AdError adError) {
                if (type == 1) {
                    listener.onResult("GDTVideo", adError.getErrorMsg(), adError.getErrorCode());
                } else {
                    ExitDialogHelper.showExitDialog(context, gdtExitId);
                }
            }

            @Override
            public void onADOpened() {

            }

            @Override
            public void onADExposure() {

            }

            @Override
            public void onADClicked() {

            }

            @Override
            public void onADLeftApplication() {

            }

            @Override
            public void onADClosed() {
                listener.onResult("GDTVideo", "close", 0);
            }

            @Override
            public void onRenderSuccess() {
                gdtInterstitialAd.show();
            }

            @Override
            public void onRenderFail() {

            }


        });
        gdtInterstitialAd.setMediaListener(new UnifiedInterstitialMediaListener() {
            @Override
            public void onVideoInit() {

            }

            @Override
            public void onVideoLoading() {

            }

            @Override
            public void onVideoReady(long l) {

            }

            @Override
            public void onVideoStart() {
            }

            @Override
            public void onVideoPause() {
            }

            @Override
            public void onVideoComplete() {

            }

            @Override
            public void onVideoError(AdError adError) {

            }

            @Override
            public void onVideoPageOpen() {

            }

            @Override
            public void onVideoPageClose() {

            }

        });
        gdtInterstitialAd.loadAD();
    }
    /**
     * Requests one full-screen video and shows it once it is cached. With type 0, as from
     * showInterstitial, a failure falls back to the GDT interstitial.
     */
    private static void loadToutiaoFullscreen(final Activity context, String codeId, final int type, final AdHelper.AdListener listener){
        // 逻辑页面请求广告代码
        TTAdNative mTTAdNative = TTAdSdk.getAdManager().createAdNative(context);
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(codeId)
                .setSupportDeepLink(true)
                .setAdCount(1)
                .setExpressViewAcceptedSize(450,300)
                .setAdLoadType(TTAdLoadType.PRELOAD) //用于标注此次的广告请求用途为预加载（当做缓存）还是实时加载
                .build();
        mTTAdNative.loadFullScreenVideoAd(adSlot, new TTAdNative.FullScreenVideoAdListener() {

            @Override
            public void onError(int code, String message) {
                if(type==1){
                    listener.onResult("toutiao_chaping",message,code);
                }else {
                    // Falls back with type 1, so a GDT no-fill goes to the listener instead of
                    // opening the exit dialog.
                    loadGdtInterstitial(context, 1, listener);
                }
            }

            @Override
            public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {

            }

            @Override
            public void onFullScreenVideoCached() {

            }

            // The video is shown only from this cached callback that carries the ad.
            // onFullScreenVideoAdLoad does nothing, and the listener hears nothing of a successful
            // show or close.
            @Override
            public void onFullScreenVideoCached(TTFullScreenVideoAd ad) {
                if (ad != null) {
                    ad.setFullScreenVideoAdInteractionListener(new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {
                        @Override
                        public void onAdShow() {

                        }

                        @Override
                        public void onAdVideoBarClick() {

                        }

                        @Override
                        public void onAdClose() {

                        }

                        @Override
                        public void onVideoComplete() {

                        }

                        @Override
                        public void onSkippedVideo() {

                        }
                    });

                    // Shows the video over the given activity with the GAME_GIFT_BONUS scene and a
                    // null scene description.
                    ad.showFullScreenVideoAd(context, TTAdConstant.RitScenes.GAME_GIFT_BONUS, null);
                }
            }
        });
    }
}
