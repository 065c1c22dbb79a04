/*
 * Shows a detail page whose title comes from the "title" intent extra and whose body is the string
 * resource whose id is passed as "tag". The body is turned into HTML: newlines become line breaks,
 * tabs become four non-breaking spaces, and text before the first "wtf" marker is shown enlarged
 * as a heading. A banner ad is loaded into adLayout only when the "check_info" preference is
 * non-empty and FeatureGate is off; otherwise the layout is hidden. The banner is released in
 * onDestroy.
 */
package com.quavatra.yima.activity;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavatra.addam.BannerAdManager;
import com.quavatra.base.listener.ViewClickListener;
import com.quavatra.base.util.PrefsHelper;
import com.quavatra.yima.R;
import com.quavatra.yima.flags.FeatureGate;
import com.quavatra.yima.view.slideview.BaseSwipeBackActivity;

/**
 * 详情内容页
 */
public class ReduceDetailActivity extends BaseSwipeBackActivity {

    private ImageView backButton;
    private TextView detailView;
    private TextView titleView;
    private RelativeLayout adLayout;

    /**
     * 绑定监听器
     */
    private void bindListeners() {
        backButton.setOnClickListener(new ViewClickListener() {
            @Override
            public void onViewClick(View view) {
                onBackPressed();
            }
        });

    }

    /**
     * 加载详情内容
     */
    private void loadDetail() {
        // Defaults to 0 when the extra is absent; getString(0) then throws, and the catch below
        // leaves the body empty.
        int tag = getIntent().getIntExtra("tag", 0);
        String title = getIntent().getStringExtra("title");
        titleView.setText(title);

        try {
            String content = getResources().getString(tag);
            // Applied before the split, so the heading part can also hold line breaks.
            content = content.replaceAll("\n", "<br>").replaceAll("\t", "&nbsp;&nbsp;&nbsp;&nbsp;");
            String newContent = "";
            // "wtf" separates the enlarged heading from the body text
            if (content.contains("wtf")) {
                // Example: "Titlewtfbody" gives heading "Title" and body "body"; 3 is the marker
                // length.
                newContent = content.substring(0, content.indexOf("wtf"));
                content = content.substring(content.indexOf("wtf") + 3, content.length());
            }

            // Without a marker the heading is empty, so "<big></big>" wraps nothing and only the
            // body shows.
            detailView.setText(Html.fromHtml("<big>" + newContent + "</big>" + content));

            String checkInfo = PrefsHelper.getString("check_info");
            if (!TextUtils.isEmpty(checkInfo) && !FeatureGate.isEnabled()) {

                // Passes the container and the value 60 to the banner manager.
                BannerAdManager.getInstance().loadBanner(adLayout, 60);
            } else {
                adLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // Any failure here, such as a bad resource id, skips both the text and the ad
            // decision, so adLayout keeps its layout visibility.
            e.printStackTrace();
        }
    }

    /**
     * 寻找视图
     */
    private void findViews() {
        this.titleView = (TextView) findViewById(R.id.tvTitle);
        this.backButton = (ImageView) findViewById(R.id.imgBack);
        this.detailView = (TextView) findViewById(R.id.tvReduceDetail);
        this.adLayout = (RelativeLayout) findViewById(R.id.layoutAd);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conmetology_detail);
        findViews();
        loadDetail();
        bindListeners();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy and releases the banner bound to adLayout, including when
        // none was loaded.
        BannerAdManager.getInstance().releaseBanner(adLayout);
    }

}
