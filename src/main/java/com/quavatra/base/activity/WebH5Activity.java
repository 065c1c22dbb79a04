/*
 * Shows one web page, given as the "url" intent extra, on a swipe-back screen with a title bar,
 * progress bar, pull-down header and error panel. onCreate binds the views. setupViews configures
 * the pull layout and user agent, then initWebView starts the load and installs the clients. While
 * a page loads, the web view is squeezed to one pixel high, and WebViewEventClient restores full
 * height 600 ms after the page finishes. At full progress, injected script hands the body's HTML
 * to PageSourceBridge, which stores a text-only copy in pageSource. Payment links are sent out to
 * external apps instead of being loaded.
 */
package com.quavatra.base.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavatra.base.BaseApplication;
import com.quavatra.base.R;
import com.quavatra.base.listener.ViewClickListener;
import com.quavatra.base.util.LogUtil;
import com.quavatra.yima.view.slideview.BaseSwipeBackActivity;
import com.quavatra.base.x6.X5WebView;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.PtrOriginFrameLayout;

import java.net.MalformedURLException;
import java.net.URL;

public class WebH5Activity extends BaseSwipeBackActivity {

    private TextView titleView;
    private ImageView backImage;
    private ImageView menuImage;
    private TextView rightTextView;
    private ProgressBar progressBar;

    private LinearLayout errorLayout;
    private Button errorRefreshButton;
    private PtrOriginFrameLayout refreshLayout;

    private X5WebView webView;

    /**
     * One listener is shared by the back and menu images, but it acts only on the back image.
     */
    private BackClickListener backClickListener = new BackClickListener();
    private String url;
    private String title;
    /**
     * Text-only copy of the last page body to reach 100% progress, written by PageSourceBridge; it
     * stays empty until then.
     */
    private String pageSource = "";

    private void bindClickListeners() {
        backImage.setOnClickListener(backClickListener);
        menuImage.setOnClickListener(backClickListener);
    }

    /**
     * Runs on the first load and again from the error panel's retry button, so it resets the view
     * state each time: web view visible, error panel hidden.
     */
    private void initWebView() {
        webView.setVisibility(View.VISIBLE);
        // A height of 1 keeps the page out of sight below the title bar until onPageFinished's
        // delayed task sets full height.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 1);
        layoutParams.addRule(RelativeLayout.BELOW, R.id.layoutTop);
        webView.setLayoutParams(layoutParams);

        errorLayout.setVisibility(View.GONE);

        WebSettings setting = webView.getSettings();

        // Cached copies are used whenever present, even stale ones; the network is used only on a
        // cache miss.
        setting.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        webView.loadUrl(url);

        // Each call installs new client objects and registers the bridge again under the same
        // name.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                if (isFinishing()) {
                    return;
                }
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(newProgress);

                // Runs on every progress tick, so the header and footer are hidden as soon as they
                // are in the DOM. While no element has the class, the script throws inside the
                // page and nothing changes.
                hideWebPageHeaderAndFooter();
                if (newProgress == 100) {
                    String domain = "";
                    try {
                        // Only the host is kept, with no scheme, port or path. If the URL cannot
                        // be parsed, domain stays "" and that is what the layout receives.
                        URL url = new URL(view.getUrl());
                        domain = url.getHost();
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }

                    refreshLayout.setOriginUrl(domain);
                    progressBar.setVisibility(View.INVISIBLE);
                    // The three scripts must run in this order. The first declares a global
                    // content, the second fills it with document.body.innerHTML, and the third
                    // passes it to the "local_obj" bridge. The last call depends on content being
                    // declared first.
                    view.loadUrl("javascript:var content = '';");
                    view.loadUrl("javascript:(function(){var classobj= new Array();" +
                            "var classint=0;var tags=document.body;" +
                            "content=tags.innerHTML;})()");

                    view.loadUrl("javascript:window.local_obj.showSource(content);");
                }
            }

        });

        webView.setWebViewClient(new WebViewEventClient());
        // The name "local_obj" must match the window.local_obj call in the progress script. Only
        // methods marked @JavascriptInterface are reachable this way.
        webView.addJavascriptInterface(new PageSourceBridge(), "local_obj");
    }

    private void setupViews() {
        backImage.setVisibility(View.VISIBLE);
        titleView.setText(title);

        refreshLayout.setLastUpdateTimeRelateObject(this);
        refreshLayout.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Pull-down is allowed only when the web view itself is scrolled to its top,
                // rather than the frame's own content view.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, webView, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // Ends the refresh at once, so pulling shows and retracts the header without
                // reloading the page.
                refreshLayout.refreshComplete();
            }
        });

        // Pull resistance is 1.7 and refresh triggers at 1.2 times the header height. The header
        // takes 200 ms to snap back, or 1000 ms to close after a refresh.
        refreshLayout.setResistance(1.7f);
        refreshLayout.setRatioOfHeaderHeightToRefresh(1.2f);
        refreshLayout.setDurationToClose(200);
        refreshLayout.setDurationToCloseHeader(1000);
        // With false, the refresh fires on release rather than as soon as the trigger distance is
        // reached.
        refreshLayout.setPullToRefresh(false);
        refreshLayout.setKeepHeaderWhenRefresh(true);

        // UA
        String ua = webView.getSettings().getUserAgentString();
        // " quavatra" is appended to the default user agent. If the default is empty, "quavatra" alone
        // is used.
        if (!TextUtils.isEmpty(ua)) {
            ua += " quavatra";
        } else {
            ua = "quavatra";
        }
        webView.getSettings().setUserAgentString(ua);

        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press, so the web view's default long-press
                // handling, such as text selection, never starts.
                return true;
            }
        });

        // Must run after the user agent is set so the first request carries it.
        initWebView();
    }

    private void findViews() {
        // Each cast assumes activity_h5 holds that view type at that id; a mismatch throws
        // ClassCastException here.
        refreshLayout = (PtrOriginFrameLayout) findViewById(R.id.rotate_header_web_view_frame);
        webView = (X5WebView) findViewById(R.id.x5StarsDetailwebView);
        titleView = (TextView) findViewById(R.id.tvTitle);
        backImage = (ImageView) findViewById(R.id.imgBack);
        rightTextView = (TextView) findViewById(R.id.right);
        rightTextView.setVisibility(View.GONE);

        menuImage = (ImageView) findViewById(R.id.imgMenu);
        menuImage.setVisibility(View.GONE);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        errorLayout = (LinearLayout) findViewById(R.id.detail_webview_error);
        errorRefreshButton = (Button) findViewById(R.id.detail_error_refresh);
    }

    /**
     * @Description: 显示加载错误
     */
    private void showLoadError() {
        webView.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
        errorRefreshButton.setVisibility(View.VISIBLE);
        // The retry handler calls initWebView, which shows the web view again and reloads url.
        // Each error attaches a fresh listener, replacing the previous one.
        errorRefreshButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                initWebView();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing or empty url closes the screen before any layout is set, so no view field is
        // assigned in that case.
        url = getIntent().getStringExtra("url");
        if (TextUtils.isEmpty(url)) {
            finish();
            return;
        }

        title = getIntent().getStringExtra("title");

        setContentView(R.layout.activity_h5);

        // findViews must come before setupViews, which uses every view field.
        findViews();
        setupViews();
        bindClickListeners();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps through the web view's history. It falls through to the default
        // handler, which leaves the screen, when there is no history or the current page is one
        // fixed mall index address.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack() && !webView.getUrl().equals("https://fuli.bianxianmao.com/product/mall/AINDEX/index.html")) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    protected void hideWebPageHeaderAndFooter() {
        // Each script hides only the first element with class "header" or "footer".
        webView.loadUrl("javascript:(function(){document.getElementsByClassName(\"header\")[0].style.display = 'none'})()");
        webView.loadUrl("javascript:(function(){document.getElementsByClassName(\"footer\")[0].style.display = 'none'})()");
    }

    /**
     * Ties page events to the layout. It collapses the view on start, restores it after finish,
     * shows the error panel on network failures and sends payment links out to apps.
     */
    private class WebViewEventClient extends WebViewClient {
        /*
         * (non-Javadoc)
         * @see android.webkit.WebViewClient#onPageFinished(android.webkit.WebView, java.lang.String)
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            if (isFinishing()) {
                return;
            }
            // Also ends any pull-to-refresh that is still showing its header.
            refreshLayout.refreshComplete();

            // 延时600ms后展示
            BaseApplication.postToMainThreadDelayed(new Runnable() {
                @Override
                public void run() {
                    // Height goes back to MATCH_PARENT below the title bar 600 ms after each
                    // finish event.
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    layoutParams.addRule(RelativeLayout.BELOW, R.id.layoutTop);
                    webView.setLayoutParams(layoutParams);
                }
            }, 600);

        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (isFinishing()) {
                return;
            }

            // 该页面跳过后续处理
            if (url.startsWith("http://a.koudaionline.com/lucky.htm")) {
                // For that page neither the base call nor the collapse runs, so the view keeps its
                // current height.
                return;
            }

            super.onPageStarted(view, url, favicon);

            // Every other new page is collapsed to one pixel so its partial render stays hidden.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 1);
            layoutParams.addRule(RelativeLayout.BELOW, R.id.layoutTop);
            webView.setLayoutParams(layoutParams);
        }

        /*
         * (non-Javadoc)
         * @see
         * android.webkit.WebViewClient#onReceivedError(android.webkit.WebView,
         * int, java.lang.String, java.lang.String)
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            if (isFinishing()) {
                return;
            }

            // Only DNS, connection and timeout failures show the error panel; other codes leave
            // the web view as it is.
            if ((errorCode == WebViewClient.ERROR_HOST_LOOKUP) || (errorCode == WebViewClient.ERROR_CONNECT) || (errorCode == WebViewClient.ERROR_TIMEOUT)) {
                showLoadError();
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // 证书错误时不继续加载
            super.onReceivedSslError(view, handler, error);
        }

        /*
         * (non-Javadoc)
         * @see android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit.WebView, android.webkit.WebResourceRequest)
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The platform's default implementation forwards to the String overload below, so both
            // paths reach the payment checks there.
            return super.shouldOverrideUrlLoading(view, request);
        }

        /*
         * (non-Javadoc)
         * @see android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit.WebView, java.lang.String)
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (isFinishing()) {
                // Returning true while finishing stops the web view from loading anything further.
                return true;
            }

            // 如果是支付宝地址，则启动其支付界面，否则直接在view内打开
            if (url.startsWith("https://mclient.alipay.com/h") || url.startsWith("alipays://")) {
                // ACTION_VIEW hands the link to whichever installed app claims it. If no app does,
                // startActivity throws ActivityNotFoundException, which is only logged.
                try {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    Uri content_url = Uri.parse(url);
                    intent.setData(content_url);
                    startActivity(intent);
                } catch (Exception e) {
                    LogUtil.log("支付失败：" + e.getMessage());
                }
            } else if (url.contains("weixin://wap/pay")) {
                try {
                    // The log runs before the intent, so the page that started the payment is
                    // noted even if no app opens the link.
                    prepareWeixinPay();
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    Uri content_url = Uri.parse(url);
                    intent.setData(content_url);
                    startActivity(intent);
                } catch (Exception e) {
                    LogUtil.log("支付失败：" + e.getMessage());
                }
            } else {
                // The default returns false, which lets the web view load ordinary links itself.
                return super.shouldOverrideUrlLoading(webView, url);
            }
            // Payment links are never loaded in the web view, whether or not an app handled them.
            return true;
        }

    }

    /**
     * Exposed to page script as window.local_obj. Its method runs on a background thread owned by
     * the WebView, not the main thread.
     */
    final class PageSourceBridge {
        @JavascriptInterface
        public void showSource(String html) {
            // Strips anything shaped like a tag; for example, "<p>Hi <b>you</b></p>" becomes "Hi
            // you" after trim.
            String clearHtml = html.replaceAll("</?[^<]+>", "").trim();
            // 去除所有空格、换行符、换页符、水平制表符
            pageSource = clearHtml.replaceAll("\\s*|\t", "");
            // After whitespace removal "Hi you" would be "Hiyou". The literal removed here is a
            // script statement written without spaces, so it can match only once all whitespace is
            // gone.
            pageSource = pageSource.replace("varwrite_sceen_time=(+newDate());", "");
        }
    }

    /**
     * Runs just before a WeChat pay link is handed to the WeChat app: notes the page it left from.
     */
    private void prepareWeixinPay() {
        LogUtil.log("微信支付：" + webView.getUrl());
    }

    private class BackClickListener extends ViewClickListener {
        @Override
        public void onViewClick(View v) {
            // The menu image also reaches here, but its clicks are ignored.
            if (v == backImage) {
                onBackPressed();
            }
        }
    }
}
