/*
 * Shows a reading page in a web view, starting from the "read_detail_url" extra that
 * BookDetailActivity sets, and reuses the book detail layout with the menu button hidden. The web
 * view client sends one kind of link to BookLoginActivity and loads all others itself. The chrome
 * client drives the progress bar and the title, and showError offers a retry. These parts share
 * url, hasError and pageFinished.
 */
package com.quavatra.yima.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quavatra.base.listener.BaseClickListener;
import com.quavatra.yima.R;
import com.quavatra.yima.view.slideview.BaseSwipeBackActivity;
import com.quavatra.yima.x6.X5WebView;
import com.umeng.analytics.MobclickAgent;

public class ReadDetailActivity extends BaseSwipeBackActivity {

    private String url="";
    private ImageView backButton;
    private TextView titleView;
    private X5WebView webView;
    private LinearLayout errorLayout;
    private Button refreshButton;
    private boolean hasError=false;
    /**
     * False until the first load reaches 100. After that the web view is not hidden during later
     * loads, so moving between pages keeps the old page on screen.
     */
    private boolean pageFinished=false;
    private BackClickListener backListener=new BackClickListener();
    private ProgressBar progressBar;
    private Context context;

    @Override protected void onCreate(Bundle savedInstanceState) {
        context=this;
        super.onCreate(savedInstanceState);
        // Same layout as BookDetailActivity, so the view ids below come from it.
        setContentView(R.layout.activity_book_detail);
        bindViews();
        initData();
        setupListeners();
    }


    private void bindViews() {
        backButton = (ImageView) findViewById(R.id.imgBack);
        titleView = (TextView) findViewById(R.id.tvTitle);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        webView = (X5WebView) findViewById(R.id.x5WebView);
        errorLayout=(LinearLayout)findViewById(R.id.detail_webview_error);
        refreshButton=(Button)findViewById(R.id.detail_error_refresh);
        // INVISIBLE hides the share button but keeps its space in the toolbar.
        findViewById(R.id.imgMenu).setVisibility(View.INVISIBLE);
    }

    private void initData(){
        MobclickAgent.onEvent(context, "open_read_detail");
        url=getIntent().getStringExtra("read_detail_url");
        webView.loadUrl(url);
        // Reset so the first load keeps the web view hidden until it completes.
        pageFinished=false;
    }


    private void setupListeners() {
        webView.setWebViewClient(new WebViewClient() {
            @Override public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if(isFinishing()){return;}
                // Only timeout, connection and host lookup failures show the error view.
                if (errorCode == WebViewClient.ERROR_TIMEOUT || errorCode == WebViewClient.ERROR_CONNECT || errorCode == WebViewClient.ERROR_HOST_LOOKUP) {
                    showError();
                }
            }

            @Override public boolean shouldOverrideUrlLoading(WebView view, String weburl) {
                // Matching links open BookLoginActivity and are not loaded; all others return
                // false, so the web view loads them and url tracks them.
                if(weburl.contains("sj.qq.com")){
                    Intent intent=new Intent(context,BookLoginActivity.class);
                    context.startActivity(intent);
                    return true;
                }
                url = weburl;
                return false;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
                if(isFinishing()){return;}
                webView.getSettings().setBlockNetworkImage(true);
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(progress);
                // Before the first completed load, the web view stays hidden while images are held
                // back.
                if (!pageFinished) {webView.setVisibility(View.GONE);}
                if (progress == 100) {
                    pageFinished=true;
                    webView.getSettings().setBlockNetworkImage(false);
                    if (!hasError){
                        webView.setVisibility(View.VISIBLE);
                        // On completion, url is read back from the web view, so it reflects any
                        // redirect after the link that started the load.
                        url=view.getUrl();
                    }
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                if(isFinishing()){return;}
                view.getUrl();
                // Titles starting with "http" are skipped, so the toolbar keeps its previous text.
                if (title.startsWith("http"))return;
                if (title.contains("无弹窗"))
                    title = title.replaceAll("无弹窗", "");
                if (title.contains("小说全文阅读"))
                    title = title.replaceAll("小说全文阅读", "");
                if (title.contains("最新章节，免费"))
                    title = title.replaceAll("最新章节，免费", "");
                if (title.contains("最新章节,免费"))
                    title = title.replaceAll("最新章节,免费", "");
                // When both separators appear, the earlier one wins: in "A_B--C", "_" is at 1 and
                // "-" at 3, so the title becomes "A".
                if (title.contains("-")&&title.contains("_")){
                    if (title.indexOf("-")>title.indexOf("_")){
                        titleView.setText(title.substring(0, title.indexOf("_")));
                    }else {
                        titleView.setText(title.substring(0, title.indexOf("-")));
                    }
                }else if (title.contains("_")){
                    titleView.setText(title.substring(0, title.indexOf("_")));
                }else if (title.contains("--")){
                    titleView.setText(title.substring(0, title.indexOf("--")));
                }else if (title.contains("-")){
                    titleView.setText(title.substring(0, title.indexOf("-")));
                }else{
                    titleView.setText(title);
                }
            }

        });
        backButton.setOnClickListener(backListener);
    }

    private void showError(){
        // Only http and https urls produce the error view; other schemes leave the screen as it
        // is.
        if(url.startsWith("http:")||url.startsWith("https:")) {
            hasError=true;
            webView.setVisibility(View.GONE);
            errorLayout.setVisibility(View.VISIBLE);
            refreshButton.setVisibility(View.VISIBLE);
            // Retry clears hasError and reloads url; the web view, hidden by the error, is shown
            // again only when that load reaches 100.
            refreshButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    hasError=false;
                    errorLayout.setVisibility(View.GONE);
                    webView.loadUrl(url);
                }
            });
        }

    }

    @Override public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    private class BackClickListener extends BaseClickListener {
        @Override
        public void onViewClick(View v) {
            // Back closes the reader through onBackPressed.
            if (v == backButton) { // 返回按钮
                onBackPressed();
            }
        }
    }
}
