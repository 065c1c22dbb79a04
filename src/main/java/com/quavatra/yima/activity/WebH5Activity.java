/*
 * Shows one web page, given by the "url" intent extra, in an X5WebView under a title bar, with a
 * progress bar, an error panel and an optional banner ad. onCreate reads the extras and then calls
 * findViews, initData (which starts loadWebPage) and bindListeners in that order, because each
 * step uses views found by the one before. While a page loads, the web view is squeezed to 1 pixel
 * high, and PageClient gives it full height again 600 ms after the page finishes. At 100% progress
 * the chrome client injects script that sends the body HTML through the "local_obj" bridge to
 * SourceBridge, which strips it into pageSource.
 */
package com.quavatra.yima.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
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

import com.quavatra.addam.BannerAdManager;
import com.quavatra.base.BaseApplication;
import com.quavatra.base.listener.ViewClickListener;
import com.quavatra.base.util.PrefsHelper;
import com.quavatra.yima.R;
import com.quavatra.yima.flags.FeatureGate;
import com.quavatra.yima.view.slideview.BaseSwipeBackActivity;
import com.quavatra.yima.x6.X5WebView;

public class WebH5Activity extends BaseSwipeBackActivity {
    private TextView titleView;
    private ImageView backImage;
    private ProgressBar progressBar;
    private String url;
    private String title;
    private X5WebView webView;
    private ImageView menuImage;
    private LinearLayout errorLayout;
    private Button errorRefreshButton;
    /**
     * Plain text of the last loaded page body, written only by SourceBridge.showSource; it stays
     * empty until a page reaches 100% progress.
     */
    private String pageSource = "";
    /**
     * One listener serves both the back and the menu image, but it acts only for backImage.
     */
    private BackClickListener backListener = new BackClickListener();

    private void bindListeners() {

        backImage.setOnClickListener(backListener);
        // menuImage is hidden in findViews and BackClickListener ignores any view other than
        // backImage, so this registration has no visible effect.
        menuImage.setOnClickListener(backListener);

    }


    /**
     * Sends payment links out to other apps, collapses the view while a page loads and restores it
     * afterwards, and switches to the error panel on network failures.
     */
    private class PageClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Once the activity is finishing, returning true keeps the WebView from loading
            // anything more.
            if (isFinishing())
                return true;
            // Links with the payment web prefix or the payment app scheme are handed to the system
            // as ACTION_VIEW intents and never load inside the page, since the method returns true
            // for them.
            if (url.startsWith("https://mclient.alipay.com/h") || url.startsWith("alipays://")) {
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                Uri uri = Uri.parse(url);
                intent.setData(uri);
                // Without the payment app no activity takes the link.
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return true;
            }
            // Every other URL gets the default handling, which leaves the load to the WebView.
            return super.shouldOverrideUrlLoading(webView, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (isFinishing())
                return;
            // For this one fixed address the method returns before the height is collapsed, so
            // that page keeps whatever size the view already has.
            if (url.startsWith("http://a.koudaionline.com/lucky.htm")) {
                return;
            }
            super.onPageStarted(view, url, favicon);
            // A 1-pixel height keeps the view placed below the top bar but practically hidden
            // while the new page loads.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
            params.addRule(RelativeLayout.BELOW, R.id.layoutTop);
            webView.setLayoutParams(params);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (isFinishing())
                return;
            // 加载成功后
            BaseApplication.postToMainThreadDelayed(new Runnable() {
                @Override
                public void run() {
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    params.addRule(RelativeLayout.BELOW, R.id.layoutTop);
                    webView.setLayoutParams(params);
                }
            }, 600);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            if (isFinishing())
                return;
            // Only connect, host-lookup and timeout errors switch to the error panel; any other
            // error leaves the page as it is.
            if (errorCode == WebViewClient.ERROR_CONNECT || errorCode == WebViewClient.ERROR_HOST_LOOKUP || errorCode == WebViewClient.ERROR_TIMEOUT) {
                showError();
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // 证书无效时取消加载
            super.onReceivedSslError(view, handler, error);
        }
    }


    /**
     * Also run by the error panel's refresh button, so it first resets the state: the view is
     * shown but collapsed to 1 pixel and the error panel is hidden. Each call then loads url and
     * sets a fresh chrome client and page client, and adds the bridge again.
     */
    private void loadWebPage() {
        webView.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams tempParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
        tempParams.addRule(RelativeLayout.BELOW, R.id.layoutTop);
        webView.setLayoutParams(tempParams);
        errorLayout.setVisibility(View.GONE);

        // LOAD_CACHE_ELSE_NETWORK: a cached copy is used even when stale, and the
        // network is used only when nothing is cached.
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);  //加载本地缓存。
        webView.getSettings().setAllowFileAccess(false);

        // 加载
        webView.loadUrl(url);

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                if (isFinishing())
                    return;
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(newProgress);
                // Runs on every progress update, so elements with the header and footer classes
                // are hidden as soon as they appear, not only at the end.
                hideHeaderFooter();

                if (newProgress == 100) {
                    progressBar.setVisibility(View.INVISIBLE);
                    // 注入js，读取页面内容
                    view.loadUrl("javascript:var content = '';");
                    view.loadUrl("javascript:" +
                            "(function(){" +
                            "var classobj= new Array();" + //创建标签 数组
                            "var classint=0;" +
                            "var tags=document.body;" +
                            "content=tags.innerHTML;" +
                            "})()");
                    view.loadUrl("javascript:window.local_obj.showSource(content);");
                }

            }

        });
        webView.setWebViewClient(new PageClient());
        // The name "local_obj" must match the window.local_obj call in the injected script.
        webView.addJavascriptInterface(new SourceBridge(),
                "local_obj");
    }

    private void initData() {
        backImage.setVisibility(View.VISIBLE);
        titleView.setText(title);

        // 设置UserAgent
        String useragent = webView.getSettings().getUserAgentString();
        // An empty agent becomes just "quavatra". Otherwise the marker is appended to the existing
        // string.
        if (TextUtils.isEmpty(useragent)) {
            useragent = "quavatra";
        } else {
            useragent += " quavatra";
        }
        webView.getSettings().setUserAgentString(useragent);
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // 屏蔽长按
                return true;
            }
        });
        loadWebPage();

        // The banner goes into layout_web_Ad only when the check_info preference is non-empty and
        // FeatureGate is off; otherwise the container is hidden.
        String checkInfo = PrefsHelper.getString("check_info");
        if (!TextUtils.isEmpty(checkInfo) && !FeatureGate.isEnabled()) {
            RelativeLayout relativeLayout = findViewById(R.id.layout_web_Ad);
            BannerAdManager.getInstance().loadBanner(relativeLayout, 60);
        } else {
            findViewById(R.id.layout_web_Ad).setVisibility(View.GONE);
        }

    }

    private void findViews() {
        webView = findViewById(R.id.x5StarsDetailwebView);
        titleView = findViewById(R.id.tvTitle);
        backImage = findViewById(R.id.imgBack);
        menuImage = findViewById(R.id.imgMenu);
        menuImage.setVisibility(View.GONE);

        progressBar = findViewById(R.id.progressBar);
        errorLayout = findViewById(R.id.detail_webview_error);
        errorRefreshButton = findViewById(R.id.detail_error_refresh);

    }

    /**
     * Swaps the web view for the error panel. Each time, the refresh button gets a new listener
     * that reruns loadWebPage.
     */
    private void showError() {
        webView.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
        errorRefreshButton.setVisibility(View.VISIBLE);
        errorRefreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadWebPage();
            }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        url = getIntent().getStringExtra("url");
        // A missing or empty url finishes the activity before setContentView, so no view or ad
        // code runs.
        if (TextUtils.isEmpty(url)) {
            finish();
            return;
        }
        title = getIntent().getStringExtra("title");
        setContentView(R.layout.activity_web_detail);
        findViews();
        initData();
        bindListeners();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through page history while the view can go back, except on one fixed address;
        // there the key goes to the activity's default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            if (!webView.getUrl().equals("https://fuli.bianxianmao.com/product/mall/AINDEX/index.html")) {
                webView.goBack();   //后退
                return true;    //已处理
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /* 屏蔽网页内容 */
    protected void hideHeaderFooter() {

        // Each script hides only the first element with that class. When no such element exists,
        // indexing [0] gives undefined and the script throws inside the page, leaving it
        // unchanged.
        webView.loadUrl("javascript:(function(){" +
                "document.getElementsByClassName(\"header\")[0].style.display = 'none'})()");
        webView.loadUrl("javascript:(function(){" +
                "document.getElementsByClassName(\"footer\")[0].style.display = 'none'})()");
    }

    private class BackClickListener extends ViewClickListener {

        @Override
        public void onViewClick(View view) {
            // Any view other than backImage is ignored.
            if (view == backImage) {
                WebH5Activity.this.onBackPressed();
            }
        }
    }

    final class SourceBridge {
        @JavascriptInterface
        public void showSource(String html) {
            // Removes each run that starts at '<' and ends at the next '>' with no '<' in between,
            // which takes out the tags: "<p>Hi <b>x</b></p>" becomes "Hi x".
            String result = html.replaceAll("</?[^<]+>", "");
            pageSource = result.trim();
            // Strips every whitespace character: "Hi x" becomes "Hix". The next line can only
            // match the fixed script statement because its spaces are already gone.
            pageSource = pageSource.replaceAll("\\s*|\t", "");
            pageSource = pageSource.replace("varwrite_sceen_time=(+newDate());", "");
        }
    }
}
