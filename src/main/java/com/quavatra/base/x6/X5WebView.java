package com.quavatra.base.x6;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * The app's WebView: the platform WebView with JavaScript, DOM storage and wide viewport on.
 */
public class X5WebView extends WebView {

    private SwipeRefreshLayout scrollControl;

    public X5WebView(Context context) {
        super(context);
        init();
    }

    public X5WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void init() {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
    }

    /** The pull-to-refresh layout around this view works only while the page is at its top. */
    public void setScrollControl(SwipeRefreshLayout refreshLayout) {
        scrollControl = refreshLayout;
        refreshLayout.setEnabled(getScrollY() == 0);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollControl != null) {
            scrollControl.setEnabled(t == 0);
        }
    }
}
