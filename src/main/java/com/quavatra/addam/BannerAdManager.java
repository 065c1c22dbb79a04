/*
 * Shows banner ads in a RelativeLayout from one of two networks. loadBanner reads a weight for
 * each network from preferences and picks one at random. The GDT path adds a UnifiedBannerView,
 * and the Toutiao path requests express ads and adds the first rendered view. loadNativeIfGdt and
 * loadGdtNative show a GDT native express ad instead. GDT show, click and close events go to the
 * BannerListener held by the singleton. The container is hidden until an ad arrives, and reset
 * drops the stored listener and native ad.
 */
package com.quavatra.addam;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.quavatra.base.util.AppConfig;
import com.quavatra.base.util.DensityUtil;
import com.quavatra.base.util.PrefsHelper;
import com.qq.e.ads.banner2.UnifiedBannerADListener;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.comm.util.AdError;

import java.util.List;
import java.util.Random;

public class BannerAdManager {
    /**
     * Set only by loadGdtNative but read by the callbacks of both GDT paths. GDT banner events
     * therefore go to whichever listener was stored last, or nowhere after reset.
     */
    private BannerListener listener;

    /**
     * Every call in this class passes a tag such as "gdt_native" or "gdt_banner", an action of
     * "show", "click" or "close", and -1024 as the code.
     */
    public interface BannerListener {
        void reportEvent(String event, Object data, int code);
    }
    private NativeExpressAD gdtNativeAd;
    private TTNativeExpressAd toutiaoAd;
    /**
     * Single shared instance created on the first getInstance call, so its listener and ads are
     * shared by every caller.
     */
    private static BannerAdManager instance;
    public static BannerAdManager getInstance() {
        if (instance == null) {
            instance = new BannerAdManager();
        }
        return instance;
    }
    /**
     * Clears the shared listener so later GDT callbacks report nothing, and drops the native ad
     * reference; toutiaoAd is kept.
     */
    public void reset(){
        listener =null;
        gdtNativeAd =null;
    }

    /**
     * Each preference's first character is read as a digit weight. An empty value gives weight 0,
     * and a non-digit first character makes parseInt throw. When both weights are zero, no banner
     * is loaded.
     */
    public void loadBanner(RelativeLayout container, int height) {
        int gdtWeight =0;
        int toutiaoWeight =0;
        String gdtChannel = PrefsHelper.getString("gdt_banner_channel");
        if (!TextUtils.isEmpty(gdtChannel)) {
            gdtWeight = Integer.parseInt(gdtChannel.substring(0, 1));
        }
        String toutiaoChannel = PrefsHelper.getString("tou_banner_channel");
        if (!TextUtils.isEmpty(toutiaoChannel)) {
            toutiaoWeight = Integer.parseInt(toutiaoChannel.substring(0, 1));
        }
        int total = gdtWeight + toutiaoWeight;
        if (total == 0) {
            return;
        }
        // Weighted pick: with gdtWeight=3 and toutiaoWeight=1, random is 1..40, and 1..30 goes to
        // gdt, so three loads in four.
        int random = new Random().nextInt(total * 10) + 1;
        if (random <= (gdtWeight * 10)) {
            loadGdtBanner(container, height);
        } else {
            loadToutiaoBanner(container, height);
        }
    }

    /**
     * Loads the native ad only when the stored GDT channel string contains AppConfig.channel as a
     * substring.
     */
    public void loadNativeIfGdt(RelativeLayout container, BannerListener listener) {
        String gdtChannel = PrefsHelper.getString("gdt_banner_channel");
        if (gdtChannel.contains(AppConfig.channel)) {
            loadGdtNative(container, listener);
        }
    }

    /**
     * Replaces the stored listener and native ad, builds an auto-height express ad, and requests
     * one ad.
     */
    public void loadGdtNative(RelativeLayout container,  BannerListener listener) {
        this.listener = listener;
        container.getContext().getPackageName();
        ADSize adSize = new ADSize(-1, ADSize.AUTO_HEIGHT);
        gdtNativeAd = new NativeExpressAD(container.getContext(), adSize, AdHelper.gdtBannerId, new NativeExpressAD.NativeExpressADListener() {
            @Override
            public void onNoAD(AdError adError) {
                // A failed load only logs, so the container stays hidden by the setVisibility call
                // below.
                Log.e("jdoe", "code = "+adError.getErrorCode() +" msg = "+adError.getErrorMsg());
            }

            @Override
            public void onADLoaded(List<NativeExpressADView> list) {
                //添加进入广告View容器中展示出来
                if (list == null || list.size() <= 0) {
                    return;
                }
                // Only the first ad is used. Earlier children are removed so repeated loads don't
                // stack views, and render is called after the view is attached.
                NativeExpressADView nativeExpressADView = list.get(0);
                container.removeAllViews();
                container.addView(nativeExpressADView);
                container.setVisibility(View.VISIBLE);
                nativeExpressADView.render();
                // Reports show as soon as the view is added, before rendering finishes; the render
                // and exposure callbacks do nothing.
                if (BannerAdManager.this.listener !=null) {
                    BannerAdManager.this.listener.reportEvent("gdt_native", "show",-1024);
                }
            }

            @Override
            public void onRenderFail(NativeExpressADView nativeExpressADView) {

            }

            @Override
            public void onRenderSuccess(NativeExpressADView nativeExpressADView) {

            }

            @Override
            public void onADExposure(NativeExpressADView nativeExpressADView) {

            }

            @Override
            public void onADClicked(NativeExpressADView nativeExpressADView) {
                if (BannerAdManager.this.listener !=null) {
                    BannerAdManager.this.listener.reportEvent("gdt_native", "click",-1024);
                }
            }

            @Override
            public void onADLeftApplication(NativeExpressADView nativeExpressADView) {

            }

            @Override
            public void onADClosed(NativeExpressADView nativeExpressADView) {
                if (BannerAdManager.this.listener !=null) {
                    BannerAdManager.this.listener.reportEvent("gdt_native", "close",-1024);
                }
            }
        });
        // Hidden while the ad loads; onADLoaded adds the ad view and makes the container
        // visible.
        container.setVisibility(View.GONE);
        gdtNativeAd.loadAD(1);
    }

    /**
     * Adds a banner of the given height in dp, converted to pixels, at the bottom of the container
     * and requests it. The context is cast to Activity, so any other context throws. Nothing is
     * removed first, so each call adds another banner view.
     */
    private void loadGdtBanner(RelativeLayout container, int height) {
        if (container ==null) {
            return;
        }
        Context context = container.getContext();
        UnifiedBannerView banner = new UnifiedBannerView((Activity) context, AdHelper.gdtBannerId, new UnifiedBannerADListener() {
            @Override
            public void onNoAD(AdError error) {

            }

            @Override
            public void onADExposure() {

            }

            @Override
            public void onADClosed() {
                if (BannerAdManager.this.listener !=null) {
                    BannerAdManager.this.listener.reportEvent("gdt_banner", "close",-1024);
                }
            }

            @Override
            public void onADClicked() {

            }

            @Override
            public void onADLeftApplication() {

            }

            @Override
            public void onADReceive() {
                // The container becomes visible only here; a failed load in onNoAD leaves it
                // hidden.
                if (BannerAdManager.this.listener !=null) {
                    BannerAdManager.this.listener.reportEvent("gdt_banner", "show",-1024);
                }
                container.setVisibility(View.VISIBLE);
            }
        });

        // Sets the SDK's automatic refresh interval for this banner to 30.
        banner.setRefresh(30);
        RelativeLayout.LayoutParams rlp =  new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,  DensityUtil.dp2px(height));
        rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        container.addView(banner, rlp);
        container.setVisibility(View.GONE);
        banner.loadAD();
    }

    /**
     * Does nothing until TtAdInit reports the SDK as initialized. It then requests up to three
     * express banners sized from the display, and shows the first once it renders.
     */
    public void loadToutiaoBanner(RelativeLayout container, int height) {
        if (container == null) {
            return;
        }
        if (!TtAdInit.isInitialized()) {
            return;
        }
        DisplayMetrics realMetrics = new DisplayMetrics();
        ((Activity)container.getContext()).getWindowManager().getDefaultDisplay().getMetrics(realMetrics);
        // Uses the display's xdpi, its horizontal dots per inch, as the accepted express width,
        // falling back to 500 when it reads 0.
        float width = realMetrics.xdpi;
        if (width == 0) {
            width = 500.0f;
        }

        TTAdNative adNative = TtAdInit.getAdManager().createAdNative(container.getContext());
        // 逻辑页面请求广告代码
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(AdHelper.toutiaoBannerId)
                .setSupportDeepLink(true)
                .setAdCount(3)
                .setExpressViewAcceptedSize(width, 50)
                .setImageAcceptedSize(640,320).build();
        adNative.loadBannerExpressAd(adSlot,  new TTAdNative.NativeExpressAdListener() {

            @Override
            public void onError(int code, String message) {
                // A failed request clears any earlier banner from the container.
                container.removeAllViews();
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                if (ads == null || ads.size() == 0) {
                    return;
                }
                // Keeps only the first ad in toutiaoAd; any others returned are ignored.
                toutiaoAd = ads.get(0);
                // The interaction listener is bound before render so that onRenderSuccess can add
                // the view.
                bindToutiaoAd(toutiaoAd, container);
                toutiaoAd.render();
                // Picking a dislike reason removes the ad and hides the container; cancel and show
                // do nothing.
                toutiaoAd.setDislikeCallback((Activity)container.getContext(), new TTAdDislike.DislikeInteractionCallback() {
                    @Override
                    public void onSelected(int position, String value, boolean enforce) {
                        container.removeAllViews();
                        container.setVisibility(View.GONE);
                    }

                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onShow() {

                    }
                });
            }
        });
    }

    public void releaseBanner(RelativeLayout container) {

    }

    /**
     * On a successful render, the express view replaces the container's contents and the container
     * becomes visible. A render failure leaves the container as it was.
     */
    private void bindToutiaoAd(TTNativeExpressAd ad, RelativeLayout container) {
        ad.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
            @Override
            public void onAdClicked(View view, int type) {

            }

            @Override
            public void onAdShow(View view, int type) {

            }

            @Override
            public void onRenderFail(View view, String msg, int code) {
            }

            @Override
            public void onRenderSuccess(View view, float width, float height) {
                container.removeAllViews();
                container.setVisibility(View.VISIBLE);
                container.addView(view);
            }
        });
        if (ad.getInteractionType() !=4) {
        }
    }
}
