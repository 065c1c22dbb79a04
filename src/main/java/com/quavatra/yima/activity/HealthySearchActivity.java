/*
 * Lets the user search health articles by typed text or by tapping one of a fixed set of hot
 * words, and shows the paged results in a swipe-refresh list. Each entry point that starts a new
 * query resets pageIndex to 1 and sets refreshing before calling search. search reads the input,
 * requests that page from HealthApi and passes a JSON reply to handleResponse. Error replies and
 * an empty first page switch the list into an empty state by adding a header message and detaching
 * the refresh and paging listeners, and the next search call re-attaches them. Tapping the input
 * field clears and hides the results.
 */
package com.quavatra.yima.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alibaba.fastjson.JSON;
import com.quavatra.base.BaseApplication;
import com.quavatra.base.listener.ViewClickListener;
import com.quavatra.base.view.WarpLinearLayout;
import com.quavatra.yima.R;
import com.quavatra.yima.adapter.MixedListAdapter;
import com.quavatra.yima.callback.ResultCallback;
import com.quavatra.yima.model.HealthyEntity;
import com.quavatra.yima.remote.HealthApi;
import com.quavatra.yima.util.ToastUtils;
import com.quavatra.yima.view.slideview.BaseSwipeBackActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class HealthySearchActivity extends BaseSwipeBackActivity implements SwipeRefreshLayout.OnRefreshListener {

	private Context context;
	/**
	 * Each word becomes a tappable chip in the hot-word layout, and tapping one runs a fresh
	 * search for that word.
	 */
	private String[] hotWords = new String[] { "量少", "痛经", "白带", "瘙痒", "避孕", "月经不调",
			"宫寒", "月经推迟", "夫妻生活", "怀孕", "美容", "生理期", "两性" };
	/**
	 * Next page to request. handleResponse advances it only after a non-empty page, and every new
	 * query resets it to 1.
	 */
	private int pageIndex = 1;
	private InputMethodManager inputMethodManager;
	private ImageView backButton;
	private TextView searchButton;
	private EditText searchInput;

	private SwipeRefreshLayout resultLayout; 
	private ListView resultList;
	private MixedListAdapter resultAdapter;
	private View footerView;
	private TextView footerLoadText;
	private LinearLayout footerLoadingLayout;
	/**
	 * When true, handleResponse empties items before adding the reply, so the first page of a new
	 * query replaces the previous results.
	 */
	private boolean refreshing = false;
	/** True while a page request is out, so reaching the bottom again does not ask for it twice. */
	private boolean loading = false;
	private List<Object> items = new ArrayList<Object>();
	private SearchClickListener clickListener = new SearchClickListener();

	private WarpLinearLayout hotLayout;

	private TextView recommendText;
	private View headerView;
	private TextView emptyText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.context = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_healthy_search);
		findViews();
		initSearchViews();
		setListeners();
	}

	private void setListeners() {
		this.resultLayout.setOnRefreshListener(this);
		this.backButton.setOnClickListener(clickListener);
		this.searchButton.setOnClickListener(clickListener);
		this.searchInput.setOnClickListener(clickListener);
		this.searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The keyboard is hidden for any editor action, and returning true consumes the
				// action whether or not it started a search.
				inputMethodManager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
				// IME action buttons deliver no key event; a hardware Enter searches on key up
				if (event == null || (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP)) {
					pageIndex = 1;
					refreshing = true;
					search();
				}
				return true;
			}
		});
		this.resultList.setOnScrollListener(scrollListener);

		resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The footer row is clickable too; only article rows open a detail.
                Object item = parent.getItemAtPosition(position);
                if (!(item instanceof HealthyEntity)) return;
                HealthyEntity detail = (HealthyEntity) item;
                Intent intent=new Intent (context,HealthyDetailActivity.class);
                Bundle bundle=new Bundle();
                bundle.putSerializable("healthy_detail",detail);
                // Besides the article itself, the detail screen receives the article's loreclass
                // as the int extra "type".
                bundle.putInt("type",detail.loreclass);
                intent.putExtras(bundle);
                context.startActivity(intent);
            }
        });
	}

	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				// getCount includes the footer row, so this matches once the footer is the last
				// visible row and no request is pending.
				if (!loading && view.getLastVisiblePosition() == (view.getCount() - 1)) {

					footerLoadingLayout.setVisibility(View.VISIBLE);
					footerLoadText.setVisibility(View.GONE);
					// The footer is shown only when rows exist, so an empty result list never
					// displays the paging spinner.
					if (resultAdapter.getCount() > 0) {
						footerView.setVisibility(View.VISIBLE);
					}
					refreshing = false;
					// Paging runs only while the results layout is visible, because tapping the
					// input hides that layout and empties the list without resetting pageIndex.
					if (resultLayout.getVisibility() == View.VISIBLE) {
						search();
					}
				}
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
							 int visibleItemCount, int totalItemCount) {
			boolean enable = false;
			if (resultList != null && resultList.getChildCount() > 0) {
				// check if the first item of the list is visible
				boolean firstItemVisible = resultList.getFirstVisiblePosition() == 0;
				// check if the top of the first item is visible
				boolean topOfFirstItemVisible = resultList.getChildAt(0)
						.getTop() == 0;
				// enabling or disabling the refresh layout
				enable = firstItemVisible && topOfFirstItemVisible;
			}
			resultLayout.setEnabled(enable);

		}
	};

	private void search() {
		// The empty state detaches the refresh and scroll listeners and disables the layout, so
		// each search re-attaches them before doing anything else.
		this.resultLayout.setOnRefreshListener(this);
        this.resultLayout.setEnabled(true);
        this.resultList.setOnScrollListener(scrollListener);

        final String keyword = this.searchInput.getText().toString().trim();
		// A blank or whitespace-only input stops here with a prompt and sends no request;
		// pageIndex and refreshing keep whatever values the caller set.
		if (TextUtils.isEmpty(keyword)) {
			ToastUtils.show("请输入搜索关键词");
			return;
		}
		// The loading dialog appears only when nothing is listed yet; paging relies on the footer
		// spinner instead.
		if (this.resultAdapter.getCount() == 0) {
			showLoading("正在搜索...");
		}
		loading = true;
		HealthApi.loadHealthByInput(new ResultCallback() {
			
			@Override
			public void onResult(Object result) {
				loading = false;
				resultLayout.setRefreshing(false);
				dismissLoading();
				String response = result.toString();
				// Both "-1" and "-2" are handled like an empty result. The no-results header is
				// added only if absent, and refresh and paging stay off until the next search
				// call.
				if(response.equals("-1") || response.equals("-2")){
					footerView.setVisibility(View.GONE);
					resultLayout.setVisibility(View.VISIBLE);
					if (resultList.getHeaderViewsCount() == 0) {
						// The header is added as non-selectable, so tapping it fires no item
						// click.
						resultList.addHeaderView(headerView, null, false);
						emptyText.setText("暂无此类健康知识");
					}
					resultLayout.setOnRefreshListener(null);
                    resultLayout.setEnabled(false);
                    resultList.setOnScrollListener(null);
				} else {
					resultLayout.setVisibility(View.VISIBLE);
					// A successful reply removes any empty-state header left by an earlier empty
					// or failed search.
					if (resultList.getHeaderViewsCount() > 0) {
						resultList.removeHeaderView(headerView);
					}
					handleResponse(response);
				}
			}
		}, this.pageIndex, keyword);
	}


	private void initSearchViews() {
		resultLayout.setColorSchemeResources(R.color.title_bg_color);
		recommendText.setVisibility(View.GONE);
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		resultAdapter = new MixedListAdapter(context);
		resultAdapter.setItems(items);
		resultList.addFooterView(footerView);
		resultList.setAdapter(resultAdapter);

		// One chip is inflated per hot word. Its click puts the word into the input with the
		// cursor at the end, then searches from page 1 as a new query.
		for (int i = 0; i < hotWords.length; i++) {
			final String word = hotWords[i];
			TextView view = (TextView) LayoutInflater.from(context).inflate(
					R.layout.view_search_item, null);
			view.setText(word);
			this.hotLayout.addView(view);
			view.setOnClickListener(new ViewClickListener() {

				@Override
				public void onViewClick(View v) {
					inputMethodManager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
					searchInput.setText(word);
					searchInput.setSelection(word.length());
					pageIndex = 1;
					refreshing = true;
					search();
				}
			});
		}
	}

	private void findViews() {

		footerView = LayoutInflater.from(context).inflate(
				R.layout.view_goods_list_foot, null, false);
		footerLoadingLayout = (LinearLayout) footerView
				.findViewById(R.id.layoutFootLoading);
		footerLoadText = (TextView) footerView
				.findViewById(R.id.tvFootLoad);
		this.footerView.setVisibility(View.GONE);

		headerView = LayoutInflater.from(context).inflate(
				R.layout.view_goods_search_header, null, false);
		recommendText = (TextView) headerView.findViewById(R.id.tvRecommend);
		emptyText = (TextView) headerView.findViewById(R.id.tvGoodsNull);
		
		backButton = (ImageView) findViewById(R.id.imgSearchBack);
		searchButton = (TextView) findViewById(R.id.tvSearch);
		searchInput = (EditText) findViewById(R.id.etSearch);
		resultList = (ListView) findViewById(R.id.lvRecommend);
		resultLayout = (SwipeRefreshLayout) findViewById(R.id.layoutSearchResult);

		this.hotLayout = (WarpLinearLayout) findViewById(R.id.layoutHot);
	}


	private void handleResponse(String response) {
		try {
			// Clearing comes before parsing, so in refresh mode the old rows are dropped from
			// items whatever the reply holds.
			if (this.refreshing) {
				items.clear();
			}

			JSONArray jsonArray = new JSONArray(response);
			if (jsonArray.length() > 0) {
				List<HealthyEntity> entities = JSON.parseArray(jsonArray.toString(), HealthyEntity.class);
				items.addAll(entities);
				resultAdapter.notifyDataSetChanged();
				// pageIndex moves on only after a non-empty page, so when page 1 returns rows, the
				// next bottom scroll asks for page 2.
				pageIndex++;
			} else {
				// An empty page after existing rows marks the end of the results: the footer hides
				// after 500 ms and a "no more" toast appears. With no rows at all, the screen
				// takes the same empty state as an error reply.
				if (resultAdapter.getCount() > 0) {
					BaseApplication.postToMainThreadDelayed(new Runnable() {

						@Override
						public void run() {

							footerView.setVisibility(View.GONE);
						}

					}, 500);
					ToastUtils.show("没有更多了...");
				}else {
					footerView.setVisibility(View.GONE);
					resultLayout.setVisibility(View.VISIBLE);
					if (resultList.getHeaderViewsCount() == 0) {
						resultList.addHeaderView(headerView, null, false);
						emptyText.setText("暂无此类健康知识");
					}
					resultLayout.setOnRefreshListener(null);
                    resultLayout.setEnabled(false);
                    resultList.setOnScrollListener(null);
				}
			}
		} catch (Exception e) {
			// Parse failures are only logged: no toast is shown, and pageIndex is unchanged if the
			// failure comes before the increment.
			e.printStackTrace();
		}
	}

	@Override
	public void onRefresh() {

		// Swipe refresh reruns the current input from page 1 in replace mode.
		this.refreshing = true;
		this.pageIndex = 1;
		search();
	}

	private class SearchClickListener extends ViewClickListener {

		@Override
		public void onViewClick(View v) {
			// One listener instance serves the back button, the search button and the input field,
			// and tells them apart by view identity.
			if (v == backButton) {
				onBackPressed();
			} else if (v == searchButton) {
				inputMethodManager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
				// A new search starts again at page 1 and replaces the shown results.
				pageIndex = 1;
				refreshing = true;
				search();
			} else if (v == searchInput) {
				// Tapping the input while results are shown empties the shared items list, rebinds
				// the adapter to it and hides the results layout. pageIndex is left as it is
				// because every new query resets it.
				if (resultLayout.getVisibility() == View.VISIBLE) {
					if (items != null) {
						items.clear();
					}
					resultAdapter.setItems(items);
					resultList.setAdapter(resultAdapter);
					resultLayout.setVisibility(View.GONE);
				}
			}
		}
	}

}
