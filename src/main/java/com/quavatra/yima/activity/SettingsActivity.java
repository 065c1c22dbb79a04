/*
 * Lets the user set the start date of the last period, the cycle length and the period length, and
 * saves them when the screen is left. On creation, loadRhythm reads the saved "RHYTHM" preference
 * into fields and text views, or shows today's date when nothing is saved. Taps open a date picker
 * or a wheel picker, and the pickers chain: a chosen date opens the period-length picker, and a
 * chosen period length opens the cycle-length picker. onBackPressed compares the shown values with
 * the loaded fields. When any differ, it rewrites the preference, keeps one HistoryModel record
 * for that month, and asks RhythmMainActivity to reset.
 */
package com.quavatra.yima.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavatra.base.listener.ViewClickListener;
import com.quavatra.base.util.PrefsHelper;
import com.quavatra.base.view.datepicker.OnPickerSelectListener;
import com.quavatra.base.view.datepicker.UIDatePicker;
import com.quavatra.base.view.datepicker.UIPickerView;
import com.quavatra.yima.R;
import com.quavatra.yima.db.OrmUtils;
import com.quavatra.yima.graphics.DrawableUtil;
import com.quavatra.yima.model.HistoryModel;
import com.quavatra.yima.util.DateUtils;
import com.quavatra.yima.view.slideview.BaseSwipeBackActivity;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class SettingsActivity extends BaseSwipeBackActivity {
    private Context context;
    /**
     * Reused for every save, and a_monthStr is its only key.
     */
    private HashMap<String, Object> paramsMap;
    private TextView tvTitle;//标题
    private TextView tvHistory;//历史
    private ImageView imgBack;
    private TextView tvYear, tvMonth, tvDay;//上次大姨妈日期
    private TextView etYjTime;//月经周期
    private TextView etXjq;//经期时间
    private LinearLayout layoutRhythm, layoutYJtime, layoutXJQ;

    private UIDatePicker datePicker;
    private UIPickerView pickerView;
    /**
     * Today's date in the China locale, shown when nothing is saved; the date picker later writes
     * its selection into it.
     */
    private Calendar calendar = Calendar.getInstance(Locale.CHINA);
    /**
     * The values loaded from the preference, kept so onBackPressed can tell whether anything
     * changed; they stay 0 when nothing is saved.
     */
    private int year, month, day, cycleLength, periodLength;

    private SettingsClickListener clickListener = new SettingsClickListener();

    /**
     * Positions of the chosen entries in the items array of the open wheel picker.
     */
    private int cycleIndex = 0, periodIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        context = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        findViews();
        initView();
        bindListeners();
    }

    private void bindListeners() {
        imgBack.setOnClickListener(clickListener);
        tvHistory.setOnClickListener(clickListener);
        tvYear.setOnClickListener(clickListener);
        tvMonth.setOnClickListener(clickListener);
        tvDay.setOnClickListener(clickListener);
        etYjTime.setOnClickListener(clickListener);
        etXjq.setOnClickListener(clickListener);
        layoutRhythm.setOnClickListener(clickListener);
        layoutYJtime.setOnClickListener(clickListener);
        layoutXJQ.setOnClickListener(clickListener);
    }

    /**
     * Overwrites a_monthStr on each call and returns the same map, which OrmUtils.saveOne receives
     * as the key of the record to save.
     */
    private HashMap<String, Object> buildParams(String a_monthStr) {
        if (paramsMap == null) {
            paramsMap = new HashMap<String, Object>();
        }
        paramsMap.put("a_monthStr", a_monthStr);
        return paramsMap;
    }

    private void initView() {
        imgBack.setVisibility(View.VISIBLE);
        tvTitle.setText("设置");
        loadRhythm();
    }

    private void findViews() {
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvHistory = (TextView) findViewById(R.id.tvHistory);
        imgBack = (ImageView) findViewById(R.id.imgBack);
        tvYear = (TextView) findViewById(R.id.tvYear);
        tvMonth = (TextView) findViewById(R.id.tvMonth);
        tvDay = (TextView) findViewById(R.id.tvDay);
        etYjTime = (TextView) findViewById(R.id.etYjTime);
        etXjq = (TextView) findViewById(R.id.etXjq);
        layoutRhythm = (LinearLayout) findViewById(R.id.layoutRhythm);
        layoutYJtime = (LinearLayout) findViewById(R.id.layoutYJtime);
        layoutXJQ = (LinearLayout) findViewById(R.id.layoutXJQ);

        layoutRhythm.setBackground(DrawableUtil.createStateDrawable
                (new ColorDrawable(Color.WHITE), new ColorDrawable(0xeeeeee)));
        layoutYJtime.setBackground(DrawableUtil.createStateDrawable
                (new ColorDrawable(Color.WHITE), new ColorDrawable(0xeeeeee)));
        layoutXJQ.setBackground(DrawableUtil.createStateDrawable
                (new ColorDrawable(Color.WHITE), new ColorDrawable(0xeeeeee)));
    }

    /**
     * Fields are read by position, not by key: part 0 is the year, 1 the month, 2 the day, 3 the
     * cycle and 4 the period, and each value is the text after "=", e.g. "yjtime=30" gives 30.
     */
    private void loadRhythm() {
        String rhythm = PrefsHelper.getString("RHYTHM");
        if (!TextUtils.isEmpty(rhythm)) {
            String keyRhythm[] = rhythm.split("&");
            if (keyRhythm.length >= 5) {
                year = Integer.parseInt(keyRhythm[0].split("=")[1]);
                month = Integer.parseInt(keyRhythm[1].split("=")[1]);
                day = Integer.parseInt(keyRhythm[2].split("=")[1]);

                cycleLength = Integer.parseInt(keyRhythm[3].split("=")[1]);
                periodLength = Integer.parseInt(keyRhythm[4].split("=")[1]);
            } else {
                year = Integer.parseInt(keyRhythm[0].split("=")[1]);
                month = Integer.parseInt(keyRhythm[1].split("=")[1]);
                day = Integer.parseInt(keyRhythm[2].split("=")[1]);

                cycleLength = 28;
                periodLength = 5;
            }
            tvYear.setText(String.valueOf(year));
            tvMonth.setText(String.valueOf(month));
            tvDay.setText(String.valueOf(day));
            etYjTime.setText(String.valueOf(cycleLength));
            etXjq.setText(String.valueOf(periodLength));
        } else {
            tvYear.setText(String.valueOf(calendar.get(Calendar.YEAR)));
            // Calendar.MONTH counts from 0, while the displayed and stored month counts from 1.
            tvMonth.setText(String.valueOf(calendar.get(Calendar.MONTH) + 1));
            tvDay.setText(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
        }
    }

    private class SettingsClickListener extends ViewClickListener {
        @Override
        public void onViewClick(View v) {
            // Matches by view identity; each text view and its surrounding row open the same
            // picker.
            if (v == imgBack) {
                SettingsActivity.this.onBackPressed();
            } else if (v == tvHistory) {
                Intent intent = new Intent(context, HistoryActivity.class);
                startActivity(intent);
            } else if (v == tvYear || v == tvMonth || v == tvDay || v == layoutRhythm) {
                // The date picker is built once and reused, so its listener is attached only at
                // creation.
                if (datePicker == null) {
                    datePicker = new UIDatePicker(context);
                    datePicker.setOnPickerSelectListener(new OnPickerSelectListener() {
                        @Override
                        public void onSelect(View view, int item) {
                            int year = Integer.parseInt(datePicker.getYear());
                            // The picker's month counts from 1; one is taken off for Calendar and
                            // added back for display.
                            int month = Integer.parseInt(datePicker.getMonth()) - 1;
                            int day = Integer.parseInt(datePicker.getDay());

                            calendar.set(Calendar.YEAR, year);
                            calendar.set(Calendar.MONTH, month);
                            calendar.set(Calendar.DAY_OF_MONTH, day);

                            tvYear.setText(String.valueOf(year));
                            tvMonth.setText(String.valueOf(month + 1));
                            tvDay.setText(String.valueOf(day));

                            ((Activity) context).runOnUiThread(new Runnable() {
                                public void run() {
                                    etXjq.performClick();
                                }
                            });
                        }
                    });
                }
                datePicker.show();
            } else if (v == etYjTime || v == layoutYJtime) {
                // Cycle lengths 15 to 40 days, 26 entries; index 13 is "28".
                String[] items = {
                        "15", "16", "17", "18", "19", "20",
                        "21", "22", "23", "24", "25", "26",
                        "27", "28", "29", "30", "31", "32",
                        "33", "34", "35", "36", "37", "38",
                        "39", "40"
                };
                showPicker(0, items);
            } else if (v == etXjq || v == layoutXJQ) {
                // Period lengths 3 to 14 days; index 2 is "5".
                String[] items = {"3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14"};
                showPicker(1, items);
            }
        }
    }

    /**
     * Mode 0 edits the cycle length and mode 1 the period length. The picker is kept between calls
     * until a period choice drops it, so showPicker then builds a new one.
     */
    private void showPicker(final int mode, final String[] items) {
        if (pickerView == null) {
            pickerView = new UIPickerView(this);
        }
        pickerView.setWheelValue(items);

        if (mode == 0) {
            // The wheel always opens on the default "28" or "5", not on the value currently shown.
            pickerView.setCurrentItem(13);
            pickerView.setTitle("选择月期周期");
            cycleIndex = 2;
        } else if (mode == 1) {
            pickerView.setCurrentItem(2);
            pickerView.setTitle("选择经期时间");
            periodIndex = 13;
        }

        // Replaced on each call, so the listener always works on this call's mode and items.
        pickerView.setOnPickerSelectListener(new OnPickerSelectListener() {
            @Override
            public void onSelect(View view, int item) {
                if (mode == 0) {
                    // The picked index selects the text from the items array, e.g. index 13 of the
                    // cycle items shows "28".
                    cycleIndex = pickerView.getCurrentItem();
                } else if (mode == 1) {
                    periodIndex = pickerView.getCurrentItem();
                }

                if (mode == 0) {
                    etYjTime.setText(items[cycleIndex]);
                } else if (mode == 1) {
                    etXjq.setText(items[periodIndex]);
                    ((Activity) context).runOnUiThread(new Runnable() {
                        public void run() {
                            pickerView.dismiss();
                            pickerView = null;
                            etYjTime.performClick();
                        }
                    });
                }
            }
        });
        pickerView.show();
    }

    @Override
    public void onBackPressed() {
        // The text views are the source of truth here; they hold only numbers set by loadRhythm or
        // the pickers.
        String newYjTime = etYjTime.getText().toString();
        String newXjq = etXjq.getText().toString();

        int newYear = Integer.parseInt(tvYear.getText().toString());
        int newMonth = Integer.parseInt(tvMonth.getText().toString());
        int newDay = Integer.parseInt(tvDay.getText().toString());

        if (newYear != year || newMonth != month || newDay != day ||
                cycleLength != Integer.parseInt(newYjTime) || periodLength != Integer.parseInt(newXjq)) {
            // Same key order that loadRhythm reads by position; reordering the parts would shift
            // every parsed field.
            String data = "year=" + newYear +
                    "&month=" + newMonth +
                    "&day=" + newDay +
                    "&yjtime=" + newYjTime +
                    "&xjq=" + newXjq;
            PrefsHelper.putString("RHYTHM", data);
            HistoryModel model = null;
            HashMap<String, Object> params = new HashMap<String, Object>();
            // Records are matched by a month key that DateUtils.formatMonth builds from the chosen
            // year and month.
            params.put("a_monthStr", DateUtils.formatMonth(newYear + "-" + newMonth));
            List<HistoryModel> historyRecords = OrmUtils.query(params, HistoryModel.class);
            // The first matching record is updated, and every further match is deleted, so one
            // record per month remains.
            if (historyRecords != null && historyRecords.size() > 0) {
                model = historyRecords.get(0);
                for (int i = 1; i < historyRecords.size(); i++) {
                    OrmUtils.delete(historyRecords.get(i));
                }
            } else {
                // No record for that month yet: a new one is created under the same month key.
                model = new HistoryModel();
                model.a_monthStr = DateUtils.formatMonth(newYear + "-" + newMonth);
            }
            model.b_rhythm_start = newYear + "-" + newMonth + "-" + newDay;
            model.c_rhythm_days = newXjq;
            model.d_rhythm_cycle = newYjTime;
            model.e_hasUpLoaded = false;
            // Saved under the month key, so a later save for the same month updates this record.
            OrmUtils.saveOne(model, buildParams(model.a_monthStr));

            // The main screen's static instance is null when that screen is not alive, so the
            // reset is skipped then.
            if (RhythmMainActivity.instance != null) {
                RhythmMainActivity.instance.resetRhythmToToday();
            }
        }
        // Runs whether or not anything was saved; when nothing changed, nothing is written.
        super.onBackPressed();
    }
}
