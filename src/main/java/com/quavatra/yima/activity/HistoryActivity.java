/*
 * Lists every stored history record under a header row and lets the user delete one through a
 * long-press context menu. onCreate binds the views, then loads the records, sorts them with
 * HistoryDateComparator and hands them to the adapter. It registers the context menu only if at
 * least one record exists. Deleting removes the matching rows from the ORM store and the chosen
 * entry from the in-memory list, then refreshes the adapter.
 */
package com.quavatra.yima.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quavatra.base.listener.ViewClickListener;
import com.quavatra.yima.R;
import com.quavatra.yima.adapter.HistoryAdapter;
import com.quavatra.yima.db.BaseOrmModel;
import com.quavatra.yima.db.OrmUtils;
import com.quavatra.yima.history.HistoryDateComparator;
import com.quavatra.yima.model.HistoryModel;
import com.quavatra.yima.view.slideview.BaseSwipeBackActivity;

import java.util.Collections;
import java.util.List;

public class HistoryActivity extends BaseSwipeBackActivity {


	private Context context;

	private ImageView backButton;
	private BackClickListener backListener = new BackClickListener();

	private ListView historyList;
	private HistoryAdapter historyAdapter;

	private TextView titleView;

	private List<HistoryModel> records;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.context = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history);
		findViews();
		loadRecords();
		bindListeners();
	}

	private void bindListeners() {
		this.backButton.setOnClickListener(backListener);
		// The delete menu is registered only when records exist at creation, so an empty history
		// gets no context menu.
		if (this.records != null && this.records.size() > 0) {
			registerForContextMenu(historyList);
		}
	}

	private void loadRecords() {

		titleView.setText("所有记录");
		records = OrmUtils.queryAll(HistoryModel.class);
		// Sorting is skipped for zero or one record, where the order cannot change.
		if (records != null && records.size() > 1) {
			Collections.sort(records, new HistoryDateComparator());
		}
		// The header reuses the item layout and takes list position 0, so each record's list
		// position is its index plus one.
		View headerView = LayoutInflater.from(context).inflate(R.layout.view_history_item, null, false);
		historyList.addHeaderView(headerView);
		historyAdapter = new HistoryAdapter(context);
		historyAdapter.setRecords(records);
		historyList.setAdapter(historyAdapter);
	}

	private void findViews() {
		this.backButton = (ImageView) findViewById(R.id.imgBack);
		this.titleView = (TextView) findViewById(R.id.tvTitle);
		this.historyList = (ListView) findViewById(R.id.lvHistory);
		TextView emptyView = (TextView) findViewById(R.id.tvHistoryNone);

	}

	private class BackClickListener extends ViewClickListener {

		@Override
		public void onViewClick(View v) {

			if (v == backButton) {
				onBackPressed();
			}
		}

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// The single menu entry uses item id 1, which onContextItemSelected checks for.
		menu.add(Menu.NONE, 1, Menu.NONE, "删除");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		// Position 0 is the header row, which has no record to delete.
		if (item.getItemId() == 1 && menuInfo.position > 0) {
			try {
				com.j256.ormlite.stmt.DeleteBuilder<BaseOrmModel, Integer> deleteBuilder = OrmUtils.deleteBuilderOf(HistoryModel.class);
				// The delete matches on the a_monthStr column, so every stored row that shares the
				// chosen record's value is deleted, while only that one entry leaves the list.
				deleteBuilder.where().eq("a_monthStr", records.get(menuInfo.position - 1).a_monthStr);
				deleteBuilder.delete();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The list entry is removed after the try block, so it leaves the screen even if the
			// database delete threw.
			records.remove(menuInfo.position - 1);
			historyAdapter.notifyDataSetChanged();
		}
		// Returning true marks the selection as handled in every case, including a selection on
		// the header row.
		return true;
	}

}
