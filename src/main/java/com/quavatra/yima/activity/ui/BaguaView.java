/*
 * A LinearLayout that lists BaguaEntity items for a category, loaded page by page through
 * BaguaLoader, with pull-to-refresh from XListView, more rows when scrolled to the bottom, and
 * native express ads mixed into the rows. init inflates the layout, finds the views, creates the
 * adapter over the shared entries list, sets up the ad loader, starts the first refresh and then
 * attaches listeners. page, refreshing and loading are shared by refresh, scrolling and the loader
 * callback: a refresh resets page to 1 and replaces entries on success, while loading more
 * appends. Tapping an entity opens WebDetailActivity.
 */
package com.quavatra.yima.activity.ui;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavatra.addam.AdHelper;
import com.quavatra.base.util.PrefsHelper;
import com.quavatra.base.view.XListView;
import com.quavatra.yima.R;
import com.quavatra.yima.activity.RhythmMainActivity;
import com.quavatra.yima.activity.WebDetailActivity;
import com.quavatra.yima.adapter.MixedAdAdapter;
import com.quavatra.yima.callback.ResultCallback;
import com.quavatra.yima.flags.FeatureGate;
import com.quavatra.yima.model.BaguaEntity;
import com.quavatra.yima.remote.BaguaLoader;
import com.quavatra.yima.util.ToastUtils;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BaguaView extends LinearLayout implements XListView.XListViewListener {

    private TextView loadingView; // 加载中
    private XListView listView; // 列表
    private MixedAdAdapter adapter;

    /**
     * Backing list shared with MixedAdAdapter; it is cleared on a refresh and grows with each
     * later page.
     */
    private List<Object> entries = new ArrayList<>();

    private Context context;
    private int category = 0;
    /**
     * Next page to request, starting at 1 and raised after each non-null result. With maxPage 5, a
     * refresh loads page 1, scrolling then loads pages 2, 3 and 4, and once page reaches 5 only
     * the "no more" toast shows.
     */
    private int page = 1;
    private int maxPage = 5;
    private String checkInfo;
    /**
     * True for a first load or pull-to-refresh, so a result replaces the list and a failure sets
     * the error text; scrolling to the bottom sets it false, so results are appended.
     */
    private boolean refreshing = false;
    /**
     * True while a page request is out, so reaching the bottom again does not ask for it twice.
     */
    private boolean loading = false;

    // ad
    private NativeExpressAD nativeAd;
    private List<NativeExpressADView> adViews = new ArrayList<>();
    /**
     * Records the row each ad view was inserted at; nothing in this class reads it.
     */
    private Map<NativeExpressADView, Integer> adPositions = new HashMap<>();
    /**
     * Row offset of the first ad from startIndex; it is set again on each ad load from
     * adOffsetMode, which gives 3 for mode 0 and 1 otherwise.
     */
    private int adInterval = 3;
    // 默认0
    private int adOffsetMode = 0;


    public BaguaView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public BaguaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BaguaView(Context context) {
        super(context);
        init(context);
    }

    private void setListeners() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item object goes whole into the web_detail extra, together with the current
                // category as web_detail_type. Ad rows open nothing here.
                Object item = parent.getItemAtPosition(position);
                BaguaEntity entity = item instanceof BaguaEntity ? (BaguaEntity) item : null;
                if (entity != null) {
                    Intent intent = new Intent(context, WebDetailActivity.class);
                    intent.putExtra("web_detail", entity);
                    intent.putExtra("web_detail_type", category);
                    context.startActivity(intent);
                }
            }
        });

        // 下拉刷新
        listView.setXListViewListener(this);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // Fires only when scrolling stops with the last row visible and no request
                    // pending.
                    if (!loading && view.getLastVisiblePosition() == (view.getCount() - 1)) {// 滚动到最下面
                        refreshing = false;
                        if (page < maxPage) {
                            loadPage(category);
                        } else {
                            ToastUtils.showLong("没有更多了...");
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }


    private void initData() {
        adapter = new MixedAdAdapter(context, entries);
        listView.setAdapter(adapter);
        loadingView.setVisibility(VISIBLE);
        checkInfo = PrefsHelper.getString("check_info");
        // 初始化广告
        loadAds();
        // onRefresh does the first page load, after the ad loader exists, because a successful
        // load may call nativeAd.loadAD.
        onRefresh();
    }

    private void findViews() {
        loadingView = findViewById(R.id.tvLoading);
        listView = findViewById(R.id.bagua_list);
    }

    private void loadAds() {
        ADSize adSize = new ADSize(ADSize.FULL_WIDTH, ADSize.AUTO_HEIGHT);
        nativeAd = new NativeExpressAD(context, adSize, AdHelper.NATIVE_POS_ID, new NativeExpressAD.NativeExpressADListener() {
            @Override
            public void onADLoaded(List<NativeExpressADView> list) {
                // startIndex is how many rows the adapter reports beyond the entries list.
                int startIndex = adapter.getCount() - entries.size();
                if (adOffsetMode == 0) {
                    // 偏移0个数
                    adInterval = 3;
                } else {
                    // 偏移1个数
                    adInterval = 1;
                }
                for (int i = 0; i < list.size(); i++) {
                    // Ads are spaced six rows apart: with startIndex 0 and adInterval 3, ads 0 to
                    // 3 go to rows 3, 9, 15 and 21. Any ad whose row is not below the current
                    // count is skipped, though it still goes into adViews below.
                    int pos = startIndex + adInterval + i * 5 + i;

                    if (pos < adapter.getCount()) {
                        NativeExpressADView nativeExpressADView = list.get(i);
                        adPositions.put(nativeExpressADView, pos);
                        adapter.addAd(pos, list.get(i));
                    }
                }
                adapter.notifyDataSetChanged();
                adViews.addAll(list);
            }

            @Override
            public void onRenderFail(NativeExpressADView nativeExpressADView) {

            }

            @Override
            public void onRenderSuccess(NativeExpressADView nativeExpressADView) {

            }

            @Override
            public void onADExposure(NativeExpressADView nativeExpressADView) {

            }

            @Override
            public void onADClicked(NativeExpressADView nativeExpressADView) {

            }

            @Override
            public void onADClosed(NativeExpressADView nativeExpressADView) {
                if (adapter != null) {
                    // The ad's current row: rows before it may have moved since it was placed.
                    int pos = entries.indexOf(nativeExpressADView);
                    adapter.removeAd(pos);
                }
            }

            @Override
            public void onADLeftApplication(NativeExpressADView nativeExpressADView) {

            }

            @Override
            public void onNoAD(AdError adError) {

            }
        });
    }

    @Override
    public void onRefresh() {
        // Called by XListView on pull-down and once by initData; it restarts from page 1 with the
        // current category.
        refreshing = true;
        loadingView.setVisibility(GONE);
        page = 1;
        loadPage(category);
    }

    /**
     * Sets the category and asks for the current page of it. The callback clears loading and stops
     * the refresh indicator whether or not the request succeeded.
     */
    public void loadPage(int newCategory) {
        category = newCategory;
        loading = true;
        BaguaLoader.loadBagua(new ResultCallback() {
            @Override
            public void onResult(Object res) {
                loading = false;
                listView.stopRefresh();
                if (res == null) {
                    RhythmMainActivity mainActivity = RhythmMainActivity.instance;
                    // The network toast appears only when the main activity exists and its swipe
                    // view's selected index is 3.
                    if (mainActivity != null && mainActivity.swipView != null && mainActivity.swipView.getSelectIndex() == 3) {
                        ToastUtils.showLong("网络异常");
                    }
                    //网络异常（下拉列表时）
                    if (refreshing) {//首次加载
                        loadingView.setText("网络异常");
                    }
                } else {
                    try {
                        List<BaguaEntity> baguas = (List<BaguaEntity>) res;
                        // page advances only after a non-null result, so a failed request is tried
                        // again with the same page number.
                        page++;
                        if (refreshing) {
                            entries.clear();
                        }
                        entries.addAll(baguas);
                        adapter.setItems(entries);
                        loadingView.setVisibility(GONE);
                        adapter.notifyDataSetChanged();

                        // Four ads are requested after each successful page, only when check_info
                        // is non-empty and FeatureGate is on, which is the reverse of
                        // WebH5Activity's banner condition.
                        if (!TextUtils.isEmpty(checkInfo) && FeatureGate.isEnabled()) {
                            nativeAd.loadAD(4);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        }, newCategory, page);
    }

    /**
     * Shared by all three constructors; inflating must come first because findViews, initData and
     * setListeners all use the inflated views.
     */
    private void init(Context context) {
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.view_bagua_list, this);
        findViews();
        initData();
        setListeners();
    }
}
