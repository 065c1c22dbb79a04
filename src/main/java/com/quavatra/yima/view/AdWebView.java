/*
 * A WebView for ad content that stays pinned at its origin, ignores drags and long presses, hides
 * itself on network failures, and hands link clicks to WebH5Activity instead of navigating in
 * place. Both constructors run initView, which installs the adWebClient field, the touch handlers
 * and the settings from configureSettings.
 */
package com.quavatra.yima.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quavatra.base.activity.WebH5Activity;

@SuppressLint("NewApi")
public class AdWebView extends WebView {

    public AdWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public AdWebView(Context context) {
        super(context);
        initView();
    }

    /**
     * Field initializers run right after super(), so adWebClient is already built when either
     * constructor calls this.
     */
    private void initView(){
        setWebViewClient(adWebClient);
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);

        configureSettings();
        // While constructing, the view has no parent yet, so getRootView() returns this WebView
        // itself; returning true for ACTION_MOVE consumes drags so the page cannot be scrolled by
        // touch.
        getRootView().setClickable(true);
        getRootView().setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return event.getAction() == MotionEvent.ACTION_MOVE;
            }
        });
        // Consuming long presses keeps the default long-press handling, such as text selection,
        // from starting.
        this.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
    }

    /**
     * Every scroll request, from code or from the page, is redirected to the origin, keeping the
     * content fixed.
     */
    public void scrollTo(int x, int y) {
        super.scrollTo(0, 0);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configureSettings() {
        final WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);// 启用JS
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setAllowFileAccess(false);

        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

        settings.setUseWideViewPort(true);
        settings.setSupportMultipleWindows(false);

        settings.setAppCacheEnabled(true);

        settings.setDomStorageEnabled(true);
        settings.setGeolocationEnabled(true);
        settings.setAppCacheMaxSize(Long.MAX_VALUE);
        settings.setPluginState(WebSettings.PluginState.ON_DEMAND);

        // 适配
        settings.setLoadWithOverviewMode(true);
        settings.setLoadsImagesAutomatically(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            settings.setAllowUniversalAccessFromFileURLs(false);
            settings.setAllowFileAccessFromFileURLs(false);
        }

        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setBuiltInZoomControls(false);
        settings.setSupportZoom(false);
        settings.setDisplayZoomControls(false);
        settings.setBlockNetworkImage(false);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        settings.setDefaultTextEncodingName("utf-8");
        // Transparent so whatever sits behind the ad shows through until the page paints.
        setBackgroundColor(Color.TRANSPARENT);
    }


    private WebViewClient adWebClient = new WebViewClient() {

        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Only DNS, timeout and connect failures hide the view; GONE also frees its layout
            // space, and any other error code leaves it visible.
            switch (errorCode) {
                case ERROR_HOST_LOOKUP:
                case ERROR_TIMEOUT:
                case ERROR_CONNECT:
                    setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A URL beginning with http, which includes https, opens WebH5Activity with an empty
            // title and the fixed url extra; returning true for every URL means the WebView itself
            // never navigates.
            if (url.startsWith("http") || url.startsWith("https")) {
                Intent intent = new Intent(getContext(), WebH5Activity.class);
                intent.putExtra("title", "");
                intent.putExtra("url", "https://h5.example/index?channel=CHANNEL_ID");
                getContext().startActivity(intent);
            }
            return true;
        }
    };
}
