/*
 * Shows one sign's picture, name, date range and a text forecast for the period chosen in
 * periodLayout; a child's position there doubles as the period code that fetch reads. Every change
 * of sign or period goes through load. load shows a cached today or next-week result at once when
 * one exists for the current date key; otherwise it fetches on a background thread and posts the
 * reply to the main thread. Replies are matched against the sign and period still shown, and
 * unusable replies leave the text clickable for a retry.
 */
package com.quavatra.starts.activity.ui;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.quavatra.base.BaseApplication;
import com.quavatra.base.util.PrefsHelper;
import com.quavatra.base.util.ThreadUtils;
import com.quavatra.base.view.datepicker.OnPickerSelectListener;
import com.quavatra.base.view.datepicker.UIPickerView;
import com.quavatra.starts.R;
import com.quavatra.starts.api.StarsFetcher;
import com.quavatra.starts.cache.ResultCache;
import com.quavatra.starts.model.MonthStars;
import com.quavatra.starts.model.NextWeekStars;
import com.quavatra.starts.model.TodayStars;
import com.quavatra.starts.model.TomorrowStars;
import com.quavatra.starts.model.WeekStars;
import com.quavatra.starts.model.YearStars;
import com.quavatra.zl_stars.view.ZlStarLevelView;

/**
 * Horoscope detail for one sign: today, tomorrow, this week, next week, this month and this year,
 * fetched through StarsFetcher. The sign is the one last chosen (ResultCache "select_stars") until
 * setKey names another; choosing a sign here saves it as pref "stars_key" and as the calendar card's
 * choice, then tells the StarListener.
 */
public class StarDetailView extends LinearLayout implements View.OnClickListener {

	public interface StarListener {
		void onRefresh();
	}

	/**
	 * NAMES, KEYS and IMAGES are parallel: one index picks a sign's Chinese name, the key sent to
	 * StarsFetcher and its picture; the stars_date and stars_point resources are read with the
	 * same index.
	 */
	private static final String[] NAMES = { "白羊座", "金牛座", "双子座", "巨蟹座", "狮子座", "处女座",
			"天秤座", "天蝎座", "射手座", "摩羯座", "水瓶座", "双鱼座" };
	private static final String[] KEYS = { "baiyangzuo", "jinniuzuo", "shuangzizuo", "juxiezuo",
			"shizizuo", "chunvzuo", "tianchengzuo", "tianxiezuo", "sheshouzuo", "mojiezuo",
			"shuipingzuo", "shuangyuzuo" };
	private static final int[] IMAGES = { R.drawable.baiyangzuo, R.drawable.jinniuzuo,
			R.drawable.shuangzizuo, R.drawable.juxiezuo, R.drawable.shizizuo, R.drawable.chunvzuo,
			R.drawable.tianchengzuo, R.drawable.tianxiezuo, R.drawable.sheshouzuo, R.drawable.mojiezuo,
			R.drawable.shuipingzuo, R.drawable.shuangyuzuo };

	private Context context;
	private ImageView starImage;
	private TextView nameText, dateText, changeText, contentText;
	private LinearLayout periodLayout;
	private ZlStarLevelView levelView;
	private UIPickerView starPicker;
	private StarListener starListener;

	/**
	 * key is always one entry of NAMES, and index is its position.
	 */
	private String key;
	private int index;
	/**
	 * Period code: 0 today, 1 tomorrow, 2 week, 3 next week, 4 month, anything else year, matching
	 * fetch.
	 */
	private int period;
	/**
	 * Set when the last shown result was not a known forecast type; only then does a tap on the
	 * content reload.
	 */
	private boolean failed;

	public StarDetailView(Context context) {
		super(context);
		this.context = context;
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.view_star_detail, this);
		starImage = (ImageView) findViewById(R.id.imgStarDetail);
		nameText = (TextView) findViewById(R.id.tvStarDetailName);
		dateText = (TextView) findViewById(R.id.tvStarDetailDate);
		changeText = (TextView) findViewById(R.id.tvStarDetailChange);
		contentText = (TextView) findViewById(R.id.tvStarDetailContent);
		periodLayout = (LinearLayout) findViewById(R.id.layoutStarPeriods);
		levelView = (ZlStarLevelView) findViewById(R.id.rbStarDetailLevel);
		// Each child of periodLayout gets this view as its click listener, and onClick turns the
		// tapped child's position into the period.
		for (int i = 0; i < periodLayout.getChildCount(); i++) {
			periodLayout.getChildAt(i).setOnClickListener(this);
		}
		changeText.setOnClickListener(this);
		contentText.setOnClickListener(this);
		String saved = ResultCache.get(context, "select_stars");
		// An empty saved choice falls back to the first sign; setKey also starts the first load,
		// for period 0.
		setKey(TextUtils.isEmpty(saved) ? NAMES[0] : saved);
	}

	public void setStarListener(StarListener listener) {
		this.starListener = listener;
	}

	/**
	 * Shows the sign whose Chinese name starts like key (白羊座, 白羊...); unknown text shows 白羊座.
	 */
	public void setKey(String key) {
		// Signs are matched on their first two characters, so 巨蟹 or 巨蟹座 gives index 3, and null or
		// unmatched text leaves 0; with no break, the last matching sign wins.
		index = 0;
		for (int i = 0; i < NAMES.length; i++) {
			if (key != null && key.startsWith(NAMES[i].substring(0, 2))) {
				index = i;
			}
		}
		this.key = NAMES[index];
		starImage.setImageResource(IMAGES[index]);
		nameText.setText(this.key);
		dateText.setText(getResources().getStringArray(R.array.stars_date)[index]);
		load();
	}

	@Override
	public void onClick(View v) {
		if (v == changeText) {
			showStarPicker();
		} else if (v == contentText) {
			if (failed) {
				load();
			}
		} else {
			// Only period children reach this branch, so indexOfChild returns a valid period.
			period = periodLayout.indexOfChild(v);
			load();
		}
	}

	private void showStarPicker() {
		if (starPicker == null) {
			starPicker = new UIPickerView(context);
		}
		starPicker.setWheelValue(NAMES);
		starPicker.setTitle("选择星座");
		starPicker.setCurrentItem(index);
		starPicker.setOnPickerSelectListener(new OnPickerSelectListener() {
			@Override
			public void onSelect(View view, int position) {
				// The position argument is the confirm button's id, so the choice is read from the
				// wheel instead.
				chooseStar(starPicker.getCurrentItem());
			}
		});
		starPicker.show();
	}

	private void chooseStar(int i) {
		// Besides the pref and select_stars, the index, date range and description also go into
		// ResultCache before the view redisplays and notifies the listener.
		PrefsHelper.putString("stars_key", NAMES[i]);
		ResultCache.put(context, "select_stars", NAMES[i]);
		ResultCache.put(context, "select_stars_index", i + "");
		ResultCache.put(context, "select_stars_date", getResources().getStringArray(R.array.stars_date)[i]);
		ResultCache.put(context, "select_stars_des", getResources().getStringArray(R.array.stars_point)[i]);
		setKey(NAMES[i]);
		if (starListener != null) {
			starListener.onRefresh();
		}
	}

	private void load() {
		for (int i = 0; i < periodLayout.getChildCount(); i++) {
			((TextView) periodLayout.getChildAt(i)).setTextColor(i == period ? Color.parseColor("#F06292") : Color.GRAY);
		}
		failed = false;
		// Only today and tomorrow carry scores, so the level bar shows only for periods 0 and 1.
		levelView.setVisibility(period <= 1 ? VISIBLE : GONE);
		contentText.setText("正在加载...");
		// Captured so the worker uses this request's values even if the user switches before it
		// ends.
		final String k = key;
		final int p = period;
		final String sign = KEYS[index];
		String cached = null;
		// Only today and next week are read from the cache, under StarsFetcher.getDateKey()
		// followed by the sign name and a suffix such as 白羊座_today.
		if (p == 0) {
			cached = ResultCache.get(context, StarsFetcher.getDateKey() + k + "_today");
		} else if (p == 3) {
			cached = ResultCache.get(context, StarsFetcher.getDateKey() + k + "_nextweek");
		}
		if (!TextUtils.isEmpty(cached)) {
			// A cache hit is shown synchronously and skips the fetch.
			show(JSON.parseObject(cached, p == 0 ? TodayStars.class : NextWeekStars.class));
			return;
		}
		// fetch runs on a worker thread; views are touched only in the posted runnable.
		ThreadUtils.execute(new Runnable() {
			@Override
			public void run() {
				final Object result = fetch(k, p, sign);
				BaseApplication.postToMainThread(new Runnable() {
					@Override
					public void run() {
						// A reply for a sign or period no longer shown is dropped.
						if (k.equals(key) && p == period) {
							// Only today results are written back to the cache.
							if (result instanceof TodayStars) {
								ResultCache.put(context, StarsFetcher.getDateKey() + k + "_today", JSON.toJSONString(result));
							}
							show(result);
						}
					}
				});
			}
		});
	}

	private Object fetch(String k, int p, String sign) {
		switch (p) {
			case 0:
				return StarsFetcher.getTodayStarsWithKey(context, k, sign);
			case 1:
				return StarsFetcher.getTomorrowStars(context, k, sign);
			case 2:
				return StarsFetcher.getWeekStars(context, k, sign);
			case 3:
				return StarsFetcher.getNextWeekStars(context, k, sign);
			case 4:
				return StarsFetcher.getMonthStars(context, k, sign);
			// Codes 5 and above all load the year forecast.
			default:
				return StarsFetcher.getYearStars(context, k, sign);
		}
	}

	private void show(Object result) {
		StringBuilder text = new StringBuilder();
		// Today and tomorrow share one layout: the score line, then the summary, love and money
		// texts.
		if (result instanceof TodayStars) {
			TodayStars s = (TodayStars) result;
			showScores(text, s.all, s.health, s.love, s.money, s.work, s.color, s.number, s.QFriend);
			text.append("\n\n").append(s.summary).append("\n\n爱情：").append(s.loveSummary)
					.append("\n\n财运：").append(s.moneySummary);
		} else if (result instanceof TomorrowStars) {
			TomorrowStars s = (TomorrowStars) result;
			showScores(text, s.all, s.health, s.love, s.money, s.work, s.color, s.number, s.QFriend);
			text.append("\n\n").append(s.summary).append("\n\n爱情：").append(s.loveSummary)
					.append("\n\n财运：").append(s.moneySummary);
		} else if (result instanceof WeekStars) {
			WeekStars s = (WeekStars) result;
			text.append("健康：").append(s.health).append("\n\n爱情：").append(s.love)
					.append("\n\n财运：").append(s.money).append("\n\n工作：").append(s.work);
		} else if (result instanceof NextWeekStars) {
			NextWeekStars s = (NextWeekStars) result;
			text.append(s.date).append("\n\n健康：").append(s.health).append("\n\n爱情：").append(s.love)
					.append("\n\n财运：").append(s.money).append("\n\n工作：").append(s.work);
		} else if (result instanceof MonthStars) {
			MonthStars s = (MonthStars) result;
			text.append(s.all).append("\n\n健康：").append(s.health).append("\n\n爱情：").append(s.love)
					.append("\n\n财运：").append(s.money).append("\n\n工作：").append(s.work);
		} else if (result instanceof YearStars) {
			YearStars s = (YearStars) result;
			text.append(s.mima).append("\n\n事业：").append(s.career).append("\n\n爱情：").append(s.love)
					.append("\n\n健康：").append(s.health).append("\n\n财运：").append(s.finance);
		} else {
			// Any other result, null included, marks the load failed; the string -2 gets the
			// network message, and everything else gets the generic one.
			failed = true;
			text.append("-2".equals(result) ? "网络异常，点击重试" : "加载失败，点击重试");
		}
		contentText.setText(text);
	}

	private void showScores(StringBuilder text, String all, String health, String love, String money,
			String work, String color, int number, String friend) {
		// all is a 0-100 score mapped to 0-5 stars, so 80 shows 4.0; text that is not a number
		// makes parseFloat throw NumberFormatException.
		levelView.setLevelWithAnimation(Float.parseFloat(all) / 100f * 5);
		text.append("综合：").append(all).append("  健康：").append(health).append("  爱情：").append(love)
				.append("  财运：").append(money).append("  工作：").append(work).append("\n")
				.append(context.getString(R.string.stars_detail_lucky_color, color)).append("  ")
				.append(context.getString(R.string.stars_detail_tvlucky_number, number + "")).append("  ")
				.append(context.getString(R.string.stars_detail_match, friend));
	}
}
