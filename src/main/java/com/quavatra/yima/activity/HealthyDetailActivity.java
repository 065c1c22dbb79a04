/*
 * Shows one health article with its keywords and a category title. loadData takes the article id
 * from the intent, first tries HTML and keywords cached in preferences under id-based keys, and
 * otherwise fetches through HealthApi, caching the result before rendering it. Rendering parses
 * the HTML off the UI thread with an image getter that downloads each image, or reads a saved copy
 * when offline, scales it to the screen width minus 40dp and saves it to disk. A failed image
 * re-renders the article from the shared content field, at most three times, and the retry button
 * repeats the fetch.
 */
package com.quavatra.yima.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.quavatra.base.BaseApplication;
import com.quavatra.base.listener.ViewClickListener;
import com.quavatra.base.util.AppConfig;
import com.quavatra.base.util.DensityUtil;
import com.quavatra.base.util.NetworkUtils;
import com.quavatra.base.util.PrefsHelper;
import com.quavatra.base.util.ThreadUtils;
import com.quavatra.yima.R;
import com.quavatra.yima.callback.ResultCallback;
import com.quavatra.yima.model.HealthyDetailEntity;
import com.quavatra.yima.model.HealthyEntity;
import com.quavatra.yima.remote.HealthApi;
import com.quavatra.yima.view.slideview.BaseSwipeBackActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HealthyDetailActivity extends BaseSwipeBackActivity {

    private TextView titleView;
    private ImageView backButton;
    private TextView healthyTitleView, contentView;
    private ProgressBar progressBar;
    private LinearLayout keywordLayout;
    private RelativeLayout contentLayout;
    private LinearLayout errorLayout;
    private Button retryButton;
    private HealthyDetailEntity detailEntity;
    private HealthyClickListener healthClick = new HealthyClickListener();
    /**
     * healthyId stays 0 when no entity extra is passed; loadData builds the cache keys from it.
     */
    private int healthyId, contentType;
    private String content = "";
    /**
     * Counts re-renders triggered by failed images over the activity's whole life. It is never
     * reset, so at most three re-renders happen in total, even across uses of the retry button.
     */
    private int retryCount = 0;

    private final Html.ImageGetter imgGetter = new Html.ImageGetter() {
        @Override
        public Drawable getDrawable(String source) {
            Drawable drawable = fetchDrawable(source);
            if (drawable != null) {
                // Keeps the aspect ratio at a fixed width. For example, with a 1080px screen and
                // dp2px(40) = 120, the width is 960; a 480x300 image then gets a height of
                // 960*300/480 = 600, multiplying before the integer division.
                final int newHeight = (AppConfig.screenWidth - DensityUtil.dp2px(40)) * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth();
                drawable.setBounds(0, 0, AppConfig.screenWidth - DensityUtil.dp2px(40), newHeight);
                Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                // Saved copies are named by the source URL's hashCode, which fetchDrawable uses to
                // find them offline. A negative hash gives names like "-42.jpg", and an existing
                // file is not rewritten.
                File file = new File(AppConfig.storagePath + "healthy_img/", source.hashCode() + "" + ".jpg");
                if (!file.exists())
                    DensityUtil.saveBitmap(AppConfig.storagePath + "healthy_img/", source.hashCode() + "" + ".jpg", bitmap);
            } else {
                // A failed image restarts rendering of the whole article from content, not just
                // the one image.
                if (retryCount < 3) {
                    retryCount++;
                    loadHtmlContent(content);
                }
            }

            return drawable;
        }
    };

    // 无网络时读取本地缓存的图片，否则从网络下载
    private Drawable fetchDrawable(String urlString) {

        // Offline, only a copy saved earlier by imgGetter can be returned. With no saved copy this
        // returns null, which imgGetter counts as a failure.
        if (!NetworkUtils.isNetworkAvailable(BaseApplication.instance)) {
            Bitmap bitmap = ImageLoader.getInstance().loadImageSync("file://" + AppConfig.storagePath + "healthy_img/" + urlString.hashCode() + "" + ".jpg");
            if (bitmap != null) {
                return new BitmapDrawable(bitmap);
            }

            return null;
        }

        InputStream is = null;
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.connect();
            is = conn.getInputStream();
            Drawable drawable = Drawable.createFromStream(is, null);
            is.close();
            return drawable;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private void loadHtmlContent(final String html) {
        // Kept so a failed image re-renders this same article.
        content = html;
        // Html.fromHtml calls imgGetter synchronously for each img tag, so the network and file
        // work there runs on this background thread; only setText goes back to the UI thread.
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                final Spanned span = Html.fromHtml(html, imgGetter, null);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        contentView.setText(span);
                    }
                });
            }
        });

    }

    private void bindListeners() {
        backButton.setOnClickListener(healthClick);
        retryButton.setOnClickListener(healthClick);
    }

    private void showKeywords(String keys) {
        //动态添加关键词
        if (!TextUtils.isEmpty(keys)) {
            keywordLayout.removeAllViews();
            TextView tvKeywords = new TextView(this);
            tvKeywords.setTextColor(getResources().getColor(R.color.font_color));
            tvKeywords.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tvKeywords.setText("关键词：");
            keywordLayout.addView(tvKeywords);

            // Splits on single spaces; a double space yields an empty piece that still becomes a
            // clickable view.
            final String[] keywords = keys.split(" ");
            for (int i = 0; i < keywords.length; i++) {
                final String keyword = keywords[i];
                TextView view = new TextView(this);
                view.setTextColor(getResources().getColor(R.color.font_color));
                view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                view.setLines(1);
                view.setEllipsize(TextUtils.TruncateAt.END);
                // Every keyword but the last gets a " | " separator; for example, "diet sleep"
                // shows "diet | " then "sleep".
                if (i != keywords.length - 1)
                    view.setText(keywords[i] + " | ");
                else
                    view.setText(keywords[i]);
                view.setOnClickListener(new ViewClickListener() {
                    @Override
                    public void onViewClick(View v) {
                        // Opens the keyword screen with this keyword, then leaves the article
                        // screen.
                        Intent intent = new Intent(HealthyDetailActivity.this, HealthyKeyctivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("KEY_WORDS", keyword);
                        intent.putExtras(bundle);
                        startActivity(intent);
                        HealthyDetailActivity.this.onBackPressed();
                    }
                });
                keywordLayout.addView(view);
            }
        }
    }

    private void loadData() {
        HealthyEntity healthEntity = (HealthyEntity) getIntent().getSerializableExtra("healthy_detail");
        if (healthEntity != null) {
            healthyId = healthEntity.id;
            healthyTitleView.setText(healthEntity.title);
        }
        // Type defaults to 11 when absent. Types 11, 7 and 5 have their own header titles, and any
        // other value gets the general one.
        contentType = getIntent().getIntExtra("type", 11);
        if (contentType == 11)
            titleView.setText("减肥塑身");
        else if (contentType == 7)
            titleView.setText("私密生活");
        else if (contentType == 5)
            titleView.setText("女性保养");
        else
            titleView.setText("健康知识");

        // Starts in the loading state; the cached or fetched result below decides which view
        // replaces it.
        progressBar.setVisibility(View.VISIBLE);
        contentLayout.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);

        //先加载本地的
        content = PrefsHelper.getString("healthy_detail_" + healthyId);
        String keys = PrefsHelper.getString("healthy_detail_key" + healthyId);
        showKeywords(keys);
        if (!TextUtils.isEmpty(content)) {
            progressBar.setVisibility(View.GONE);
            contentLayout.setVisibility(View.VISIBLE);
            loadHtmlContent(content);
        } else {
            HealthApi.loadHealthDetail(new ResultCallback() {
                @Override
                public void onResult(Object obj) {
                    progressBar.setVisibility(View.GONE);
                    String result = obj.toString();
                    // Results "1", "-1" and "-2" are treated as failures and show the error view
                    // with its retry button; anything else is parsed as a HealthyDetailEntity.
                    if (result.equals("1") || result.equals("-1") || result.equals("-2")) {
                        errorLayout.setVisibility(View.VISIBLE);
                        retryButton.setVisibility(View.VISIBLE);
                    } else {
                        contentLayout.setVisibility(View.VISIBLE);
                        detailEntity = JSON.parseObject(result, HealthyDetailEntity.class);

                        // The regex matches a single backslash, so every backslash is removed
                        // before caching; for example, <img src=\"a.jpg\"> becomes <img
                        // src="a.jpg">.
                        detailEntity.message = detailEntity.message.replaceAll("\\\\", "");
                        PrefsHelper.putString("healthy_detail_key" + healthyId, detailEntity.keywords);
                        // Cached before rendering, so the next visit to this article takes the
                        // local path.
                        PrefsHelper.putString("healthy_detail_" + healthyId, detailEntity.message);
                        showKeywords(detailEntity.keywords);
                        loadHtmlContent(detailEntity.message);
                    }
                }
            }, healthyId);
        }
    }

    private void initViews() {
        titleView = (TextView) findViewById(R.id.tvTitle);
        backButton = (ImageView) findViewById(R.id.imgBack);
        healthyTitleView = (TextView) findViewById(R.id.tvHealthyTitle);
        contentView = (TextView) findViewById(R.id.tvHealthyContent);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        keywordLayout = (LinearLayout) findViewById(R.id.layoutKey);
        contentLayout = (RelativeLayout) findViewById(R.id.layoutContent);
        errorLayout = (LinearLayout) findViewById(R.id.detail_webview_error);
        retryButton = (Button) findViewById(R.id.detail_error_refresh);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_healthy_detail);
        initViews();
        loadData();
        bindListeners();
    }

    /**
     * 返回键与重新加载按钮的点击处理
     */
    private class HealthyClickListener extends ViewClickListener {

        @Override
        public void onViewClick(View view) {
            if (view == backButton) {
                HealthyDetailActivity.this.onBackPressed();
            } else if (view == retryButton) {
                // Repeats loadData's request with the same loading, error and caching steps; the
                // error view stays hidden until the new result arrives.
                progressBar.setVisibility(View.VISIBLE);
                errorLayout.setVisibility(View.GONE);
                retryButton.setVisibility(View.GONE);
                HealthApi.loadHealthDetail(new ResultCallback() {
                    @Override
                    public void onResult(Object obj) {
                        progressBar.setVisibility(View.GONE);
                        String result = obj.toString();
                        if (result.equals("1") || result.equals("-1") || result.equals("-2")) {
                            errorLayout.setVisibility(View.VISIBLE);
                            retryButton.setVisibility(View.VISIBLE);
                        } else {
                            contentLayout.setVisibility(View.VISIBLE);
                            detailEntity = JSON.parseObject(result, HealthyDetailEntity.class);
                            detailEntity.message = detailEntity.message.replaceAll("\\\\", "");
                            PrefsHelper.putString("healthy_detail_key" + healthyId, detailEntity.keywords);
                            PrefsHelper.putString("healthy_detail_" + detailEntity.id, detailEntity.message);
                            showKeywords(detailEntity.keywords);
                            loadHtmlContent(detailEntity.message);
                        }
                    }
                }, healthyId);
            }
        }
    }
}
