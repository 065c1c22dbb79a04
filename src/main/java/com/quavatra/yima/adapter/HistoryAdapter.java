/*
 * Lists HistoryModel records using the view-holder pattern, writing each record's start, days and
 * cycle text into three TextViews of an inflated row. setRecords only swaps the list reference, so
 * the change appears only after the caller calls notifyDataSetChanged.
 */
package com.quavatra.yima.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quavatra.yima.R;
import com.quavatra.yima.model.HistoryModel;

import java.util.ArrayList;
import java.util.List;

public class HistoryAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	/**
	 * This can be set to null through setRecords, in which case getCount reports zero rows.
	 */
	private List<HistoryModel> records = new ArrayList<HistoryModel>();

	public HistoryAdapter(Context context) {
		super();
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	public void setRecords(List<HistoryModel> records) {
		this.records = records;
	}

	@Override
	public int getCount() {
		if (records != null) {
			return records.size();
		}
		return 0;
	}

	@Override
	public Object getItem(int position) {
		return records.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View contentView, ViewGroup parent) {
		HistoryViewHolder holder = null;
		// A new row inflates the layout once and keeps its three TextViews in a holder stored as
		// the view's tag. A recycled row takes that holder back instead of searching the hierarchy
		// again.
		if (contentView == null) {
			holder = new HistoryViewHolder();
			contentView = inflater.inflate(R.layout.view_history_item, null,
					false);
			holder.startText = (TextView) contentView.findViewById(R.id.tvStart);
			holder.daysText = (TextView) contentView.findViewById(R.id.tvDays);
			holder.cycleText = (TextView) contentView.findViewById(R.id.tvCycle);
			contentView.setTag(holder);
		} else {
			holder = (HistoryViewHolder) contentView.getTag();
		}
		HistoryModel model = records.get(position);
		holder.startText.setText(model.b_rhythm_start);
		holder.daysText.setText(model.c_rhythm_days);
		holder.cycleText.setText(model.d_rhythm_cycle);
		return contentView;
	}

	private class HistoryViewHolder {
		TextView startText;
		TextView daysText;
		TextView cycleText;
	}
}
