/*
 * Binds one diary row per DateModel. Each row shows the day, weekday and year/month parsed from
 * a_dateStr, an optional mood icon, a love marker, diary text, and a weight looked up in weightMap
 * by the same date string. Tapping a row opens SaveActivity with that date. setWeightMap supplies
 * the weights, replaces the rows and refreshes the list in one call.
 */
package com.quavatra.yima.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.quavatra.base.listener.NoDoubleViewClickListener;
import com.quavatra.yima.R;
import com.quavatra.yima.activity.SaveActivity;
import com.quavatra.yima.model.DateModel;
import com.quavatra.yima.model.YimaWeightModel;
import com.quavatra.yima.utils.DateUtils;
import com.yuyh.easyadapter.abslistview.EasyLVAdapter;
import com.yuyh.easyadapter.abslistview.EasyLVHolder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DiaryAdapter extends EasyLVAdapter<DateModel> {
	/**
	 * Five mood icons, indexed 0 to 4 by the value of f_enjoy.
	 */
	private int[] moodIcons = new int[]{R.drawable.record_btn_mood1_hover,R.drawable.record_btn_mood2_hover,R.drawable.record_btn_mood3_hover,R.drawable.record_btn_mood4_hover,R.drawable.record_btn_mood5_hover};
	/**
	 * Keys must be the exact a_dateStr strings of the rows. The map starts empty, so every weight
	 * stays hidden until setWeightMap is called.
	 */
	private Map<String, YimaWeightModel> weightMap = new HashMap<String, YimaWeightModel>();

	public DiaryAdapter(Context context, List<DateModel> mList) {
		super(context, mList, R.layout.diary_adapter);
	}

	@Override
	public void convert(EasyLVHolder holder, final int position, final DateModel item) {

		// A new formatter is made on each bind. The pattern expects year, month and day separated
		// by hyphens.
		SimpleDateFormat f = new SimpleDateFormat("yyyy-M-dd");
		try {
			// If parsing fails, the day, week and month views keep whatever text the recycled row
			// had.
			long datel = f.parse(item.a_dateStr).getTime();
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(datel);

			int day = cal.get(Calendar.DATE);
			holder.setText(R.id.day, day+"");
			// Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, which matches
			// getDayOfWeek.
			int week = cal.get(Calendar.DAY_OF_WEEK);
			holder.setText(R.id.week, getDayOfWeek(week));
			int month = cal.get(Calendar.MONTH);
			// Calendar.MONTH is zero-based, so January gives 0 and shows as "/1".
			holder.setText(R.id.month, cal.get(Calendar.YEAR)+"/"+(month+1));

		} catch (ParseException e) {
			e.printStackTrace();
		}

		// f_enjoy is an index into moodIcons. Only 0 to 4 show a mood icon; an empty value or any
		// other number hides it.
		if (!TextUtils.isEmpty(item.f_enjoy)) {
			int index = Integer.parseInt(item.f_enjoy);
			if (index >= 0 && index < 5) {
				holder.setVisible(R.id.weather_icon, true);
				holder.setImageResource(R.id.weather_icon, moodIcons[index]);
			} else {
				holder.setVisible(R.id.weather_icon, false);
			}
		} else {
			holder.setVisible(R.id.weather_icon, false);
		}
		// Only the exact string "1" shows the love icon. Null or any other value hides it.
		if ("1".equals(item.d_love)) {
			holder.setVisible(R.id.amount_icon, true);
		} else {
			holder.setVisible(R.id.amount_icon, false);
		}
		// setText returns the holder, which allows the two calls to be chained.
		holder.setText(R.id.diary_content, item.e_dictionary).setText(R.id.address, item.g_ills);
		// A date with no entry in weightMap gives null here. The exception is caught below and the
		// weight is hidden, just as for an empty weight.
		try {
			if (!TextUtils.isEmpty(weightMap.get(item.a_dateStr).b_weight)) {
				// Shown again, since a recycled row may have hidden it.
				holder.setVisible(R.id.weigth, true);
				holder.setText(R.id.weigth, weightMap.get(item.a_dateStr).b_weight + "kg");
			} else {
				holder.setVisible(R.id.weigth, false);
			}
		} catch (Exception e) {
			holder.setVisible(R.id.weigth, false);
		}

		holder.setOnClickListener(R.id.diary_lay, new NoDoubleViewClickListener() {
			@Override
			public void onNoDoubleClick(View v) {
				Intent intent = new Intent(mContext, SaveActivity.class);
				// An empty date is replaced with DateUtils.longToDate2(0) and written back into
				// the item, so later clicks reuse that value.
				if (TextUtils.isEmpty(item.a_dateStr))
					item.a_dateStr = DateUtils.longToDate2(0);
				intent.putExtra("_date", item.a_dateStr);
				mContext.startActivity(intent);
			}
		});
	}

	/**
	 * 设置按日期的体重数据并刷新列表
	 *
	 * @param weightMap 日期到体重的映射
	 * @param list 新的列表数据
	 */
	public void setWeightMap(Map<String, YimaWeightModel> weightMap , List<DateModel> list) {
		// The map is kept by reference and not copied.
		this.weightMap = weightMap;
		// The list is cleared before it is filled. If list were the adapter's own mList, clearing
		// it first would leave the adapter empty.
		mList.clear();
		mList.addAll(list);
		notifyDataSetChanged();
	}

	/**
	 * 根据星期序号（1为周日）获取星期名称
	 *
	 * @param dayOfWeek 星期序号
	 * @return 星期名称
	 */
	public String getDayOfWeek(int dayOfWeek) {
		// Values 1 through 7 map to Sunday through Saturday. Any other value falls through to the
		// final return.
		if (dayOfWeek == 1) {
			return "周日";
		} else if (dayOfWeek == 2) {
			return "周一";
		} else if (dayOfWeek == 3) {
			return "周二";
		} else if (dayOfWeek == 4) {
			return "周三";
		} else if (dayOfWeek == 5) {
			return "周四";
		} else if (dayOfWeek == 6) {
			return "周五";
		} else if (dayOfWeek == 7) {
			return "周六";
		}
		return "周末";
	}
}
