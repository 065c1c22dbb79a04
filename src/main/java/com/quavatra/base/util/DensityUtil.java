package com.quavatra.base.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;

/**
 * dp to px (dp, dp2px, dip2px, dpToPx are one job, using AppConfig.density), view capture,
 * bitmap saving and the translucent status bar.
 */
public class DensityUtil {

    public static int dpToPx(float dp) {
        return (int) (dp * AppConfig.density + 0.5f);
    }

    public static int dp(int dp) {
        return dpToPx(dp);
    }

    public static int dp2px(int dp) {
        return dpToPx(dp);
    }

    public static int dip2px(float dp) {
        return dpToPx(dp);
    }

    /** Draws the view into a new bitmap of its size. */
    public static Bitmap captureView(View view) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Saves the bitmap as PNG (JPEG for a .jpg name) at dir + name, making the folders. */
    public static boolean saveBitmap(String dir, String name, Bitmap bitmap) {
        try {
            File file = new File(dir, name);
            file.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(name.endsWith(".jpg") ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG,
                    100, out);
            out.flush();
            out.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Turns the translucent status bar on or off; false where the platform has none (before 4.4). */
    public static boolean setTranslucentStatus(Activity activity, boolean on) {
        if (Build.VERSION.SDK_INT < 19) {
            return false;
        }
        if (on) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        return true;
    }

    public static void setWindowStyle(Activity activity, boolean on) {
        setTranslucentStatus(activity, on);
    }
}
