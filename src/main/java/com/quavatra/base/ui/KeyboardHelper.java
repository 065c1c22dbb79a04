/*
 * Infers whether the soft keyboard is open on every layout pass of the activity's decor view. It
 * measures how much of the screen bottom lies below the window's visible frame. The listener is
 * called only when that state flips, and gets the covered height in px.
 */
package com.quavatra.base.ui;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Tells when the soft keyboard opens or closes, with its height in px, from the window's
 * visible frame.
 */
public class KeyboardHelper {

    public interface KeyboardListener {
        void onKeyboardShown(int height);

        void onKeyboardHidden(int height);
    }

    public static void setKeyboardListener(Activity activity, final KeyboardListener listener) {
        final View root = activity.getWindow().getDecorView();
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private boolean shown = false;

            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                root.getWindowVisibleDisplayFrame(r);
                // This is the height hidden below the visible frame. For example, a 2000 px root
                // with a frame bottom at 1200 gives 800.
                int height = root.getRootView().getHeight() - r.bottom;
                // Anything over a fifth of the root counts as the keyboard: 800 > 400 is shown,
                // while a 120 px bar stays under the threshold.
                boolean nowShown = height > root.getRootView().getHeight() / 5;
                // Layout passes repeat often, so only changes are reported. The state starts as
                // hidden, so a first pass with the keyboard closed reports nothing.
                if (nowShown != shown) {
                    shown = nowShown;
                    if (nowShown) {
                        listener.onKeyboardShown(height);
                    } else {
                        listener.onKeyboardHidden(height);
                    }
                }
            }
        });
    }
}
