/*
 * Singleton that opens a UIWeightPicker for a date. On confirm it writes the choice as
 * "integer.decimal" into one reused YimaWeightModel and saves it through OrmUtils.saveOne with a
 * params map holding the date under "a_dateStr". It then passes the same string to the callback.
 * The model and the map are shared across calls, so each showPicker call replaces the date used by
 * the next save.
 */
package com.quavatra.yima.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.quavatra.base.view.datepicker.OnPickerSelectListener;
import com.quavatra.base.view.datepicker.UIWeightPicker;
import com.quavatra.yima.db.OrmUtils;
import com.quavatra.yima.model.YimaWeightModel;

import java.util.HashMap;

public class WeightPickerHelper {

	private UIWeightPicker picker;

	private static WeightPickerHelper instance;

	private HashMap<String, Object> params = new HashMap<String, Object>();

	private YimaWeightModel weightModel = new YimaWeightModel();

	public interface WeightCallback{
		void onSelected(String weight);
	}

	public static WeightPickerHelper getInstance() {
		if (null == instance) {
			instance = new WeightPickerHelper();
		}
		return instance;
	}

	private WeightPickerHelper() {
	}

	public void showPicker(Context ctx, String dateStr, final WeightCallback callback) {
		// A new picker is built on every call, replacing any earlier one.
		this.picker = null;
		this.picker = new UIWeightPicker(ctx);

		params.put("a_dateStr", dateStr);
		weightModel.a_dateStr = dateStr;

		this.picker.setOnPickerSelectListener(new OnPickerSelectListener() {
			@Override
			public void onSelect(View view, int btnId) {
				String integer = picker.getInteger();
				String decimal = picker.getDecimal();

				// Integer "55" and decimal "3" give "55.3". The upload flag is reset so the
				// changed weight counts as not yet uploaded.
				weightModel.b_weight = integer + "." + decimal;
				weightModel.c_hasUpLoaded = false;

				OrmUtils.saveOne(weightModel, params);

				if (null != callback) {
					callback.onSelected(integer + "." + decimal);
				}

				picker = null;
			}
		});
		if (picker.isShown()) {
			return;
		}

		// ctx must be an Activity; the picker is not shown once that Activity is finishing.
		Activity activity = (Activity) ctx;
		if (false == activity.isFinishing()) {
			picker.show();
		}
	}
}
