/*
 * Shows an ad page in an X5 web view loaded from the "ad_detail_url" intent extra, with a back
 * button and an install button. A web chrome client drives the progress bar and derives both the
 * header title and the install-button label from the page title. The install button opens an
 * app-market page for a package id read from the "self_splash" preference. onCreate finds the
 * views first because loading and listener binding both use the view fields.
 */
package com.quavatra.yima.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quavatra.base.listener.ViewClickListener;
import com.quavatra.base.util.PrefsHelper;
import com.quavatra.base.util.LogUtil;
import com.quavatra.base.x6.X5WebView;
import com.quavatra.yima.R;
import com.quavatra.yima.view.slideview.BaseSwipeBackActivity;

public class AdTextActivity extends BaseSwipeBackActivity {

    private TextView titleView;
    private ImageView backButton;
    private X5WebView webView;
    private ProgressBar progressBar;
    private Button downloadButton;
    /**
     * One instance serves both buttons; onViewClick tells them apart by view identity.
     */
    private AdClickListener adClick = new AdClickListener();
    private String adUrl = "";

    private void bindListeners() {
        backButton.setOnClickListener(adClick);
        downloadButton.setOnClickListener(adClick);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Progress and title callbacks can arrive while the activity is finishing; both
                // return early then and leave the views untouched.
                if (AdTextActivity.this.isFinishing()) {
                    return;
                }
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(newProgress);
                // The bar is made visible on every tick and hidden only at 100, so a later
                // navigation in the same view shows it again.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                if (AdTextActivity.this.isFinishing()) {
                    return;
                }

                // The label uses everything after the last underscore. With no underscore,
                // lastIndexOf returns -1 and the whole title is used; for example, "Tips_Novel"
                // gives "Novel" and "Tips" gives "Tips".
                String suffix = title.substring(title.lastIndexOf("_")+1, title.length());
                downloadButton.setText("安装" + suffix + "继续免费阅读");

                // The header keeps the text before whichever of "_" and "-" comes first, so
                // "A-B_C" and "A_B-C" both give "A"; a title with neither character is shown
                // whole.
                if (title.contains("_") && title.contains("-")) {
                    if (title.indexOf("_") > title.indexOf("-")) {
                        titleView.setText(title.substring(0, title.indexOf("-")));
                    } else {
                        titleView.setText(title.substring(0, title.indexOf("_")));
                    }
                } else if (title.contains("_")) {
                    titleView.setText(title.substring(0, title.indexOf("_")));
                } else if (title.contains("-")) {
                    titleView.setText(title.substring(0, title.indexOf("-")));
                } else if (title.contains("--")) {
                    titleView.setText(title.substring(0, title.indexOf("--")));
                } else {
                    titleView.setText(title);
                }
            }
        });
    }

    private void loadAdUrl() {
        adUrl = getIntent().getStringExtra("ad_detail_url");
        webView.loadUrl(adUrl);
    }

    private void initViews() {
        titleView = (TextView) findViewById(R.id.tvTitle);
        backButton = (ImageView) findViewById(R.id.imgBack);
        webView = (X5WebView) findViewById(R.id.x5ADetailwebView);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        downloadButton = (Button) findViewById(R.id.btnDown);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad_text);
        initViews();
        loadAdUrl();
        bindListeners();
    }

    /**
     * 返回键与下载按钮的点击处理
     */
    private class AdClickListener extends ViewClickListener {

        @Override
        public void onViewClick(View view) {
            if (view == backButton) {
                AdTextActivity.this.onBackPressed();
            } else if (view == downloadButton) {
                try {
                    String selfSplash = PrefsHelper.getString("self_splash");
                    Intent intent = new Intent("android.intent.action.VIEW");
                    // The preference is split on "$" and its second piece is the package id. A
                    // value without "$" throws into the catch below, as a missing market app does,
                    // and shows the same message.
                    intent.setData(Uri.parse("market://details?id=" + selfSplash.split("\\$")[1]));
                    startActivity(intent);
                } catch (Exception e) {
                    LogUtil.showMessage("您的手机上没有安装Android应用市场");
                    e.printStackTrace();
                }
            }
        }
    }

}
