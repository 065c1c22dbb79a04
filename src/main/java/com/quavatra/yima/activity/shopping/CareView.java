/*
 * Builds a view that inflates its layout and places a newly created shop web view, loading a fixed
 * store page, inside the layoutShopping container. It can also turn any given view into a button
 * that opens ShoppingActivity. initHolder must run before initData, because initData adds the web
 * view to the container that initHolder looks up.
 */
package com.quavatra.yima.activity.shopping;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.quavatra.base.listener.NoDoubleViewClickListener;
import com.quavatra.yima.R;

public class CareView extends RelativeLayout {

    private Context mContext;

    private LinearLayout layoutShopping;
    //商城webView
    protected FXingShopView shoppingView;

    public CareView(Context context) {
        super(context);
        mContext = context;
        LayoutInflater.from(context).inflate(R.layout.view_care, this);
        initHolder();
        initData();
    }

    private void initHolder() {
        layoutShopping = (LinearLayout) findViewById(R.id.layoutShopping);
    }

    private void initData() {
        shoppingView = new FXingShopView(mContext);
        shoppingView.loadUrl("https://www.5xing.shop/index.php?r=class/sub&cid=97111");
        layoutShopping.addView(shoppingView);
    }

    /**
     * Null views are ignored. Otherwise the debounced click starts ShoppingActivity from the
     * context given at construction.
     */
    public void doAction1(View view) {
        if (view != null) {
            view.setOnClickListener(new NoDoubleViewClickListener() {
                @Override
                public void onNoDoubleClick(View v) {
                    Intent intent = new Intent(mContext, ShoppingActivity.class);
                    mContext.startActivity(intent);
                }
            });
        }
    }

}
