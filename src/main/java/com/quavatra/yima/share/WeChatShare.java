package com.quavatra.yima.share;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.view.View;
import android.widget.Toast;

import com.quavatra.base.BaseApplication;
import com.quavatra.yima.R;
import com.quavatra.yima.util.BitmapUtils;
import com.quavatra.yima.util.ToastUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import java.io.File;

public class WeChatShare {

    /**
     * scene is passed through unchanged as the request's target.
     */
    public static void shareImage(View view, int scene, Bitmap bitmap) {
        if (!BaseApplication.wxApi.isWXAppInstalled()) {
            ToastUtils.showWithDuration("请先安装微信！", Toast.LENGTH_SHORT);
            return;
        }
        try {
            // 初始化一个WXImageObject对象
            WXImageObject imageObj = new WXImageObject(bitmap);
            // 初始化一个WXMediaMessage对象
            WXMediaMessage msg = new WXMediaMessage();
            msg.mediaObject = imageObj;
            // 生成缩略图
            Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, 32, 50, true);
            msg.thumbData = BitmapUtils.toPngBytes(thumbBmp, true);

            // 构造一个Req
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildTransactionId("img");
            req.message = msg;
            req.scene = scene;
            BaseApplication.wxApi.sendReq(req);

        } catch (OutOfMemoryError error) {
            error.printStackTrace();
            ToastUtils.showLong("内存溢出");
        }
    }

    public static void shareFileToTimeline(View view, File... files) {


        if (!BaseApplication.wxApi.isWXAppInstalled()) {
            ToastUtils.showWithDuration("请先安装微信！", Toast.LENGTH_SHORT);
            return;
        }

        // Only files[0] is shared, so callers must pass at least one file; the explicit component
        // sends the intent to WeChat's timeline share screen.
        startShareIntent(view.getContext(), files[0], "com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");

    }

    /**
     * @param scene       发送目标
     * @param webpageUrl  网页url
     * @param title       显示标题
     * @param description 内容描述
     * @param thumbUrl    缩略图url
     */
    public static void shareWebpage(final Context context, final int scene,
                                    final String webpageUrl, String title, String description,
                                    String thumbUrl) {

        if (!BaseApplication.wxApi.isWXAppInstalled()) {
            ToastUtils.showWithDuration("请先安装微信！", Toast.LENGTH_SHORT);
            return;
        }
        // 初始化一个WXWebpageObject对象
        WXWebpageObject webpageObj = new WXWebpageObject();
        webpageObj.webpageUrl = webpageUrl;
        // 初始化一个WXMediaMessage对象,设置url
        final WXMediaMessage msg = new WXMediaMessage(
                webpageObj);
        String safeTitle = title;
        String safeDes = description;
        // Title and description are cut to their first 100 characters: a 150-character title keeps
        // characters 0 to 99. Both, and thumbUrl, must be non-null.
        if (title.length() > 100) {
            safeTitle = title.substring(0, 100);
        }
        if (description.length() > 100) {
            safeDes = description.substring(0, 100);
        }
        msg.title = safeTitle;
        msg.description = safeDes;

        if (thumbUrl.contains("icon_img/yima_icon_img.png")) {
            // 使用默认图标
            thumbUrl = "file://" + thumbUrl;
        }
        // The request is sent only from the completion or failure callback; a cancelled load sends
        // nothing.
        ImageLoader.getInstance().loadImage(thumbUrl, new ImageLoadingListener() {


            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // Any exception while compressing or encoding the loaded image falls back to the
                // app logo, so a share is still attempted.
                try {
                    Bitmap thumbBmp = BitmapUtils.compressBitmap(context, loadedImage, 108, 90);
                    msg.thumbData = BitmapUtils.toPngBytes(thumbBmp, true);
                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    req.transaction = buildTransactionId("webpage");
                    req.message = msg;
                    req.scene = scene;
                    BaseApplication.wxApi.sendReq(req);
                } catch (Exception e) {
                    e.printStackTrace();
                    Bitmap thumbBmp = BitmapFactory.decodeResource(
                            context.getResources(), R.drawable.ic_logo);
                    msg.thumbData = BitmapUtils.toPngBytes(thumbBmp, true);
                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    req.transaction = buildTransactionId("webpage");
                    req.message = msg;
                    req.scene = scene;
                    BaseApplication.wxApi.sendReq(req);
                }
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                // A failed download uses the app logo as thumbnail and sends the same message.
                Bitmap thumbBmp = BitmapFactory.decodeResource(
                        context.getResources(), R.drawable.ic_logo);
                msg.thumbData = BitmapUtils.toPngBytes(thumbBmp, true);
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = buildTransactionId("webpage");
                req.message = msg;
                req.scene = scene;
                BaseApplication.wxApi.sendReq(req);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });

    }

    private static String buildTransactionId(String type) {
        // Appends the current millisecond time to the type, e.g. webpage plus 123456 gives
        // webpage123456; a null type yields the digits alone.
        return ((type == null) ? String.valueOf(System.currentTimeMillis())
                : (type + System.currentTimeMillis()));
    }

    private static void allowFileUriExposure() {
        // Applies only from API 18 (JELLY_BEAN_MR2) upward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            StrictMode.VmPolicy.Builder vmPolicyBuilder = new StrictMode.VmPolicy.Builder();
            // Installs a policy built with no checks, replacing the current VM policy;
            // detectFileUriExposure runs on the builder after build, so it does not reach the
            // installed policy.
            StrictMode.setVmPolicy(vmPolicyBuilder.build());
            vmPolicyBuilder.detectFileUriExposure();
        }
    }

    private static void startShareIntent(Context context, File file, String pkg, String cls) {
        allowFileUriExposure();
        // A null file does nothing.
        if (file != null) {
            try {
                Intent shareIntent = new Intent();
                // 设置要启动的包和Activity
                if (pkg != null && cls != null) {
                    shareIntent.setComponent(new ComponentName(pkg, cls));
                }
                // 指定要分享的内容
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                shareIntent.putExtra(Intent.EXTRA_STREAM,
                        Uri.fromFile(file));
                // 指定内容的类型
                shareIntent.setType("image/*");
                Intent chooser = Intent.createChooser(shareIntent, "分享");
                context.startActivity(chooser);
            } catch (Exception e) {
                ToastUtils.showLong("分享失败，未知错误");
            }
        }

    }
}
