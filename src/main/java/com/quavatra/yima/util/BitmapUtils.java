/*
 * Helpers that encode a Bitmap as PNG bytes and shrink a bitmap so its longer side fits a limit.
 * compressBitmap gets target dimensions from scaleDimensions. It then redraws the bitmap through
 * scaleBitmap, which applies a matrix scale built from target and source sizes.
 */
package com.quavatra.yima.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class BitmapUtils {

    /**
     * 转化为PNG字节数组，可选回收原图
     */
    public static byte[] toPngBytes(Bitmap bitmap, boolean recycle) {
        // Compresses before the optional recycle, so the stream already holds the image when the
        // bitmap is freed. When recycle is true the caller must not touch the bitmap afterwards.
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument 100 does not change the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteStream);
        if (recycle) {
            bitmap.recycle();
        }
        byte[] bs = byteStream.toByteArray();
        try {
            byteStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bs;
    }

    /**
     * 按最大边长等比例缩放图片
     */
    public static Bitmap compressBitmap(Context ctx, Bitmap bitmap, int expectSize, int degradePercent)
            throws IOException {
        // Returns null for a null bitmap; otherwise returns a bitmap whose longer side is at most
        // expectSize. For example, 4000x3001 with expectSize 1000 becomes 1000x750.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;

        if (bitmap == null) {
            return null;
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] scaledDimensions = scaleDimensions(new int[]{width, height}, expectSize);
        bitmap = scaleBitmap(bitmap, scaledDimensions[0], scaledDimensions[1]);
        return bitmap;
    }

    /**
     * 依据图片大小进行等比例伸缩
     *
     * @param dimensions [width, height]
     * @param expectSize 预期最大边长
     */
    private static int[] scaleDimensions(int[] dimensions, int expectSize) {
        // Only shrinks: if neither side exceeds expectSize the input array itself is returned, so
        // images are never enlarged.
        int[] scaledDimensions = new int[2];

        if (dimensions[0] > expectSize || dimensions[1] > expectSize) {
            double changeRatio = (double) expectSize
                    / (double) (Math.max(dimensions[0], dimensions[1]));
            // Both sides use the same ratio, keeping the aspect, and the int cast truncates. With
            // 4000x3001 and a limit of 1000 the ratio is exactly 0.25, so the height 750.25
            // becomes 750.
            scaledDimensions[0] = (int) (changeRatio * dimensions[0]);
            scaledDimensions[1] = (int) (changeRatio * dimensions[1]);
        } else {
            scaledDimensions = dimensions;
        }

        return scaledDimensions;
    }

    /**
     * Scales each axis on its own, so a target whose aspect differs from the source stretches the
     * image. Passes true to createBitmap for filtered scaling and returns null for a null input.
     */
    public static Bitmap scaleBitmap(Bitmap bitMap, int dstWidth, int dstHeight) {
        if (bitMap != null) {
            int srcWidth = bitMap.getWidth();
            int srcHeight = bitMap.getHeight();

            Matrix matrix = new Matrix();
            /** 按目标宽高分别缩放Bitmap */
            matrix.postScale(dstWidth / (float) srcWidth, dstHeight / (float) srcHeight);

            return Bitmap.createBitmap(bitMap, 0, 0, srcWidth, srcHeight,
                    matrix, true);

        } else {
            return null;
        }

    }
}
