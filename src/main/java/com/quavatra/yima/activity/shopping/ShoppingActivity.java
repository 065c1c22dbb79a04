/*
 * Hosts an FXingShopView showing the shop's home page under a header with back, search and two
 * image controls. initData creates the view, starts its load and places it in layoutShopping. It
 * then passes the header search layout and the two right-hand images to the view's doSearch,
 * doCategory and doAction3, so those controls are wired by the view rather than here. The back
 * image only finishes the activity.
 */
package com.quavatra.yima.activity.shopping;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.quavatra.base.listener.NoDoubleViewClickListener;
import com.quavatra.yima.R;
import com.quavatra.yima.view.slideview.BaseSwipeBackActivity;

public class ShoppingActivity extends BaseSwipeBackActivity {
    private Context mContext;
    protected ImageView imgBack;
    protected RelativeLayout layoutSearch1;
    protected ImageView imgRight;
    protected ImageView imgRight2;

    protected FXingShopView shoppingView;
    private LinearLayout layoutShopping;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.activity_shopping);
        initHolder();
        initData();
        bindListener();
    }

    private void initHolder() {
        layoutShopping = findViewById(R.id.layoutShopping);
        layoutSearch1 = findViewById(R.id.layoutSearch1);
        imgBack = findViewById(R.id.imgBack);
        imgRight = findViewById(R.id.imgRight);
        imgRight2 = findViewById(R.id.imgRight2);
    }

    private void initData() {
        shoppingView = new FXingShopView(mContext);
        shoppingView.loadUrl("https://www.5xing.shop/index.php?r=index/wap");
        layoutShopping.addView(shoppingView);
        shoppingView.doSearch(layoutSearch1);
        shoppingView.doCategory(imgRight2);
        shoppingView.doAction3(imgRight);
    }

    private void bindListener() {
        imgBack.setOnClickListener(new NoDoubleViewClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // Calls finish directly, so the web view's page history is not stepped back first.
                finish();
            }
        });
    }

}
