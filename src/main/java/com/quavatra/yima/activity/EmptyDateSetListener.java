/*
 * Implements DatePickerDialog's date-set callback with an empty body, so a date chosen through it
 * has no effect.
 */
package com.quavatra.yima.activity;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

class EmptyDateSetListener implements DatePickerDialog.OnDateSetListener {

    // 空实现
    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
    }
}
