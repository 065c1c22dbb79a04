/*
 * Shows a fortune web page in an X5WebView, from the "url" intent extra or a default address. The
 * WebView stays hidden until progress reaches 100. Host lookup, connect or timeout errors swap it
 * for an error panel whose retry button reloads the start URL. shouldOverrideUrlLoading sends
 * Alipay links through the Alipay PayTask interceptor and WeChat pay links to an external
 * ACTION_VIEW intent, while currentUrl tracks the latest page so the refresh text can reload it.
 * Back walks the WebView history before it closes the activity, and Umeng analytics records
 * resume, pause and pay events.
 */
package com.quavatra.yima.activity.h5;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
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
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.H5PayCallback;
import com.alipay.sdk.app.PayTask;
import com.alipay.sdk.util.H5PayResultModel;
import com.quavatra.base.listener.NoDoubleViewClickListener;
import com.quavatra.yima.R;
import com.quavatra.yima.RhythmApp;
import com.quavatra.yima.view.slideview.BaseSwipeBackActivity;
import com.quavatra.yima.x6.X5WebView;
import com.umeng.analytics.MobclickAgent;

public class FortuneActivity extends BaseSwipeBackActivity {

    private ImageView imgBack;
    private ProgressBar progressBar;
    private X5WebView webFortune;
    private TextView tvRefresh;
    /**
     * Used for the analytics events and toasts raised inside the WebView and pay callbacks.
     */
    private Context mContext;
    /**
     * Last URL followed in shouldOverrideUrlLoading or started in onPageStarted (so going back
     * lets the same link be followed again); refresh reloads it.
     */
    private String currentUrl = "";
    private LinearLayout fortune_webview_error;
    private Button fortune_error_refresh;
    private String url;
    /**
     * Set by showErrorWebview and cleared by retry or refresh; while it is true, a load that
     * reaches 100 keeps the WebView hidden.
     */
    private boolean isWebError = false;


    private MyClickListener listener = new MyClickListener();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.activity_fortune);
        initHolder();
        initData();
        bindListener();
    }

    private void initHolder() {
        imgBack = (ImageView) findViewById(R.id.imgBack);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        webFortune = (X5WebView) findViewById(R.id.webFortune);
        fortune_webview_error = (LinearLayout) findViewById(R.id.fortune_webview_error);
        fortune_error_refresh = (Button) findViewById(R.id.fortune_error_refresh);
        tvRefresh = findViewById(R.id.tvRefresh);

    }

    private void initData() {
        url = getIntent().getStringExtra("url");
        if (TextUtils.isEmpty(url)) {
            url = "http://www.app-host.example/yunshi.html";
        }
        // Stays hidden until onProgressChanged reports 100, so a partly loaded first page is not
        // shown.
        webFortune.setVisibility(View.GONE);
        webFortune.loadUrl(url);

    }


    private void bindListener() {
        imgBack.setOnClickListener(listener);
        tvRefresh.setOnClickListener(listener);
        webFortune.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView webView, String pageUrl, Bitmap bitmap) {
                super.onPageStarted(webView, pageUrl, bitmap);
                currentUrl = pageUrl;
            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                // Once the activity is finishing, every link is consumed so no new load starts.
                if (isFinishing()) {
                    return true;
                }

                // A link equal to the page last started or followed returns true, so following the
                // same URL twice in a row does nothing.
                if (!currentUrl.equals(url)) {
                    currentUrl = url;

                    if (url.contains("mclient.alipay.com")) {  //支付宝支付链接，交给支付宝SDK拦截处理
                        if (isFinishing()) {
                            return true;
                        }

                        final H5PayCallback h5PayCallback = new H5PayCallback() {
                            @Override
                            public void onPayResult(H5PayResultModel result) {

                                // View work is posted through RhythmApp.runOnUiThread: a non-empty
                                // return URL is logged as a pay event and loaded, and an empty one
                                // shows a failure toast.
                                final String url = result.getReturnUrl();
                                RhythmApp.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!TextUtils.isEmpty(url)) {
                                            MobclickAgent.onEvent(mContext, "fortune_pay");
                                            webFortune.loadUrl(url);
                                        } else {
                                            Toast.makeText(mContext, "支付失败！", Toast.LENGTH_SHORT).show();

                                        }
                                    }
                                });

                            }
                        };

                        final PayTask task = new PayTask(FortuneActivity.this);
                        // payInterceptorWithUrl reports whether the Alipay SDK took the URL; if it
                        // did not, the WebView loads the URL itself. True is returned in both
                        // cases.
                        final boolean isIntercepted = task.payInterceptorWithUrl(url, true, h5PayCallback);
                        if (!isIntercepted) {
                            view.loadUrl(url);
                        }
                        return true;
                    } else if (url.contains("weixin://wap/pay")) {
                        if (isFinishing()) {
                            return true;
                        }
                        // The WeChat pay URL is opened with an ACTION_VIEW intent; any failure to
                        // start it, such as no app to handle it, is only printed.
                        try {
                            MobclickAgent.onEvent(mContext, "fortune_pay");
                            Uri uri = Uri.parse(url);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return true;
                    }
                    // Any other new link returns false, so the WebView loads it in the normal way.
                    return false;
                }
                return true;
            }

            @Override
            public void onReceivedError(WebView webView, int error_code, String description, String failingUrl) {
                super.onReceivedError(webView, error_code, description, failingUrl);
                if (isFinishing())
                    return;
                // Only host lookup, connect and timeout errors switch to the error panel. Other errors
                // leave the page as it is.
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
                // At 100 the WebView is shown unless an error is flagged, and the bar is hidden;
                // the bar becomes visible again on the next progress update.
                if (newProgress == 100) {
                    if (!isWebError)
                        webFortune.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);

                }
            }
        });
    }


    /**
     * Flags the error and swaps the WebView for the panel; the retry listener is set again on each
     * call and reloads the start URL, not currentUrl.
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


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the WebView history and finishes only when there is none left; false
        // is returned for every key.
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
     * Handles the back image and the refresh text; clicks on other views do nothing.
     */
    private class MyClickListener extends NoDoubleViewClickListener {

        @Override
        public void onNoDoubleClick(View v) {
            if (v == imgBack) {
                finish();
            } else if (v == tvRefresh) {
                // Like the retry button, a page that loads now is shown again.
                isWebError = false;
                fortune_webview_error.setVisibility(View.GONE);
                // Refresh prefers the last followed or started page and falls back to the start URL.
                if (!TextUtils.isEmpty(currentUrl)) {
                    webFortune.loadUrl(currentUrl);
                } else {
                    webFortune.loadUrl(url);
                }
            }
        }
    }
}
