/*
 * Three wheels start at the current date, and any change to the year or month recomputes how many
 * days the day wheel offers; the getters return unpadded numbers as strings.
 */
package com.quavatra.base.view.datepicker;

import android.content.Context;
import android.widget.NumberPicker;

import java.util.Calendar;

/**
 * Year / month / day picker, starting at today; getMonth is 1-based.
 */
public class UIDatePicker extends PickerDialog {

    private final NumberPicker year;
    private final NumberPicker month;
    private final NumberPicker day;

    public UIDatePicker(Context context) {
        super(context);
        Calendar today = Calendar.getInstance();
        year = addWheel(1970, 2100, today.get(Calendar.YEAR));
        month = addWheel(1, 12, today.get(Calendar.MONTH) + 1);
        day = addWheel(1, 31, today.get(Calendar.DAY_OF_MONTH));
        NumberPicker.OnValueChangeListener fitDays = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                fitDays();
            }
        };
        year.setOnValueChangedListener(fitDays);
        month.setOnValueChangedListener(fitDays);
        // Listeners fire only on changes, so the starting month's length is applied here once.
        fitDays();
    }

    private void fitDays() {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year.getValue(), month.getValue() - 1, 1);
        // For year 2024 and month 2 this gives 29, and a day value above the new maximum is
        // lowered to it.
        day.setMaxValue(c.getActualMaximum(Calendar.DAY_OF_MONTH));
    }

    public String getYear() {
        return String.valueOf(year.getValue());
    }

    public String getMonth() {
        return String.valueOf(month.getValue());
    }

    public String getDay() {
        return String.valueOf(day.getValue());
    }
}
