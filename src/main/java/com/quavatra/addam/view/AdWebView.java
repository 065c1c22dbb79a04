/*
 * A WebView for small ad pages that stays fixed in place and hands navigation to a separate
 * screen. Link loads are intercepted and opened in WebH5Activity instead of in this view. Network
 * failures hide the view, and scrolling, long presses and zoom are disabled; init applies all of
 * this from both constructors.
 */
package com.quavatra.addam.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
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

    /**
     * Only host-lookup, connect and timeout errors hide the view; other error codes leave it
     * visible.
     */
    private WebViewClient client = new WebViewClient() {
        @Override
        public void onReceivedError(final WebView view, final int errorCode,
                                    final String description, final String failingUrl) {
            if (errorCode == WebViewClient.ERROR_HOST_LOOKUP || errorCode == WebViewClient.ERROR_CONNECT ||
                    errorCode == WebViewClient.ERROR_TIMEOUT) {
                setVisibility(GONE);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Any URL starting with http, which covers https, opens WebH5Activity with a fixed
            // title and the URL. Returning true means this view never navigates itself, so other
            // schemes are simply dropped.
            if (url.startsWith("http") || url.startsWith("https")) {
                Intent intent = new Intent(getContext(), WebH5Activity.class);
                intent.putExtra("title", "抢红包(互动广告)");
                intent.putExtra("url", url);
                getContext().startActivity(intent);
            }
            return true;
        }
    };

    private void init() {
        setWebViewClient(client);
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
        configureSettings();
        // At construction the view has no parent, so getRootView returns this WebView and the
        // listener goes on it. Returning true for ACTION_MOVE consumes drags before WebView can
        // scroll, while taps still pass through.
        getRootView().setClickable(true);
        // 拦截滑动事件，禁止滚动
        getRootView().setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    return true;
                }
                return false;
            }
        });
        // Consuming long presses keeps WebView from starting its own long-press handling, such as
        // text selection.
        setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
    }

    public AdWebView(Context context) {
        super(context);
        init();
    }

    public AdWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configureSettings() {
        WebSettings settings = getSettings();
        // JavaScript and DOM storage are on for the ad page, while file access stays off.
        settings.setJavaScriptEnabled(true);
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
        settings.setLoadWithOverviewMode(true);
        settings.setLoadsImagesAutomatically(true);
        // Universal access from file URLs is only turned on for API 17 and up.
        if (Build.VERSION.SDK_INT >= 17) {
            settings.setAllowUniversalAccessFromFileURLs(true);
        }
        // LOAD_NO_CACHE fetches every resource from the network, even though the app cache is
        // enabled above.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setBuiltInZoomControls(false);
        settings.setSupportZoom(false);
        settings.setDisplayZoomControls(false);

        settings.setBlockNetworkImage(false);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets some http content load inside an https page; the setting is
            // only applied from Lollipop on.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        settings.setDefaultTextEncodingName("utf-8");

        // A zero color is fully transparent, so the host layout shows through around the page.
        setBackgroundColor(0);

    }

    /**
     * Every scroll request is pinned to 0,0, which backs up the touch filter against programmatic
     * or content-driven scrolling.
     */
    @Override
    public void scrollTo(final int x, final int y) {
        super.scrollTo(0, 0);
    }
}
