/*
 * Shows a pull-to-refresh list of health articles of one type, fetched a page at a time through
 * HealthApi, with native express ads mixed into the rows. loadGoods requests the current page, and
 * its callback passes an error code to showLoadResult or passes a JSON array to parseGoods, which
 * merges the articles into goods, advances page and may ask for ads. A refresh (a swipe or a tap
 * on the reload text) resets page to 1 and sets reloading, so the next parse clears goods first.
 * Scrolling to rest on the footer loads the next page with reloading off. initView must run first
 * because every other method uses the views and adapter it creates.
 */
package com.quavatra.yima.activity.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alibaba.fastjson.JSON;
import com.quavatra.addam.AdHelper;
import com.quavatra.base.listener.ViewClickListener;
import com.quavatra.base.util.PrefsHelper;
import com.quavatra.yima.R;
import com.quavatra.yima.activity.HealthyDetailActivity;
import com.quavatra.yima.activity.RhythmMainActivity;
import com.quavatra.yima.adapter.MixedAdAdapter;
import com.quavatra.yima.callback.ResultCallback;
import com.quavatra.yima.flags.FeatureGate;
import com.quavatra.yima.model.HealthyEntity;
import com.quavatra.yima.remote.HealthApi;
import com.quavatra.yima.util.ToastUtils;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class HealthyView extends RelativeLayout implements SwipeRefreshLayout.OnRefreshListener {



    /**
     * Page sent with the next request; starts at 1, is reset to 1 by onRefresh, and is advanced
     * only by a parse that gets a nonempty array.
     */
    private int page = 1;
    private Context context;
    private List<Object> goods = new ArrayList<Object>();
    /**
     * Article type sent to HealthApi and to the detail screen; set by each loadGoods call and
     * reused when the footer triggers the next page.
     */
    private int goodsType = 0;
    /**
     * When true, the next nonempty parse clears goods before adding, so a refresh replaces the
     * list instead of appending to it.
     */
    private boolean reloading = false;
    /**
     * True while a page request is out, so reaching the footer again does not ask for it twice.
     */
    private boolean loading = false;
    private ListView goodsList;
    private TextView reloadView, loadingView;
    private Handler handler = new Handler();
    private MixedAdAdapter adapter;
    private View footView;
    private LinearLayout footLoadingLayout;
    private TextView footLoadText;
    /**
     * Read from prefs "check_info"; ads are requested only when it is non-empty and FeatureGate is
     * enabled.
     */
    private String checkInfo;
    private SwipeRefreshLayout swipeRefresh;
    private NativeExpressAD nativeAd;

    /**
     * Every ad view received, including any whose computed row was out of range and was not
     * placed.
     */
    private List<NativeExpressADView> adViews = new ArrayList<>();
    /**
     * Row each placed ad was inserted at, as computed when its batch loaded.
     */
    private Map<NativeExpressADView, Integer> adPositions = new HashMap<>();
    /**
     * Row offset of the first ad in a batch; set again in onADLoaded from selectedTab, 3 for tab 0
     * and 2 otherwise.
     */
    private int adFirstIndex = 3;
    private int selectedTab = 0;


    public HealthyView(Context context) {
        super(context);
        this.context = context;
        initView();
    }


    public HealthyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }


    private void setListeners() {
        swipeRefresh.setOnRefreshListener(this);
        goodsList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                // Swipe refresh is allowed only when the list sits at its very top, so a downward
                // pull while scrolled scrolls the list instead of refreshing; an empty list keeps
                // it disabled.
                boolean enable = false;
                if (goodsList != null) {
                    if (goodsList.getChildCount() > 0) {
                        // check if the first item of the list is visible
                        boolean firstItemVisible = goodsList.getFirstVisiblePosition() == 0;
                        // check if the top of the first item is visible
                        boolean topOfFirstItemVisible = goodsList.getChildAt(0).getTop() == 0;
                        // enabling or disabling the refresh layout
                        enable = firstItemVisible && topOfFirstItemVisible;
                    }
                }
                swipeRefresh.setEnabled(enable);

            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // getCount includes the footer, so this fires when scrolling stops with the footer
                // in view and no page is still on its way. That triggers the next page.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && !loading
                        && view.getLastVisiblePosition() == view.getCount() - 1) {
                    footLoadingLayout.setVisibility(View.VISIBLE);
                    footLoadText.setVisibility(View.GONE);
                    // The footer is revealed only when there are rows, so an empty list does not
                    // show a lone spinner row.
                    if (adapter.getCount() > 0) {
                        footView.setVisibility(View.VISIBLE);
                    }
                    // Cleared so the coming page is appended to goods instead of replacing it.
                    reloading = false;
                    loadGoods(goodsType);
                }
            }
        });


        reloadView.setOnClickListener(new ViewClickListener() {

            @Override
            public void onViewClick(View view) {
                onRefresh();
            }
        });

        goodsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only article rows open; the footer and the ad rows that goods also holds are
                // ignored.
                if (parent.getItemAtPosition(position) instanceof HealthyEntity) {
                    HealthyEntity healthyEntity = (HealthyEntity) parent.getItemAtPosition(position);
                    Intent intent = new Intent(context, HealthyDetailActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("healthy_detail", healthyEntity);
                    bundle.putInt("type", goodsType);
                    intent.putExtras(bundle);
                    context.startActivity(intent);
                }

            }
        });

    }


    /**
     * Handles a failed request, where result is "1", "-1" or "-2". On the first page of type 0 it
     * falls back to the JSON cached under "first_load_goods", which goes through parseGoods and so
     * also advances page. An empty adapter then shows the reload text; otherwise the footer
     * switches from spinner to text after 500 ms. The toast appears only while the main activity's
     * tab at index 3 is selected.
     */
    private void showLoadResult(String result) {
        // 首次加载时先显示已保存的数据
        if (page == 1 && goodsType == 0) {
            String firstGoodsText = PrefsHelper.getString("first_load_goods");
            if (!TextUtils.isEmpty(firstGoodsText)) {
                parseGoods(firstGoodsText);
            }
        }

        if (adapter.getCount() == 0) {
            reloadView.setVisibility(View.VISIBLE);
        } else {
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    footLoadText.setVisibility(View.VISIBLE);
                    footLoadingLayout.setVisibility(View.GONE);
                }
            }, 500);
        }
        // 当前选中第4个标签页时，提示加载结果
        if (RhythmMainActivity.instance != null) {
            if (RhythmMainActivity.instance.swipView != null) {
                if (RhythmMainActivity.instance.swipView.getSelectIndex() == 3) {

                    if (result.equals("1")) {
                        ToastUtils.show("数据异常");
                    } else if (result.equals("-1")) {
                        ToastUtils.show("服务器异常");
                    } else if (result.equals("-2")) {
                        ToastUtils.show("网络异常");
                    }

                }
            }
        }
    }


    /**
     * Merges a JSON array of articles into goods. An existing article with the same id is removed
     * first, so a re-sent article moves to the end instead of appearing twice, and titles
     * containing any listed word are dropped. Example: goods holds ids 1, 2, 3 and the page brings
     * 3, 4, so goods becomes 1, 2, then 3, 4 are appended and page goes from 2 to 3. An empty
     * array means no more pages, so the footer hides after 500 ms and page stays. Bad JSON is
     * caught and only logged, leaving goods and page as they were.
     */
    private void parseGoods(String goodsJsonStr) {
        try {
            JSONArray goodsArray = new JSONArray(goodsJsonStr);
            if (goodsArray.length() > 0) {
                // Clearing waits until data has arrived, so a refresh that fails or comes back
                // empty keeps the old rows.
                if (reloading) {
                    goods.clear();
                }
                List<Object> objects = new ArrayList<>();
                List<HealthyEntity> healthylist = JSON.parseArray(goodsArray.toString(),
                        HealthyEntity.class);
                for (int i = 0; i < healthylist.size(); i++) {
                    HealthyEntity entity = healthylist.get(i);
                    for (int j = 0; j < goods.size(); j++) {
                        if (goods.get(j) instanceof HealthyEntity && ((HealthyEntity) goods.get(j)).id == entity.id) {
                            goods.remove(j);
                        }

                    }
                    // 过滤掉
                    if (entity.title.contains("性") || entity.title.contains("阴茎") || entity.title.contains("阴道")) {
                    } else {
                        objects.add(entity);

                    }
                }
                // Page advances even if every article was filtered out, since the array itself was
                // nonempty.
                page++;
                goods.addAll(objects);
                adapter.setItems(goods);
                adapter.notifyDataSetChanged();
                // Four ads are asked for after each page; onADLoaded places them among the rows
                // the adapter now holds.
                if (!TextUtils.isEmpty(checkInfo) && FeatureGate.isEnabled()) {
                    nativeAd.loadAD(4);
                }
            } else {
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        footView.setVisibility(View.GONE);
                    }
                }, 500);
                ToastUtils.show("没有更多了...");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The adapter is given the same goods list instance. The footer is added before setAdapter,
     * which ListView needs on older platform versions for a footer to show.
     */
    private void initAdapter() {
        adapter = new MixedAdAdapter(context, goods);
        goodsList.addFooterView(footView);
        goodsList.setAdapter(adapter);
        checkInfo = PrefsHelper.getString("check_info");
        initNativeAd();
    }

    private void initNativeAd() {
        ADSize adSize = new ADSize(ADSize.FULL_WIDTH, ADSize.AUTO_HEIGHT); // 消息流中用AUTO_HEIGHT
        // One NativeExpressAD serves every page, so each later batch takes its offsets from the
        // rows and ads already in the adapter.
        nativeAd = new NativeExpressAD(context, adSize, AdHelper.nativeExpressPosId, new NativeExpressAD.NativeExpressADListener() {
            @Override
            public void onADLoaded(List<NativeExpressADView> adList) {
                int ad_position;
                // adcount is how many rows the adapter holds beyond goods, and each ad goes six
                // rows after the one before. Example: on tab 0 with adcount 0, four ads land at
                // rows 3, 9, 15 and 21. An ad whose row is not below the adapter's count at that
                // moment is skipped.
                int adcount = adapter.getCount() - goods.size();
                if (selectedTab == 0) {
                    adFirstIndex = 3;
                } else {
                    adFirstIndex = 2;
                }
                for (int i = 0; i < adList.size(); i++) {
                    ad_position = adFirstIndex + adcount + i * 5 + i;
                    if (ad_position < adapter.getCount()) {
                        NativeExpressADView adView = adList.get(i);
                        adPositions.put(adView, ad_position);
                        adapter.addAd(ad_position, adList.get(i));
                    }
                }
                adapter.notifyDataSetChanged();
                adViews.addAll(adList);
            }

            @Override
            public void onRenderSuccess(NativeExpressADView nativeExpressADView) {

            }

            @Override
            public void onRenderFail(NativeExpressADView nativeExpressADView) {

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
                    int position = goods.indexOf(nativeExpressADView);
                    adapter.removeAd(position);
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


    public int getGoodsCount() {
        if (goods != null) {
            return goods.size();
        }
        return 0;
    }


    @Override
    public void onRefresh() {
        // Called by both the swipe gesture and the reload text; goods is not cleared here but in
        // parseGoods, once new data arrives.
        reloading = true;
        page = 1;
        loadGoods(goodsType);
    }


    /**
     * Order matters: the views are looked up before initAdapter, which needs goodsList and
     * footView, and setListeners comes last because its listeners use the adapter and the footer
     * views. The footer starts hidden and is shown only while a next page is fetched.
     */
    public void initView() {
        View view = LayoutInflater.from(context).inflate(R.layout.view_goods_list, this);
        footView = LayoutInflater.from(context).inflate(R.layout.view_goods_list_foot, null, false);
        footLoadingLayout = (LinearLayout) footView.findViewById(R.id.layoutFootLoading);
        footLoadText = (TextView) footView.findViewById(R.id.tvFootLoad);
        footView.setVisibility(View.GONE);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        swipeRefresh.setColorSchemeResources(R.color.title_bg_color);
        goodsList = (ListView) view.findViewById(R.id.goods_list);
        loadingView = (TextView) view.findViewById(R.id.tvLoading);
        reloadView = (TextView) view.findViewById(R.id.tvReload);
        initAdapter();
        setListeners();
    }


    /**
     * Requests the current page and type, so callers set page and reloading first. The loading
     * text shows only for an empty list; later pages use the footer instead. The callback clears
     * loading and the swipe indicator before anything else, so a failure still lets the next
     * scroll or refresh try again.
     */
    public void loadGoods(int type) {
        goodsType = type;
        reloadView.setVisibility(View.GONE);
        if (adapter.getCount() == 0) {
            loadingView.setVisibility(View.VISIBLE);
        }
        loading = true;
        HealthApi.loadHealthList(new ResultCallback() {

            @Override
            public void onResult(Object value) {
                loading = false;
                swipeRefresh.setRefreshing(false);
                String result = value.toString();
                loadingView.setVisibility(View.GONE);
                if (result.equals("1")) {
                    showLoadResult("1");
                } else if (result.equals("-1")) {
                    showLoadResult("-1");
                } else if (result.equals("-2")) {
                    showLoadResult("-2");
                } else {
                    // The footer is hidden before parsing, and a nonempty page leaves it hidden
                    // until the next scroll to the bottom shows it again.
                    if (goodsList.getFooterViewsCount() > 0) {
                        footView.setVisibility(View.GONE);
                    }
                    parseGoods(result);
                }
            }
        }, page, goodsType);

    }


}
