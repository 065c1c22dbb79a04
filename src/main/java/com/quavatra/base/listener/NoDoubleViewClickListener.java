package com.quavatra.base.listener;

import android.view.View;

/**
 * Click listener that ignores a click coming within 1 s of the last one it passed on.
 */
public abstract class NoDoubleViewClickListener implements View.OnClickListener {

    private static final long MIN_INTERVAL = 1000;
    private long lastClickTime = 0;

    @Override
    public void onClick(View v) {
        long now = System.currentTimeMillis();
        if (now - lastClickTime >= MIN_INTERVAL) {
            lastClickTime = now;
            onNoDoubleClick(v);
        }
    }

    public abstract void onNoDoubleClick(View v);
}
