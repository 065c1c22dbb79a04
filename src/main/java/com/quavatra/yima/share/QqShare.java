/*
 * Builds share requests for the QQ SDK and hands them to one lazily created Tencent instance held
 * in a static field. Each public method fills a Bundle with request keys and the app name from
 * resources. It then calls shareToQQ or shareToQzone with a listener whose callbacks do nothing,
 * so callers get no result back. The thumbnail share is the one flow with a prior step:
 * createThumbnail decodes, crops and writes a small image to a fixed file, and the Qzone request
 * then names that same file as its image.
 */
package com.quavatra.yima.share;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Bundle;

import com.quavatra.base.BaseApplication;
import com.quavatra.base.util.AppConfig;
import com.quavatra.base.util.DensityUtil;
import com.quavatra.yima.R;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;
import java.util.List;

public class QqShare {
    /**
     * Created on first use by getTencent and reused by every share method; it is separate from the
     * instance ThirdPartyLogin keeps.
     */
    private static Tencent tencent;


    /** 创建分享临时用的缩略图 */
    private static Bitmap createThumbnail(String path, int width, int height) {
        // A first pass with inJustDecodeBounds reads only the image size, so the sample size can
        // be chosen before any pixels are loaded.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inJustDecodeBounds = false;
        int srcHeight = options.outHeight;
        int srcWidth = options.outWidth;
        // Integer division picks the smaller whole-number shrink factor: a 640x480 source at 32x32
        // gives min(20, 15) = 15, while a source smaller than the target gives 0, which the next
        // line turns into 1 so the image is decoded without subsampling.
        int scale = Math.min(srcWidth / width, srcHeight / height);
        options.inSampleSize = scale > 0 ? scale : 1;
        Bitmap bm = BitmapFactory.decodeFile(path, options);
        // Center-crops the decoded bitmap to exactly width x height; OPTIONS_RECYCLE_INPUT lets
        // the utility recycle the larger decoded bitmap, so only the returned one may be used
        // afterwards.
        bm = ThumbnailUtils.extractThumbnail(bm, width, height,  ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        // The fixed file name means each call overwrites the previous thumbnail;
        // shareThumbnailToQzone builds the same path string and relies on it matching.
        DensityUtil.saveBitmap(AppConfig.basePath,"share_img/share_img_thum.png",bm);
        return bm;
    }

    /**
     * Lazily creates the shared Tencent instance with the application context, so later calls get
     * the same object.
     */
    public static Tencent getTencent(){
        if (tencent == null) {
            tencent = Tencent.createInstance("YOUR_QQ_APP_ID", BaseApplication.instance);
        }
        return tencent;
    }
    /**
     * 以QQ方式分享图片
     * @param picPath 图片在本地的绝对路径
     */
    public static void shareLocalImageToQq(final Activity act, final String picPath) {
        final Bundle bundle = new Bundle();
        bundle.putInt("req_type", 5);
        bundle.putString("imageLocalUrl", picPath);
        bundle.putString("appName",
                act.getResources().getString(R.string.app_name));
        bundle.putInt("cflag", 2);

        getTencent()
                .shareToQQ(act, bundle, new IUiListener() {
                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onComplete(Object arg0) {

                    }

                    @Override
                    public void onError(UiError arg0) {

                    }
                });
    }

    public static void shareWebLinkToQq(final Activity act,
                                        String targetUrl, String title, String summary, String imgUrl) {
        final Bundle bundle = new Bundle();
        bundle.putInt("req_type", 1);
        bundle.putString("title", title);
        bundle.putString("summary", summary);
        bundle.putString("targetUrl", targetUrl);
        bundle.putString("imageUrl", imgUrl);
        bundle.putString("appName",
                act.getResources().getString(R.string.app_name));
        getTencent()
                .shareToQQ(act, bundle, new IUiListener() {
                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onComplete(Object arg0) {

                    }

                    @Override
                    public void onError(UiError arg0) {

                    }
                });
    }

    /**
     * 以QQ空间形式分享网页
     */
    public static void shareWebLinkToQzone(final Activity act,
                                           String targetUrl, String title, String summary, String imgUrl) {
        final Bundle bundle = new Bundle();
        bundle.putInt("req_type", 1);
        bundle.putString("targetUrl", targetUrl);
        List<String> imageUrlsList = new ArrayList<String>();
        bundle.putString("title", title);
        bundle.putString("summary", summary);
        imageUrlsList.add(imgUrl);
        // The Qzone request takes its image as a list under imageUrl, unlike the single string
        // used for QQ; the cast holds because the list was created as an ArrayList.
        bundle.putStringArrayList("imageUrl",
                (ArrayList<String>) imageUrlsList);
        bundle.putString("appName",
                act.getResources().getString(R.string.app_name));
        getTencent()
                .shareToQzone(act, bundle, new IUiListener() {
                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onComplete(Object arg0) {

                    }

                    @Override
                    public void onError(UiError arg0) {

                    }
                });
    }

    /**
     * 以QQ空间形式分享图片
     * @param picPath 图片在本地的绝对路径
     */
    public static void shareThumbnailToQzone(final Activity act, final String picPath) {

        // A 32x32 thumbnail is written to disk first; a null result means decoding or cropping
        // failed, so no share request is sent.
        Bitmap bm = createThumbnail(picPath,32,32);
        if (bm == null) {
            return;
        }

        final Bundle bundle = new Bundle();
        bundle.putInt("req_type", 1);
        List<String> imageUrlsList = new ArrayList<String>();
        // Points the request at the file createThumbnail just saved rather than at picPath itself.
        imageUrlsList.add(AppConfig.basePath+"share_img/share_img_thum.png");
       bundle.putString("targetUrl", "https://www.baidu.com/");
        // Title, summary and appName all use the same app name string.
        bundle.putString("title", act.getResources().getString(R.string.app_name));
        bundle.putString("summary", act.getResources().getString(R.string.app_name));
        bundle.putStringArrayList("imageUrl", (ArrayList<String>) imageUrlsList);
        bundle.putString("appName",
                act.getResources().getString(R.string.app_name));

        getTencent()
                .shareToQzone(act, bundle, new IUiListener() {
                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onComplete(Object arg0) {

                    }

                    @Override
                    public void onError(UiError arg0) {

                    }
                });
    }

}
