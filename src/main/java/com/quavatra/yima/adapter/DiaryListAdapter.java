/*
 * Binds one diary row per DateModel. It parses the entry's date string into day, weekday and
 * year/month labels, picks a mood icon by index, toggles a flag icon, fills two text fields, and
 * shows a weight looked up in a map keyed by the same date string. updateData replaces the weight
 * map and the row list together and then refreshes, so the map keys must match a_dateStr exactly.
 * Tapping a row opens SaveActivity with that date string as the "_date" extra.
 */
package com.quavatra.yima.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import base.widget.adapter.common.CommonListAdapter;
import base.widget.adapter.common.CommonViewHolder;

import com.quavatra.base.listener.ViewClickListener;
import com.quavatra.yima.R;
import com.quavatra.yima.activity.SaveActivity;
import com.quavatra.yima.model.DateModel;
import com.quavatra.yima.model.YimaWeightModel;
import com.quavatra.yima.util.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DiaryListAdapter extends CommonListAdapter<DateModel> {

	/**
	 * Indexed by the number parsed from f_enjoy, so only 0 to 4 pick an icon. For example, "2"
	 * selects the third drawable, and any other number hides the icon.
	 */
	private int[] moodIcons = new int[] { R.drawable.record_btn_mood1_hover,
			R.drawable.record_btn_mood2_hover, R.drawable.record_btn_mood3_hover,
			R.drawable.record_btn_mood4_hover, R.drawable.record_btn_mood5_hover };
	
	/**
	 * Keyed by the DateModel date string. It starts empty, so before updateData every lookup
	 * misses and the weight field stays hidden.
	 */
	private Map<String,YimaWeightModel> weights = new HashMap<String, YimaWeightModel>();

	public DiaryListAdapter(Context context, List<DateModel> t) {
		super(context, t, R.layout.diary_adapter);
	}

	@Override
	public void convert(CommonViewHolder helper,
			final int position, final DateModel model) {
		
		// A new formatter is made for each row, and the pattern accepts a month without a leading
		// zero. If parsing fails, the trace is printed and the three date labels keep what the
		// recycled row last showed.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-dd");
		try {
			long time = sdf.parse(model.a_dateStr).getTime();
			Calendar c = Calendar.getInstance();  
			c.setTimeInMillis(time);
			helper.setText(R.id.day,""+c.get(Calendar.DATE));
			int week = c.get(Calendar.DAY_OF_WEEK);
			helper.setText(R.id.week, getWeekdayName(week));
			// Calendar months count from zero, hence the +1, so MONTH 0 displays as month 1.
			helper.setText(R.id.month, c.get(Calendar.YEAR)+"/"+(c.get(Calendar.MONTH)+1));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		// Every branch sets the icon's visibility explicitly, so a recycled row never keeps the
		// previous entry's mood icon.
		if(!TextUtils.isEmpty(model.f_enjoy))
		{
			int faceType = Integer.parseInt(model.f_enjoy);
			if(faceType >= 0 && faceType < moodIcons.length)
			{
				helper.setVisible(R.id.weather_icon, true);
				helper.setImageResource(R.id.weather_icon, moodIcons[faceType]);
			}else
			{
				helper.setVisible(R.id.weather_icon, false);
			}
		}else
		{
			helper.setVisible(R.id.weather_icon, false);
		}
		
		// Only the exact string "1" shows this icon, and null or any other value hides it.
		if("1".equals(model.d_love))
		{
			helper.setVisible(R.id.amount_icon, true);
		}else
		{
			helper.setVisible(R.id.amount_icon, false);
		}
		
		helper.setText(R.id.diary_content, model.e_dictionary);
		helper.setText(R.id.address, model.g_ills);
		
		// A missing weight entry throws here and hides the field
		try {
			// For example, a b_weight of "52.5" is shown as "52.5kg", while an empty value hides
			// the field.
			if(!TextUtils.isEmpty(weights.get(model.a_dateStr).b_weight))
			{
				// Shown again, since a recycled row may have hidden it.
				helper.setVisible(R.id.weigth, true);
				helper.setText(R.id.weigth, weights.get(model.a_dateStr).b_weight+"kg");
			}else
			{
				helper.setVisible(R.id.weigth, false);
			}
		} catch (Exception e) {
			helper.setVisible(R.id.weigth, false);
		}
		
		helper.setOnClickListener(R.id.diary_lay, new ViewClickListener() {

			@Override
			public void onViewClick(View v) {
				Intent intent = new Intent(context,
						SaveActivity.class);
				// An empty date is overwritten on the model itself with
				// DateUtils.formatDateShort(0L) before it is sent, so later taps on this row reuse
				// that value.
				if(TextUtils.isEmpty(model.a_dateStr))
				{
					model.a_dateStr = DateUtils.formatDateShort(0L);
				}
				intent.putExtra("_date", model.a_dateStr);
				context.startActivity(intent);
				
			}
		});
		
	}
	
	/**
	 * Keeps the passed map by reference but copies the entries into the adapter's own list, then
	 * redraws every row.
	 */
	public void updateData(Map<String,YimaWeightModel> weights, List<DateModel> items)
	{
		this.weights  = weights;
		this.items.clear();
		this.items.addAll(items);
		notifyDataSetChanged();
	}
	
	

	/**
	 * Maps a Calendar DAY_OF_WEEK constant to a short Chinese weekday label, and any value outside
	 * SUNDAY to SATURDAY falls through to a separate label.
	 */
	public String getWeekdayName(int week) {
		if (week == Calendar.SUNDAY) {
			return "周日";
		} else if (week == Calendar.MONDAY) {
			return "周一";
		} else if (week == Calendar.TUESDAY) {
			return "周二";
		} else if (week == Calendar.WEDNESDAY) {
			return "周三";
		} else if (week == Calendar.THURSDAY) {
			return "周四";
		} else if (week == Calendar.FRIDAY) {
			return "周五";
		} else if (week == Calendar.SATURDAY) {
			return "周六";
		} else {
			return "周末";
		}
	}
}
