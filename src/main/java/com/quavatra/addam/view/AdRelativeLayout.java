/*
 * Builds an ad strip in code: a fixed-size web ad in the right corner, with a close label over it
 * that hides the whole layout.
 */
package com.quavatra.addam.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavatra.base.util.DensityUtil;

public class AdRelativeLayout extends RelativeLayout {

    public AdRelativeLayout(Context context) {
        this(context, null);
    }

    public AdRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupViews();
    }

    private void setupViews() {
        AdWebView adWebView = new AdWebView(getContext());
        // The same pixel value from dp2px(60) is sent as both the w and h query parameters, while
        // the view itself gets an 80 dp box.
        int size = DensityUtil.dp2px(60);
        adWebView.loadUrl("https://www.adhost.example/channel21.html?w=" + size + "&h=" + size);
        adWebView.setVisibility(VISIBLE);
        LayoutParams adL = new LayoutParams(DensityUtil.dp2px(80), DensityUtil.dp2px(80));
        adL.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        addView(adWebView, adL);

        LayoutParams closeL = new LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Both children align to the parent's right edge; the label is added second, so it draws
        // on top of the web view, inset 15 dp from the edge.
        closeL.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        closeL.setMargins(0, 0, DensityUtil.dp2px(15), 0);
        TextView close = new TextView(getContext());
        close.setTextColor(0xff666666);
        close.setText("关闭");
        close.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f);
        addView(close, closeL);

        close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets GONE instead of removing views, so the children stay in place and the
                // layout can be made visible again.
                AdRelativeLayout.this.setVisibility(View.GONE);
            }
        });
    }
}
