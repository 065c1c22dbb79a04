/*
 * Collects a start date, a cycle length and a period length through a chain of pickers, then saves
 * them and opens RhythmMainActivity. Tapping any date field opens a reused date picker, and its
 * selection fills the date texts and clicks the cycle field. The cycle picker then clicks the
 * period field in the same way, so one tap walks the user through all three choices. The on-screen
 * texts are the shared state. The calculate button and the back-key dialog's confirm button both
 * read them back, store them as one query-style string under "RHYTHM", build records from the
 * start date and finish.
 */
package com.quavatra.yima.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.quavatra.base.listener.BaseClickListener;
import com.quavatra.base.util.PrefsHelper;
import com.quavatra.base.view.datepicker.UIDatePicker;
import com.quavatra.base.view.datepicker.UIPickerView;
import com.quavatra.base.view.datepicker.OnPickerSelectListener;
import com.quavatra.yima.R;
import com.quavatra.yima.view.RhythmRecordManager;
import com.quavatra.yima.view.slideview.BaseSwipeBackActivity;

import java.util.Calendar;
import java.util.Locale;

public class RhythmSettingsActivity extends AppCompatActivity implements View.OnClickListener {

    private Context context;

    private TextView yearText, monthText, dayText, yjTimeText, xjqText;
    private Button calculateButton;
    private LinearLayout rhythmLayout, yjTimeLayout, xjqLayout;

    private UIDatePicker datePicker;
    private UIPickerView pickerView;
    /**
     * One calendar is shared: the date picker overwrites it, and both save paths overwrite it
     * again before building records.
     */
    private Calendar calendar = Calendar.getInstance(Locale.CHINA);
    /**
     * Start date shown before any pick. The month is Calendar's 0-based value, so refreshDateTexts
     * adds one.
     */
    private int year = calendar.get(Calendar.YEAR);
    private int month = calendar.get(Calendar.MONTH);
    private int day = calendar.get(Calendar.DATE);
    /**
     * Index of the last cycle pick. It is used to look up the text written to the cycle field.
     */
    private int monthCycleIndex = 0;
    private int periodIndex = 0;

    private Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        context = this;

        super.onCreate(savedInstanceState);

        // Inflated by hand so the same root view can also be passed to applyImmersiveStatusBar.
        View view = getLayoutInflater().inflate(R.layout.activity_rhythm_settings, null);

        setContentView(view);

        BaseSwipeBackActivity.applyImmersiveStatusBar(this, view);

        findViews();
        // Must follow findViews, since it writes into the views found there.
        refreshDateTexts();
        bindClickListeners();
    }

    private void findViews() {

        yearText = (TextView) findViewById(R.id.tvYear);
        monthText = (TextView) findViewById(R.id.tvMonth);
        dayText = (TextView) findViewById(R.id.tvDay);
        calculateButton = (Button) findViewById(R.id.btnJisuan);
        yjTimeText = (TextView) findViewById(R.id.etYjTime);
        xjqText = (TextView) findViewById(R.id.etXjq);

        rhythmLayout = (LinearLayout) findViewById(R.id.layoutRhythm);
        yjTimeLayout = (LinearLayout) findViewById(R.id.layoutYJtime);
        xjqLayout = (LinearLayout) findViewById(R.id.layoutXJQ);
    }

    private void refreshDateTexts() {

        yearText.setText(String.valueOf(year));
        monthText.setText(String.valueOf(month + 1));
        dayText.setText(String.valueOf(day));
    }

    private void bindClickListeners() {

        yearText.setOnClickListener(this);
        monthText.setOnClickListener(this);
        dayText.setOnClickListener(this);
        calculateButton.setOnClickListener(this);
        yjTimeText.setOnClickListener(this);
        xjqText.setOnClickListener(this);

        rhythmLayout.setOnClickListener(this);
        yjTimeLayout.setOnClickListener(this);
        xjqLayout.setOnClickListener(this);
    }

    // The back key asks the user to confirm the suggested settings instead of leaving
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if(keyCode == KeyEvent.KEYCODE_BACK) {
            showSettingsDialog();
        }
        return false;
    }

    /**
     * Shows a single-wheel picker over values. Type 0 picks the cycle length and writes to the
     * cycle field; type 1 picks the period length and writes to the period field. A picker left
     * from an earlier call without a selection is reused, because the field is only cleared after
     * a selection.
     */
    private void showPicker(final int type, final String[] values) {

        if(pickerView == null) {

            pickerView = new UIPickerView(this);
        }
        pickerView.setWheelValue(values);

        if(type == 0) {
            // Preselects index 13 of the 15..40 array, which is "28".
            pickerView.setCurrentItem(13);
            pickerView.setTitle("选择月期周期");
            monthCycleIndex = 2;
        }
        else  if(type == 1){
            // Index 2 of the 3..14 array, which is "5".
            pickerView.setCurrentItem(2);
            pickerView.setTitle("选择经期时间");
            periodIndex = 13;
        }
        pickerView.setOnPickerSelectListener(new OnPickerSelectListener() {
            @Override
            public void onSelect(View view, int position) {

                if(type == 0) {
                    // The wheel's current item is read rather than position, and is then used to
                    // index values for the text below.
                    monthCycleIndex = pickerView.getCurrentItem();
                }
                else if(type == 1) {
                    periodIndex = pickerView.getCurrentItem();
                }

                // Dismissed before the chain below: on the UI thread runOnUiThread runs at once, and
                // the next picker must not be this one, dismissed after it is shown.
                pickerView.dismiss();
                // Cleared so the next call builds a fresh picker with its own title, preselection
                // and listener.
                pickerView = null;

                if(type == 0) {
                    // Once the cycle is set, the period picker opens through a click on its field,
                    // continuing the chain.
                    yjTimeText.setText(values[monthCycleIndex]);
                    ((Activity)(context)).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            xjqText.performClick();
                        }
                    });
                }
                else if(type == 1) {
                    // Period is the last step, so nothing further is chained.
                    xjqText.setText(values[periodIndex]);
                }
            }
        });
        pickerView.show();
    }

    @Override
    public void onClick(final View view) {

        if(view == yearText || view == monthText || view == dayText || view == rhythmLayout) {

            // Built once and kept, so later taps show the same picker and listener.
            if(datePicker == null) {
                datePicker = new UIDatePicker(this);
                datePicker.setOnPickerSelectListener(new OnPickerSelectListener() {
                    @Override
                    public void onSelect(View view, int position) {

                        // The picker returns strings, and its month is 1-based, so one is
                        // subtracted for Calendar. These locals shadow the fields, which keep the
                        // start date.
                        int year = Integer.parseInt(datePicker.getYear());
                        int month = Integer.parseInt(datePicker.getMonth()) - 1;
                        int day = Integer.parseInt(datePicker.getDay());

                        calendar.set(Calendar.YEAR, year);
                        calendar.set(Calendar.MONTH, month);
                        calendar.set(Calendar.DAY_OF_MONTH, day);

                        yearText.setText(String.valueOf(year));
                        monthText.setText(String.valueOf(month + 1));
                        dayText.setText(String.valueOf(day));

                        ((Activity)(context)).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // This click goes through onClick and opens the cycle picker.
                                yjTimeText.performClick();
                            }
                        });
                    }
                });
            }
            datePicker.show();
        }
        else if(view == calculateButton) {

            // Values are read from the texts, not from the fields, so whatever is shown is what
            // gets saved.
            String yjtime = yjTimeText.getText().toString();
            String xjq = xjqText.getText().toString();
            int year = Integer.parseInt(yearText.getText().toString());
            int month = Integer.parseInt(monthText.getText().toString());
            int day = Integer.parseInt(dayText.getText().toString());

            // Stored as a query-style string. For example, month text "3" is written as "month=3".
            PrefsHelper.putString("RHYTHM", "year=" + year + "&month=" + month + "&day=" + day + "&yjtime=" + yjtime + "&xjq=" + xjq);

            // Sets the chosen day at 10:01:01; month text "3" becomes Calendar month 2, March.
            // Milliseconds keep their previous value, since this set does not touch them.
            calendar.set(year, month - 1, day,10, 1, 1);
            // xjq must parse as an int; Integer.parseInt throws NumberFormatException on empty or
            // non-numeric text.
            RhythmRecordManager.createRecordsFrom(calendar.getTimeInMillis(), Integer.parseInt(xjq));

            Intent intent = new Intent();
            intent.setClass(context, RhythmMainActivity.class);
            context.startActivity(intent);
            // Finished so that back from the main screen does not return here.
            RhythmSettingsActivity.this.finish();
        }
        else if(view == yjTimeText || view == yjTimeLayout) {

            // 26 choices, from 15 to 40 days.
            String[] days = new String[] {"15", "16", "17", "18", "19", "20",
                    "21", "22", "23", "24", "25", "26",
                    "27", "28", "29", "30", "31", "32",
                    "33", "34", "35", "36", "37", "38",
                    "39", "40"};
            showPicker(0, days);
        }
        else if(view == xjqText || view == xjqLayout) {

            String[] days = new String[] {"3", "4", "5", "6", "7", "8",
                    "9", "10", "11", "12", "13", "14"};
            showPicker(1, days);
        }
    }

    /**
     * Any earlier dialog is dismissed first, so repeated back presses never stack dialogs.
     */
    private void showSettingsDialog() {

        if(dialog != null) {
            dialog.dismiss();
            dialog = null;
        }

        dialog = new Dialog(context, R.style.MyDialog);
        dialog.setContentView(R.layout.view_pwd_settings_dialog);

        TextView noticeText = (TextView) dialog.findViewById(R.id.tvNoticeContent);
        TextView okButton = (TextView) dialog.findViewById(R.id.tvSettingsOk);
        TextView cancelButton = (TextView) dialog.findViewById(R.id.tvSettingsCancel);

        noticeText.setText("小主，您还未设置经期。小助手为您匹配的参数，您满意吗？");
        cancelButton.setText("重新设置");
        okButton.setText("满意");

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only closes the dialog, leaving the user here to change the values.
                dialog.dismiss();
            }
        });
        okButton.setOnClickListener(new BaseClickListener() {
            @Override
            public void onViewClick(View v) {

                // Same save-and-leave steps as the calculate button.
                String yjtime = yjTimeText.getText().toString();
                String xjq = xjqText.getText().toString();
                int year = Integer.parseInt(yearText.getText().toString());
                int month = Integer.parseInt(monthText.getText().toString());
                int day = Integer.parseInt(dayText.getText().toString());

                PrefsHelper.putString("RHYTHM", "year=" + year + "&month=" + month + "&day=" + day + "&yjtime=" + yjtime + "&xjq=" + xjq);

                calendar.set(year, month - 1, day,10, 1, 1);
                RhythmRecordManager.createRecordsFrom(calendar.getTimeInMillis(), Integer.parseInt(xjq));

                Intent intent = new Intent();
                intent.setClass(context, RhythmMainActivity.class);
                context.startActivity(intent);
                RhythmSettingsActivity.this.finish();

                dialog.dismiss();
            }
        });
        dialog.setCancelable(true);

        // Not shown while the activity is finishing, since there would be no live window to attach
        // it to.
        if (!dialog.isShowing() && !isFinishing()) {
            dialog.show();
        }
    }
}
