/*
 * Shows an exit-confirmation dialog with an ad from one of two networks, or falls back to a
 * press-back-twice exit. loadRandomAd must be called ahead of time: it picks a network by adChance
 * and loads into static fields, trying the other network once if the first fails. showExitDialog
 * later reads those fields through fillAdContainer, which prefers the TT view over the GDT view.
 * When an ad is shown it stamps today's date in preferences, so the dialog appears at most once
 * per calendar day. After that, and whenever ids or adChance are unset, exits use the two-press
 * path.
 */
package com.quavatra.addam;

import android.app.Activity;
import android.app.Dialog;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.RequiresApi;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAdLoadType;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.quavatra.base.BaseApplication;
import com.quavatra.base.util.AppConfig;
import com.quavatra.base.util.DensityUtil;
import com.quavatra.base.util.PrefsHelper;
import com.quavatra.base.util.ShapeUtil;
import com.quavatra.base.util.LogUtil;
import com.quavatra.lib_ad.R;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.comm.util.AdError;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class ExitAd {

    /**
     * Delay before the ad is placed and the confirm button is enabled; any value above zero keeps
     * confirm disabled until then.
     */
    public static int delayMillis = 500;
    /**
     * Last loaded TT ad; its dislike callback is attached only when its view is put into a
     * container.
     */
    private static TTNativeExpressAd ttAd;
    /**
     * Last loaded GDT view, stored unrendered; render is called only when it is added to the
     * dialog.
     */
    private static NativeExpressADView gdtView;
    /**
     * Set only after the TT ad renders successfully, so a loaded but unrendered TT ad is never
     * shown; checked before gdtView.
     */
    private static View ttView;
    /**
     * Time of the first back press in the two-press exit path, in milliseconds since the epoch.
     */
    private static long lastBackTime = 0;
    /**
     * Day key written as last_exit_time; comparing formatted strings makes all exits on the same
     * calendar day match.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    //chaping_chance, 退出插屏广告的出现概率，取值0-100，值越大，
    // 则显示穿山甲广告的概率越大，显示广点通广告的概率越小，-1表示关闭退出广告
    //chaping_posid_tt, 穿山甲插屏广告代码位id ,
    //chaping_posid_gdt, 广点通插屏广告代码位id ,
    public static String ttCodeId;
    public static String gdtPosId;
    /**
     * Starts at -1, so the exit dialog stays off until a value is assigned.
     */
    public static int adChance = -1;

    /**
     * retryCount 0 marks a first attempt: on no-fill it hands over to loadTtAd with 1, and a call
     * with 1 never hands back, so each loadRandomAd makes at most two requests.
     */
    private static void loadGdtAd(final Activity activity, final int retryCount) {
        ADSize adSize = new ADSize(ADSize.FULL_WIDTH, ADSize.AUTO_HEIGHT);
        NativeExpressAD adLoader = new NativeExpressAD(activity, adSize, gdtPosId, new NativeExpressAD.NativeExpressADListener() {
            @Override
            public void onNoAD(AdError adError) {
                if (retryCount != 1) {
                    loadTtAd(activity, 1);
                }
            }

            @Override
            public void onADLoaded(List<NativeExpressADView> list) {
                // Only the first view is kept and replaces any earlier one; an empty or null list
                // leaves the previous gdtView in place.
                if (list != null && list.size() > 0) {
                    gdtView = list.get(0);
                }
            }

            @Override
            public void onADClicked(NativeExpressADView nativeExpressADView) {

            }

            @Override
            public void onADClosed(NativeExpressADView nativeExpressADView) {

            }

            @Override
            public void onADExposure(NativeExpressADView nativeExpressADView) {

            }

            @Override
            public void onADLeftApplication(NativeExpressADView nativeExpressADView) {

            }

            @Override
            public void onRenderFail(NativeExpressADView nativeExpressADView) {

            }

            @Override
            public void onRenderSuccess(NativeExpressADView nativeExpressADView) {

            }
        });

        // Requests one ad; results arrive asynchronously through the listener above.
        adLoader.loadAD(1);
    }

    /**
     * Mirrors loadGdtAd: with retryCount 0 an error falls back to GDT once, and with 1 it stops
     * there.
     */
    private static void loadTtAd(final Activity activity, final int retryCount) {
        TTAdNative ttAdNative = TTAdSdk.getAdManager().createAdNative(activity);

        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(ttCodeId)
                .setSupportDeepLink(true)
                .setAdCount(1)
                .setAdLoadType(TTAdLoadType.PRELOAD)
                .setExpressViewAcceptedSize(300f, 300f)
                .build();

        ttAdNative.loadNativeExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int code, String message) {
                if (retryCount != 1) {
                    loadGdtAd(activity, 1);
                }
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                if (ads != null && ads.size() > 0) {
                    // The interaction listener is set before render so that onRenderSuccess can
                    // capture the view.
                    ttAd = ads.get(0);
                    ttAd.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
                        @Override
                        public void onAdClicked(View view, int type) {
                        }

                        @Override
                        public void onAdShow(View view, int type) {

                        }

                        @RequiresApi(api = Build.VERSION_CODES.KITKAT)
                        @Override
                        public void onRenderSuccess(View view, float width, float height) {
                            // Only this callback publishes a TT view for the dialog; on render
                            // failure ttView keeps its earlier value.
                            ttView = view;
                        }

                        @Override
                        public void onRenderFail(View view, String msg, int code) {
                        }
                    });

                    ttAd.render();
                }
            }
        });
    }

    /**
     * runnable performs the actual exit; it runs only on confirm or on a second back press within
     * 2000 ms.
     */
    public static void showExitDialog(final Activity activity, final Runnable runnable) {
        // Any unset id, a disabled adChance, or an exit already stamped today skips the dialog.
        // Example: a first press at 10000 ms logs a hint and stores the time; a press at 11500 is
        // 1500 ms later, not over 2000, so runnable runs; a press at 12500 instead is 2500 ms
        // later, so it logs again and restarts the wait.
        if (TextUtils.isEmpty(gdtPosId) || TextUtils.isEmpty(ttCodeId) || adChance == -1
                || PrefsHelper.getString("last_exit_time").equals(dateFormat.format(new Date()))) {
            if (System.currentTimeMillis() - lastBackTime > 2000) {
                LogUtil.show("再按一次返回桌面");
                lastBackTime = System.currentTimeMillis();
            } else {
                runnable.run();
            }
            return;
        }

        int radius = DensityUtil.dp2px(10);
        final Dialog dialog = new Dialog(activity, R.style.FullHeightDialog);
        // Neither an outside touch nor the back key dismisses the dialog, so the user must pick
        // cancel or confirm.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        View contentView = LayoutInflater.from(activity).inflate(R.layout.layout_exit_app, null);
        dialog.setContentView(contentView);

        TextView text1View = contentView.findViewById(R.id.text1);
        text1View.setBackground(ShapeUtil.createShape(0xfff1f1f1, new float[]{radius, radius, radius, radius, 0, 0, 0, 0}));

        TextView cancelView = contentView.findViewById(R.id.cancel);
        cancelView.setBackground(ShapeUtil.createShape(0xfff1f1f1, new float[]{0, 0, 0, 0, 0, 0, radius, radius}));

        final TextView confirmView = contentView.findViewById(R.id.confirm);
        confirmView.setBackground(ShapeUtil.createShape(0xfff1f1f1, new float[]{0, 0, 0, 0, radius, radius, 0, 0}));

        if (delayMillis > 0) {
            confirmView.setEnabled(false);
        }
        // After delayMillis the ad is placed and confirm is re-enabled; the result listener does
        // nothing, so if no ad has loaded the container stays as inflated.
        BaseApplication.postToMainThreadDelayed(() -> {
            RelativeLayout adLayout = contentView.findViewById(R.id.ad2);
            fillAdContainer(adLayout, (eventType, data, errorCode) -> {

            });
            confirmView.setEnabled(true);
        }, delayMillis);

        // Cancel only closes the dialog; the exit runnable is not called.
        cancelView.setOnClickListener(v -> dialog.dismiss());

        confirmView.setOnClickListener(v -> {
            dialog.dismiss();
            runnable.run();
        });

        // 宽度全屏
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        // The width comes from AppConfig.screenWidth, and the change is pushed with
        // onWindowAttributesChanged before show.
        params.width = AppConfig.screenWidth;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.onWindowAttributesChanged(params);

        // runOnUiThread runs the show immediately when already on the UI thread, otherwise posts
        // it there.
        activity.runOnUiThread(() -> dialog.show());

    }

    /**
     * nextInt(100) yields 0 to 99 and the test is <=, so with adChance 30 the 31 draws from 0 to
     * 30 pick TT and the other 69 pick GDT; 99 or more always picks TT, and -1 always picks GDT.
     */
    public static void loadRandomAd(final Activity activity) {
        Random random = new Random();
        if (random.nextInt(100) <= adChance) {
            loadTtAd(activity, 0);
        } else {
            loadGdtAd(activity, 0);
        }
    }

    /**
     * Places whichever preloaded view exists into adContainer, TT first; if neither has loaded,
     * nothing changes, no date is stored and listener is not called.
     */
    private static void fillAdContainer(final RelativeLayout adContainer, final AdHelper.AdListener listener) {
        if (TextUtils.isEmpty(gdtPosId) || TextUtils.isEmpty(ttCodeId)) {
            listener.onResult("no Code Id", "没有设置退出id", -1024);
            return;
        }

        if (adChance == -1) {
            listener.onResult("关闭退出广告", "chaping_chance == -1", -1024);
            return;
        }

        // Stamping the date only when an ad is actually shown is what limits the dialog to once
        // per day. The view is detached from its old parent first because a View that already has
        // a parent cannot be added again; removeAllViews also clears any other children of that
        // old parent.
        if (ttView != null) {
            PrefsHelper.putString("last_exit_time", dateFormat.format(new Date()));
            //先清空原来的父布局
            if (ttView.getParent() != null) {
                ((ViewGroup) ttView.getParent()).removeAllViews();
            }

            adContainer.setVisibility(View.VISIBLE);
            adContainer.addView(ttView);
            //监听广告dislike
            ttAd.setDislikeCallback((Activity) adContainer.getContext(), new TTAdDislike.DislikeInteractionCallback() {
                @Override
                public void onShow() {
                }

                @Override
                public void onSelected(int position, String value, boolean enforce) {
                    // Picking a dislike reason empties and hides the container for this dialog.
                    adContainer.removeAllViews();
                    adContainer.setVisibility(View.GONE);
                }

                @Override
                public void onCancel() {
                }
            });
        } else if (gdtView != null) {
            PrefsHelper.putString("last_exit_time", dateFormat.format(new Date()));
            if (gdtView.getParent() != null) {
                ((ViewGroup) gdtView.getParent()).removeAllViews();
            }

            adContainer.setVisibility(View.VISIBLE);
            adContainer.addView(gdtView);

            // GDT views are rendered only now, after being attached to the container.
            gdtView.render();

            // Reports show with code -1024, the same code the early returns use for their errors.
            if (listener != null) {
                listener.onResult("gdt_native", "show", -1024);
            }
        }
    }

}
