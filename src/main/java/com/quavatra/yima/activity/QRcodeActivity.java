/*
 * Shows a page bundled in the app's assets in an X5WebView, together with a title and follow
 * instructions, and lets the user share a QR image. The WebViewClient lowercases each request URL
 * and passes it on only when UrlFilter allows it; otherwise it answers with an empty response. It
 * also turns host, connect and timeout errors into an error panel with a retry button. The
 * WebChromeClient drives the progress bar and shows the WebView at 100% unless loadFailed is set.
 * The menu button decodes a QR drawable once, saves it to a fixed share file in the background if
 * that file is missing, and opens the share popup.
 */
package com.quavatra.yima.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quavatra.base.listener.ViewClickListener;
import com.quavatra.base.util.AppConfig;
import com.quavatra.base.util.DensityUtil;
import com.quavatra.base.util.ThreadUtils;
import com.quavatra.base.util.UrlFilter;
import com.quavatra.yima.R;
import com.quavatra.yima.util.SharePopup;
import com.quavatra.yima.view.slideview.BaseSwipeBackActivity;
import com.quavatra.yima.x6.X5WebView;

import java.io.File;

public class QRcodeActivity extends BaseSwipeBackActivity {

    /**
     * Set by showError and cleared by retry; it keeps the progress callback at 100% from showing
     * the WebView over the error panel.
     */
    private boolean loadFailed = false;
    /**
     * Decoded lazily on the first menu tap and reused afterwards, so the decode and file check run
     * only once.
     */
    private Bitmap qrBitmap = null;
    private String url = "file:////android_asset/meiriqian/meiriqian.html";
    private ImageView backButton, menuButton, qrcodeImage;
    private TextView titleView, attentionView;
    private X5WebView webView;
    private LinearLayout errorLayout;
    private ProgressBar progressBar;
    private Button retryButton;
    private ButtonClickListener clickListener = new ButtonClickListener();

    /**
     * 绑定监听器
     */
    private void bindListeners() {

        backButton.setOnClickListener(clickListener);
        menuButton.setOnClickListener(clickListener);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Skips UI changes while the activity is closing.
                if (isFinishing()) {
                    return;
                }
                // Only host lookup, connect and timeout errors switch to the error panel. Other errors
                // leave the page as it is.
                if (errorCode == WebViewClient.ERROR_HOST_LOOKUP || errorCode == WebViewClient.ERROR_CONNECT || errorCode == WebViewClient.ERROR_TIMEOUT) {
                    //显示未连接网络
                    showError();

                }
            }

            @Override
            @Deprecated
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // The lowercased URL is used both for the filter check and for the request handed
                // to super.
                final String lowUrl = url.toLowerCase();
                if (UrlFilter.isAllowed(lowUrl)) {
                    return super.shouldInterceptRequest(view, lowUrl);
                }

                // A response with null MIME type, encoding and data stops the request from loading
                // anything.
                return new WebResourceResponse(null, null, null);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView webView, int newProgress) {
                super.onProgressChanged(webView, newProgress);
                if (isFinishing()) {
                    return;
                }
                // The bar is made visible again on every update, so a later reload shows progress
                // again.
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(newProgress);
                if (newProgress == 100) {
                    if (!loadFailed) {
                        QRcodeActivity.this.webView.setVisibility(View.VISIBLE);
                    }
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * 加载二维码方式并显示
     */
    private void loadContent() {
        webView.loadUrl(url);
        titleView.setText("美日签");
        attentionView.setText(Html.fromHtml("关注方式：<font color=#828282>长按二维码保存手机或截屏，发送到微信，在微信中识别二维码关注；或在微信公众号内搜索“美日签”关注。</font>"));

    }

    /**
     * 寻找视图
     */
    private void findViews() {
        this.backButton = (ImageView) findViewById(R.id.imgBack);
        this.menuButton = (ImageView) findViewById(R.id.imgMenu);
        this.titleView = (TextView) findViewById(R.id.tvTitle);
        this.qrcodeImage = (ImageView) findViewById(R.id.imgQrcode);
        this.attentionView = (TextView) findViewById(R.id.tvAttention);
        this.progressBar = (ProgressBar) findViewById(R.id.progressBar);
        this.webView = (X5WebView) findViewById(R.id.x5WebView);
        this.errorLayout = (LinearLayout) findViewById(R.id.detail_webview_error);
        this.retryButton = (Button) findViewById(R.id.detail_error_refresh);

    }

    /**
     * 显示加载错误页面
     */
    private void showError() {
        // The error panel is used only when the current url is an http or https address.
        if (url.startsWith("http:") || url.startsWith("https:")) {
            loadFailed = true;
            webView.setVisibility(View.GONE);
            errorLayout.setVisibility(View.VISIBLE);
            retryButton.setVisibility(View.VISIBLE);
            // A new listener replaces the old one on each error; retry clears the flag and hides
            // the panel, and the WebView comes back at 100% progress.
            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadFailed = false;
                    errorLayout.setVisibility(View.GONE);
                    webView.loadUrl(url);
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode);
        findViews();
        loadContent();
        bindListeners();

    }

    /**
     * 按钮点击监听
     */
    private class ButtonClickListener extends ViewClickListener {

        @Override
        public void onViewClick(View view) {
            if (view == backButton) {
                onBackPressed();
            } else if (view == menuButton) {
                if (qrBitmap == null) {
                    qrBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_qrcode);
                    // Fixed path under AppConfig.ROOT_PATH built from "share_img" plus "00000000",
                    // the same id passed to the share popup.
                    String fileName = AppConfig.ROOT_PATH + "share_img/"
                            + "share_img" + "00000000" + ".png";
                    File file = new File(fileName);
                    if (!file.exists()) {
                        // Writes the file on a background thread; the popup below opens right away
                        // and does not wait for the save.
                        ThreadUtils.execute(new Runnable() {

                            @Override
                            public void run() {
                                DensityUtil.saveBitmap(AppConfig.ROOT_PATH + "share_img/", "share_img" + "00000000" + ".png"
                                        , qrBitmap);
                            }
                        });
                    }
                }

                // Passes the decoded bitmap along with the QR ImageView, the value 2 and the id
                // used in the file name.
                SharePopup.showShareDialog(qrcodeImage, qrBitmap, 2, "00000000");

            }

        }
    }


}
