/*
 * Builds bottom-anchored share sheets from the pop_share_grid layout in a Dialog on the anchor
 * view's context. showShareDialog shares an in-memory bitmap, or a PNG saved under
 * AppConfig.ROOT_DIR/share_img, through WeChatShare and QqShare. showLinkShareDialog wraps a URL
 * in a share page link for four share targets and can open the raw URL with an ACTION_VIEW intent.
 * Every option dismisses the dialog before acting, and the window settings at the end of each
 * method place the sheet full-width at the bottom.
 */
package com.quavatra.yima.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.quavatra.base.listener.ViewClickListener;
import com.quavatra.base.util.AppConfig;
import com.quavatra.base.view.WarpLinearLayout;
import com.quavatra.yima.R;
import com.quavatra.yima.share.QqShare;
import com.quavatra.yima.share.WeChatShare;

import java.io.File;
import java.net.URLEncoder;

public class SharePopup {

    /**
     * 图片分享
     */
    public static void showShareDialog(final View anchor, Bitmap image, int searchResource, final String imageId) {


        // Only layout1 uses the bitmap. The other options read AppConfig.ROOT_DIR +
        // "share_img/share_img" + imageId + ".png", so imageId "7" gives share_img7.png, and that
        // file must already exist when the user taps. Casting the anchor's context to Activity
        // requires the anchor to sit in an Activity.
        final Dialog dialog = new Dialog(anchor.getContext(), R.style.FullHeightDialog);
        dialog.setCanceledOnTouchOutside(true);
        // The dialog is shown first and filled in by setContentView at the end of the method.
        if (!dialog.isShowing()) {
            dialog.show();
        }

        View rootView = LayoutInflater.from(anchor.getContext()).inflate(R.layout.pop_share_grid, null);

        WarpLinearLayout warpLinearLayout = (WarpLinearLayout) rootView
                .findViewById(R.id.toplayout);
        // searchResource 0 or 2 passes 2 to setGrivate on the grid, and 2 also hides layout3
        // further down; any other value keeps the defaults and shows layout3.
        if (searchResource == 0 || searchResource == 2) {
            warpLinearLayout.setGrivate(2);
        }

        TextView tvShareCancel = (TextView) rootView.findViewById(R.id.tvShareCancel);
        tvShareCancel.setOnClickListener(new ViewClickListener() {
            @Override
            public void onViewClick(View view) {
                dialog.dismiss();
            }
        });


        rootView.findViewById(R.id.layout1).setOnClickListener(new ViewClickListener() {
            @Override
            public void onViewClick(View view) {

                dialog.dismiss();
                // The bitmap is checked when tapped rather than when the dialog opened, since by
                // then it may be null or recycled, and a recycled bitmap cannot be drawn.
                if(image!=null && !image.isRecycled()){
                    WeChatShare.shareImage(anchor, 0, image);

                }else {
                    ToastUtils.showLong("\u5206\u4eab\u5931\u8d25");
                }

            }
        });
        rootView.findViewById(R.id.layout2).setOnClickListener(new ViewClickListener() {
            @Override
            public void onViewClick(View view) {
                dialog.dismiss();
                WeChatShare.shareFileToTimeline(anchor, new File(AppConfig.ROOT_DIR  + "share_img/share_img" + imageId + ".png"));
            }
        });

        View layout3 = rootView.findViewById(R.id.layout3);
        if (searchResource == 2) {
            layout3.setVisibility(View.GONE);
        } else {
            layout3.setVisibility(View.VISIBLE);
        }
        layout3.setOnClickListener(new ViewClickListener() {
            @Override
            public void onViewClick(View view) {
                dialog.dismiss();
                QqShare.shareLocalImageToQq((Activity) anchor.getContext(), AppConfig.ROOT_DIR + "share_img/share_img" + imageId + ".png");
            }
        });
        View layout4 = rootView.findViewById(R.id.layout4);
        // layout4 is hidden here whatever searchResource is.
        layout4.setVisibility(View.GONE);
        layout4.setOnClickListener(new ViewClickListener() {
            @Override
            public void onViewClick(View view) {
                dialog.dismiss();
                QqShare.shareThumbnailToQzone((Activity) anchor.getContext(), AppConfig.ROOT_DIR + "share_img/share_img" + imageId + ".png");
            }
        });


        // Window attributes are set after show(): BOTTOM gravity and MATCH_PARENT width make the
        // sheet span the screen width at the bottom, and PopupAnimation sets its enter and exit
        // animation.
        Window win = dialog.getWindow();
        win.setWindowAnimations(R.style.PopupAnimation);
        WindowManager.LayoutParams params = win.getAttributes();
        params.gravity = Gravity.BOTTOM;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.onWindowAttributesChanged(params);
        dialog.setContentView(rootView);
    }


    /**
     * 链接分享
     */
    public static void showLinkShareDialog(final View anchor, int[] location, final String url, final String title, final String des, final String thumbUrl) {


        // All four share options send the same wrapped link with the caller's title, des and
        // thumbUrl unchanged, while layout5 opens the unwrapped url. The QQ options cast the
        // anchor's context to Activity, so the anchor must sit in an Activity.
        final Dialog dialog = new Dialog(anchor.getContext(), R.style.FullHeightDialog);
        dialog.setCanceledOnTouchOutside(true);
        if (!dialog.isShowing()) {
            dialog.show();
        }

        View rootView = LayoutInflater.from(anchor.getContext()).inflate(R.layout.pop_share_grid, null);

        TextView tvShareCancel = (TextView) rootView.findViewById(R.id.tvShareCancel);
        tvShareCancel.setOnClickListener(new ViewClickListener() {
            @Override
            public void onViewClick(View view) {
                dialog.dismiss();
            }
        });

        rootView.findViewById(R.id.layout1).setOnClickListener(new ViewClickListener() {
            @Override
            public void onViewClick(View view) {
                dialog.dismiss();
                // Encoding keeps the whole original url as one query value, for example "a&b=c"
                // becomes "a%26b%3Dc". The one-argument encode uses the platform default charset.
                String newUrl = "http://a.share.example/abc.html?url=" + URLEncoder.encode(url);
                WeChatShare.shareWebpage(anchor.getContext(), 0, newUrl, title, des, thumbUrl);


            }
        });

        rootView.findViewById(R.id.layout2).setOnClickListener(new ViewClickListener() {
            @Override
            public void onViewClick(View view) {
                dialog.dismiss();
                String newUrl = "http://a.share.example/abc.html?url=" + URLEncoder.encode(url);
                // Differs from the layout1 handler only in the second argument, 1 instead of 0.
                WeChatShare.shareWebpage(anchor.getContext(), 1, newUrl, title, des, thumbUrl);

            }
        });
        rootView.findViewById(R.id.layout3).setOnClickListener(new ViewClickListener() {
            @Override
            public void onViewClick(View view) {
                dialog.dismiss();
                String newUrl = "http://a.share.example/abc.html?url=" + URLEncoder.encode(url);
                QqShare.shareWebLinkToQq((Activity) anchor.getContext(), newUrl, title, des, thumbUrl);
            }
        });
        rootView.findViewById(R.id.layout4).setOnClickListener(new ViewClickListener() {
            @Override
            public void onViewClick(View view) {
                dialog.dismiss();
                String newUrl = "http://a.share.example/abc.html?url=" + URLEncoder.encode(url);
                QqShare.shareWebLinkToQzone((Activity) anchor.getContext(), newUrl, title, des, thumbUrl);
            }
        });
        View layout5 = rootView.findViewById(R.id.layout5);
        // Only layout5 is made visible here; layouts 1 to 4 keep the visibility set in the layout
        // file.
        layout5.setVisibility(View.VISIBLE);
        layout5.setOnClickListener(new ViewClickListener() {
            @Override
            public void onViewClick(View view) {
                dialog.dismiss();
                // Opens the original url, not the wrapped one; startActivity throws
                // ActivityNotFoundException if no installed app can view it.
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                anchor.getContext().startActivity(intent);


            }
        });

        Window win = dialog.getWindow();
        win.setWindowAnimations(R.style.PopupAnimation);
        WindowManager.LayoutParams params = win.getAttributes();
        params.gravity = Gravity.BOTTOM;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.onWindowAttributesChanged(params);
        dialog.setContentView(rootView);
    }

}
