/*
 * Two wheels give a weight to one tenth of a kilogram; getInteger and getDecimal return them
 * separately, so 65 and 3 stand for 65.3 kg.
 */
package com.quavatra.base.view.datepicker;

import android.content.Context;
import android.widget.NumberPicker;

/**
 * Weight picker in kg: a whole part (20-150, starting at 50) and one decimal.
 */
public class UIWeightPicker extends PickerDialog {

    private final NumberPicker integer;
    private final NumberPicker decimal;

    public UIWeightPicker(Context context) {
        super(context);
        setTitle("选择体重(kg)");
        integer = addWheel(20, 150, 50);
        decimal = addWheel(0, 9, 0);
    }

    public String getInteger() {
        return String.valueOf(integer.getValue());
    }

    public String getDecimal() {
        return String.valueOf(decimal.getValue());
    }

    /**
     * Same answer as isShowing.
     */
    public boolean isShown() {
        return isShowing();
    }
}
