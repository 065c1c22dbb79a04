/*
 * Shows a string array on a single wheel whose positions 0 to length-1 index that array.
 */
package com.quavatra.base.view.datepicker;

import android.content.Context;
import android.widget.NumberPicker;

/**
 * One-wheel picker over a list of strings.
 */
public class UIPickerView extends PickerDialog {

    private final NumberPicker wheel;
    /**
     * Holds one empty entry to match the initial 0..0 wheel, so getSelectWheelValue returns an
     * empty string before setWheelValue is called.
     */
    private String[] values = new String[]{""};

    public UIPickerView(Context context) {
        super(context);
        wheel = addWheel(0, 0, 0);
    }

    public void setWheelValue(String[] values) {
        this.values = values;
        // Clearing the old labels first keeps NumberPicker from pairing the new range with an
        // array of the old length.
        wheel.setDisplayedValues(null);
        wheel.setMinValue(0);
        wheel.setMaxValue(values.length - 1);
        wheel.setDisplayedValues(values);
    }

    public void setCurrentItem(int index) {
        wheel.setValue(index);
    }

    public int getCurrentItem() {
        return wheel.getValue();
    }

    public String getSelectWheelValue() {
        return values[wheel.getValue()];
    }
}
