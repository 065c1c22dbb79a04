/*
 * Merges two drawables into one StateListDrawable, so a view shows pressed feedback without an XML
 * selector.
 */
package com.quavatra.yima.graphics;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

/**
 * Builds row backgrounds that change while pressed.
 */
public class DrawableUtil {

    public static Drawable createStateDrawable(Drawable normal, Drawable pressed) {
        StateListDrawable drawable = new StateListDrawable();
        // A StateListDrawable uses the first state set that matches, and the empty set matches
        // everything, so the pressed state must be added first.
        drawable.addState(new int[]{android.R.attr.state_pressed}, pressed);
        drawable.addState(new int[]{}, normal);
        return drawable;
    }
}
