/*
 * Shows a shopping page that arrives by intent in a web view, and decides for each link whether to
 * keep it in the view or hand it to an installed app. initData reads the starting URL and loads
 * it. The WebViewClient set in bindListener routes each navigation and turns network failures into
 * an error panel, while the WebChromeClient drives the progress bar and the title. The callbacks
 * share three fields: detailUrl is the page to reload, isLoadError decides whether a failure may
 * show the error panel, and isWebError keeps the web view hidden while that panel is up.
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
import android.webkit.HttpAuthHandler;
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
import com.quavatra.yima.utils.ADFilterTool;
import com.quavatra.base.util.DisplayUtil;
import com.quavatra.base.util.RhythmUtil;
import com.quavatra.yima.R;
import com.quavatra.yima.view.slideview.BaseSwipeBackActivity;
import com.quavatra.yima.x6.X5WebView;
import com.umeng.analytics.MobclickAgent;

/**
 * 搜索详情页
 */
public class SearchDetailActivity extends BaseSwipeBackActivity {
    private Context mContext;

    private ImageView imgBack;
    private TextView tvTitle;
    private ProgressBar progressBar;
    private X5WebView webShop;

    private LinearLayout detail_webview_error;
    private Button detail_error_refresh;

    private String detailUrl = "";
    /**
     * Starts true, so a network failure on the first page can show the error panel. Navigation
     * handling sets it back to true for links other than the site search. It sets it to false for
     * web links when the checked package is not installed.
     */
    private boolean isLoadError = true;
    /**
     * Set while the error panel is shown, so that reaching 100% progress does not make the web
     * view visible again; the refresh button clears it.
     */
    private boolean isWebError = false;
    private MyClickListener listener = new MyClickListener();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mContext = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_5xing_shop);
        initHolder();
        initData();
        bindListener();
    }

    private void initHolder() {
        imgBack = findViewById(R.id.imgBack);
        tvTitle = findViewById(R.id.tvTitle);
        progressBar = findViewById(R.id.progressBar);
        webShop = findViewById(R.id.webShop);
        detail_webview_error = findViewById(R.id.detail_webview_error);
        detail_error_refresh = findViewById(R.id.detail_error_refresh);
    }

    private void initData() {
        MobclickAgent.onEvent(mContext, "shopping_search_detail");

        detailUrl = getIntent().getStringExtra("search_detail_url");

        // URLs with an "id=" parameter that is not "cid=" get a 55dp top margin; all others,
        // including an empty URL, get 35dp. For example, "...&id=42" gets 55dp while "...&cid=3"
        // gets 35dp.
        if (!TextUtils.isEmpty(detailUrl) && detailUrl.contains("id=") && !detailUrl.contains("cid=")) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) webShop.getLayoutParams();
            params.topMargin = DisplayUtil.dip2px(55);
        } else {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) webShop.getLayoutParams();
            params.topMargin = DisplayUtil.dip2px(35);
        }

        webShop.loadUrl(detailUrl);
    }

    private void bindListener() {
        webShop.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Callbacks can still arrive while the activity finishes; returning early keeps
                // them from touching its views.
                if (isFinishing()) return;
                // Only host lookup, connect and timeout errors switch to the error panel; any other error
                // leaves the page as it is.
                if (errorCode == WebViewClient.ERROR_HOST_LOOKUP || errorCode == WebViewClient.ERROR_CONNECT || errorCode == WebViewClient.ERROR_TIMEOUT) {
                    showErrorWebview();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true marks the navigation as handled, so nothing loads while the
                // activity finishes.
                if (isFinishing()) return true;

                // The site's own search pages always stay inside the web view, without touching
                // detailUrl or isLoadError.
                if (url.startsWith("https://www.5xing.shop/index.php?r=index/search")) {
                    // 不拦截
                    return false;
                }
                isLoadError = true;

                // The branches below only run when the package is installed. Each one opens an
                // external app and returns true, keeps the link in the web view, or (at the end)
                // reloads detailUrl and drops the link.
                if (RhythmUtil.isApkInstalled(mContext, "com.taobao.taobao")) {

                    // Other site pages load in place and become the page that the error panel's
                    // refresh button reloads. Links containing "pdd" skip this branch so they can
                    // reach the deep-link branch further down.
                    if (url.contains("5xing.shop/index.php") && !url.contains("pdd")) {
                        detailUrl = url;
                        return false;
                    }

                    // 淘宝拦截处理
                    if (ADFilterTool.isOpenTaobao(url) != -1 && (url.startsWith("http:") || url.startsWith("https:"))) {
                        MobclickAgent.onEvent(mContext, "shopping_open_coupons");
                        String taobaoUrl = "taobao:" + url.substring(url.indexOf("//"));
                        try {
                            Intent intent = new Intent();
                            intent.setAction("android.intent.action.VIEW");
                            Uri uri = Uri.parse(taobaoUrl);
                            intent.setData(uri);
                            mContext.startActivity(intent);
                            ((Activity) mContext).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Returns true even when starting the app threw, so the link is never
                        // loaded in the web view.
                        return true;
                    }

                    // 京东及非 http 链接处理
                    if (!url.startsWith("http:") && !url.startsWith("https:") || url.contains("jd.com")) {
                        try {
                            if (url.contains("jd.com")) {
                                MobclickAgent.onEvent(mContext, "shopping_open_jd");
                                // The original link goes into the url field of the JSON params,
                                // and the deep link ends at the JSON's closing
                                // brace.
                                url = "openApp.jdMobile://virtual?params={\"category\":\"jump\",\"des\":\"m\",\"url\":\"" + url + "\",\"keplerID\":\"0\",\"keplerFrom\":\"1\",\"kepler_param\":{\"source\":\"kepler-open\",\"channel\":\"\"},\"union_open\":\"union_cps\"}";
                            }
                            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                            // With the browsable category and no component or selector, the VIEW
                            // intent resolves only to activities that accept browsable links.
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setComponent(null);
                            intent.setSelector(null);
                            mContext.startActivity(intent);
                            ((Activity) mContext).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
                            return true;
                        } catch (Exception e) {
                            // If launching throws, for example when no activity handles the
                            // scheme, the trace is printed and control falls through to the later
                            // checks instead of returning.
                            e.printStackTrace();
                        }
                    }

                    // 拼多多
                    if (url.contains("pdd") && !url.contains("kw")) {
                        try {
                            MobclickAgent.onEvent(mContext, "shopping_open_pdd");
                            String pddUrl = "pinduoduo://com.xunmeng.pinduoduo/duo_coupon_landing.html?goods_id=" + Uri.parse(url).getQueryParameter("id") + "&pid=YOUR_PDD_PID&t=YOUR_PDD_TOKEN";
                            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(pddUrl));
                            mContext.startActivity(intent);
                            ((Activity) mContext).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
                            return true;
                        } catch (Exception e) {
                            e.printStackTrace();
                            return true;
                        }
                    }

                    // No rule matched, so the current detailUrl is reloaded and the clicked link
                    // itself is not followed.
                    webShop.loadUrl(detailUrl);
                    return true;
                }

                // Without the package, every link is followed in the web view. A web link clears
                // isLoadError, so a later network failure does not raise the error panel; other
                // schemes leave it true as set above.
                if (url.startsWith("http:") || url.startsWith("https:")) {
                    isLoadError = false;
                }
                // Kept even for non-web schemes; showErrorWebview then returns at once because
                // detailUrl no longer starts with http: or https:.
                detailUrl = url;
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                // Answers authentication challenges by proceeding with the credentials the web
                // view has stored for the host.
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
                if (isFinishing()) return;

                // Every progress step shows the bar and hides the page, so the page only becomes
                // visible once loading reaches 100.
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(newProgress);
                webShop.setVisibility(View.GONE);

                // From 50% on, each further progress update injects the script that hides the
                // first element with class "main-title".
                if (newProgress >= 50) {
                    view.loadUrl("javascript:(function(){document.getElementsByClassName(\"main-title\")[0].style.display = 'none'})()");
                }

                if (newProgress == 100) {
                    // While the error panel is up, the page stays hidden even after loading
                    // completes.
                    if (!isWebError) {
                        webShop.setVisibility(View.VISIBLE);
                    }
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                if (isFinishing()) return;

                // A fixed substring is removed first. The title is then cut at whichever of "_"
                // and "-" comes first, e.g. "Dress-Shop_Home" becomes "Dress" and "Bag_Home"
                // becomes "Bag".
                if (title.contains("示例科技")) {
                    title = title.replaceAll("示例科技", "");
                }
                if (title.contains("_") && title.contains("-")) {
                    if (title.indexOf("_") > title.indexOf("-")) {
                        tvTitle.setText(title.substring(0, title.indexOf("-")));
                    } else {
                        tvTitle.setText(title.substring(0, title.indexOf("_")));
                    }
                } else if (title.contains("_")) {
                    tvTitle.setText(title.substring(0, title.indexOf("_")));
                } else if (title.contains("-")) {
                    tvTitle.setText(title.substring(0, title.indexOf("-")));
                } else if (title.contains("--")) {
                    tvTitle.setText(title.substring(0, title.indexOf("--")));
                } else {
                    tvTitle.setText(title);
                }
            }
        });

        imgBack.setOnClickListener(listener);
    }

    private void showErrorWebview() {
        // The panel appears only when detailUrl is a web URL and isLoadError is set; otherwise the
        // failed page is left as it is.
        if (!detailUrl.startsWith("http:") && !detailUrl.startsWith("https:")) return;
        if (isLoadError) {
            isWebError = true;
            webShop.setVisibility(View.GONE);
            detail_webview_error.setVisibility(View.VISIBLE);
            detail_error_refresh.setVisibility(View.VISIBLE);
            // The refresh button clears isWebError and hides the panel before reloading detailUrl,
            // so the next completed load makes the web view visible again.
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
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            // The back key steps back through the web view's history first; only when there is no
            // history does the activity handle the key and close.
            if (webShop != null && webShop.canGoBack()) {
                webShop.goBack();
                return false;
            } else {
                return super.onKeyDown(keyCode, event);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private class MyClickListener extends NoDoubleViewClickListener {
        @Override
        public void onNoDoubleClick(View v) {
            if (v == imgBack) onBackPressed();
        }
    }
}
