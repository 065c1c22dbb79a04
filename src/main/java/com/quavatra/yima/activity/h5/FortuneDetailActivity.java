/*
 * Shows a fortune detail web page in an X5WebView inside a SwipeRefreshLayout, from the "url"
 * intent extra or a default address. The WebView stays hidden until progress reaches 100. Host
 * lookup, connect or timeout errors switch to an error panel, and both its retry button and a
 * swipe reload the start URL. Links to WeChat Pay or Alipay pages go to an external ACTION_VIEW
 * intent and close the activity. Once progress passes 50, injected scripts remove parts of the
 * page, and back walks the WebView history before it closes the activity.
 */
package com.quavatra.yima.activity.h5;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quavatra.base.listener.NoDoubleViewClickListener;
import com.quavatra.yima.R;
import com.quavatra.yima.view.slideview.BaseSwipeBackActivity;
import com.quavatra.yima.x6.X5WebView;
import com.umeng.analytics.MobclickAgent;

public class FortuneDetailActivity extends BaseSwipeBackActivity implements SwipeRefreshLayout.OnRefreshListener {

    private ImageView imgBack;
    private ProgressBar progressBar;
    private X5WebView webFortune;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout fortune_webview_error;
    private Button fortune_error_refresh;
    private String url;
    private boolean isWebError = false;


    private MyClickListener listener = new MyClickListener();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fortune);
        initHolder();
        initData();
        bindListener();
    }

    private void initHolder() {
        imgBack = (ImageView) findViewById(R.id.imgBack);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        // Sets the single colour used by the pull-to-refresh spinner.
        swipeRefreshLayout.setColorSchemeResources(
                R.color.title_bg_color
        );
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        webFortune = (X5WebView) findViewById(R.id.webFortune);
        fortune_webview_error = (LinearLayout) findViewById(R.id.fortune_webview_error);
        fortune_error_refresh = (Button) findViewById(R.id.fortune_error_refresh);
    }

    private void initData() {
        url = getIntent().getStringExtra("url");
        if (TextUtils.isEmpty(url)) {
            url = "https://www.fortune-host.example/zhiming/index.php/Home-Bzjp-index?channel=qudao70";
        }
        webFortune.setScrollControl(swipeRefreshLayout);
        webFortune.setVisibility(View.GONE);
        webFortune.loadUrl(url);

    }


    private void bindListener() {
        imgBack.setOnClickListener(listener);
        swipeRefreshLayout.setOnRefreshListener(this);
        webFortune.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                if (isFinishing()) {
                    return true;
                }
                // A URL containing wx.tenpay.com or mclient.alipay.com is handed to an external
                // ACTION_VIEW intent and is not loaded here. The activity finishes even if
                // starting that intent failed.
                if (url.contains("wx.tenpay.com") || url.contains("mclient.alipay.com")) {  //微信或支付宝支付链接，交给外部处理
                    if (!isFinishing()) {
                        try {
                            MobclickAgent.onEvent(FortuneDetailActivity.this, "fortune_pay");
                            Uri uri = Uri.parse(url);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    finish();
                    return true;
                }
                return false;
            }

            @Override
            public void onReceivedError(WebView webView, int error_code, String description, String failingUrl) {
                super.onReceivedError(webView, error_code, description, failingUrl);
                if (isFinishing())
                    return;
                // Only host lookup, connect and timeout errors switch to the error panel; others keep
                // the page.
                if (error_code == WebViewClient.ERROR_HOST_LOOKUP || error_code == WebViewClient.ERROR_CONNECT || error_code == WebViewClient.ERROR_TIMEOUT) {
                    showErrorWebview();
                }
            }

        });


        webFortune.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);

                if (isFinishing())
                    return;

                //every time correspond to page load
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(newProgress);

                // Runs on every progress update above 50, so the three scripts can run several
                // times. Each run removes the first element that still matches share_header,
                // footer_severs, or both the zf and weixin classes. Once no element matches, that
                // script's remove call fails in the page without stopping the other scripts.
                if (newProgress > 50) {
                    webFortune.loadUrl("javascript:(function(){document.getElementsByClassName(\"share_header\")[0].remove()})()");
                    webFortune.loadUrl("javascript:(function(){document.getElementsByClassName(\"footer_severs\")[0].remove()})()");
                    view.loadUrl("javascript:(function(){document.getElementsByClassName(\"zf weixin\")[0].remove()})()");
                }

                // Completion also stops the swipe spinner; the WebView is shown only if no error
                // is flagged.
                if (newProgress == 100) {
                    swipeRefreshLayout.setRefreshing(false);
                    if (!isWebError)
                        webFortune.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);
                }

            }
        });
    }


    /**
     * Flags the error and swaps the WebView for the panel; the retry listener is set again on each
     * call, clears the flag and reloads the start URL.
     */
    private void showErrorWebview() {
        isWebError = true;
        webFortune.setVisibility(View.GONE);
        fortune_webview_error.setVisibility(View.VISIBLE);
        fortune_error_refresh.setVisibility(View.VISIBLE);
        fortune_error_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isWebError = false;
                fortune_webview_error.setVisibility(View.GONE);
                webFortune.loadUrl(url);
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }


    /**
     * Back steps through the WebView history and finishes only when there is none left; false is
     * returned for every key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webFortune.canGoBack()) {
                webFortune.goBack();
            } else {
                finish();
            }
        }
        return false;
    }

    /**
     * A swipe reloads the start URL, not the page that is currently shown.
     */
    @Override
    public void onRefresh() {
        // Like the retry button: a page that loads now is shown again.
        isWebError = false;
        fortune_webview_error.setVisibility(View.GONE);
        webFortune.loadUrl(url);
    }

    /**
     * Only the back image is handled; it closes the activity.
     */
    private class MyClickListener extends NoDoubleViewClickListener {

        @Override
        public void onNoDoubleClick(View v) {
            if (v == imgBack) {
                finish();
            }
        }
    }
}
