/*
 * Shows a month calendar of cycle phases with a detail panel for one selected day, where the user
 * logs period start and end, flow amount, intercourse, mood, symptoms, notes and weight. The
 * constructors call init, which inflates the layout, builds the grid from the cached "RHYTHM"
 * preference and stored records, and wires the listeners. A day tap reaches onDayInfo, which sets
 * selectedDate and fills the panel through setupJingCheckBoxes, updateDayDetail and
 * refreshDetailPanel. Each edit saves a DateModel through OrmUtils and updates the loveDays or
 * thingDays lists that drive the grid's markers. Saving relies on the shared queryParams map, so
 * each save must follow a load for the same date.
 */
package com.quavatra.yima.activity.ui;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.j256.ormlite.stmt.QueryBuilder;
import com.quavatra.addam.BannerAdManager;
import com.quavatra.base.BaseApplication;
import com.quavatra.base.listener.ViewClickListener;
import com.quavatra.base.util.AppConfig;
import com.quavatra.base.util.DensityUtil;
import com.quavatra.base.util.PrefsHelper;
import com.quavatra.base.util.ThreadUtils;
import com.quavatra.base.view.CustomScrollView;
import com.quavatra.base.view.WeekDayView;
import com.quavatra.base.view.anim.ResizeHeightAnimation;
import com.quavatra.yima.R;
import com.quavatra.yima.activity.IllActivity;
import com.quavatra.yima.activity.OneActivity;
import com.quavatra.yima.activity.RhythmMainActivity;
import com.quavatra.yima.activity.SaveActivity;
import com.quavatra.yima.db.OrmUtils;
import com.quavatra.yima.flags.FeatureGate;
import com.quavatra.yima.model.DateModel;
import com.quavatra.yima.model.HistoryModel;
import com.quavatra.yima.model.RhythmRecord;
import com.quavatra.yima.model.YimaWeightModel;
import com.quavatra.yima.remote.ResourceDownloader;
import com.quavatra.yima.util.DateUtils;
import com.quavatra.yima.util.WeightPickerHelper;
import com.quavatra.yima.view.MonthDateView;
import com.quavatra.yima.view.RhythmRecordManager;
import com.quavatra.yima.view.ScrollBanner;
import com.quavatra.yima.view.WeekDateView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * A RelativeLayout that owns the month grid, its paging arrows and the per-day detail panel; both
 * constructors run the same init sequence.
 */
public class NewRhythmView extends RelativeLayout {
    private Context context;
    private WeekDayView weekDayView;

    private LinearLayout illLayout;
    private LinearLayout saveLayout;
    private LinearLayout weightLayout;
    private LinearLayout enjoyGroup;
    private LinearLayout starsLayout;
    /**
     * Working calendar for the month shown in the grid; paging and resetToToday move or replace
     * it, while the three fields below keep the day of construction.
     */
    private Calendar calendar = Calendar.getInstance(Locale.CHINA);
    /**
     * currentYear, currentMonth (0-based, as Calendar returns it) and currentDay stay fixed at
     * construction and serve as "today" in the comparisons below.
     */
    private int currentYear = calendar.get(Calendar.YEAR);
    private int currentMonth = calendar.get(Calendar.MONTH);
    private int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
    /**
     * Selected day as "year-month-day" with a 1-based month and no zero padding, for example
     * year-3-5; empty until the first tap, which is why the click handlers check for a "-".
     */
    private String selectedDate = "";
    private String selectedDesc = "";

    private CheckBox jingStartBox;
    private CheckBox jingEndBox;
    private CheckBox loveBox;
    private TextView illText;
    private TextView saveText;
    private TextView weightText;

    private ScrollBanner bannerView;
    private RhythmChangeListener rhythmChangeListener;
    private WeekDateView weekDateView;
    private RelativeLayout oneLayout;
    private TextView oneText;
    private ImageView oneImage;
    /**
     * Tap feedback shared by the flow, mood and amount boxes: a 300 ms scale from full to half
     * size around the view's centre, built in setupCalendar.
     */
    private AnimationSet periodAnimation;
    private CustomScrollView scrollView;
    private LinearLayout amountLayout;
    private StarFrameView starFrame;
    private RelativeLayout adLayout;
    private TextView todayView;
    private LinearLayout amountGroup;

    public NewRhythmView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public NewRhythmView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;
        init();
    }

    /**
     * One handler for the tappable rows; its base class ViewClickListener routes clicks to
     * onViewClick.
     */
    private ClickHandler clickListener = new ClickHandler();

    /**
     * Matches the clicked view against the row fields by identity and opens the matching screen or
     * picker.
     */
    private class ClickHandler extends ViewClickListener {

        @Override
        public void onViewClick(View v) {
            // The daily-content row opens its own screen and does not depend on a selected day.
            if (v == oneLayout) {
                Intent oneIntent = new Intent(context, OneActivity.class);
                context.startActivity(oneIntent);
            } else if (v == saveLayout) {
                // Without a "-" no day has been chosen yet, so the notes screen is not opened with
                // an empty date.
                if (TextUtils.isEmpty(selectedDate) || !selectedDate.contains("-")) {
                    return;
                }
                Intent saveIntent = new Intent(context, SaveActivity.class);
                saveIntent.putExtra("_date", selectedDate);
                context.startActivity(saveIntent);
            } else if (v == illLayout) {
                if (!TextUtils.isEmpty(selectedDate) && selectedDate.contains("-")) {
                    Intent illIntent = new Intent(context, IllActivity.class);
                    illIntent.putExtra("_date", selectedDate);
                    illIntent.putExtra("_des", selectedDesc);
                    context.startActivity(illIntent);
                }
            } else if (v == weightLayout) {
                // The picker gets the selected date and reports the chosen value back; the label
                // is updated before the stored record is checked.
                WeightPickerHelper.getInstance().showPicker(context, selectedDate, new WeightPickerHelper.WeightCallback() {
                    @Override
                    public void onSelected(String weight) {
                        weightText.setText(weight);
                        // Marks the day in thingDays only when a weight record with a non-empty
                        // value is stored for the selected date.
                        if (!TextUtils.isEmpty(loadWeightModel(selectedDate).b_weight)) {
                            YimaWeightModel weightModel = new YimaWeightModel();
                            weightModel.a_dateStr = selectedDate;
                            if (!TextUtils.isEmpty(weightModel.a_dateStr)
                                    && weightModel.a_dateStr.contains("-")) {
                                // Splits year-3-5 into the month key year-3 and the day 5, the
                                // same key shape reloadMarks and the paging methods use for
                                // thingDays.
                                String key = weightModel.a_dateStr.substring(0,
                                        weightModel.a_dateStr.lastIndexOf("-"));
                                String day = weightModel.a_dateStr.substring(
                                        weightModel.a_dateStr.lastIndexOf("-") + 1,
                                        weightModel.a_dateStr.length());
                                ArrayList<String> days = new ArrayList<String>();
                                // Reuses the month's list when it exists, so the grid's list gets
                                // the new day; otherwise a new empty list is registered under the
                                // key.
                                if (thingDays.containsKey(key)) {
                                    days = thingDays.get(key);
                                } else {
                                    thingDays.put(key, days);
                                }
                                if (!days.contains(day)) {
                                    days.add(day);
                                }
                                setThingDays(days);
                                invalidateCalendar();
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * First day of the predicted cycle as set by computeStartDate; the days-until-next-period
     * counts measure from it.
     */
    private String startDate = "";
    /**
     * Month key "year-month" (1-based month) to the day-of-month strings that carry an intercourse
     * mark; filled by reloadMarks and the love box.
     */
    private HashMap<String, ArrayList<String>> loveDays = new HashMap<String, ArrayList<String>>();
    /**
     * Same key shape as loveDays, listing days that have any note, mood, symptom, weight or flow
     * entry, shown as diary marks on the grid.
     */
    private HashMap<String, ArrayList<String>> thingDays = new HashMap<String, ArrayList<String>>();

    /**
     * Makes the flow-amount boxes act as a level selector: a tap sets every box up to the tapped
     * one and stores the level count.
     */
    private void bindAmountCheckBoxes() {
        for (int i = 0; i < amountGroup.getChildCount(); i++) {
            final CheckBox currAmountBox = (CheckBox) amountGroup.getChildAt(i);
            currAmountBox.setTag(i);
            final int ti = i;
            currAmountBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Loads or creates the record for the selected day; it assumes selectedDate
                    // holds a full date, since the amount row is only shown after a day tap.
                    DateModel dateModel = loadDateModel(selectedDate);
                    String monthKey = dateModel.a_dateStr.substring(0,
                            dateModel.a_dateStr.lastIndexOf("-"));
                    String day = dateModel.a_dateStr.substring(
                            dateModel.a_dateStr.lastIndexOf("-") + 1, dateModel.a_dateStr.length());
                    ArrayList<String> days = new ArrayList<String>();
                    if (thingDays.containsKey(monthKey)) {
                        days = thingDays.get(monthKey);
                    } else {
                        thingDays.put(monthKey, days);
                    }
                    if (!days.contains(day)) {
                        days.add(day);
                    }

                    // Worked case with five boxes: tapping index 2 when it was unchecked checks 0,
                    // 1 and 2 and stores 3; tapping it again unchecks it, leaves 0 and 1 checked
                    // and stores 2.
                    int amountStatus = 0;
                    // isChecked already reflects the tap, because the box toggles itself before
                    // onClick runs.
                    if (currAmountBox.isChecked()) {
                        for (int i = 0; i < amountGroup.getChildCount(); i++) {
                            if (i <= ti) {
                                ((CheckBox) amountGroup.getChildAt(i)).setChecked(true);
                                amountGroup.getChildAt(i).startAnimation(periodAnimation);
                            } else {
                                ((CheckBox) amountGroup.getChildAt(i)).setChecked(false);
                            }
                        }
                        amountStatus = ti + 1;
                    } else {
                        for (int i = 0; i < amountGroup.getChildCount(); i++) {
                            if (i < ti) {
                                ((CheckBox) amountGroup.getChildAt(i)).setChecked(true);
                                amountGroup.getChildAt(i).startAnimation(periodAnimation);
                            } else {
                                ((CheckBox) amountGroup.getChildAt(i)).setChecked(false);
                            }
                        }
                        amountStatus = ti;
                    }
                    // Stored as a string count, which updateDayDetail parses back with
                    // Integer.parseInt.
                    dateModel.h_amount = amountStatus + "";
                    // Clearing the upload flag marks the record as changed since it was last sent.
                    dateModel.i_hasUpLoaded = false;
                    // queryParams still holds selectedDate from the loadDateModel call above, so
                    // the save matches the same row.
                    OrmUtils.saveOne(dateModel, queryParams);
                }
            });

        }
    }

    /**
     * Fills the detail panel for a recorded day: days to next period, flow row visibility and the
     * saved intercourse, symptom, note, mood and amount values, and it binds the box listeners for
     * that day.
     */
    private void updateDayDetail(String descStr, int dayType) {
        // Expects all five "key=value" fields joined by "&" in the cached string; only the value
        // after each "=" is read.
        String cachedRhythm = PrefsHelper.getString("RHYTHM");
        String[] spiltArrays = cachedRhythm.split("&");
        int year = Integer.parseInt(spiltArrays[0].split("=")[1]);
        int month = Integer.parseInt(spiltArrays[1].split("=")[1]);
        int day = Integer.parseInt(spiltArrays[2].split("=")[1]);
        rhythmCycle = Integer.parseInt(spiltArrays[3].split("=")[1]);
        rhythmDays = Integer.parseInt(spiltArrays[4].split("=")[1]);
        // The days between the selected day and startDate are folded into one cycle length below.
        int remainder = DateUtils.daysBetween(selectedDate, startDate);
        int nextDays = cycleLength;
        // Folds the distance into 1..cycleLength: with a cycle of 28, 56 gives 0 and then 28, 30
        // gives 2, and -3 gives -3 and then 25.
        nextDays = remainder % cycleLength;
        if (nextDays == 0) {
            nextDays = cycleLength;
        } else if (nextDays < 0) {
            nextDays = cycleLength + nextDays;
        }

        // A history row stored for the selected month replaces the cached cycle settings with that
        // month's own start, cycle and period length.
        String monthKey = selectedDate.substring(0, selectedDate.lastIndexOf("-"));
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("a_monthStr", DateUtils.formatMonth(monthKey));
        List<HistoryModel> historyRecords = OrmUtils.query(params, HistoryModel.class);
        // Only the first history row is used; its start date is read as "year-month-day".
        if (historyRecords != null && historyRecords.size() > 0) {
            year = Integer.parseInt(historyRecords.get(0).b_rhythm_start.split("-")[0]);
            month = Integer.parseInt(historyRecords.get(0).b_rhythm_start.split("-")[1]);
            day = Integer.parseInt(historyRecords.get(0).b_rhythm_start.split("-")[2]);
            rhythmCycle = Integer.parseInt(historyRecords.get(0).d_rhythm_cycle);
            rhythmDays = Integer.parseInt(historyRecords.get(0).c_rhythm_days);
            remainder = DateUtils.daysBetween(selectedDate, historyRecords.get(0).b_rhythm_start);
            nextDays = rhythmCycle;
            nextDays = remainder % rhythmCycle;
            if (nextDays == 0) {
                nextDays = rhythmCycle;
            } else if (nextDays < 0) {
                nextDays = rhythmCycle + nextDays;
            }
        }

        // Shows the folded count as the days until the next period.
        lunarText.setText("距离下次月经还有" + nextDays + "天");
        // The flow-amount row is only shown for days labelled as period days.
        if (descStr.contains("月经期")) {
            amountLayout.setVisibility(View.VISIBLE);
        }else {
            amountLayout.setVisibility(View.GONE);
        }
        // love
        loveBox.setOnCheckedChangeListener(null);
        DateModel dateModel = loadDateModel(selectedDate);

        // Symptoms are shown with every "self_" and "-" removed from the stored string.
        String ills = dateModel.g_ills;
        if (!TextUtils.isEmpty(ills)) {
            illText.setText(ills.replaceAll("self_", "").replaceAll("-", ""));
        } else {
            illText.setText("");
        }

        String dic = dateModel.e_dictionary;
        if (!TextUtils.isEmpty(dic)) {
            saveText.setText(dic);
        } else {
            saveText.setText("");
        }

        // Only the exact value "1" counts as checked; any other stored value leaves the box
        // unchecked.
        String love = dateModel.d_love;
        if (!TextUtils.isEmpty(love) && "1".equals(love)) {
            loveBox.setChecked(true);
        } else {
            loveBox.setChecked(false);
        }
        // Reloads the record when the box changes, so the save uses whatever day is selected at
        // that moment.
        loveBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                DateModel dateModel = loadDateModel(selectedDate);
                String monthKey = dateModel.a_dateStr.substring(0,
                        dateModel.a_dateStr.lastIndexOf("-"));
                String day = dateModel.a_dateStr.substring(
                        dateModel.a_dateStr.lastIndexOf("-") + 1, dateModel.a_dateStr.length());
                // Toggles the day in that month's loveDays list without adding duplicates, then
                // pushes the list to the grid.
                ArrayList<String> days = new ArrayList<String>();
                if (loveDays.containsKey(monthKey)) {
                    days = loveDays.get(monthKey);
                } else {
                    loveDays.put(monthKey, days);
                }
                if (isChecked) {
                    if (!days.contains(day)) {
                        days.add(day);
                    }
                    dateModel.d_love = "1";
                } else {
                    if (days.contains(day)) {
                        days.remove(day);
                    }
                    dateModel.d_love = "0";
                }
                // The record is saved on both check and uncheck, with d_love set to "1" or "0".
                dateModel.i_hasUpLoaded = false;
                OrmUtils.saveOne(dateModel, queryParams);
                setLoveDays(days);
                monthView.invalidate();
            }
        });

        // enjoy
        String enjoy = dateModel.f_enjoy;
        // Restores the mood boxes and rebinds their click listeners on every call, so the
        // listeners always read the current selection.
        for (int i = 0; i < enjoyGroup.getChildCount(); i++) {

            final CheckBox currEnjoyBox = (CheckBox) enjoyGroup.getChildAt(i);
            currEnjoyBox.setTag(i);
            // Comparing with i as a string checks the box whose index equals the stored value; an
            // empty value checks none.
            if (!TextUtils.isEmpty(enjoy) && enjoy.equals(i + "")) {
                currEnjoyBox.setChecked(true);
            } else {
                currEnjoyBox.setChecked(false);
            }
            final int ti = i;
            currEnjoyBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Gives tap feedback before the record is loaded and saved.
                    v.startAnimation(periodAnimation);
                    DateModel dateModel = loadDateModel(selectedDate);
                    String monthKey = dateModel.a_dateStr.substring(0,
                            dateModel.a_dateStr.lastIndexOf("-"));
                    String day = dateModel.a_dateStr.substring(
                            dateModel.a_dateStr.lastIndexOf("-") + 1, dateModel.a_dateStr.length());
                    ArrayList<String> days = new ArrayList<String>();
                    if (thingDays.containsKey(monthKey)) {
                        days = thingDays.get(monthKey);
                    } else {
                        thingDays.put(monthKey, days);
                    }
                    // Acts like a radio group that can be cleared: checking one box unchecks the
                    // rest, and unchecking the chosen box clears the value.
                    boolean isChecked = currEnjoyBox.isChecked();
                    String enjoyValue = "";
                    if (isChecked) {
                        for (int i = 0; i < enjoyGroup.getChildCount(); i++) {
                            if (i == ti) {
                                ((CheckBox) enjoyGroup.getChildAt(i)).setChecked(true);
                                // A chosen mood adds the day to thingDays; clearing it removes the
                                // day.
                                if (!days.contains(day)) {
                                    days.add(day);
                                }
                            } else {
                                ((CheckBox) enjoyGroup.getChildAt(i)).setChecked(false);
                            }
                        }
                        enjoyValue = ti + "";
                    } else {
                        ((CheckBox) enjoyGroup.getChildAt(ti)).setChecked(false);
                        if (days.contains(day)) {
                            days.remove(day);
                        }
                    }
                    // The empty string clears the stored mood when the box was unchecked.
                    dateModel.f_enjoy = enjoyValue;
                    dateModel.i_hasUpLoaded = false;
                    OrmUtils.saveOne(dateModel, queryParams);
                    setThingDays(days);
                    invalidateCalendar();
                }
            });
        }

        // An empty stored amount stays 0, so every amount box is unchecked.
        String amount = dateModel.h_amount;
        int amountValue = 0;
        if (!TextUtils.isEmpty(amount)) {
            amountValue = Integer.parseInt(amount);
        } 
        // Checks the first amountValue boxes, the reverse of the level count stored by
        // bindAmountCheckBoxes.
        if (!TextUtils.isEmpty(amount) && amountValue > 0) {
            for (int i = 0; i < amountGroup.getChildCount(); i++) {
                if (i < amountValue) {
                    ((CheckBox) amountGroup.getChildAt(i)).setChecked(true);
                } else {
                    ((CheckBox) amountGroup.getChildAt(i)).setChecked(false);
                }
            }
        } else {
            for (int i = 0; i < amountGroup.getChildCount(); i++) {
                ((CheckBox) amountGroup.getChildAt(i)).setChecked(false);
            }
        }

    }

    /**
     * Records the period end for selectedDate through generateRecords. The 1-based month in selectedDate
     * is turned 0-based here.
     */
    private void markJingEnd() {
        String[] dateArr = selectedDate.split("-");
        int year = Integer.parseInt(dateArr[0]);
        int month = Integer.parseInt(dateArr[1]) - 1;
        int day = Integer.parseInt(dateArr[2]);

        // The offset of the selected day from the nearest stored record decides how
        // generateRecords fills in the period days.
        int selectedIndex = RhythmRecordManager.nearestRecordOffset(year, month, day);
        RhythmRecordManager.generateRecords(year, month, day, selectedIndex, this);
    }

    /**
     * Sets startDate from the newest stored period record, and from the given 1-based date when no
     * record exists or the query throws; it reads cycleLength and rhythmDays, so callers set those
     * first.
     */
    private void computeStartDate(int year, int month, int day) {
        try {
            // Only the newest record matters: order by record_time descending and keep one row.
            QueryBuilder findBuilder = OrmUtils.prepareBuilder(RhythmRecord.class);
            findBuilder.orderBy("record_time", false);
            findBuilder.limit(1L);
            List<RhythmRecord> findRecords = findBuilder.query();
            if (findRecords != null && findRecords.size() > 0) {
                lastRecord = findRecords.get(0);
                long todayTime = System.currentTimeMillis();
                // With a cycle of 28 and 5 period days the threshold is 23 days; when the newest
                // record is at least that old, the cycle is counted from today.
                if (todayTime - lastRecord.record_time >= (1000L * 60 * 60 * 24)
                        * (cycleLength - rhythmDays)) {
                    startDate = DateUtils.formatDate(System.currentTimeMillis());
                } else {
                    // Otherwise the cycle starts rhythmDays - 1 days before the newest record, for
                    // example 4 days earlier when rhythmDays is 5.
                    startDate = DateUtils.formatDate(lastRecord.record_time
                            - (1000L * 60 * 60 * 24) * (rhythmDays - 1));
                    // A start that would land after now is moved back to today.
                    if (lastRecord.record_time - (1000L * 60 * 60 * 24)
                            * (rhythmDays - 1) > System.currentTimeMillis()) {
                        startDate = DateUtils.formatDate(System.currentTimeMillis()) ;
                    }
                }
            } else {
                // With no records the start is the given date moved forward by one cycle; month is
                // 1-based here, hence month - 1 for Calendar.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                Calendar cal = Calendar.getInstance();
                cal.set(year, month - 1, day);
                cal.add(Calendar.DAY_OF_MONTH, cycleLength);
                startDate = sdf.format(cal.getTime());
            }
        } catch (Exception e) {
            // Same fallback as the empty-result branch, so startDate is always set after this
            // method.
            e.printStackTrace();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Calendar cal = Calendar.getInstance();
            cal.set(year, month - 1, day);
            cal.add(Calendar.DAY_OF_MONTH, cycleLength);
            startDate = sdf.format(cal.getTime());
        }
    }

    private RhythmRecord lastRecord;
    private TextView dateText;
    private TextView descText;
    private TextView lunarText;
    private TextView probabilityText;
    private ImageView descImage;
    private ImageView rightIcon;
    /* ad */
    private String checkInfo;

    /**
     * Returns the stored record for a day, or a new unsaved one carrying that date; when several
     * rows match, the first is kept and the others are deleted.
     */
    private DateModel loadDateModel(String dateStr) {
        DateModel dateModel;
        List<DateModel> dateModels = OrmUtils.query(buildDateQuery(dateStr),
                DateModel.class);
        if (dateModels != null && dateModels.size() > 0) {
            dateModel = dateModels.get(0);
            for (int i = 1; i < dateModels.size(); i++) {
                OrmUtils.delete(dateModels.get(i));
            }
        } else {
            // The new model is not saved here; it is only written when a listener later calls
            // OrmUtils.saveOne.
            dateModel = new DateModel();
            dateModel.a_dateStr = dateStr;
        }
        return dateModel;
    }

    /**
     * The month grid; public, so other screens can reach it directly.
     */
    public MonthDateView monthView;
    /**
     * Cycle length read from the cached settings; the divisor for every days-until-next-period
     * count.
     */
    private int cycleLength;
    private int rhythmCycle;
    private int rhythmDays;

    /**
     * Order matters: findViews fills the view fields every later step uses, setupCalendar builds
     * periodAnimation and startDate used by the listeners, and the listeners are bound last.
     */
    private void init() {
        findViews();
        setupCalendar();
        bindAmountCheckBoxes();
        bindListeners();
        loadBannerAd();
    }

    /**
     * Builds the initial grid state: tap animation, row count for the current month, daily
     * content, stored marks and cycle settings.
     */
    private void setupCalendar() {
        bannerView.setLoginDesVisible(false);
        periodAnimation = new AnimationSet(true);
        ScaleAnimation btnScale = new ScaleAnimation(1, 0.5f, 1, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        btnScale.setDuration(300);
        periodAnimation.addAnimation(btnScale);
        // Sizes the grid for the month of construction before any data is drawn.
        animateMonthRows(currentYear, currentMonth);
        monthView.setTextView(dateText, null);

        starFrame = new StarFrameView(context);
        starsLayout.addView(starFrame);
        loadForwardText();
        // Loads all stored marks without a redraw, since invalidate runs once at the end of this
        // method.
        reloadMarks(false);

        // Reads the cached cycle settings as "key=value" pairs joined by "&"; at least year, month
        // and day are needed.
        String cachedStr = PrefsHelper.getString("RHYTHM");
        String[] spiltArrays = cachedStr.split("&");
        int year, month, day, cycle = 28, days = 5;
        // With five or more fields the stored cycle length and period length are used; with fewer,
        // the defaults 28 and 5 stay.
        if (spiltArrays.length >= 5) {
            year = Integer.parseInt(spiltArrays[0].split("=")[1]);
            month = Integer.parseInt(spiltArrays[1].split("=")[1]);
            day = Integer.parseInt(spiltArrays[2].split("=")[1]);
            cycle = Integer.parseInt(spiltArrays[3].split("=")[1]);
            days = Integer.parseInt(spiltArrays[4].split("=")[1]);
        } else {
            year = Integer.parseInt(spiltArrays[0].split("=")[1]);
            month = Integer.parseInt(spiltArrays[1].split("=")[1]);
            day = Integer.parseInt(spiltArrays[2].split("=")[1]);
        }

        // The grid gets the settings before cycleLength and rhythmDays are set, and
        // computeStartDate runs after both, since it reads them.
        monthView.setRhythmData(cycle, days, year, month, day);
        cycleLength = cycle;
        rhythmDays = days;
        computeStartDate(year, month, day);
        // The keys use a 1-based month to match the "year-month" keys built from stored dates.
        ArrayList<String> loves = loveDays.get(currentYear + "-" + (currentMonth + 1));
        ArrayList<String> things = thingDays.get(currentYear + "-" + (currentMonth + 1));
        setLoveDays(loves);
        setThingDays(things);
        monthView.invalidate();
        loadWebView();

    }

    /**
     * Inflates view_rhythm_detail into this layout and caches each child; every other method
     * assumes these fields are non-null.
     */
    private void findViews() {
        LayoutInflater.from(context).inflate(R.layout.view_rhythm_detail, this);
        monthView = (MonthDateView) findViewById(R.id.monthDateView);
        rightIcon = (ImageView) findViewById(R.id.iv_right);
        dateText = (TextView) findViewById(R.id.date_text);
        descText = (TextView) findViewById(R.id.tvDescription);
        lunarText = (TextView) findViewById(R.id.tvLunar);
        probabilityText = (TextView) findViewById(R.id.tvProbability);
        descImage = (ImageView) findViewById(R.id.imgDes);

        jingStartBox = (CheckBox) findViewById(R.id.cbJingStart);
        jingEndBox = (CheckBox) findViewById(R.id.cbJingEnd);
        loveBox = (CheckBox) findViewById(R.id.cbLove);
        illLayout = (LinearLayout) findViewById(R.id.layoutIll);
        saveLayout = (LinearLayout) findViewById(R.id.layoutSave);
        saveText = (TextView) findViewById(R.id.tvSave);
        weightLayout = (LinearLayout) findViewById(R.id.layoutWeight);
        weightText = (TextView) findViewById(R.id.tvWeight);
        enjoyGroup = (LinearLayout) findViewById(R.id.rgRecordEnjoy);
        illText = (TextView) findViewById(R.id.tvIllDes);
        starsLayout = (LinearLayout) findViewById(R.id.layoutStars);
        scrollView = (CustomScrollView) findViewById(R.id.scroll);

        weekDayView = (WeekDayView) findViewById(R.id.week);
        weekDateView = (WeekDateView) findViewById(R.id.weekDate);
        ScrollBanner banner = (ScrollBanner) findViewById(R.id.instroduct1);
        bannerView = (ScrollBanner) findViewById(R.id.instroduct);

        // Hands the grid the scroll container, the week header, the week strip and the banner.
        monthView.setParentScrollView(scrollView, weekDayView, weekDateView, bannerView);
        oneLayout = (RelativeLayout) findViewById(R.id.layoutOne);
        oneText = (TextView) findViewById(R.id.tvOneContent);
        oneImage = (ImageView) findViewById(R.id.imgOne);

        amountLayout = (LinearLayout) findViewById(R.id.layoutAmount);
        // The flow-amount row starts hidden and is shown only for period days.
        amountLayout.setVisibility(View.GONE);
        amountGroup = (LinearLayout) findViewById(R.id.layoutRhythmAmount);
        adLayout = (RelativeLayout) findViewById(R.id.layout_Ad);
    }

    /**
     * Sets the grid's row count for a month (0-based) and animates its height to rows times a
     * per-row unit; onGestureEnd runs on the grid when the animation ends.
     */
    private void animateMonthRows(int year, int month) {
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        // The number of days in the month just set.
        int days = calendar.getActualMaximum(Calendar.DATE);
        int weekDay = DateUtils.firstDayOfWeek(year, month);
        // One grid column is a seventh of the screen width minus 20 dp.
        float base = (AppConfig.screenWidth - DensityUtil.dp(20)) / 7;
        float density = AppConfig.density;
        // high densities are truncated to whole numbers
        int unitHeight = (int) (base / ((int) density > 2 ? (int) density : density));
        Animation a = null;
        // Days beyond the full weeks, less one, plus the first-day value decide the extra rows:
        // with 31 days and a first-day value of 3 this is 5, giving 4 + 1 = 5 rows; with a value
        // of 6 it is 8, giving 6 rows.
        int span = 0, dayRemainder = days % 7 - 1 + weekDay;
        if (dayRemainder > 7) {
            span = days / 7 + 2;
            a = new ResizeHeightAnimation(monthView, monthView.getLayoutParams().height, DensityUtil.dp(span
                    * unitHeight));
            monthView.setRows(span);
            monthView.startAnimation(a);
        } else if (dayRemainder > 0 && dayRemainder <= 7) {
            span = days / 7 + 1;
            a = new ResizeHeightAnimation(monthView, monthView.getLayoutParams().height, DensityUtil.dp(span
                    * unitHeight));
            monthView.setRows(span);
            monthView.startAnimation(a);
        } else {
            // Reached when the value is 0 or below: 28 days and a first-day value of 1 give 0, so
            // exactly 4 rows.
            span = days / 7;
            a = new ResizeHeightAnimation(monthView, monthView.getLayoutParams().height, DensityUtil.dp(span
                    * unitHeight));
            monthView.setRows(span);
            monthView.startAnimation(a);
        }

        // a is set in every branch above, so the listener is always attached.
        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                monthView.onGestureEnd();
            }
        });
    }

    /**
     * Page address read when the grid is built; static and public so it can be set before this
     * view exists.
     */
    public static String webUrl;

    /**
     * Shows the embedded page only when webUrl is set and the channel differs from the one
     * compared below.
     */
    private void loadWebView() {
        WebView webView = (WebView) this.findViewById(R.id.book_webView);
        if (TextUtils.isEmpty(webUrl) || AppConfig.channel.equals("yingyongbao")) {
            webView.setVisibility(View.GONE);
        } else {
            webView.setVisibility(View.VISIBLE);
            WebSettings webSetting = webView.getSettings();
            // LOAD_CACHE_ELSE_NETWORK uses a cached copy whenever one exists, even if it is
            // expired, and goes to the network only otherwise.
            webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            webSetting.setJavaScriptEnabled(true);
            webView.loadUrl(webUrl);
        }

    }

    /**
     * Resets the period start/end boxes for the newly selected day, rebinds their listeners and
     * shows the start row or the end row depending on where the day falls in the period.
     */
    private void setupJingCheckBoxes() {
        String[] dateArr = selectedDate.split("-");
        int year = Integer.parseInt(dateArr[0]);
        int month = Integer.parseInt(dateArr[1]) - 1;
        int day = Integer.parseInt(dateArr[2]);

        // Both listeners are detached so that resetting the boxes for a newly selected day does
        // not call initRecords or commitPendingRecords.
        jingStartBox.setOnCheckedChangeListener(null);
        jingEndBox.setOnCheckedChangeListener(null);

        jingStartBox.setChecked(false);
        jingEndBox.setChecked(false);

        // Offset of the selected day from the nearest stored record; the row choice at the end of
        // this method tests it against the period length.
        int selectedIndex = RhythmRecordManager.nearestRecordOffset(year, month, day);

        jingStartBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking start records a new period from the selected day and shows the flow
                // row; unchecking commits the pending records through RhythmRecordManager.
                if (jingStartBox.isChecked()) {
                    markJingStart();
                    findViewById(R.id.layoutAmount).setVisibility(View.VISIBLE);
                } else {
                    RhythmRecordManager.commitPendingRecords(NewRhythmView.this);
                    findViewById(R.id.layoutAmount).setVisibility(View.GONE);
                }
                // the records changed, so the days-to-next-period count starts anew
                computeStartDate(year, month + 1, day);
                invalidateCalendar();
            }
        });
        jingEndBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking end runs markJingEnd and hides the flow row; unchecking commits the
                // pending records and shows it again.
                if (jingEndBox.isChecked()) {
                    markJingEnd();
                    findViewById(R.id.layoutAmount).setVisibility(View.GONE);
                } else {
                    RhythmRecordManager.commitPendingRecords(NewRhythmView.this);
                    findViewById(R.id.layoutAmount).setVisibility(View.VISIBLE);
                }
                // the records changed, so the days-to-next-period count starts anew
                computeStartDate(year, month + 1, day);
                invalidateCalendar();
            }
        });

        // Inside the period (index 0 to getPeriodLength()-1) only the end row is shown; outside it
        // only the start row.
        if (selectedIndex >= 0 && selectedIndex < RhythmRecordManager.getPeriodLength()) {
            ((ViewGroup) jingStartBox.getParent()).setVisibility(View.GONE);
            ((ViewGroup) jingEndBox.getParent()).setVisibility(View.VISIBLE);
        } else {
            ((ViewGroup) jingStartBox.getParent()).setVisibility(View.VISIBLE);
            ((ViewGroup) jingEndBox.getParent()).setVisibility(View.GONE);
        }
    }

    /**
     * Starts a period at the selected day; the 1-based month of selectedDate becomes 0-based for
     * initRecords.
     */
    private void markJingStart() {
        String[] dateArr = selectedDate.split("-");
        int year = Integer.parseInt(dateArr[0]);
        int month = Integer.parseInt(dateArr[1]) - 1;
        int day = Integer.parseInt(dateArr[2]);
        RhythmRecordManager.initRecords(year, month, day, this);
    }

    /**
     * Shows the cached daily text and image when both exist, and downloads them in the background
     * otherwise.
     */
    public void loadForwardText() {
        String cachedText = PrefsHelper.getCachedString("forward");
        String image_url = PrefsHelper.getCachedString("img_url");
        if (!TextUtils.isEmpty(cachedText) && !TextUtils.isEmpty(image_url)) {
            String textStr = cachedText;
            // Keeps only the first sentence: "A。B。" becomes "A。"; text without "。" is shown whole.
            if (cachedText.contains("。")) {
                int lastIndex = cachedText.indexOf("。");
                textStr = cachedText.substring(0, lastIndex + 1);
            }
            oneText.setText(textStr);
            ImageLoader.getInstance().displayImage(image_url, oneImage);
        } else {
            // Download and cache reads run off the main thread; the views are only updated inside
            // postToMainThread.
            ThreadUtils.runInBackground(new Runnable() {
                @Override
                public void run() {
                    // The stored preferences are cleared before the download writes fresh values.
                    PrefsHelper.clearAll();
                    String ret = ResourceDownloader.downloadDatedPack(false);
                    String textStr = "";
                    final String image_url;
                    // "0" is the success result; on success the text and image are read back from
                    // the cache that the download filled.
                    if ("0".equals(ret)) {
                        String cachedText = PrefsHelper.getCachedString("forward");
                        image_url = PrefsHelper.getCachedString("img_url");
                        textStr = cachedText;
                        if (cachedText.contains("。")) {
                            int lastIndex = cachedText.indexOf("。");
                            textStr = cachedText.substring(0, lastIndex + 1);
                        }
                        final String content = textStr;
                        BaseApplication.postToMainThread(new Runnable() {
                            @Override
                            public void run() {
                                oneText.setText(content);
                                ImageLoader.getInstance().displayImage(image_url, oneImage);
                            }
                        });
                    } else {
                        // A failed first attempt is retried once with the flag set to true; if
                        // that also fails, the row keeps its current content.
                        ret = ResourceDownloader.downloadDatedPack(true);
                        if ("0".equals(ret)) {
                            String cachedText = PrefsHelper.getCachedString("forward");
                            image_url = PrefsHelper.getCachedString("img_url");
                            textStr = cachedText;
                            if (cachedText.contains("。")) {
                                int lastIndex = cachedText.indexOf("。");
                                textStr = cachedText.substring(0, lastIndex + 1);
                            }
                            final String content = textStr;
                            BaseApplication.postToMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    oneText.setText(content);
                                    ImageLoader.getInstance().displayImage(image_url, oneImage);
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    /**
     * One map reused by every date query and passed to OrmUtils.saveOne, so it always holds the
     * date of the latest query.
     */
    HashMap<String, Object> queryParams;

    /**
     * Creates the map on first use and overwrites a_dateStr, so the returned map is the shared
     * field, not a copy.
     */
    public HashMap<String, Object> buildDateQuery(String dateStr) {
        if (queryParams == null) {
            queryParams = new HashMap<String, Object>();
        }
        queryParams.put("a_dateStr", dateStr);
        return queryParams;
    }

    /**
     * Weight version of loadDateModel: first match kept, extra matches deleted, a new unsaved
     * model returned when none is found.
     */
    public YimaWeightModel loadWeightModel(String dateStr) {
        YimaWeightModel weightModel;
        List<YimaWeightModel> models = OrmUtils.query(buildDateQuery(dateStr),
                YimaWeightModel.class);
        if (models != null && models.size() > 0) {
            weightModel = models.get(0);
            for (int i = 1; i < models.size(); i++) {
                OrmUtils.delete(models.get(i));
            }
        } else {
            weightModel = new YimaWeightModel();
            weightModel.a_dateStr = dateStr;
        }
        return weightModel;
    }

    /**
     * Moves the grid back one month and passes that month's marks to the grid before it changes
     * its own page.
     */
    public void showPrevMonth() {
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        // Day 1 is set before the month change so that a day such as 31 cannot roll the calendar
        // into the following month.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        if (month > 0) {
            month--;
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, 1);
        } else if (month == 0) {
            month = 11;
            year--;
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, 11);
            calendar.set(Calendar.DAY_OF_MONTH, 1);
        }
        animateMonthRows(year, month);
        // The listener gets a "year年month月" title with a 1-based month and the layout name as its
        // second argument.
        if (rhythmChangeListener != null) {
            rhythmChangeListener.onRhythmChanged(year + "年" + (month + 1) + "月",
                    "view_rhythm_detail");
        }
        // get returns null for a month with no marks, and the grid then receives null.
        if (loveDays != null) {
            ArrayList<String> loves = loveDays.get(year + "-" + (month + 1));
            monthView.setLoveDays(loves);
        }
        if (thingDays != null) {
            ArrayList<String> things = thingDays.get(year + "-" + (month + 1));
            monthView.setDiaryDays(things);
        }
        monthView.selectPreviousMonth();
    }

    public void setOnRhythmChangeListener(RhythmChangeListener listener) {
        rhythmChangeListener = listener;
    }

    /**
     * Told the new title each time the shown month changes, through paging or resetToToday.
     */
    public interface RhythmChangeListener {
        void onRhythmChanged(String dateStr, final String clazz);
    }


    /**
     * Passes the list object for the shown month to the grid's diary marks.
     */
    public void setThingDays(ArrayList<String> thingDays2) {
        monthView.setDiaryDays(thingDays2);
    }

    /**
     * Shows the stored symptoms for the selected day and marks the day in thingDays; the grid is
     * only redrawn the first time a symptom string is stored in prefs for that date.
     */
    public void showStoredIlls() {
        DateModel dateModel = loadDateModel(selectedDate);
        if (!TextUtils.isEmpty(dateModel.g_ills)) {
            illText.setText(dateModel.g_ills.replaceAll("self_", "").replaceAll("-", ""));
            DateModel todayModel = new DateModel();
            todayModel.a_dateStr = selectedDate;
            if (!TextUtils.isEmpty(todayModel.a_dateStr)
                    && todayModel.a_dateStr.contains("-")) {
                String key = todayModel.a_dateStr.substring(0,
                        todayModel.a_dateStr.lastIndexOf("-"));
                String day = todayModel.a_dateStr.substring(
                        todayModel.a_dateStr.lastIndexOf("-") + 1, todayModel.a_dateStr.length());
                ArrayList<String> days = new ArrayList<String>();
                if (thingDays.containsKey(key)) {
                    days = thingDays.get(key);
                } else {
                    thingDays.put(key, days);
                }
                if (!days.contains(day)) {
                    days.add(day);
                }

                // The prefs key is the date plus "g_ills", so a date that already has a saved
                // entry does not push the list again.
                if (TextUtils.isEmpty(PrefsHelper.getString(selectedDate + "g_ills"))) {
                    setThingDays(days);
                    PrefsHelper.putString(selectedDate + "g_ills", dateModel.g_ills);
                    invalidateCalendar();
                }
            }
        } else {
            illText.setText("");
        }
    }

    public void setLoveDays(ArrayList<String> loveDays) {
        monthView.setLoveDays(loveDays);
    }

    /**
     * Fills notes and weight for the selected day and keeps its diary mark in step with them; for
     * days after today it only hides the extra rows.
     */
    public void refreshDetailPanel() {
        String[] dateArr = selectedDate.split("-");
        int year = Integer.parseInt(dateArr[0]);
        int month = Integer.parseInt(dateArr[1]) - 1;
        int day = Integer.parseInt(dateArr[2]);
        // Compares the selected day with the day of construction: earlier or equal shows
        // layoutMore, later hides it and stops.
        if (currentYear > year) {
            findViewById(R.id.layoutMore).setVisibility(View.VISIBLE);
        } else if (currentYear == year && currentMonth > month) {
            findViewById(R.id.layoutMore).setVisibility(View.VISIBLE);
        } else if (currentYear == year && currentMonth == month && currentDay >= day) {
            findViewById(R.id.layoutMore).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.layoutMore).setVisibility(View.GONE);
            return;
        }
        // The note shown comes from the day record and the weight from the separate weight record.
        DateModel model = loadDateModel(selectedDate);
        String dic = model.e_dictionary;
        saveText.setText(dic);
        String weight = loadWeightModel(selectedDate).b_weight;
        weightText.setText(weight);

        String monthKey = selectedDate.substring(0, selectedDate.lastIndexOf("-"));
        String day2 = selectedDate.substring(
                selectedDate.lastIndexOf("-") + 1, selectedDate.length());
        ArrayList<String> days = new ArrayList<String>();
        if (thingDays.containsKey(monthKey)) {
            days = thingDays.get(monthKey);
        } else {
            thingDays.put(monthKey, days);
        }

        // A note adds the day mark; the grid redraw and the prefs entry happen only the first time
        // for that date.
        if (!TextUtils.isEmpty(dic)) {
            if (!days.contains(day2)) {
                days.add(day2);
            }
            if (TextUtils.isEmpty(PrefsHelper.getString(selectedDate + "e_dictionary"))) {
                setThingDays(days);
                monthView.invalidate();
                PrefsHelper.putString(selectedDate + "e_dictionary", dic);
            }
        } else {
            // Without a note, the mark is removed only when symptoms, mood and weight are all
            // empty as well.
            String ill = model.g_ills;
            String enjoy = model.f_enjoy;
            if (days.contains(day2) && TextUtils.isEmpty(ill) && TextUtils.isEmpty(enjoy)
                    && TextUtils.isEmpty(weight)) {
                days.remove(day2);
                setThingDays(days);
            }
        }
    }

    /**
     * Redraws stars from saved data when the star frame has been created, which setupCalendar
     * does.
     */
    public void reloadStarFrame() {
        if (null != starFrame) {
            starFrame.loadSavedStar();
        }
    }

    /**
     * Null check, so callers can run this before the grid exists.
     */
    public void invalidateCalendar() {
        if (monthView != null) {
            monthView.invalidate();
        }
    }

    /**
     * Replaces the working calendar with a fresh one for now, resizes and remarks the grid for
     * that month, and reloads the cycle settings.
     */
    public void resetToToday(boolean header) {
        String cachedStr = PrefsHelper.getString("RHYTHM");
        calendar.clear();
        calendar = Calendar.getInstance(Locale.CHINA);
        // When header is true the grid resets its own state through initView.
        if (header) {
            monthView.initView();
        }
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        animateMonthRows(year, month);
        setLoveDays(loveDays.get(year + "-" + (month + 1)));
        setThingDays(thingDays.get(year + "-" + (month + 1)));
        // The title uses the month of construction, not the calendar just created.
        if (rhythmChangeListener != null) {
            rhythmChangeListener.onRhythmChanged(currentYear + "年" + (currentMonth + 1) + "月",
                    "view_rhythm_detail");
        }

        // An empty cached string skips the reload; a non-empty one is read with all five fields,
        // as in updateDayDetail.
        if (!TextUtils.isEmpty(cachedStr)) {
            String[] spiltArrays = cachedStr.split("&");
            int year2 = Integer.parseInt(spiltArrays[0].split("=")[1]);
            int month2 = Integer.parseInt(spiltArrays[1].split("=")[1]);
            int day2 = Integer.parseInt(spiltArrays[2].split("=")[1]);
            int cycle2 = Integer.parseInt(spiltArrays[3].split("=")[1]);
            int days2 = Integer.parseInt(spiltArrays[4].split("=")[1]);

            monthView.setRhythmData(cycle2, days2, year2, month2, day2);
            if (weekDateView != null) {
                weekDateView.invalidate();
            }
            cycleLength = cycle2;
            rhythmDays = days2;
            computeStartDate(year2, month2, day2);
        }
    }

    public void setTodayView(TextView todayView) {
        this.todayView = todayView;
    }

    /**
     * Wires the next-month arrow, the grid's day and page callbacks and the row click handler.
     */
    private void bindListeners() {
        rightIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showNextMonth();
            }
        });
        monthView.setOnDayDataListener(new MonthDateView.OnDayDataListener() {
            @Override
            public void onDayInfo(String desc, String year, String month, String date) {
                // An empty label means no data for that day, and the panel is left as it is.
                if (TextUtils.isEmpty(desc)) {
                    return;
                }
                selectedDesc = desc;
                // month arrives 0-based, so 1 is added to build "year-month-day".
                String selDatestr = year + "-" + (Integer.parseInt(month) + 1) + "-" + date;
                // A repeated tap on the same day stops here, after the label has been saved.
                if (selectedDate.equals(selDatestr)) {
                    return;
                }
                selectedDate = year + "-" + (Integer.parseInt(month) + 1) + "-" + date;
                setupJingCheckBoxes();

                // The back-to-today shortcut is only touched while the main screen's swipe view is
                // on index 0.
                if (RhythmMainActivity.instance != null
                        && RhythmMainActivity.instance.swipView != null
                        && RhythmMainActivity.instance.swipView.getSelectIndex() == 0) {

                    // month is compared with the 0-based currentMonth; on today the shortcut is
                    // hidden and its listener removed.
                    if (year.equals(String.valueOf(currentYear))
                            && month.equals(String.valueOf(currentMonth))
                            && date.equals(String.valueOf(currentDay))) {
                        if (todayView != null) {
                            todayView.setVisibility(View.GONE);
                            todayView.setOnClickListener(null);
                        }
                    } else {
                        if (todayView != null) {
                            todayView.setVisibility(View.VISIBLE);
                            todayView.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    resetToToday(true);
                                }
                            });
                        }
                    }
                }

                // Labels containing "记录" describe recorded days; the others are predictions,
                // handled in the else branch with a "-预测" suffix.
                if (desc.contains("记录")) {
                    if (desc.contains("安全期")) {
                        descImage.setImageResource(R.drawable.icon_des_an);
                        probabilityText.setText("怀孕几率低");
                        descText.setText("安全期");
                        updateDayDetail(desc, 0);
                    } else if (desc.contains("月经期")) {
                        descImage.setImageResource(R.drawable.icon_des_jing);
                        probabilityText.setText("月经期间不能同房");
                        String todayStr = selectedDate;
                        // Start of the selected day in milliseconds, compared with the record
                        // times below.
                        long todayTime = DateUtils.parseDateToMillis(todayStr);
                        List<RhythmRecord> records = RhythmRecordManager.loadMonthRecords(
                                Integer.parseInt(year), Integer.parseInt(month) + 1);
                        if (records != null && records.size() > 0) {
                            // Walks the month's records in order and stops at the first one later
                            // than the selected day, which sets the period label and fills the
                            // panel.
                            for (int i = 0; i < records.size(); i++) {
                                if (i > 0) {
                                    long distance = records.get(i).record_time
                                            - records.get(i - 1).record_time;
                                    int type = 0;
                                    if (distance < (1000 * 60 * 60 * 24)) {
                                        type = -1;
                                    } else if (distance == (1000 * 60 * 60 * 24)) {
                                        type = 0;
                                    } else if (distance > (1000 * 60 * 60 * 24)) {
                                        type = 1;
                                    }
                                }
                                if (records.get(i).record_time - todayTime > 0) {
                                    descText.setText("月经期");
                                    updateDayDetail("月经期", 0);
                                    break;
                                }
                            }
                        }
                    } else if (desc.contains("排卵日")) {
                        descImage.setImageResource(R.drawable.icon_des_luan);
                        probabilityText.setText("怀孕几率很高");
                        descText.setText("排卵日");
                        updateDayDetail(desc, 1);
                    } else if (desc.contains("易孕期")) {
                        descImage.setImageResource(R.drawable.icon_dex_yun);
                        probabilityText.setText("怀孕几率高");
                        descText.setText("易孕期");
                        updateDayDetail(desc, 0);
                    } else {
                        // A recorded label with no known phase clears the icon and every text
                        // field.
                        descImage.setImageBitmap(null);
                        descText.setText("无记录");
                        lunarText.setText("");
                        probabilityText.setText("");
                    }
                } else {
                    // Predicted days count to the next period from startDate with the same folding
                    // as updateDayDetail: a distance of 30 in a 28-day cycle gives 2, and -3 gives
                    // 25.
                    String todayStr = year + "-" + (Integer.parseInt(month) + 1) + "-" + date;
                    int remainder = DateUtils.daysBetween(todayStr, startDate);
                    int nextDays = remainder % cycleLength;
                    if (nextDays == 0) {
                        nextDays = cycleLength;
                    } else if (nextDays < 0) {
                        nextDays = cycleLength + nextDays;
                    }
                    lunarText.setText("距离下次月经还有" + nextDays + "天");
                    // Matches the whole label exactly; other labels leave the phase fields
                    // unchanged.
                    if ("安全期".equals(desc)) {
                        descImage.setImageResource(R.drawable.icon_des_an);
                        probabilityText.setText("怀孕几率低");
                        descText.setText(desc + "-预测");
                    } else if ("月经期".equals(desc)) {
                        descImage.setImageResource(R.drawable.icon_des_jing);
                        probabilityText.setText("月经期间不能同房");
                        int cycleDays = cycleLength;
                        descText.setText(desc + "-预测");
                    } else if ("排卵日".equals(desc)) {
                        descImage.setImageResource(R.drawable.icon_des_luan);
                        probabilityText.setText("怀孕几率很高");
                        descText.setText(desc + "-预测");
                    } else if ("易孕期".equals(desc)) {
                        descImage.setImageResource(R.drawable.icon_dex_yun);
                        probabilityText.setText("怀孕几率高");
                        descText.setText(desc + "-预测");
                    }
                }
                // Runs for recorded and predicted days alike, so notes and weight always match the
                // selected day.
                refreshDetailPanel();
            }
        });
        monthView.setOnPageChangeListener(new MonthDateView.OnPageChangeListener() {
            @Override
            public void onPageChanged(int page) {
                // Page 0 goes back a month and page 1 forward; any other value is ignored.
                switch (page) {
                    case 0:
                        showPrevMonth();
                        break;
                    case 1:
                        showNextMonth();
                        break;
                }
            }
        });

        // All five views share clickListener, which picks the action by comparing the clicked
        // view.
        illLayout.setOnClickListener(clickListener);
        saveLayout.setOnClickListener(clickListener);
        weekDayView.setOnClickListener(clickListener);
        weightLayout.setOnClickListener(clickListener);
        oneLayout.setOnClickListener(clickListener);
    }

    /**
     * Shows a banner only when "check_info" is stored and FeatureGate is off, picking one of two
     * loaders at random with weights read from prefs.
     */
    public void loadBannerAd() {
        checkInfo = PrefsHelper.getString("check_info");
        if (TextUtils.isEmpty(checkInfo) || FeatureGate.isEnabled()) {
            adLayout.setVisibility(View.GONE);
            // Resets the banner manager as well as hiding the slot.
            BannerAdManager.getInstance().reset();
            return;
        }

        int touChannel = 0;
        int gdtChannel = 0;
        String gdtChannelString;
        gdtChannelString = PrefsHelper.getString("gdt_banner_channel");
        if (!TextUtils.isEmpty(gdtChannelString)) {
            // Only the first character of each stored string is used as that loader's weight, from
            // 0 to 9.
            gdtChannel = Integer.parseInt(gdtChannelString.substring(0, 1));
        }

        String touChannelString;
        touChannelString = PrefsHelper.getString("tou_banner_channel");
        if (!TextUtils.isEmpty(touChannelString)) {
            touChannel = Integer.parseInt(touChannelString.substring(0, 1));
        }

        int totalChannel = gdtChannel + touChannel;

        // With both weights at 0 no banner is requested and the slot keeps its current visibility.
        if (totalChannel == 0) {
            return;
        }
        Random mRandom = new Random();
        // Draws from 1 to totalChannel * 10: with gdtChannel 3 and touChannel 1 that is 1 to 40,
        // where 1 to 30 (75%) pick the first loader and 31 to 40 the other.
        int realChannel = mRandom.nextInt(totalChannel * 10) + 1;
        if (realChannel <= (gdtChannel * 10)) {

            BannerAdManager.getInstance().loadGdtNative(adLayout, new BannerAdManager.BannerListener() {
                @Override
                public void reportEvent(String eventType, Object status, int what) {
                    // A "show" status keeps the slot visible; any other status empties it, resets
                    // the manager and hides it.
                    if ("show".equals(status.toString())) {
                        adLayout.setVisibility(View.VISIBLE);
                    } else {
                        adLayout.removeAllViews();
                        BannerAdManager.getInstance().reset();
                        adLayout.setVisibility(View.GONE);
                    }
                }

            });
        } else {
            // The other loader is given the slot and the size 50.
            BannerAdManager.getInstance().loadToutiaoBanner(adLayout, 50);
        }
    }

    /**
     * Builds the month-keyed mark lists from every stored day record and weight record, then hands
     * the current month's lists to the grid.
     */
    public void reloadMarks(boolean refresh) {
        // Appends to the existing maps without clearing them first.
        List<DateModel> allModels = OrmUtils.queryAll(DateModel.class);
        if (allModels != null) {
            for (int i = 0; i < allModels.size(); i++) {
                DateModel dateModel = allModels.get(i);
                String dateStr = dateModel.a_dateStr;
                if (!TextUtils.isEmpty(dateStr) && dateStr.contains("-")) {
                    String key = dateStr.substring(0, dateStr.lastIndexOf("-"));
                    String day = dateStr.substring(dateStr.lastIndexOf("-") + 1,
                            dateStr.length());
                    if (!TextUtils.isEmpty(dateModel.d_love)
                            && "1".equals(dateModel.d_love)) {
                        if (!loveDays.containsKey(key)) {
                            ArrayList<String> days = new ArrayList<String>();
                            loveDays.put(key, days);
                        }
                        // Intercourse days are added only when d_love is exactly "1".
                        loveDays.get(key).add(day);
                    }
                    // A note, mood or symptom value marks the day; intercourse and amount do not.
                    if (!TextUtils.isEmpty(dateModel.e_dictionary)
                            || !TextUtils.isEmpty(dateModel.f_enjoy)
                            || !TextUtils.isEmpty(dateModel.g_ills)) {
                        if (!thingDays.containsKey(key)) {
                            ArrayList<String> days = new ArrayList<String>();
                            thingDays.put(key, days);
                        }
                        thingDays.get(key).add(day);
                    }
                }
            }
        }

        List<YimaWeightModel> allWeights = OrmUtils.queryAll(YimaWeightModel.class);
        if (allWeights != null) {
            for (int i = 0; i < allWeights.size(); i++) {
                YimaWeightModel weightModel = allWeights.get(i);
                String dateStr = weightModel.a_dateStr;
                if (!TextUtils.isEmpty(dateStr) && dateStr.contains("-")) {
                    String key = dateStr.substring(0, dateStr.lastIndexOf("-"));
                    String day = dateStr.substring(dateStr.lastIndexOf("-") + 1,
                            dateStr.length());

                    if (!TextUtils.isEmpty(weightModel.b_weight)) {
                        if (!thingDays.containsKey(key)) {
                            ArrayList<String> days = new ArrayList<String>();
                            thingDays.put(key, days);
                        }
                        // Weight days are added only when the day is not yet in the list.
                        if (!thingDays.get(key).contains(day)) {
                            thingDays.get(key).add(day);
                        }
                    }
                }
            }
        }

        // Hands over the lists for the month of construction, which is the month the grid opens
        // on.
        ArrayList<String> loves = loveDays.get(currentYear + "-" + (currentMonth + 1));
        ArrayList<String> things = thingDays.get(currentYear + "-" + (currentMonth + 1));
        setLoveDays(loves);
        setThingDays(things);
        // refresh is false during setupCalendar, which redraws once at its own end.
        if (refresh) {
            invalidateCalendar();
        }
    }

    /**
     * Moves the grid forward one month, the mirror of showPrevMonth; December wraps to January of
     * the next year.
     */
    public void showNextMonth() {
        int year2 = calendar.get(Calendar.YEAR);
        int month2 = calendar.get(Calendar.MONTH);
        // Day 1 first, so a 31st cannot spill into the month after the target when the month is
        // changed.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        if (month2 < 11) {
            month2++;
            calendar.set(Calendar.YEAR, year2);
            calendar.set(Calendar.MONTH, month2);
        } else if (month2 == 11) {
            year2++;
            month2 = 0;
            calendar.set(Calendar.YEAR, year2);
            calendar.set(Calendar.MONTH, 0);
        }
        animateMonthRows(year2, month2);
        if (rhythmChangeListener != null) {
            rhythmChangeListener.onRhythmChanged(year2 + "年" + (month2 + 1) + "月",
                    "view_rhythm_detail");
        }
        if (loveDays != null) {
            ArrayList<String> loves = loveDays.get(year2 + "-" + (month2 + 1));
            monthView.setLoveDays(loves);
        }
        if (thingDays != null) {
            ArrayList<String> things = thingDays.get(year2 + "-" + (month2 + 1));
            monthView.setDiaryDays(things);
        }
        // The grid changes its own page only after the row count and the new month's marks are
        // set.
        monthView.selectNextMonth();
    }

}
