/*
 * Shows a pull-to-refresh list of entries parsed from a JSON file cached on disk. The file is
 * refreshed through a remote sync when it is missing or more than an hour old. Construction
 * inflates the layout, sets up the adapter and calls loadData immediately. loadData reads the
 * cache and, based on the last_taobao_time preference, may call fetchRemoteData. A successful sync
 * resets that preference and reloads the cache. The list and loading-label updates are posted to
 * the main thread.
 */
package com.quavatra.yima.activity.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.quavatra.base.BaseApplication;
import com.quavatra.base.util.FileHelper;
import com.quavatra.base.util.PrefsHelper;
import com.quavatra.base.view.XListView;
import com.quavatra.yima.R;
import com.quavatra.yima.adapter.TaobaoAdapter;
import com.quavatra.yima.callback.ResultCallback;
import com.quavatra.yima.model.TaobaoEntity;
import com.quavatra.yima.remote.PlanSync;
import com.quavatra.yima.util.ImageDownloader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TaobaoListView extends LinearLayout implements View.OnClickListener, XListView.RefreshListener {

	private Context context;
	private XListView listView;
	private TaobaoAdapter adapter;
	private TextView loadingView;
	private List<TaobaoEntity> taobaoList = new ArrayList<TaobaoEntity>();
	/**
	 * Time of the last cache read or accepted pull refresh. onRefresh compares against it.
	 */
	private long lastRefreshTime = 0;

	public TaobaoListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	public TaobaoListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public TaobaoListView(Context context) {
		super(context);
		initView(context);
	}

	private void fetchRemoteData() {
		PlanSync.syncPlan(new ResultCallback() {

			@Override
			public void onResult(Object value) {
				Boolean res = (Boolean) value;
				// Only a true result reloads the cache. A false result leaves the current list as
				// it is.
				if (res) {
					// Stores "0", so the next loadData computes an age equal to the current time,
					// which is over one hour, and syncs again.
					PrefsHelper.putString("last_taobao_time", "0");
					loadFromCache();
				}
			}
		});
	}

	private void setupAdapter() {
		adapter = new TaobaoAdapter(context);
		// The adapter starts with the empty list, and loadData fills it.
		adapter.setItems(taobaoList);
		listView.setAdapter(adapter);
		loadData();
	}

	private void bindListener() {
		listView.setXListViewListener(this);
	}

	private void findViews() {
		loadingView = (TextView) findViewById(R.id.tvLoading);
        listView = (XListView) findViewById(R.id.taobao_list);
	}

	private void initView(final Context context) {
		this.context = context;
		LayoutInflater.from(context).inflate(R.layout.view_taobao_list, this);
		findViews();
		setupAdapter();
		bindListener();
	}

	/**
	 * Reads the file, takes the array under key "result" and replaces taobaoList. A JSONException
	 * is printed and the old list kept. The timestamp is set before parsing, so a failed parse
	 * still counts as a refresh for onRefresh.
	 */
	private void loadFromCache() {
        try {
			String json = FileHelper
					.getInstance().readString(
							ImageDownloader.TAOBAO_DIR + "taobao");
			lastRefreshTime = System.currentTimeMillis();
			JSONObject jsonObject = new JSONObject(json);
			String taobaoResult = jsonObject.getString("result");
			taobaoList = JSON.parseArray(taobaoResult, TaobaoEntity.class);
			BaseApplication.postToMainThread(new Runnable() {
				
				@Override
				public void run() {
					loadingView.setVisibility(View.GONE);
					adapter.setItems(taobaoList);
					adapter.notifyDataSetChanged();
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void loadData() {
		loadingView.setVisibility(View.VISIBLE);
		File file = new File(ImageDownloader.TAOBAO_DIR + "taobao");
		// The cache is shown first. Its age comes from the stored preference, with an empty value
		// treated as 0. An age over 3600000 ms (one hour) triggers a sync.
		if (file.exists()) {
			loadFromCache();
			String lastTime = PrefsHelper.getString("last_taobao_time");
			long time = System.currentTimeMillis() - Long.parseLong(TextUtils
					.isEmpty(lastTime) ? "0" : lastTime);
			if (time > 3600000L) {
				fetchRemoteData();
			}
		} else {
			fetchRemoteData();
		}
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void onRefresh() {
		long currentTime = System.currentTimeMillis();
		// 3600000 ms is one hour (60 × 60 × 1000). Inside that window a pull only stops the
		// refresh indicator; after it the data is loaded again and the indicator stopped too.
		if (currentTime - lastRefreshTime > 3600000L) {
			lastRefreshTime = currentTime;
			loadData();
			listView.stopRefresh();
		} else {
			listView.stopRefresh();
		}
	}
}
