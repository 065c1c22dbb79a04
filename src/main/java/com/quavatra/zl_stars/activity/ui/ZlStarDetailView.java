package com.quavatra.zl_stars.activity.ui;

import android.content.Context;

import com.quavatra.starts.activity.ui.StarDetailView;

/**
 * The horoscope detail as the beauty tab and MoreItemActivity show it.
 */
public class ZlStarDetailView extends StarDetailView {

	public ZlStarDetailView(Context context) {
		super(context);
	}
}
