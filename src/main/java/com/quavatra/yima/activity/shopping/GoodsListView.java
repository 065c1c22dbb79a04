/*
 * Shows a pull-to-refresh, scroll-to-load product list whose data comes from one of two
 * GoodsListServer queries, chosen by category. refresh starts a request, and its callback sends an
 * error code to buildGoodsError or passes the JSON to buildGoodsList. buildGoodsList updates page,
 * max_page and the goodsList behind the adapter. Pulling down calls onRefresh, which resets page
 * and sets isPullRefresh so the next parse replaces the list instead of appending; reaching the
 * bottom while idle calls refresh for the next page. Category 0 responses also fill the static
 * taobaoList.
 */
package com.quavatra.yima.activity.shopping;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quavatra.base.listener.NoDoubleViewClickListener;
import com.quavatra.base.util.RhythmUtil;
import com.quavatra.base.util.ToastTool;
import com.quavatra.yima.R;
import com.quavatra.yima.adapter.GoodsListAdapter;
import com.quavatra.yima.listener.IHttpCallback;
import com.quavatra.yima.model.GoodModel;
import com.quavatra.yima.model.TaobaoModel;
import com.quavatra.yima.net.GoodsListServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 商品列表自定义View
 */
public class GoodsListView extends RelativeLayout implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Shared by every instance. Its contents are replaced on each category-0 page parsed, so it
     * holds only the most recent page's filtered items, not the whole list.
     */
    public static List<TaobaoModel> taobaoList = new ArrayList<>();
    private Context mContext;
    /**
     * Next page number to request. It starts at 1, buildGoodsList advances it after each parsed
     * response, and onRefresh resets it to 1.
     */
    private int page = 1;
    /**
     * refresh overwrites this before each request (30 for a category above 0, 200 otherwise), and
     * buildGoodsList divides the total by it to get max_page.
     */
    private int pageSize = 30;
    private SwipeRefreshLayout swipeRefreshLayout;
    private View footView;
    private LinearLayout layoutFootLoading;
    private TextView tvFootLoad;
    private TextView tvLoading;
    private TextView tvReload;
    private GoodsListAdapter adapter;
    private ListView lvGoodsList;
    /**
     * Handed to the adapter once in initData; later updates change this list in place and then
     * call notifyDataSetChanged.
     */
    private List<Object> goodsList = new ArrayList<>();
    /**
     * 0 selects the Taobao query in refresh and enables the cached fallback in buildGoodsError;
     * any positive value selects the category goods query.
     */
    private int category = 0;
    /**
     * Stays 0 until a response is parsed, so a bottom scroll before then takes the no-more branch
     * instead of loading.
     */
    private int max_page = 0;
    /**
     * Set by onRefresh and cleared by a bottom scroll; buildGoodsList reads it to decide whether
     * to clear goodsList before appending.
     */
    private boolean isPullRefresh = false;
    /**
     * Bound to the thread that builds the view and used for the 500 ms delayed footer updates.
     */
    private Handler handler = new Handler();

    public GoodsListView(Context context) {
        super(context);
        mContext = context;
        onCreateView();
    }

    public GoodsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        onCreateView();
    }

    public void onCreateView() {
        // Inflated with this view as root and attached, so the layout's children become children
        // of this RelativeLayout.
        View view = LayoutInflater.from(mContext).inflate(R.layout.view_goods_list, this);

        // 加载更多的View
        footView = LayoutInflater.from(mContext).inflate(R.layout.view_goods_list_foot, null, false);
        layoutFootLoading = (LinearLayout) footView.findViewById(R.id.layoutFootLoading);// 正在加载
        tvFootLoad = (TextView) footView.findViewById(R.id.tvFootLoad);// 加载更多...
        footView.setVisibility(GONE);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.title_bg_color);
        lvGoodsList = (ListView) view.findViewById(R.id.goods_list);
        tvLoading = (TextView) view.findViewById(R.id.tvLoading);
        tvReload = (TextView) view.findViewById(R.id.tvReload);
        // initData needs lvGoodsList and footView from above, and bindListener needs
        // swipeRefreshLayout and tvReload, so these calls must come last.
        initData();
        bindListener();
    }

    private void initData() {
        adapter = new GoodsListAdapter(mContext);
        // The footer is added before setAdapter, which older ListView versions require for footers
        // to appear.
        lvGoodsList.addFooterView(footView);
        lvGoodsList.setAdapter(adapter);
        adapter.refresh(goodsList);
    }

    private void bindListener() {
        //下拉刷新
        swipeRefreshLayout.setOnRefreshListener(this);
        //上拉加载
        lvGoodsList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                int lastItemIndex = view.getLastVisiblePosition(); //可见的最后一个元素
                // getCount includes the footer row, so this matches only when the footer is in
                // view; for example, 30 items plus the footer give a count of 31 and a last
                // position of 30.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                        && lastItemIndex == view.getCount() - 1) {// 滑动到底部
                    layoutFootLoading.setVisibility(View.VISIBLE);// 显示
                    tvFootLoad.setVisibility(GONE);
                    if (adapter.getCount() > 0) {
                        footView.setVisibility(VISIBLE);
                    }
                    isPullRefresh = false;// 表示没有下拉，只是上拉
                    // page already points past the last loaded page, so this loads while pages
                    // remain: with max_page 4, the bottom scroll after page 4 sees page 5 and
                    // stops.
                    if (page <= max_page){
                        refresh(category);
                    } else {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                footView.setVisibility(GONE);
                            }
                        }, 500);
                        ToastTool.showToast("没有更多了...");
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                    // Pull-to-refresh is enabled only when the first row is showing with its top
                    // edge at 0, so a downward drag in mid-list scrolls instead of refreshing.
                    boolean enable = false;
                    if (lvGoodsList != null && lvGoodsList.getChildCount() > 0) {
                        boolean firstItemVisible = lvGoodsList.getFirstVisiblePosition() == 0;
                        boolean topOfFirstItemVisible = lvGoodsList.getChildAt(0).getTop() == 0;
                        enable = firstItemVisible && topOfFirstItemVisible;
                    }
                    swipeRefreshLayout.setEnabled(enable);
            }


        });

        // The reload text appears only when an error leaves the list empty; tapping it restarts
        // from page 1, the same as a pull.
        tvReload.setOnClickListener(new NoDoubleViewClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                onRefresh();
            }
        });
    }

    /**
     * 加载数据
     */
    public void refresh(int category) {
        // Stored so that later bottom scrolls and onRefresh repeat the same query.
        this.category = category;
        tvReload.setVisibility(GONE);
        // The centred loading text is shown only for an empty list; otherwise the footer spinner
        // or the swipe indicator shows progress.
        if (adapter.getCount() == 0) {
            tvLoading.setVisibility(VISIBLE);
        }

        if (this.category > 0) {
            pageSize = 30;
            // Both callbacks stop the swipe indicator, then treat the response strings "1", "-1"
            // and "-2" as error codes and anything else as JSON.
            GoodsListServer.queryGoodsOnMainThread(new IHttpCallback() {
                @Override
                public void onResponse(Object obj) {
                    swipeRefreshLayout.setRefreshing(false);
                    String result = obj.toString();
                    tvLoading.setVisibility(View.GONE);
                    if (result.equals("1")) { // 数据异常
                        buildGoodsError("1");
                    } else if (result.equals("-1")) {// 服务器异常
                        buildGoodsError("-1");
                    } else if (result.equals("-2")) { // 网络异常
                        buildGoodsError("-2");
                    } else {
                        if (lvGoodsList.getFooterViewsCount() > 0) {
                            footView.setVisibility(View.GONE);
                        }
                        buildGoodsList(result);
                    }
                }
            }, page, pageSize, this.category);
        } else {
            // max_page is derived from this size, so a total of 450 gives 3 pages here versus 15
            // at size 30.
            pageSize = 200;
            GoodsListServer.queryTaobaoOnMainThread(new IHttpCallback() {
                @Override
                public void onResponse(Object obj) {
                    swipeRefreshLayout.setRefreshing(false);
                    String result = obj.toString();
                    tvLoading.setVisibility(View.GONE);
                    if (result.equals("1") || result.equals("-1") || result.equals("-2")) {
                        if (result.equals("1")) { // 数据异常
                            buildGoodsError("1");
                        } else if (result.equals("-1")) {// 服务器异常
                            buildGoodsError("-1");
                        } else if (result.equals("-2")) { // 网络异常
                            buildGoodsError("-2");
                        }
                    } else {
                        if (lvGoodsList.getFooterViewsCount() > 0) {
                            footView.setVisibility(View.GONE);
                        }
                        buildGoodsList(result);
                    }
                }
            }, page, pageSize);
        }
    }

    /**
     * 商品数量
     */
    public int getGoodsCount() {
        if (goodsList != null){
            return goodsList.size();
        } else {
            return 0;
        }
    }

    /**
     * 构建错误
     */
    private void buildGoodsError(String resultCode) {
        // Only the first page of category 0 falls back to the cached JSON, which buildGoodsList
        // parses as a normal response, advancing page and filling the list.
        if (page == 1 && category == 0) {
            // 获取初始化缓存数据
            String firstLoadGoods = RhythmUtil.getValue("first_load_goods");
            if (!TextUtils.isEmpty(firstLoadGoods)) {
                buildGoodsList(firstLoadGoods);
            }
        }

        // After the fallback, an empty list shows the reload text; a non-empty list swaps the
        // footer spinner for the load-more text after 500 ms.
        if (adapter.getCount() == 0) {
            tvReload.setVisibility(VISIBLE);
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    tvFootLoad.setVisibility(VISIBLE);// 显示
                    layoutFootLoading.setVisibility(GONE);
                }
            }, 500);
        }
        // The code chooses which toast message is shown; any other code shows none.
        if (resultCode.equals("1")) {
            ToastTool.showToast("数据异常");
        } else if (resultCode.equals("-1")) {
            ToastTool.showToast("服务器异常");
        } else if (resultCode.equals("-2")) {
            ToastTool.showToast("网络异常");
        }
    }

    /**
     * 加载数据
     */
    private void buildGoodsList(String result) {
        try {
            JSONObject jsonObject = new JSONObject(result);
            if (jsonObject.has("result")) {
                JSONArray resultArray = jsonObject.getJSONArray("result");
                // getInt throws if total is missing; the catch below then only logs, and page and
                // the list stay unchanged.
                int total = jsonObject.getInt("total");

                // Ceiling division: a total of 95 at pageSize 30 gives 3 remainder 5, so max_page
                // is 4, while a total of 90 gives exactly 3.
                max_page = (total % pageSize == 0) ? (total / pageSize) : (total / pageSize + 1);

                List<GoodModel> list = new ArrayList<>();
                if (resultArray.length() > 0) {
                    List<GoodModel> goodModels = com.alibaba.fastjson.JSONObject.parseArray(resultArray.toString(), GoodModel.class);
                    for (int i = 0; i < goodModels.size(); i++) {
                        GoodModel model = goodModels.get(i);
                        // Only models whose istmall is the string "1" are kept, so a page can add
                        // fewer rows than pageSize, or none at all.
                        if ("1".equals(model.istmall)) {
                            list.add(model);
                        }
                    }
                }

                // Only the first page of this branch is shuffled, so later appended pages keep the
                // server order.
                if (page == 1){
                    Collections.shuffle(list);
                }
                // page advances even when filtering kept nothing.
                page++;
                // A pull refresh replaces the list; a bottom-scroll load appends to it.
                if (isPullRefresh) {
                    goodsList.clear();
                }

                goodsList.addAll(list);
                adapter.notifyDataSetChanged();
            } else if (jsonObject.has("results")) {
                // 淘宝数据
                JSONArray resultArray = jsonObject.getJSONArray("results");
                int total = jsonObject.getInt("total_results");// 总数量

                max_page = (total % pageSize == 0) ? (total / pageSize) : (total / pageSize + 1);

                List<TaobaoModel> list = new ArrayList<>();
                if (resultArray.length() > 0) {
                    List<TaobaoModel> taobaoModels = com.alibaba.fastjson.JSONObject.parseArray(resultArray.toString(), TaobaoModel.class);
                    for (int i = 0; i < taobaoModels.size(); i++) {
                        TaobaoModel model = taobaoModels.get(i);
                        // Keeps only models whose status is 1.
                        if (model.status == 1){
                            list.add(model);
                        }
                    }
                }
                page++;
                if (isPullRefresh) {
                    goodsList.clear();
                }
                // When taobaoList exists, every page in this branch is shuffled before it goes
                // into both taobaoList and goodsList, so the two share the same order.
                if (taobaoList != null) {
                    taobaoList.clear();
                    Collections.shuffle(list);
                    taobaoList.addAll(list);
                } else {
                    taobaoList = list;
                }
                goodsList.addAll(list);
                adapter.notifyDataSetChanged();
            } else {
                // A JSON body with neither result nor results is treated as the end of the data:
                // the footer hides after 500 ms and the no-more toast shows.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        footView.setVisibility(GONE);
                    }
                }, 500);
                ToastTool.showToast("没有更多了...");
            }
        } catch (Exception e) {
            // Malformed JSON or a failed parse is only logged; no error toast or reload text
            // appears.
            e.printStackTrace();
        }
    }

    /**
     * 下拉刷新
     */
    @Override
    public void onRefresh() {
        // page is reset before refresh so the request fetches page 1, and isPullRefresh makes that
        // response replace goodsList.
        isPullRefresh = true;
        page = 1;
        refresh(category);
    }
}
