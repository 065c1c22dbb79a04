/*
 * Shows a book detail web page in a web view, starting from the "book_detail_url" intent extra.
 * The web view client sends some links to other activities and keeps url in step with each page it
 * loads itself. The chrome client drives the progress bar and derives the toolbar title from the
 * page title, and a JavaScript bridge can set that title directly. Sharing, the error retry and
 * back-key handling all read url, so each acts on the latest page rather than the first.
 */
package com.quavatra.yima.activity;

import android.content.Context;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quavatra.base.listener.BaseClickListener;
import com.quavatra.base.util.AppConfig;
import com.quavatra.yima.R;
import com.quavatra.yima.util.SharePopup;
import com.quavatra.yima.view.slideview.BaseSwipeBackActivity;
import com.quavatra.yima.x6.X5WebView;
import com.umeng.analytics.MobclickAgent;

public class BookDetailActivity extends BaseSwipeBackActivity {

    /**
     * Address of the page currently shown; it starts empty and is replaced first by the intent
     * extra, then by each link the web view loads itself.
     */
    private String url="";
    private ImageView backButton,menuButton;
    private X5WebView webView;
    private TextView titleView;
    private LinearLayout errorLayout;
    private Button refreshButton;
    /**
     * Set when showError shows the error layout and cleared by the refresh button; while it is
     * set, a finished load does not reveal the web view.
     */
    private boolean hasError=false;
    private ToolbarClickListener clickListener=new ToolbarClickListener();
    private ProgressBar progressBar;
    /**
     * Created on the main thread and used to reveal the web view after a delay.
     */
    private Handler handler=new Handler();
    private Context context;

    @Override protected void onCreate(Bundle savedInstanceState) {
        context=this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_detail);
        bindViews();
        // Must follow bindViews because it loads into webView.
        initData();
        setupListeners();
    }


    private void bindViews() {
        backButton = (ImageView) findViewById(R.id.imgBack);
        titleView = (TextView) findViewById(R.id.tvTitle);
        menuButton = (ImageView) findViewById(R.id.imgMenu);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        webView = (X5WebView) findViewById(R.id.x5WebView);
        errorLayout=(LinearLayout)findViewById(R.id.detail_webview_error);
        refreshButton=(Button)findViewById(R.id.detail_error_refresh);
    }

    private void initData(){
        MobclickAgent.onEvent(context, "open_book_detail");
        url=getIntent().getStringExtra("book_detail_url");
        webView.loadUrl(url);
    }


    private void setupListeners() {
        // Exposes TitleJsInterface to page scripts under the name "anquanqi", so a page can call
        // getTitle on it.
        webView.addJavascriptInterface(new TitleJsInterface(),"anquanqi");//js里面调用的接口
        webView.setWebViewClient(new WebViewClient() {
            @Override public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if(isFinishing()){return;}
                // Only timeout, connection and host lookup failures switch to the error view;
                // other error codes leave the page as it is.
                if (errorCode == WebViewClient.ERROR_TIMEOUT || errorCode == WebViewClient.ERROR_CONNECT || errorCode == WebViewClient.ERROR_HOST_LOOKUP) {
                    showError();
                }
            }

            @Override public boolean shouldOverrideUrlLoading(WebView view, String weburl) {
                // Returning true stops the web view from loading the link; while the activity is
                // closing, nothing more is started.
                if(isFinishing()){return true;}
                if(weburl.contains("sj.qq.com")){
                    Intent intent=new Intent(context,BookLoginActivity.class);
                    context.startActivity(intent);
                    return true;
                }else if(weburl.contains("/book/")&&!weburl.contains("exposure=")){
                    Intent intent=new Intent(context,ReadDetailActivity.class);
                    intent.putExtra("read_detail_url",weburl);
                    context.startActivity(intent);
                    return true;
                }
                // Links not taken above load in this web view, so url follows them.
                url = weburl;
                return super.shouldOverrideUrlLoading(view, weburl);
            }


            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
                //证书错误时不继续加载
                sslErrorHandler.cancel();
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
                if(isFinishing()){return;}
                // Every progress step hides the web view and holds back network images until the
                // load reaches 100.
                webView.getSettings().setBlockNetworkImage(true);
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(progress);
                webView.setVisibility(View.GONE);
                if (progress == 100) {
                    webView.getSettings().setBlockNetworkImage(false);
                    if (!hasError){
                        // The page is revealed 1500 ms after loading completes, but only if no
                        // error was shown during the load.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                webView.setVisibility(View.VISIBLE);
                            }
                        },1500);
                    }
                    progressBar.setVisibility(View.GONE);
                }
            }
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                if(isFinishing()){return;}
                view.getUrl();
                // Titles that begin with "http" are skipped, so the toolbar keeps its previous
                // text.
                if (title.startsWith("http"))return;
                if (title.contains("无弹窗"))
                    title = title.replaceAll("无弹窗", "");
                if (title.contains("小说全文阅读"))
                    title = title.replaceAll("小说全文阅读", "");
                if (title.contains("最新章节，免费"))
                    title = title.replaceAll("最新章节，免费", "");
                if (title.contains("最新章节,免费"))
                    title = title.replaceAll("最新章节,免费", "");
                // When both separators appear, the text before whichever comes first is kept:
                // "Foo-Bar_Baz" has "-" at 3 and "_" at 7, so the title becomes "Foo".
                if (title.contains("-")&&title.contains("_")){
                    if (title.indexOf("-")>title.indexOf("_")){
                        titleView.setText(title.substring(0, title.indexOf("_")));
                    }else {
                        titleView.setText(title.substring(0, title.indexOf("-")));
                    }
                }else if (title.contains("-")){
                    titleView.setText(title.substring(0, title.indexOf("-")));
                }else if (title.contains("--")){
                    titleView.setText(title.substring(0, title.indexOf("--")));
                }else if (title.contains("_")){
                    titleView.setText(title.substring(0, title.indexOf("_")));
                }else{
                    titleView.setText(title);
                }
            }

        });
        backButton.setOnClickListener(clickListener);
        menuButton.setOnClickListener(clickListener);
    }

    private void shareBook(){
        // Icon address sent with the share, built from AppConfig.ROOT_PATH.
        String icon_url= AppConfig.ROOT_PATH+"icon_img/yima_icon_img.png";
        // Shares the current url and the title now shown in the toolbar, so it reflects the last
        // page and title received.
        SharePopup.showLinkShareDialog(menuButton,null,url,titleView.getText().toString(),"更多你喜欢的小说",icon_url);
    }

    //获取原生标题js接口内部类
    public class TitleJsInterface {
        @JavascriptInterface
        public void getTitle(final String title) {
            // Calls from JavaScript do not arrive on the UI thread, so the view update is posted
            // to it.
            runOnUiThread(new Runnable() {//需要在UI线程中显示
                @Override
                public void run() {
                    if(!TextUtils.isEmpty(title)){
                        titleView.setText(title);
                    }else{
                        // With an empty title, the fallback depends on url: the login pages listed
                        // here get the login caption and every other page gets the generic one.
                        if(url.contains("api.weibo.com")||url.contains("xui.ptlogin2.qq.com")){
                            titleView.setText("登录");
                        }else {
                            titleView.setText("热门小说");
                        }
                    }
                }
            });
        }
    }

    private void showError(){
        // Errors are ignored when url has no http or https scheme, so the error layout only
        // appears for web addresses.
        if(url.startsWith("http:")||url.startsWith("https:")) {
            hasError=true;
            webView.setVisibility(View.GONE);
            errorLayout.setVisibility(View.VISIBLE);
            refreshButton.setVisibility(View.VISIBLE);
            // The listener is set again on each error. It clears hasError and reloads url, and the
            // next load that reaches 100 reveals the page.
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

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // On pages whose url has "/Home/" or "/Class/", the back key goes straight to the
            // activity and closes it instead of stepping back through web history.
            if (url.contains("/Home/") ||url.contains("/Class/")) {
                return super.onKeyDown(keyCode, event);
            }else {
                if (webView != null && webView.canGoBack()) {
                    // Elsewhere, back steps through web history while there is any; with none
                    // left, it falls through to the default handling.
                    webView.goBack();
                    return false;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }


    private class ToolbarClickListener extends BaseClickListener {
        @Override
        public void onViewClick(View v) {
            // Back closes the activity through onBackPressed, and the menu button shares the page.
            if (v == backButton) { // 返回按钮
                onBackPressed();
            } else if (v == menuButton) { // 分享
                shareBook();
            }
        }
    }
}
