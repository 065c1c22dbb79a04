/*
 * Shows a store detail page, given as an intent extra, in a web view and routes each tapped link
 * either into the web view or out to an external shopping app through a VIEW intent. The "from"
 * extra decides whether the screen closes after a hand-off, and the starting URL sets the web
 * view's top margin. detailUrl keeps the last accepted URL for reloads and retries. isLoadError
 * and isWebError are shared by the link handler, the error handler and the progress callback to
 * decide when the error panel covers the page.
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
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavatra.base.listener.NoDoubleViewClickListener;
import com.quavatra.base.util.DisplayUtil;
import com.quavatra.yima.R;
import com.quavatra.yima.share.ThirdPartyLogin;
import com.quavatra.yima.utils.ADFilterTool;
import com.quavatra.yima.view.slideview.BaseSwipeBackActivity;
import com.quavatra.yima.x6.X5WebView;
import com.umeng.analytics.MobclickAgent;

/**
 * @功能:商城详情的WebView
 */
public class FXingDetailActivity extends BaseSwipeBackActivity {

    private Context mContext;
    private ImageView imgBack, imgMenu;
    private TextView tvTitle;
    private ProgressBar progressBar;
    private X5WebView webShop;

    //商城网页地址
    private String detailUrl = "";
    //加载错误页面
    private LinearLayout detail_webview_error;
    //点击刷新加载网页
    private Button detail_error_refresh;
    //是否加载失败
    private boolean isLoadError = true;
    //加载网页失败
    private boolean isWebError = false;
    //哪一个界面跳转过来的
    private String from = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // mContext is set to this first, so the later Activity casts and intent launches use this
        // screen.
        mContext = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_5xing_shop);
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
        MobclickAgent.onEvent(mContext, "shopping_open_detail");
        //商城网页地址
        detailUrl = getIntent().getStringExtra("f_xing_detail_url");
        // The extra may be absent; only the exact value "ad" changes behaviour below, and the
        // equals check on the literal also handles null.
        from = getIntent().getStringExtra("from");
        // URLs with "id=" but no "cid=" get 55 dp of top margin and all others get 35 dp. Because
        // "cid=" itself contains "id=", a link such as "...&cid=5" counts as the second kind. The
        // params object is changed in place before the first layout.
        if (!TextUtils.isEmpty(detailUrl) && detailUrl.contains("id=") && !detailUrl.contains("cid=")){
            RelativeLayout.LayoutParams relLayoutParams = (RelativeLayout.LayoutParams) webShop.getLayoutParams();
            relLayoutParams.topMargin = DisplayUtil.dip2px(55.0F);
        }else {
            RelativeLayout.LayoutParams relLayoutParams = (RelativeLayout.LayoutParams) webShop.getLayoutParams();
            relLayoutParams.topMargin = DisplayUtil.dip2px(35.0F);
        }
        webShop.loadUrl(detailUrl);
        // For these URLs the web view is shown at once, but each progress callback still hides it
        // until the load reaches 100.
        if (detailUrl.contains("realtime/spellproup")){
            webShop.setVisibility(View.VISIBLE);
        }
        // INVISIBLE keeps the menu button's space in the title bar while hiding the button; this
        // screen has no share action.
        imgMenu.setVisibility(View.INVISIBLE);
    }

    private void bindListener() {
        webShop.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Callbacks that arrive after finish() are dropped so that no views of a closing
                // screen are changed.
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
                if (isFinishing()) {
                    return true;
                }
                // This flag is reset on every link, and only the not-installed branch clears it
                // for web links. Network errors on any other load therefore still show the error
                // panel.
                isLoadError = true;
                // With the app installed, links are tried in order: in-site pages, web links that
                // the filter tool matches, non-web schemes or the domain checked below, links
                // containing "pdd", and finally everything else, which is refused by reloading
                // detailUrl.
                if (ThirdPartyLogin.isAppInstalled(FXingDetailActivity.this, "com.taobao.taobao")) {//判断手机是否安装手机淘宝

                    if (url.contains("5xing.shop/index.php")) {
                        // Returning false lets the WebView load the in-site page itself, and
                        // detailUrl moves to it.
                        detailUrl = url;
                        return false;
                    }

                    // A result of -1 means the filter found no match. The value 2 also reloads the
                    // last accepted page, while any other match value leaves the web view where it
                    // is.
                    int taobaoMatch = ADFilterTool.isOpenTaobao(url);
                    if (taobaoMatch != -1 && (url.startsWith("http:") || url.startsWith("https:"))) {
                        //转换成淘宝客户端链接
                        url = "taobao:" + url.substring(url.indexOf("//"), url.length());
                        MobclickAgent.onEvent(mContext, "shopping_open_coupons");
                        //跳转淘宝客户端
                        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                        mContext.startActivity(intent);
                        ((Activity) mContext).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
                        // When the screen was opened from the "ad" source, it closes after the
                        // hand-off instead of staying behind the other app.
                        if ("ad".equals(from)) {
                            finish();
                        }
                        if (taobaoMatch == 2) {
                            webShop.loadUrl(detailUrl);
                        }
                        return true;
                    }

                    // Because && binds tighter than ||, this branch takes any non-web URL, or any
                    // URL that contains the domain, even over https.
                    if (!url.startsWith("http:") && !url.startsWith("https:") || url.contains("jd.com")) {
                        try {
                            if (url.contains("jd.com")) { //打开京东
                                MobclickAgent.onEvent(mContext, "shopping_open_jd");
                                // The original URL is embedded as-is in the url field of the deep
                                // link's JSON params, and the whole string is then parsed as a
                                // Uri.
                                url = "openApp.jdMobile://virtual?params={\"category\":\"jump\",\"des\":\"m\",\"url\":\""
                                        + url
                                        + "\",\"keplerID\":\"0\",\"keplerFrom\":\"1\",\"kepler_param\":{\"source\":\"kepler-open\",\"channel\":\"\"},\"union_open\":\"union_cps\"}";
                            }
                            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                            mContext.startActivity(intent);
                            ((Activity) mContext).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
                            // A failed launch is printed, and the URL, which may already be
                            // rewritten, falls through to the checks below.
                            return true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    //打开拼多多
                    if (url.contains("pdd")) {
                        try {
                            MobclickAgent.onEvent(mContext, "shopping_open_pdd");
                            Uri uri = Uri.parse(url);
                            // The goods id comes from the link's "id" query parameter. If that
                            // parameter is absent, getQueryParameter returns null and the text
                            // "null" goes into the new link.
                            String goods_id = uri.getQueryParameter("id");
                            url = "pinduoduo://com.xunmeng.pinduoduo/duo_coupon_landing.html?goods_id="
                                    + goods_id +
                                    "&pid=YOUR_PDD_PID&t=YOUR_PDD_TOKEN";
                            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                            mContext.startActivity(intent);
                            ((Activity) mContext).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
                            return true;
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Errors here still return true, so the WebView never loads a link
                            // whose hand-off failed.
                            return true;
                        }
                    }

                    // Web links that matched nothing above are cancelled, and the last accepted
                    // page loads again.
                    webShop.loadUrl(detailUrl);
                    return true;
                } else {
                    if (url.startsWith("http:") || url.startsWith("https:")) {
                        // Without the app, errors on web links do not bring up the error panel,
                        // because isLoadError is cleared here.
                        isLoadError = false;
                    }
                    detailUrl = url;
                }
                // This line is reached only from the not-installed branch. The default returns
                // false, so the WebView loads the URL itself.
                return super.shouldOverrideUrlLoading(view, url);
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
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(newProgress);
                // Every progress step hides the page, so it stays hidden until progress reaches
                // 100.
                webShop.setVisibility(View.GONE);
                if (newProgress >= 50) {
                    // From halfway on, each callback injects a script that hides the first element
                    // with the main-title class; this can happen several times during one load.
                    view.loadUrl("javascript:(function(){document.getElementsByClassName(\"main-title\")[0].style.display = 'none'})()");
                }
                if (newProgress == 100) {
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
                // The title is cut at whichever of '-' or '_' comes first: "Shoes_Sale-Shop" shows
                // "Shoes" and "Bag-Deal_X" shows "Bag". With only one kind of separator, the title
                // is cut before its first occurrence; with neither, it is shown whole.
                if (title.contains("-") && title.contains("_")){
                    if (title.indexOf("-") > title.indexOf("_")){
                        tvTitle.setText(title.substring(0, title.indexOf("_")));
                    }else {
                        tvTitle.setText(title.substring(0, title.indexOf("-")));
                    }
                }else if (title.contains("_")){
                    tvTitle.setText(title.substring(0, title.indexOf("_")));

                }else if (title.contains("--")){
                    tvTitle.setText(title.substring(0, title.indexOf("--")));

                }else if (title.contains("-")){
                    tvTitle.setText(title.substring(0, title.indexOf("-")));
                }else {
                    tvTitle.setText(title);
                }
            }

        });

        // The back button finishes the screen directly, skipping the web history that the back key
        // walks through.
        imgBack.setOnClickListener(new NoDoubleViewClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                finish();
            }
        });

    }

    //加载错误处理方法
    private void showErrorWebview() {
        // The panel appears only when the last accepted URL is a web address and the last link
        // decision left isLoadError set.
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
        // The back key steps through web history while there is any. Otherwise the default key
        // handling runs.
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
