/*
 * Shows the page of the BaguaEntity passed in the "web_detail" extra, titled by the
 * "web_detail_type" extra, with a share action and an optional banner ad. initData sets the user
 * agent and calls loadWeb. loadWeb reloads the page and, once it is fully loaded, has the page
 * script pass the body HTML to JsBridge, which turns it into the share summary in content.
 * WebPageClient keeps the web view 1 px tall while a page loads and restores full height 600 ms
 * after it finishes. It also records each overridden URL as the share link, and swaps in a retry
 * layout on lookup, connect or timeout errors.
 */
package com.quavatra.yima.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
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
import com.quavatra.base.util.AppConfig;
import com.quavatra.base.util.PrefsHelper;
import com.quavatra.yima.R;
import com.quavatra.yima.flags.FeatureGate;
import com.quavatra.yima.model.BaguaEntity;
import com.quavatra.yima.util.SharePopup;
import com.quavatra.yima.view.slideview.BaseSwipeBackActivity;
import com.quavatra.yima.x6.X5WebView;

public class WebDetailActivity extends BaseSwipeBackActivity {

    private X5WebView webView;
    private TextView titleView;//标题
    private ImageView backButton;//返回按钮
    private ImageView menuButton;//菜单按钮
    private ProgressBar progressBar;//进度条

    private BaguaEntity entity;
    /**
     * url starts as the entity's address and is replaced by each URL passed to
     * shouldOverrideUrlLoading; content is the share summary filled by JsBridge.
     */
    private String url = "", content = "";
    private LinearLayout errorLayout;
    private Button refreshButton;

    private WebDetailClickListener clickListener = new WebDetailClickListener();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_detail);
        findViews();
        initData();
        bindListeners();
    }

    private void bindListeners() {
        backButton.setOnClickListener(clickListener);
        menuButton.setOnClickListener(clickListener);
    }

    private void loadWeb() {
        webView.setVisibility(View.VISIBLE);
        // A 1 px height keeps the page out of sight while it loads; onPageFinished later restores
        // full height.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
        params.addRule(RelativeLayout.BELOW, R.id.layoutTop);
        webView.setLayoutParams(params);
        errorLayout.setVisibility(View.GONE);
        webView.getSettings().setAllowFileAccess(false);

        webView.loadUrl(url);
        //进度条

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Skips progress updates once the activity is finishing.
                if (isFinishing()) {
                    return;
                }

                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(newProgress);

                if (newProgress == 100) {
                    progressBar.setVisibility(View.INVISIBLE);
                    // The first call declares a global content. The second assigns the body's
                    // inner HTML to that global, since it uses no var. The third passes it to
                    // showSource on the object registered as "local_obj".
                    view.loadUrl("javascript:var content = '';");
                    view.loadUrl("javascript:(function(){" +
                            "var classobj= new Array();" +
                            "var classint=0;" +
                            "var tags=document.body;" +
                            "content=tags.innerHTML;" +
                            "})()");
                    view.loadUrl("javascript:window.local_obj.showSource(content);");
                }
            }
        });
        webView.setWebViewClient(new WebPageClient());

        webView.addJavascriptInterface(new JsBridge(), "local_obj");
    }

    /**
     * 初始化数据
     */
    private void initData() {
        menuButton.setVisibility(View.GONE);
        entity = (BaguaEntity) getIntent().getSerializableExtra("web_detail");
        url = entity.url;

        // When the extra is missing, type 5 applies and the title is "八卦精"; any value other than
        // 5, -2 and -3 gives "潮人帮".
        int type = getIntent().getIntExtra("web_detail_type", 5);

        backButton.setVisibility(View.VISIBLE);
        if (type == 5) {
            titleView.setText("八卦精");
        } else if (type == -2) {
            titleView.setText("今日热题");
        } else if (type == -3) {
            titleView.setText("热门小说");
        } else{
            titleView.setText("潮人帮");
        }

        // " quavatra" is appended to the existing user agent, or used alone when the user agent is
        // empty.
        String ua = webView.getSettings().getUserAgentString();
        if (!TextUtils.isEmpty(ua))
            ua += " quavatra";
        else
            ua = "quavatra";
        webView.getSettings().setUserAgentString(ua);

        // Returning true consumes long presses, so the web view's own long-press handling never
        // runs.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

        loadWeb();

        // The banner loads only when the "check_info" preference is non-empty and FeatureGate is
        // disabled; otherwise its container is hidden.
        boolean checkOpen = !TextUtils.isEmpty(PrefsHelper.getString("check_info"));
        if (checkOpen && !FeatureGate.isEnabled()) {
            BannerAdManager.getInstance().loadBanner((RelativeLayout) findViewById(R.id.layout_web_Ad), 60);
        } else {
            findViewById(R.id.layout_web_Ad).setVisibility(View.GONE);
        }
    }

    private void findViews() {
        webView = (X5WebView) findViewById(R.id.x5StarsDetailwebView);
        titleView = (TextView) findViewById(R.id.tvTitle);
        backButton = (ImageView) findViewById(R.id.imgBack);
        menuButton = (ImageView) findViewById(R.id.imgMenu);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        errorLayout = (LinearLayout) findViewById(R.id.detail_webview_error);
        refreshButton = (Button) findViewById(R.id.detail_error_refresh);
    }

    private class WebDetailClickListener extends ViewClickListener {
        @Override
        public void onViewClick(View v) {
            if (v == backButton) {
                onBackPressed();
            } else if (v == menuButton) {
                shareArticle();
            }
        }
    }

    /**
     * 分享文章
     */
    private void shareArticle() {
        // Summaries longer than 100 characters are cut to their first 99, e.g. 150 characters
        // become 99, while exactly 100 stay whole.
        if (!TextUtils.isEmpty(content) && content.length() > 100) {
            content = content.substring(0, 99);
        }

        // A missing image is replaced by a default under AppConfig.baseUrl and stored on the
        // entity, so later shares reuse it.
        if (TextUtils.isEmpty(entity.contentImg)) {
            entity.contentImg = AppConfig.baseUrl + "icon_img/yima_icon_img.png";
        }
        // Shares the last navigated URL, not necessarily the one first passed in.
        SharePopup.showLinkShareDialog(webView, null, url, entity.title, content, entity.contentImg);
    }

    final class JsBridge {
        @JavascriptInterface
        public void showSource(String html) {
            // 去掉标签和空白，作为分享摘要
            String stripped = html.replaceAll("</?[^<]+>", "").trim();
            // Strips every whitespace character, so the summary has no spaces at all.
            content = stripped.replaceAll("\\s*|\t", "");
            // Removes this literal script text in the form it takes once spaces are gone.
            content = content.replace("varwrite_sceen_time=(+newDate());", "");
        }
    }

    private void showError() {
        webView.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
        refreshButton.setVisibility(View.VISIBLE);
        // The retry listener is set again on each error and reloads the current url, which may be
        // the last navigated one with tgid added.
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadWeb();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the web history first and leaves the activity only when no earlier
        // page remains.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (this.webView.canGoBack()) {
                this.webView.goBack();
                return false;
            } else {
                return super.onKeyDown(keyCode, event);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private class WebPageClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (isFinishing()) {
                return;
            }

            // Waits 600 ms after the page finishes, then stretches the web view to fill the space
            // below the top bar.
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
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The last navigated URL, with the tgid parameter added when absent (after "&" when the
            // URL already has a query), becomes the link shareArticle uses.
            if (!url.contains("tgid=YOUR_TGID")) {
                url += (url.contains("?") ? "&" : "?") + "tgid=YOUR_TGID";
             }

            WebDetailActivity.this.url = url;
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (isFinishing()) {
                return;
            }
            // For this one URL prefix, the 1 px collapse is skipped and super is not called, so
            // the view keeps its current size.
            if (url.startsWith("http://a.example/lucky.htm")) {
                return;
            }
            super.onPageStarted(view, url, favicon);
            // Collapses the web view to 1 px at the start of each page load.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
            params.addRule(RelativeLayout.BELOW, R.id.layoutTop);
            webView.setLayoutParams(params);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            if (isFinishing()) {
                return;
            }
            // Only host lookup, connect and timeout errors show the error layout; other errors
            // leave the page as it is.
            if (errorCode == WebViewClient.ERROR_HOST_LOOKUP || errorCode == WebViewClient.ERROR_CONNECT ||
                    errorCode == WebViewClient.ERROR_TIMEOUT) {
                showError();
            }
        }
    }
}
