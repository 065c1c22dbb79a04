package com.quavatra.base.view.datepicker;

import android.view.View;

/**
 * Called when the user confirms a picker; view is the confirm button, index its id.
 */
public interface OnPickerSelectListener {
    void onSelect(View view, int index);
}
