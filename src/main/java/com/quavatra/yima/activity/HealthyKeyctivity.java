/*
 * Shows a paged list of health articles that match a keyword passed in the launching intent,
 * fetching them from HealthApi one page at a time. loadData requests the current pageIndex, and
 * its callback sends error codes to showError and JSON arrays to handleResponse, which adds rows
 * and advances the page. Two shared flags steer these steps: refreshing makes the next successful
 * page replace the list, and loading blocks a second bottom-of-list request while one is pending.
 * Pull-to-refresh restarts at page 1, scrolling to the end asks for the next page, and tapping a
 * row opens its detail.
 */
package com.quavatra.yima.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alibaba.fastjson.JSON;
import com.quavatra.base.listener.ViewClickListener;
import com.quavatra.yima.R;
import com.quavatra.yima.adapter.MixedAdAdapter;
import com.quavatra.yima.callback.ResultCallback;
import com.quavatra.yima.model.HealthyEntity;
import com.quavatra.yima.remote.HealthApi;
import com.quavatra.yima.util.ToastUtils;
import com.quavatra.yima.view.slideview.BaseSwipeBackActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class HealthyKeyctivity extends BaseSwipeBackActivity implements SwipeRefreshLayout.OnRefreshListener {

	private Context context;

	private TextView titleView;
	private ImageView backButton;

	/**
	 * Next page to request, starting at 1. It advances only when a page comes back non-empty:
	 * after page 1 returns rows it is 2, and an empty page 2 leaves it at 2 for the next attempt.
	 */
	private int pageIndex = 1;

	private SwipeRefreshLayout refreshLayout;
	private ListView listView;
	private TextView loadingView;
	private TextView reloadView;

	private View footerView;
	private TextView footerLoadText;
	private LinearLayout footerLoadingLayout;

	private MixedAdAdapter adapter;
	/**
	 * Set by onRefresh and cleared by a bottom-of-list load; while true, the next non-empty page
	 * replaces the list instead of being appended to it.
	 */
	private boolean refreshing = false;
	/**
	 * True while a page request is out, so reaching the bottom again does not ask for it twice.
	 */
	private boolean loading = false;
	private List<Object> items = new ArrayList<Object>();
	/**
	 * 要搜索的关键词
	 */
	private String keyword = "";

	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.context = this;
		setContentView(R.layout.activity_healthy_key);
		initViews();
		initList();
		setListeners();
	}

	private void initViews() {
		titleView = (TextView) findViewById(R.id.tvTitle);
		backButton = (ImageView) findViewById(R.id.imgBack);

		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
		this.refreshLayout.setColorSchemeResources(R.color.title_bg_color);

		listView = (ListView) findViewById(R.id.goods_list);
		// 加载正在加载..
		loadingView = (TextView) findViewById(R.id.tvLoading);
		// 重新加载Layout
		reloadView = (TextView) findViewById(R.id.tvReload);

		footerView = LayoutInflater.from(context).inflate(
				R.layout.view_goods_list_foot, null, false);
		footerLoadingLayout = (LinearLayout) footerView
				.findViewById(R.id.layoutFootLoading);
		footerLoadText = (TextView) footerView
				.findViewById(R.id.tvFootLoad);
		this.footerView.setVisibility(View.GONE);
	}

	private void initList() {
		// The keyword arrives as the "KEY_WORDS" extra and serves as both the screen title and the
		// query for every page.
		keyword = getIntent().getStringExtra("KEY_WORDS");
		titleView.setText(keyword);
		adapter = new MixedAdAdapter(context, items);
		listView.addFooterView(footerView);
		listView.setAdapter(adapter);
		loadData();
	}

	private void loadData() {
		reloadView.setVisibility(View.GONE);
		// The full-screen loading text appears only when the adapter reports no rows; later pages
		// show progress in the footer instead.
		if (adapter.getCount() == 0) {
			loadingView.setVisibility(View.VISIBLE);
		}
		loading = true;
		HealthApi.loadHealthByKeyword(new ResultCallback() {
			
			@Override
			public void onResult(Object result) {
				// Success and failure both end the request, so loading is cleared and the swipe
				// spinner is stopped before the result is inspected.
				loading = false;
				refreshLayout.setRefreshing(false);
				String response = result.toString();
				loadingView.setVisibility(View.GONE);
				// The callback reports failure with the strings "-1" for a server error and "-2"
				// for a network error; any other string is parsed as a JSON array of articles.
				if(response.equals("-1")){
					showError("-1");
				} else if(response.equals("-2")){
					showError("-2");
				} else {
					if (listView.getFooterViewsCount() > 0) {
						footerView.setVisibility(View.GONE);
					}
					handleResponse(response);
				}
			}
		},pageIndex,keyword);
	}

	private void setListeners() {
		this.refreshLayout.setOnRefreshListener(this);
		this.listView.setOnScrollListener(new AbsListView.OnScrollListener() {

		    @Override
		    public void onScroll(AbsListView view, int firstVisibleItem,
					 int visibleItemCount, int totalItemCount) {
		        boolean enable = false;
                // Swipe refresh is enabled only when the first row sits flush with the top of the
                // list, so a downward drag in mid-list scrolls instead of refreshing; an empty
                // list leaves it disabled.
                if (listView != null && listView.getChildCount() > 0) {
                    boolean firstItemVisible = listView.getFirstVisiblePosition() == 0;
                    boolean topOfFirstItemVisible = listView.getChildAt(0).getTop() == 0;
                    enable = firstItemVisible && topOfFirstItemVisible;
                }
		        refreshLayout.setEnabled(enable);
		    }

		    @Override
		    public void onScrollStateChanged(AbsListView view, int scrollState) {
		        // 判断滚动到底部
		    	 if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
		             // getCount includes the footer, so this matches when the
		             // footer row is the last one visible, and no page is still on its way.
		             if (!loading && view.getLastVisiblePosition() == (view.getCount() - 1)) {
		                 // The footer switches to its spinner, but it is made visible only when
		                 // rows exist, so an empty list shows no footer.
		                 footerLoadingLayout.setVisibility(View.VISIBLE);
		                 footerLoadText.setVisibility(View.GONE);
		                 if (adapter.getCount() > 0) {
		                     footerView.setVisibility(View.VISIBLE);
		                 }
		                 // A paging load appends, so any pending refresh mode is dropped before
		                 // the current pageIndex is requested.
		                 refreshing = false;
		                 loadData();
		             }
		         }
		    }
		});
		reloadView.setOnClickListener(new ViewClickListener() {

			@Override
			public void onViewClick(View v) {
				HealthyKeyctivity.this.onRefresh();
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The footer row is clickable too; only article rows open a detail.
                Object item = parent.getItemAtPosition(position);
                if (!(item instanceof HealthyEntity)) return;
                HealthyEntity healthy = (HealthyEntity) item;
                Intent intent=new Intent (context,HealthyDetailActivity.class);
                Bundle bundle=new Bundle();
                bundle.putSerializable("healthy_detail",healthy);
                intent.putExtras(bundle);
                context.startActivity(intent);
                onBackPressed();
            }
        });
		this.backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	private void showError(String error) {
		// With nothing listed, the reload text is offered. Otherwise the footer swaps its spinner
		// for its text after 500 ms, so the failure shows below the existing rows.
		if (adapter.getCount() == 0) {
			reloadView.setVisibility(View.VISIBLE);
		} else {
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					footerLoadText.setVisibility(View.VISIBLE);
					footerLoadingLayout.setVisibility(View.GONE);
				}
			}, 500);
		}
		if (error.equals("-1")) {  //服务器异常
			ToastUtils.show("服务器异常");
		} else if (error.equals("-2")) {  //-2为网络异常
			ToastUtils.show("网络异常");
		}
	}

	private void handleResponse(String response) {
		try {
			JSONArray jsonArray = new JSONArray(response);
			// An empty array means there are no further pages: pageIndex stays where it is, the
			// footer is hidden after 500 ms and a "no more" toast is shown.
			if (jsonArray.length() > 0) {
				List<HealthyEntity> entities = JSON.parseArray(jsonArray.toString(), HealthyEntity.class);
				this.pageIndex ++;
				// Clearing happens only after a non-empty page has parsed, so a refresh that fails
				// or returns nothing keeps the old rows on screen.
				if (refreshing) {
					items.clear();
				}
				items.addAll(entities);
				adapter.notifyDataSetChanged();
			} else {
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {

						footerView.setVisibility(View.GONE);
					}

				}, 500);
				ToastUtils.show("没有更多了...");
			}
		} catch (Exception e) {
			e.printStackTrace();
			ToastUtils.show("数据异常");
		}
	}

	@Override
	public void onRefresh() {
		// Restarting at page 1 with refreshing set makes the first page replace all current rows;
		// clicking the reload text also comes here.
		refreshing = true;
		pageIndex = 1;
		loadData();
	}

}
