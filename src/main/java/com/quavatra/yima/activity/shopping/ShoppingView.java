/*
 * Shows a row of category tabs over a swipeable pager, with one GoodsListView page for each entry
 * in titles. initHolder builds every page up front; initData binds the adapter to the pager and
 * the tabs to the pager, then refreshes the first page. The page listener refreshes any other page
 * that has no goods when it is selected. GoodsViewAdapter serves those prebuilt views, so views
 * and titles must stay the same length and order.
 */
package com.quavatra.yima.activity.shopping;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.quavatra.starts.view.CustomViewPager;
import com.quavatra.yima.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 切换tab
 */

public class ShoppingView extends RelativeLayout {

    private Context mContext;
    private TabLayout tabs;
    public CustomViewPager viewPager;
    public GoodsViewAdapter goodsListAdapter;

    private String[] titles = {"精选", "服装", "母婴", "化妆品", "居家", "鞋包配饰", "美食", "文体车品", "数码家电"};

    private List<GoodsListView> views;

    public ShoppingView(Context context) {
        super(context);
        mContext = context;
        LayoutInflater.from(mContext).inflate(R.layout.fragment_goods, this);
        initHolder();
        initData();
        bindListener();
    }

    private void initHolder() {
        tabs = findViewById(R.id.goods_tab);
        viewPager = findViewById(R.id.goods_container);
        views = new ArrayList<>();
        for (int i = 0; i < titles.length; i++) {
            GoodsListView goodsListView = new GoodsListView(mContext);
            views.add(goodsListView);
        }
    }

    private void initData() {
        goodsListAdapter = new GoodsViewAdapter();
        viewPager.setAdapter(goodsListAdapter);
        tabs.setupWithViewPager(viewPager);
        viewPager.setCurrentItem(0);
        // Only the first tab loads at construction; refresh receives the tab index, 0 here.
        views.get(0).refresh(0);
    }

    private void bindListener() {
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                // A page is refreshed on selection only while its goods count is zero, so
                // returning to a filled tab keeps its items. A tab that still reports zero goods
                // is refreshed again on every visit.
                if (views.get(position).getGoodsCount() == 0) {
                    views.get(position).refresh(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    public class GoodsViewAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page object returned by instantiateItem is the view itself, so identity is the
            // match.
            return view == object;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Views are only detached, not discarded, so a page brought back by instantiateItem is
            // the same object with its state.
            container.removeView(views.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(views.get(position));

            return views.get(position);
        }
    }
}
