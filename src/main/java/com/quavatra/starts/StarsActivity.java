/*
 * Reads a saved sign key from preferences and builds one of two detail views as the whole screen
 * content, handing the key to the view when one is stored.
 */
package com.quavatra.starts;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.quavatra.base.util.PrefsHelper;
import com.quavatra.starts.activity.ui.StarDetailView;
import com.quavatra.zl_stars.activity.ui.ZlStarDetailView;

/**
 * Shows the ZlStarDetailView variant only when running under the package "com.quavatra.anquanqi";
 * every other package gets StarDetailView.
 */
public class StarsActivity extends AppCompatActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String key = PrefsHelper.getString("stars_key");
		if("com.quavatra.anquanqi".equals(getPackageName())) {
			ZlStarDetailView view = new ZlStarDetailView(this);
			// Both an empty value and the literal text "null" count as no key, so setKey is
			// skipped and the view is shown without one.
			if(!TextUtils.isEmpty(key) && !"null".equals(key)) {
				view.setKey(key);
			}
			setContentView(view);
		}else {
			StarDetailView view = new StarDetailView(this);
			if(!TextUtils.isEmpty(key) && !"null".equals(key)) {
				view.setKey(key);
			}
			setContentView(view);
		}
	}
	
}
