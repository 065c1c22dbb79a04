/*
 * Base for picker dialogs: it builds a full-width dialog pinned to the bottom of the window, and
 * subclasses call addWheel in their constructors to place NumberPicker wheels from left to right.
 * Cancel only closes the dialog; confirm closes it and then calls the listener, which reads the
 * chosen values from the subclass.
 */
package com.quavatra.base.view.datepicker;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.quavatra.base.R;

/**
 * Bottom dialog holding one or more wheels, a title and 取消/确定; 确定 closes it and calls the
 * OnPickerSelectListener.
 */
abstract class PickerDialog extends Dialog {

    private final TextView titleView;
    private final LinearLayout wheels;
    private OnPickerSelectListener listener;

    PickerDialog(Context context) {
        super(context, R.style.MyDialog);
        setContentView(R.layout.dialog_picker);
        if (getWindow() != null) {
            getWindow().setGravity(Gravity.BOTTOM);
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        titleView = (TextView) findViewById(R.id.tvPickerTitle);
        wheels = (LinearLayout) findViewById(R.id.layoutPickerWheels);
        findViewById(R.id.tvPickerCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        findViewById(R.id.tvPickerOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    // The index passed is the confirm button's view id, not a wheel position.
                    listener.onSelect(v, v.getId());
                }
            }
        });
    }

    NumberPicker addWheel(int min, int max, int value) {
        NumberPicker picker = new NumberPicker(getContext());
        // Blocking descendant focus keeps the wheel's text field from taking focus and opening the
        // keyboard.
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        picker.setMinValue(min);
        picker.setMaxValue(max);
        // Min and max are set before the value, so the value is brought into the new range.
        picker.setValue(value);
        // Zero width with weight 1 gives every wheel an equal share of the row.
        wheels.addView(picker, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return picker;
    }

    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    public void setOnPickerSelectListener(OnPickerSelectListener listener) {
        this.listener = listener;
    }
}
