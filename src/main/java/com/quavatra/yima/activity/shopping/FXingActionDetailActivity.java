/*
 * Shows a store activity page, passed as an intent extra, in a web view with a title bar, a
 * progress bar, an error panel and a share button. The WebViewClient decides for each tapped link
 * whether it stays in the web view or goes to an external app through a VIEW intent. detailUrl
 * holds the last accepted URL, which is reloaded after a hand-off, retried from the error panel
 * and shared. isLoadError and isWebError are shared by the link handler, the error handler and the
 * progress callback to decide when the error panel replaces the page.
 */
package com.quavatra.yima.activity.shopping;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quavatra.base.listener.NoDoubleViewClickListener;
import com.quavatra.base.util.CommonData;
import com.quavatra.yima.R;
import com.quavatra.yima.share.ThirdPartyLogin;
import com.quavatra.yima.util.SharePopup;
import com.quavatra.yima.view.slideview.BaseSwipeBackActivity;
import com.quavatra.yima.x6.X5WebView;
import com.umeng.analytics.MobclickAgent;

/**
 * @功能:商城活动详情的WebView
 */
public class FXingActionDetailActivity extends BaseSwipeBackActivity {

    private Context mContext;
    private ImageView imgBack, imgMenu;
    private TextView tvTitle;
    private ProgressBar progressBar;
    //商城webView
    private X5WebView webShop;

    //商城网页地址
    private String detailUrl = "";
    //分享
    private String content = "更多优惠商品，就在";
    //加载错误页面
    private LinearLayout detail_webview_error;
    //点击刷新加载网页
    private Button detail_error_refresh;
    //是否加载失败
    private boolean isLoadError = true;
    //键盘管理器
    private InputMethodManager imm;
    //加载网页失败
    private boolean isWebError = false;

    /**
     * mContext is set first so that the later Activity casts, intent launches and analytics calls
     * all use this screen. initData and bindListener both need the views that initHolder finds, so
     * the order matters.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mContext = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_action_5xing_shop);
        initHolder();
        initData();
        bindListener();
    }

    private void initHolder() {
        imgBack = (ImageView) findViewById(R.id.imgBack);
        imgMenu = (ImageView) findViewById(R.id.imgMenu);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        webShop = (X5WebView) findViewById(R.id.webShop);
        detail_webview_error = (LinearLayout) findViewById(R.id.detail_webview_error);
        detail_error_refresh = (Button) findViewById(R.id.detail_error_refresh);
    }

    private void initData() {
        MobclickAgent.onEvent(mContext, "shopping_open_action_detail");
        imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);

        //商城网页地址
        detailUrl = getIntent().getStringExtra("f_xing_detail_url");

        webShop.loadUrl(detailUrl);
    }

    private void bindListener() {
        webShop.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Callbacks can still arrive after finish(); they are dropped so that no views of
                // a closing screen are changed.
                if (isFinishing()) {
                    return;
                }
                //只处理以下错误:-2代表域名解析失败,-6代表连接服务器失败,-8代表连接超时
                if (errorCode == WebViewClient.ERROR_HOST_LOOKUP || errorCode == WebViewClient.ERROR_CONNECT || errorCode == WebViewClient.ERROR_TIMEOUT) {
                    showErrorWebview();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true while finishing stops the WebView from loading anything further.
                if (isFinishing()) {
                    return true;
                }
                // This flag is reset for every link, and only the not-installed branch clears it
                // for web links. As a result, a network error on any other load shows the error
                // panel.
                isLoadError = true;
                // With the app installed, links are sorted in order: in-site pages load in place,
                // links to the two affiliate hosts open in the app, and other non-web schemes go
                // to whatever app handles them. Any other web page is refused.
                if (ThirdPartyLogin.isAppInstalled(FXingActionDetailActivity.this, "com.taobao.taobao")) {//判断手机是否安装手机淘宝


                    // Returning false lets the WebView load the in-site page itself, and detailUrl
                    // moves to it so that later reloads and shares use it.
                    if (url.contains("5xing.shop/index.php")) {
                        detailUrl = url;
                        return false;
                    }

                    if (url.contains("uland.taobao.com")) {
                        if (url.startsWith("http:") || url.startsWith("https:")) {
                            //转换成淘宝客户端链接
                            url = "taobao:" + url.substring(url.indexOf("//"), url.length());
                            MobclickAgent.onEvent(mContext, "shopping_open_coupons");
                            //跳转淘宝客户端
                            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                            mContext.startActivity(intent);
                            ((Activity) mContext).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
                            // The web view goes back to the last accepted page, whereas the branch
                            // for the other host below leaves the web view where it is.
                            webShop.loadUrl(detailUrl);
                            return true;
                        }
                    }

                    if (url.contains("click.taobao.com")) {
                        if (url.startsWith("http:") || url.startsWith("https:")) {
                            //转换成淘宝客户端链接
                            url = "taobao:" + url.substring(url.indexOf("//"), url.length());
                            MobclickAgent.onEvent(mContext, "shopping_open_coupons");
                            //跳转淘宝客户端
                            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                            mContext.startActivity(intent);
                            ((Activity) mContext).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
                            return true;

                        }
                    }


                    //非网页链接交给对应的客户端打开
                    if (!url.startsWith("http:") && !url.startsWith("https:")) {
                        try {
                            MobclickAgent.onEvent(mContext, "shopping_open_coupons");
                            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                            mContext.startActivity(intent);
                            ((Activity) mContext).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
                            return true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Web pages outside the site are not shown: returning true cancels the load
                    // and the last accepted page loads again.
                    webShop.loadUrl(detailUrl);
                    return true;
                } else {
                    // Without the app, every link stays in the web view. Clearing isLoadError for
                    // web links means that network errors on them do not bring up the error panel;
                    // non-web links keep the flag set.
                    if (url.startsWith("http:") || url.startsWith("https:")) {
                        isLoadError = false;
                    }
                    detailUrl = url;
                    // The default WebViewClient returns false, so the WebView loads the URL
                    // itself.
                    return super.shouldOverrideUrlLoading(view, url);
                }
            }

            //当WebView收到HTTP身份验证请求时调用
            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                handler.useHttpAuthUsernamePassword();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        });

        webShop.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                if (isFinishing()) {
                    return;
                }
                // Every progress step shows the bar and hides the page, so the page stays hidden
                // until progress reaches 100.
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(newProgress);
                webShop.setVisibility(View.GONE);
                // From halfway on, each callback injects scripts that hide the first scroller
                // element, the header and the footer. They can run several times during one load.
                if (newProgress >= 50) {
                    view.loadUrl("javascript:(function(){document.getElementsByClassName(\"weex-scroller\")[0].style.display = 'none'})()");
                    view.loadUrl("javascript:(function(){document.getElementById(\"header\").style.display = 'none'})()");
                    view.loadUrl("javascript:(function(){document.getElementById(\"footer\").style.display = 'none'})()");
                }
                if (newProgress == 100) {
                    // After an error the page stays hidden behind the error panel until the
                    // refresh button clears isWebError.
                    if (!isWebError){
                        webShop.setVisibility(View.VISIBLE);
                    }
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                if (isFinishing()) {
                    return;
                }
                // The title is cut before its first hyphen, so "Deals-Store" shows "Deals"; a
                // title without a hyphen is shown whole.
                if (title.contains("-")) {
                    tvTitle.setText(title.substring(0, title.indexOf("-")));
                } else if (title.contains("--")) {
                    tvTitle.setText(title.substring(0, title.indexOf("--")));
                } else {
                    tvTitle.setText(title);
                }
            }
        });

        imgBack.setOnClickListener(listener);
        imgMenu.setOnClickListener(listener);

    }

    //加载错误处理方法
    private void showErrorWebview() {
        // The panel appears only when the last accepted URL is a web address and isLoadError is
        // still set by the last link decision.
        if (detailUrl.startsWith("http:") || detailUrl.startsWith("https:")) {
            if (isLoadError) {
                isWebError = true;
                webShop.setVisibility(View.GONE);
                detail_webview_error.setVisibility(View.VISIBLE);
                //重新刷新页面
                detail_error_refresh.setVisibility(View.VISIBLE);
                // Refresh clears isWebError, hides the panel and reloads detailUrl. The page shows
                // again when that load reaches 100, unless another error sets the flag again.
                detail_error_refresh.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        isWebError = false;
                        detail_webview_error.setVisibility(View.GONE);
                        webShop.loadUrl(detailUrl);
                    }
                });
            }
        }
    }

    /**
     * One shared listener handles both title-bar buttons, and its no-double-click base filters out
     * repeated taps.
     */
    private MyClickListener listener = new MyClickListener();

    private class MyClickListener extends NoDoubleViewClickListener {
        @Override
        public void onNoDoubleClick(View v) {
            if (v == imgBack) {
                onBackPressed();
            } else if (v == imgMenu) {
                share();
            }
        }
    }

    private void share() {
        // Text longer than 100 characters is cut to its first 99; for example, 150 characters
        // become 99. The field itself is overwritten, so later shares reuse the shortened text.
        if (!TextUtils.isEmpty(content) && content.length() > 100) {
            content = content.substring(0, 99);
        }

        // The share image is a local file under the album directory from CommonData.
        String imgUrl = CommonData.ALBUM_PATH + "icon_img/anquanqi_icon_img.png";

        // Shares the current detailUrl with a fixed title, using the content text followed by the
        // app name.
        SharePopup.showLinkShareDialog(webShop, null, detailUrl, "精品购物", content + getResources().getString(R.string.app_name), imgUrl);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The analytics resume and pause calls are paired so that the library can measure time
        // spent on this screen.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the web view's history while there is any. Only when it cannot go
        // back does the default key handling run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            //返回前一个界面
            if (webShop != null && webShop.canGoBack()) {
                webShop.goBack();
                return false;
            } else {
                return super.onKeyDown(keyCode, event);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

}
