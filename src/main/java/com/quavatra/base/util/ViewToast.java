/*
 * Shows a toast-like popup over the anchor's window. build wraps the text in a padded, white-text
 * TextView inside a PopupWindow. show places it with the chosen gravity and posts a task on the
 * anchor that dismisses it after duration ms. The colour and gravity are read in build, so set
 * them before it; show calls build itself when build was skipped.
 */
package com.quavatra.base.util;

import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A toast drawn over a view's window for a given number of milliseconds:
 * makeToast(view, text, ms).setBackgroundColor(c).setGravity(g).build().show().
 */
public class ViewToast {

    private final View anchor;
    private final String text;
    private final int duration;
    /**
     * 0x99 alpha makes the black roughly 60% opaque.
     */
    private int backgroundColor = 0x99000000;
    private int gravity = Gravity.CENTER;
    private PopupWindow popup;

    private ViewToast(View anchor, String text, int duration) {
        this.anchor = anchor;
        this.text = text;
        this.duration = duration;
    }

    public static ViewToast makeToast(View anchor, String text, int durationMillis) {
        return new ViewToast(anchor, text, durationMillis);
    }

    public ViewToast setBackgroundColor(int color) {
        backgroundColor = color;
        return this;
    }

    public ViewToast setGravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    public ViewToast build() {
        TextView tv = new TextView(anchor.getContext());
        // This is 12 dp, which is 36 px at density 3.
        int pad = DensityUtil.dp2px(12);
        tv.setPadding(pad, pad, pad, pad);
        tv.setTextColor(0xffffffff);
        tv.setGravity(Gravity.CENTER);
        tv.setText(text);
        tv.setBackgroundColor(backgroundColor);
        popup = new PopupWindow(tv, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A transparent window background, so only the TextView's own colour shows.
        popup.setBackgroundDrawable(new ColorDrawable(0));
        return this;
    }

    public void show() {
        if (popup == null) {
            build();
        }
        // Offsets of 0,0 are relative to the gravity inside the anchor's window. The anchor must
        // already be attached to a window for the popup to show.
        popup.showAtLocation(anchor, gravity, 0, 0);
        anchor.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Skips the dismiss when the popup has already gone. Calling show twice posts two
                // timers for the same popup.
                if (popup.isShowing()) {
                    popup.dismiss();
                }
            }
        }, duration);
    }
}
