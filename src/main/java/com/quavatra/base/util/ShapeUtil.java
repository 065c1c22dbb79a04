package com.quavatra.base.util;

import android.graphics.drawable.GradientDrawable;

public class ShapeUtil {

    /** A filled rectangle; radii are 8 values (x,y per corner: top-left, top-right, bottom-right, bottom-left). */
    public static GradientDrawable createShape(int color, float[] radii) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(color);
        drawable.setCornerRadii(radii);
        return drawable;
    }
}
