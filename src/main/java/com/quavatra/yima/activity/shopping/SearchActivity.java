/*
 * Runs a goods search screen with hot keywords, a stored search history and a paged result list.
 * Tapping a keyword chip, pressing Enter, tapping the search button or pulling to refresh all go
 * through doSearch. doSearch queries GoodsListServer by keyword, page and pageSize, and
 * buildGoodsList turns the JSON reply into goodsList for the adapter. The fields page, max_page,
 * isPullRefresh and goodsList are shared by the scroll listener, the refresh callback and
 * buildGoodsList, and they decide whether the next load appends, clears or stops. If a search
 * finds nothing, a header is shown over a fallback query of ten items.
 */
package com.quavatra.yima.activity.shopping;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quavatra.base.listener.NoDoubleViewClickListener;
import com.quavatra.base.util.RhythmUtil;
import com.quavatra.base.util.ToastTool;
import com.quavatra.base.view.WarpLinearLayout;
import com.quavatra.yima.R;
import com.quavatra.yima.RhythmApp;
import com.quavatra.yima.adapter.GoodsListAdapter;
import com.quavatra.yima.listener.IHttpCallback;
import com.quavatra.yima.model.GoodModel;
import com.quavatra.yima.model.TaobaoModel;
import com.quavatra.yima.net.GoodsListServer;
import com.quavatra.yima.view.slideview.BaseSwipeBackActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchActivity extends BaseSwipeBackActivity implements SwipeRefreshLayout.OnRefreshListener {

	private Context mContext;
	private WarpLinearLayout layoutHot;
	private RelativeLayout layoutSearch;
	private ImageView imgSearchBack;
	private WarpLinearLayout layoutHistorySearch;
	private LinearLayout layoutHistory;
	private LinearLayout layoutHistoryDelete;
	private TextView tvSearch;
	private EditText etSearch;

	/**
	 * Fixed keywords that initData turns into clickable chips.
	 */
	private String[] hotSearch = { "女装", "蚊帐", "面膜", "拖鞋", "风扇", "防晒霜", "小白鞋", "睡衣", "凉席", "雨伞", "裙子", "袜子",
			"水杯", "防晒衣" };
	private InputMethodManager imm;

	private SwipeRefreshLayout layoutSearchResult;
	private ListView lvRecommend;
	private GoodsListAdapter adapter;

	private View footView = null;
	private LinearLayout layoutFootLoading = null;
	private TextView tvFootLoad = null;
	private View headerView = null;
	private TextView tvRecommend;

	/**
	 * Next page to request: it starts at 1, search entry points reset it to 1, and buildGoodsList
	 * advances it after each reply that holds results.
	 */
	private int page = 1;
	private final int pageSize = 30;
	/**
	 * Set from the reply's total. It stays 0 until the first such reply, so scrolling to the end
	 * before then only shows the no-more toast.
	 */
	private int max_page = 0;
	/**
	 * When true, buildGoodsList empties goodsList before adding. Only onRefresh sets it, and only
	 * the scroll listener clears it.
	 */
	private boolean isPullRefresh = false;
	/**
	 * Holds TaobaoModel and GoodModel items side by side, so the element type is Object.
	 */
	private List<Object> goodsList = new ArrayList<Object>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mContext = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		// initHolder must run first, because initData and bindListener use the views it looks up.
		initHolder();
		initData();
		bindListener();
	}

	private void initHolder() {
		footView = LayoutInflater.from(mContext).inflate(R.layout.view_goods_list_foot, null, false);
		layoutFootLoading = (LinearLayout) footView.findViewById(R.id.layoutFootLoading);
		tvFootLoad = (TextView) footView.findViewById(R.id.tvFootLoad);
		// The footer stays hidden until the scroll listener reaches the end of a non-empty list.
		footView.setVisibility(View.GONE);

		// The header is only attached by doSearch when a search returns nothing.
		headerView = LayoutInflater.from(mContext).inflate(R.layout.view_goods_search_header, null, false);
		tvRecommend = (TextView) headerView.findViewById(R.id.tvRecommend);

		imgSearchBack = (ImageView) findViewById(R.id.imgSearchBack);
		layoutSearch = (RelativeLayout) findViewById(R.id.layoutSearch);
		layoutHot = (WarpLinearLayout) findViewById(R.id.layoutHot);
		layoutHistorySearch = (WarpLinearLayout) findViewById(R.id.layoutHistorySearch);
		layoutHistory = (LinearLayout) findViewById(R.id.layoutHistory);
		layoutHistoryDelete = (LinearLayout) findViewById(R.id.layoutHistoryDelete);
		tvSearch = (TextView) findViewById(R.id.tvSearch);
		etSearch = (EditText) findViewById(R.id.etSearch);
		lvRecommend = (ListView) findViewById(R.id.lvRecommend);

		layoutSearchResult = (SwipeRefreshLayout) findViewById(R.id.layoutSearchResult);

	}

	private void initData() {
		// 设置刷新圆圈颜色
		layoutSearchResult.setColorSchemeResources(R.color.title_bg_color);

		imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);

		for (int i = 0; i < hotSearch.length; i++) {
			final String keyword = hotSearch[i];
			// Each keyword gets its own chip, and its listener captures the keyword so a tap fills
			// the box, puts the cursor at the end and searches from page 1.
			TextView tvhot = (TextView) LayoutInflater.from(mContext).inflate(R.layout.view_search_item, null);
			tvhot.setText(keyword);
			layoutHot.addView(tvhot);

			tvhot.setOnClickListener(new NoDoubleViewClickListener() {

				@Override
				public void onNoDoubleClick(View v) {
					etSearch.setText(keyword);
					etSearch.setSelection(keyword.length());
					page = 1;
					doSearch();
				}
			});
		}
		showHistory();

		adapter = new GoodsListAdapter(mContext);
		// The footer is added before setAdapter, which older ListView versions require.
		lvRecommend.addFooterView(footView);
		lvRecommend.setAdapter(adapter);
		adapter.refresh(goodsList);

	}

	/**
	 * A single listener serves four views and tells them apart by identity.
	 */
	private MyClickListener listener = new MyClickListener();

	private class MyClickListener extends NoDoubleViewClickListener {

		@Override
		public void onNoDoubleClick(View v) {
			if (v == imgSearchBack) {
				onBackPressed();
			} else if (v == tvSearch) {
				imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
				page = 1;
				doSearch();
			} else if (v == layoutHistoryDelete) {
				imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
				// Saving an empty value makes showHistory hide the whole history section.
				RhythmUtil.saveValue("search_history", "");
				showHistory();
			} else if (v == etSearch) {
				if (layoutSearchResult.getVisibility() == View.VISIBLE) {
					if (goodsList != null) {
						goodsList.clear();
					}
					layoutSearchResult.setVisibility(View.GONE);
					layoutSearch.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	private void bindListener() {
		layoutSearchResult.setOnRefreshListener(this);
		imgSearchBack.setOnClickListener(listener);
		tvSearch.setOnClickListener(listener);
		layoutHistoryDelete.setOnClickListener(listener);
		etSearch.setOnClickListener(listener);
		etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
				// The keyboard is always hidden and the action is always consumed. A search runs
				// only on an Enter key-up event, so an action with a null event does not search.
				imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
				if (event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
						&& (event.getAction() == KeyEvent.ACTION_UP)) {
					page = 1;
					doSearch();
				}
				return true;
			}
		});
		lvRecommend.setOnScrollListener(scrollListener);
	}

	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				int lastIndex = view.getLastVisiblePosition();
				// The count includes the footer, so lastIndex equals realCount when the footer row
				// is on screen.
				int realCount = view.getCount() - 1;
				if (lastIndex == realCount) {
					layoutFootLoading.setVisibility(View.VISIBLE);
					tvFootLoad.setVisibility(View.GONE);
					if (adapter.getCount() > 0) {
						footView.setVisibility(View.VISIBLE);
					}
					// Loading more pages must append, so the clear-on-refresh flag is reset here.
					isPullRefresh = false;
					// page was already advanced by the last load, so page <= max_page means more
					// pages remain.
					if (page <= max_page) {
						doSearch();
					} else {
						RhythmApp.runOnUiThreadDelay(new Runnable() {

							@Override
							public void run() {
								footView.setVisibility(View.GONE);
							}
						}, 500);
						ToastTool.showToast("没有更多了...");
					}
				}
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// Pull-to-refresh is enabled only at the very top of the list, so a downward drag
			// while scrolled down moves the list instead of refreshing.
			boolean enable = false;
			if (lvRecommend != null && lvRecommend.getChildCount() > 0) {
				// check if the first item of the list is visible
				boolean firstItemVisible = (lvRecommend.getFirstVisiblePosition() == 0);
				// check if the top of the first item is visible
				boolean topOfFirstItemVisible = (lvRecommend.getChildAt(0).getTop() == 0);
				// enabling or disabling the refresh layout
				enable = firstItemVisible && topOfFirstItemVisible;
			}
			layoutSearchResult.setEnabled(enable);
		}
	};

	private void showHistory() {
		String history = RhythmUtil.getValue("search_history");
		// The chips are rebuilt from storage on each call, so old chips are removed first to avoid
		// duplicates.
		layoutHistorySearch.removeAllViews();
		if (!TextUtils.isEmpty(history)) {
			// History is stored as one comma-joined string with the newest entry first, so a
			// keyword that contains a comma comes back as several chips.
			final String[] histories = history.split(",");
			layoutHistoryDelete.setVisibility(View.VISIBLE);
			for (int i = 0; i < histories.length; i++) {
				final String keyword = histories[i];
				TextView tvhistory = (TextView) LayoutInflater.from(mContext).inflate(R.layout.view_search_item, null);

				tvhistory.setText(histories[i]);
				layoutHistorySearch.addView(tvhistory);

				tvhistory.setOnClickListener(new NoDoubleViewClickListener() {

					@Override
					public void onNoDoubleClick(View v) {
						etSearch.setText(keyword);
						etSearch.setSelection(keyword.length());
						page = 1;
						doSearch();
					}
				});
			}

		} else {
			layoutHistory.setVisibility(View.GONE);
		}
	}

	/**
	 * Stores a keyword at the front of the history. With fewer than 10 entries, stored a,b and key
	 * c becomes c,a,b, while key a leaves the history as it is. An empty key is ignored.
	 */
	private void addIntoSearchHistory(String key) {
		if (!TextUtils.isEmpty(key)) {
			String oldhistory = RhythmUtil.getValue("search_history");
			if (TextUtils.isEmpty(oldhistory)) {
				RhythmUtil.saveValue("search_history", key);
			} else {
				String newhistory = key;
				String[] histories = oldhistory.split(",");
				if (histories.length < 10) {
					boolean isExist = false;
					for (int i = 0; i < histories.length; i++) {
						if (histories[i].equals(key)) {
							isExist = true;
							break;
						}
					}
					if (!isExist) {
						newhistory = newhistory + "," + oldhistory;
						RhythmUtil.saveValue("search_history", newhistory);
					}
				} else {
					newhistory = "";
					// Used once 10 or more entries are stored. It walks back from index 8 and
					// keeps only the 9 newest entries, in their stored order. The new key goes
					// in front, so the list is at most 10 long and the oldest entries are
					// dropped. If the key is among those 9, nothing is saved.
					for (int i = 8; i >= 0; i--) {
						if (histories[i].equals(key)) {
							return;
						} else {
							// Walking down from index 8 and prepending each entry and then a comma
							// builds ,k0,...,k8, so the key placed in front gives x,k0,...,k8.
							newhistory = histories[i] + newhistory;
							newhistory = "," + newhistory;
						}
					}
					newhistory = key + newhistory;
					RhythmUtil.saveValue("search_history", newhistory);
				}
			}
		}
	}

	private void doSearch() {
		// The empty-result path removes the refresh listener and the scroll listener, so each
		// search puts them back before querying.
		layoutSearchResult.setOnRefreshListener(this);
		layoutSearchResult.setEnabled(true);
		lvRecommend.setOnScrollListener(scrollListener);
		final String searchStr = etSearch.getText().toString().trim();
		if (TextUtils.isEmpty(searchStr)) {
			ToastTool.showToast("请输入搜索关键词");
			return;
		}
		// The loading dialog appears only when nothing is listed yet, so paging and refreshing
		// keep the list visible.
		if (adapter.getCount() == 0) {
			showLoading("正在搜索...");
		}
		GoodsListServer.queryGoodsByKeysOnMainThread(new IHttpCallback() {

			@Override
			public void onResponse(Object object) {
				layoutSearchResult.setRefreshing(false);

				List<TaobaoModel> taobaolist = new ArrayList<TaobaoModel>();
				// Only on the first page, local TaobaoModel entries whose title contains the
				// current text are merged ahead of the server results.
				if (page == 1 && GoodsListView.taobaoList != null && GoodsListView.taobaoList.size()>0) {
					String keys = etSearch.getText().toString().trim();
					for (int i = 0; i < GoodsListView.taobaoList.size(); i++) {
						TaobaoModel taobaoModel = GoodsListView.taobaoList.get(i);
						if(taobaoModel.title.contains(keys)){
							taobaolist.add(taobaoModel);
						}
					}
				}
				String result = object.toString();
				// The replies 1, -1 and -2 count as no data, but local matches still count as a
				// hit.
				if (!(result.equals("1") || result.equals("-1") || result.equals("-2")) || taobaolist.size() > 0) {
					dismissLoading();
					layoutSearch.setVisibility(View.GONE);
					layoutSearchResult.setVisibility(View.VISIBLE);
					// A header left over from an earlier empty search is removed before real
					// results are shown.
					if(lvRecommend.getHeaderViewsCount()>0)
					{
						lvRecommend.removeHeaderView(headerView);
					}						

					buildGoodsList(result,taobaolist);
					// The keyword is saved to history only when the search produced something.
					addIntoSearchHistory(searchStr);
					showHistory();
				} else {
					footView.setVisibility(View.GONE);
					layoutSearch.setVisibility(View.GONE);
					layoutSearchResult.setVisibility(View.VISIBLE);

					if (lvRecommend.getHeaderViewsCount() == 0) {
						// The header is added as non-selectable, and only once, however many empty
						// searches happen.
						lvRecommend.addHeaderView(headerView, null, false);
					}
					
					tvRecommend.setVisibility(View.GONE);
					// Refreshing and paging stay off until the next doSearch turns them back on.
					layoutSearchResult.setOnRefreshListener(null);
					layoutSearchResult.setEnabled(false);
					lvRecommend.setOnScrollListener(null);

					// If items are already listed, for example when a later page came back empty,
					// the existing list is kept and only the labels change after 500 ms.
					if (adapter.getCount() > 0) {
						RhythmApp.runOnUiThreadDelay(new Runnable() {

							@Override
							public void run() {
								tvRecommend.setVisibility(View.VISIBLE);
								tvFootLoad.setVisibility(View.VISIBLE);
								layoutFootLoading.setVisibility(View.GONE);
							}
						}, 500);
						return;
					}

					// If the list is empty, the fixed fallback keyword is fetched instead: page 1,
					// 10 items, with the list cleared first and no local matches.
					GoodsListServer.queryGoodsByKeysOnMainThread(new IHttpCallback() {

						@Override
						public void onResponse(Object response) {
							dismissLoading();
							if (goodsList != null) {
								goodsList.clear();
							}
							String result = response.toString();
							if (!(result.equals("1") || result.equals("-1") || result.equals("-2"))) {
								dismissLoading();
								tvRecommend.setVisibility(View.VISIBLE);
								buildGoodsList(result,null);
							}
						}
					}, "女性", 1, 10);
				}
			}
		}, searchStr, page, pageSize);
	}

	/**
	 * Server items are added only if the istmall field is the string 1. If the reply has no result
	 * key, the no-more toast is shown instead. Any parse error, such as a missing total, is only
	 * printed, and items already added stay in the list.
	 */
	private void buildGoodsList(String result,List<TaobaoModel> taobaolist) {
		try {
			// Only a pull refresh empties the list first; every other call appends.
			if (isPullRefresh) {
				goodsList.clear();
			}
			if(taobaolist!=null)
			{
				goodsList.addAll(taobaolist);
				adapter.notifyDataSetChanged();
			}
			JSONObject object = new JSONObject(result);
			if (object.has("result")) {
				List<GoodModel> tmalllist = new ArrayList<GoodModel>();
				JSONArray arr = object.getJSONArray("result");
				int max = object.getInt("total");
				// Rounds the page count up. For example, a total of 75 gives max_page 3, a total of
				// 60 gives 2 and a total of 20 gives 1.
				max_page = max % pageSize == 0 ? max / pageSize : max / pageSize + 1;
				if (arr.length() > 0) {
					// fastjson maps the array straight onto GoodModel.
					List<GoodModel> list = com.alibaba.fastjson.JSONObject.parseArray(arr.toString(),
							GoodModel.class);
					for (int i = 0; i < list.size(); i++) {
						GoodModel gModel = list.get(i);
						// 挑选天猫商品
						if ("1".equals(gModel.istmall)) {
							tmalllist.add(gModel);
						}
					}
				}
				goodsList.addAll(tmalllist);
				adapter.notifyDataSetChanged();
				// Trace for total 75: max_page becomes 3 and page becomes 2. Scrolling loads pages
				// 2 and 3, and after that page 4 is above 3, so the scroll listener stops and
				// shows the toast.
				page++;
			} else {
				RhythmApp.runOnUiThreadDelay(new Runnable() {

					@Override
					public void run() {
						footView.setVisibility(View.GONE);
					}
				}, 500);
				ToastTool.showToast("没有更多了...");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onRefresh() {
		// The flag makes buildGoodsList replace the list instead of appending to it.
		isPullRefresh = true;
		page = 1;
		doSearch();
	}

}
