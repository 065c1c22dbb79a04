/*
 * Shows a full-width dialog holding a Toutiao native express ad, opening it only after the ad has
 * rendered. showExitDialog builds the dialog from layout_exit_app and passes show and close
 * callbacks to loadExitNativeAd. That method loads one ad, puts its rendered view in the ad2
 * container and runs show. A click on the ad, or the ad's dislike dialog opening, runs close
 * instead. If the Toutiao request fails, a GDT interstitial is loaded in its place with an empty
 * listener.
 */
package com.quavatra.addam;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdLoadType;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTDislikeDialogAbstract;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.quavatra.base.util.AppConfig;
import com.quavatra.base.util.DensityUtil;
import com.quavatra.lib_ad.R;

import java.util.List;

public class ExitDialogHelper {
    public static void showExitDialog(final Activity context, String codeId) {
        final Dialog dialog = new Dialog(context, R.style.FullHeightDialog);//创建Dialog并设置样式主题
        dialog.setCanceledOnTouchOutside(false);
        // Back dismisses the dialog, but a touch outside it does not.
        dialog.setCancelable(true);
        View view = (LayoutInflater.from(context)).inflate(R.layout.layout_exit_app, null);
        // The tip area is always hidden; the close button is made visible here only when
        // InterstitialAdManager.showCloseButton is set.
        view.findViewById(R.id.tiplayout).setVisibility(View.GONE);
        if (InterstitialAdManager.showCloseButton) {
            view.findViewById(R.id.close).setVisibility(View.VISIBLE);
        }
        view.findViewById(R.id.close).setOnClickListener(v -> {
            dialog.dismiss();
        });
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)view.findViewById(R.id.close).getLayoutParams();
        // Places the close button's right edge 10dp outside a centred 300dp-wide area. With a
        // 1080px screen at 3px per dp, the spare width is 1080 - 900 = 180, and the margin is 90 -
        // 30 = 60px.
        int spareWidth = AppConfig.screenWidth - DensityUtil.dp2px(300);
        layoutParams.setMargins(0,0,spareWidth/2- DensityUtil.dp2px(10),0);
        dialog.setContentView(view);
        // show runs once the ad renders, unless the activity has finished or been destroyed by
        // then; close runs on an ad click or when the dislike dialog opens.
        loadExitNativeAd((RelativeLayout) view.findViewById(R.id.ad2), codeId, () -> {
            if (!context.isFinishing() && !context.isDestroyed()) dialog.show();
        }, ()->{
            dialog.dismiss();
        });
        // The window is widened to the full screen width with wrap-content height after the
        // content is set.
        Window mWindow = dialog.getWindow();
        WindowManager.LayoutParams mParams = mWindow.getAttributes();
        mParams.width = AppConfig.screenWidth;
        mParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        dialog.onWindowAttributesChanged(mParams);
    }

    /**
     * Requests one express ad 300 wide with height 0, the same 300 used for the close-button
     * margin, and shows the dialog only through runnableShow.
     */
    private static void loadExitNativeAd(final RelativeLayout container, String codeId, Runnable runnableShow, Runnable runnableClose){
        TTAdNative mTTAdNative = TTAdSdk.getAdManager().createAdNative(container.getContext());
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(codeId)
                .setSupportDeepLink(true)
                .setAdCount(1)
                .setExpressViewAcceptedSize(300, 0)
                .setAdLoadType(TTAdLoadType.PRELOAD) //用于标注此次的广告请求用途为预加载（当做缓存）还是实时加载
                .build();

        mTTAdNative.loadNativeExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int i, String message) {
                Log.e("jdoe", "message = "+message);
                // Falls back with type 1, so a GDT no-fill ends at this empty listener rather than
                // reopening the exit dialog.
                InterstitialAdManager.loadGdtInterstitial((Activity) container.getContext(), 1, (eventType, data, errorCode) -> {

                });

            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> list) {
                // A null or empty list does nothing, so the dialog is never shown.
                if (list != null && list.size() > 0) {
                    TTNativeExpressAd ad = list.get(0);
                    ad.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
                        @Override
                        public void onAdClicked(View view, int type) {
                            runnableClose.run();
                        }

                        @Override
                        public void onAdShow(View view, int type) {
                        }

                        @Override
                        public void onRenderFail(View view, String message, int code) {
                        }

                        @Override
                        public void onRenderSuccess(View view, float width, float height) {
                            container.removeAllViews();
                            container.setVisibility(View.VISIBLE);
                            container.addView(view);
                            runnableShow.run();
                        }
                    });
                    // The custom dislike dialog dismisses itself as soon as it shows and runs
                    // close, so opening dislike has the same effect as the close button.
                    FakeDislikeDialog dislikeDialog = new FakeDislikeDialog(container.getContext());
                    ad.setDislikeDialog(dislikeDialog);
                    dislikeDialog.setOnShowListener(dialogInterface -> {
                        dialogInterface.dismiss();
                        runnableClose.run();
                    });
                    // Render is requested only after both the interaction listener and the dislike
                    // dialog are attached, so onRenderSuccess can add the view and show the
                    // dialog.
                    ad.render();
                }
            }
        });
    }

    /**
     * Supplies the layout and the list view id that the SDK's dislike dialog base class uses;
     * getLayoutParams returns null.
     */
    public static class FakeDislikeDialog extends TTDislikeDialogAbstract {

        public FakeDislikeDialog(Context context) {
            super(context);
        }
        @Override
        public int getLayoutId() {
            return R.layout.fake_dislike_dialog;
        }

        @Override
        public int[] getTTDislikeListViewIds() {
            return new int[]{R.id.dislike_listview};
        }

        @Override
        public ViewGroup.LayoutParams getLayoutParams() {
            return null;
        }
    }
}
