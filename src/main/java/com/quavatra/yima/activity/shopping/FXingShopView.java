/*
 * Hosts a shop page in an X5WebView inside a pull-to-refresh container. The page stays hidden
 * behind a progress bar until loading reaches 100, and an error panel replaces it when the host
 * cannot be reached. Callers pass a URL to loadUrl, which stores it in baseShoppingUrl so that
 * pull-to-refresh and the error panel's retry button reload the same page. Links tapped in the
 * page, except the shop index URL, open FXingDetailActivity instead of navigating in place. The
 * doX methods wire outside views to search, a category popup or fixed detail pages. The context
 * must be an Activity, because the error, navigation and progress callbacks cast it to check
 * isFinishing.
 */
package com.quavatra.yima.activity.shopping;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quavatra.base.listener.NoDoubleViewClickListener;
import com.quavatra.base.util.RhythmUtil;
import com.quavatra.yima.R;
import com.quavatra.yima.utils.ADFilterTool;
import com.quavatra.yima.utils.PopWindowsHelp;
import com.quavatra.yima.x6.X5WebView;

public class FXingShopView extends RelativeLayout implements SwipeRefreshLayout.OnRefreshListener {
    private SwipeRefreshLayout swipeRefreshLayout;
    private ProgressBar progressBar;
    private X5WebView webShop;
    private LinearLayout detail_webview_error;
    private Button detail_error_refresh;
    private Context mContext;
    private InputMethodManager imm;
    /**
     * Set only by loadUrl, and only with a non-empty value; onRefresh and the retry button reload
     * whatever it holds.
     */
    private String baseShoppingUrl = "";
    /**
     * Set by showErrorWebview and cleared only by the retry button; while it is true, reaching
     * progress 100 leaves the web view hidden.
     */
    private boolean isWebError = false;
    private String tempUrl = "";
    private RelativeLayout layoutBanner;

    public FXingShopView(Context context) {
        super(context);
        this.mContext = context;
        // Inflates into this layout itself, which must happen before initHolder's findViewById
        // calls can find anything.
        LayoutInflater.from(mContext).inflate(R.layout.view_5xing_shop, this);
        // initData and bindListener both dereference the views found here, so this call has to run
        // first.
        initHolder();
        initData();
        bindListener();
    }

    private void initHolder() {
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.title_bg_color);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        webShop = (X5WebView) findViewById(R.id.webShop);

        detail_webview_error = (LinearLayout) findViewById(R.id.detail_webview_error);
        detail_error_refresh = (Button) findViewById(R.id.detail_error_refresh);

        layoutBanner = (RelativeLayout) findViewById(R.id.layoutBanner);
    }

    private void initData() {
        imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        webShop.setScrollControl(swipeRefreshLayout);
        // Stays invisible until onProgressChanged reports 100 with no error flagged.
        webShop.setVisibility(View.INVISIBLE);

        // LAST_TIME is expected to hold epoch milliseconds as a string; a non-numeric value makes
        // Long.parseLong throw NumberFormatException.
        String lastUpdateTime = RhythmUtil.getValue("LAST_TIME");
        if (!TextUtils.isEmpty(lastUpdateTime)) {
            long lastTime = Long.parseLong(lastUpdateTime);
            long currentTime = System.currentTimeMillis();
            // prefer the cache when the last update is at most 10 minutes old
            if (currentTime - lastTime <= 600000L) {
                // Example: last 1,000,000 and now 1,500,000 gives 500,000, which is within
                // 600,000, so the cache mode is set; otherwise the settings keep their default
                // mode.
                webShop.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            }
        }
    }

    private void bindListener() {
        swipeRefreshLayout.setOnRefreshListener(this);

        webShop.setWebViewClient(new WebViewClient() {

            /**
             * Report an error to the host application. These errors are unrecoverable (i.e. the main resource is unavailable). The {@code errorCode} parameter
             * corresponds to one of the ERROR_* constants.
             *
             * @param view        The WebView that is initiating the callback.
             * @param errorCode   The error code corresponding to an ERROR_* value.
             * @param description A String describing the error.
             * @param failingUrl  The url that failed to load.
             */
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Skips all view work once the activity is finishing.
                if (((Activity) mContext).isFinishing()) {
                    return;
                }
                // Only host lookup, connect and timeout failures show the error panel; every other
                // error code is ignored.
                switch (errorCode) {
                    case WebViewClient.ERROR_HOST_LOOKUP:
                    case WebViewClient.ERROR_CONNECT:
                    case WebViewClient.ERROR_TIMEOUT: {
                        showErrorWebview();
                    }
                    break;
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (((Activity) mContext).isFinishing()) {
                    return true;
                }
                // Any scheme not starting with "http" is cancelled and nothing opens; "https"
                // passes because it starts with "http".
                if (!url.startsWith("http")) {
                    return true;
                }
                // Only this exact index URL loads inside this view; returning false lets the
                // WebView navigate.
                if (url.equals("https://www.5xing.shop/index.php?r=index/wap")) {
                    return false;
                }
                // Every other http(s) link is handed to the detail screen, and returning true
                // keeps this page where it is.
                Intent intent = new Intent(mContext, FXingDetailActivity.class);
                intent.putExtra("f_xing_detail_url", url);
                mContext.startActivity(intent);
                return true;
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                handler.useHttpAuthUsernamePassword();
            }

            @Override
            @Deprecated
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // The lowercased URL is used both for the filter check and for the request passed
                // on to super.
                String lowUrl = url.toLowerCase();
                if (ADFilterTool.isNoAd(lowUrl)) {
                    return super.shouldInterceptRequest(view, lowUrl);
                } else {
                    // When ADFilterTool.isNoAd returns false, the request gets a response with
                    // null MIME type, encoding and data, so that resource does not load.
                    return new WebResourceResponse(null, null, null);
                }
            }
        });

        webShop.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
                if (((Activity) mContext).isFinishing()) {
                    return;
                }
                // Each progress tick shows the bar and hides the page again, so the page only
                // reappears at 100.
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(progress);
                webShop.setVisibility(View.INVISIBLE);
                // hide the page's own header, banners and tab bars
                if (progress >= 50) {
                    // Runs on every callback at 50 or above, so it repeats several times per load;
                    // each script hides only the first element with that class name.
                    view.loadUrl("javascript:(function(){document.getElementsByClassName(\"main-title\")[0].style.display = 'none'})()");
                    view.loadUrl("javascript:(function(){document.getElementsByClassName(\"hongbao_hd\")[0].style.display = 'none'})()");
                    view.loadUrl("javascript:(function(){document.getElementsByClassName(\"bottomNav\")[0].style.display = 'none'})()");
                    view.loadUrl("javascript:(function(){document.getElementsByClassName(\"ui_bot_tab\")[0].style.display = 'none'})()");
                    view.loadUrl("javascript:(function(){document.getElementsByClassName(\"ui_icon_tab fixed\")[0].style.display = 'none'})()");
                    view.loadUrl("javascript:(function(){document.getElementsByClassName(\"ui_icon_tab_bg\")[0].style.display = 'none'})()");
                }
                // Runs on every tick, including those below 50, clicking the first element with
                // this close-button class.
                view.loadUrl("javascript:(function(){document.getElementsByClassName(\"ggw_fm_close ggw_fm_close_box\")[0].click()})()");

                if (progress == 100) {
                    // Ends the pull-to-refresh spinner that onRefresh started.
                    swipeRefreshLayout.setRefreshing(false);

                    if (!isWebError) {
                        webShop.setVisibility(View.VISIBLE);
                    }
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Uses GONE rather than INVISIBLE for the page. Each call replaces the retry button's
     * listener. The retry clears the flag, hides the panel and reloads baseShoppingUrl, but leaves
     * the button itself visible.
     */
    private void showErrorWebview() {
        isWebError = true;
        webShop.setVisibility(View.GONE);
        detail_webview_error.setVisibility(View.VISIBLE);
        detail_error_refresh.setVisibility(View.VISIBLE);

        detail_error_refresh.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                isWebError = false;
                detail_webview_error.setVisibility(View.GONE);
                webShop.loadUrl(baseShoppingUrl);
            }
        });
    }

    @Override
    public void onRefresh() {
        // Reloads the stored base URL; the spinner is cleared when progress reaches 100.
        webShop.loadUrl(baseShoppingUrl);
    }

    /**
     * A null or empty URL is ignored, and the previous base URL stays in place.
     */
    public void loadUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            baseShoppingUrl = url;
            webShop.loadUrl(url);
        }
    }

    /**
     * searchBar must be non-null, because unlike the other doX methods it is dereferenced without
     * a check.
     */
    public void doSearch(View searchBar) {
        searchBar.setOnClickListener(new NoDoubleViewClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                Intent intent = new Intent(mContext, ShopSearchActivity.class);
                mContext.startActivity(intent);
            }
        });
    }

    /**
     * A null view is ignored; the tap passes webShop to PopWindowsHelp.popCategory.
     */
    public void doCategory(View category) {
        if (category != null) {
            category.setOnClickListener(new NoDoubleViewClickListener() {
                @Override
                public void onNoDoubleClick(View v) {
                    PopWindowsHelp.popCategory(webShop);
                }
            });
        }
    }

    /**
     * Like doAction2 and doAction3, this ignores a null view. It opens the detail screen with a
     * fixed URL under the same extra key that in-page links use.
     */
    public void doAction1(View action1) {
        if (action1 != null) {
            action1.setOnClickListener(new NoDoubleViewClickListener() {
                @Override
                public void onNoDoubleClick(View v) {
                    Intent intent = new Intent(mContext, FXingDetailActivity.class);
                    intent.putExtra("f_xing_detail_url", "https://www.5xing.shop/index.php?r=nine/wap");
                    mContext.startActivity(intent);
                }
            });
        }
    }

    public void doAction2(View action2) {
        if (action2 != null) {
            action2.setOnClickListener(new NoDoubleViewClickListener() {
                @Override
                public void onNoDoubleClick(View v) {
                    Intent intent = new Intent(mContext, FXingDetailActivity.class);
                    intent.putExtra("f_xing_detail_url", "https://www.5xing.shop/index.php?r=index/r");
                    mContext.startActivity(intent);
                }
            });
        }
    }

    public void doAction3(View action3) {
        if (action3 != null) {
            action3.setOnClickListener(new NoDoubleViewClickListener() {
                @Override
                public void onNoDoubleClick(View v) {
                    Intent intent = new Intent(mContext, FXingDetailActivity.class);
                    intent.putExtra("f_xing_detail_url", "https://www.5xing.shop/index.php?r=every/e");
                    mContext.startActivity(intent);
                }
            });
        }
    }
}
