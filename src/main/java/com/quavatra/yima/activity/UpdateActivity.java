/*
 * Shows an update prompt built from AppConfig's update fields: the version name, the file size in
 * KB and the description. The panel is sized to four-fifths of the screen width and centered.
 * Cancel only goes back. OK also goes back and then, only when the "from" extra is
 * "RhythmMainActivity", starts downloading AppConfig.updateUrl through an ActivityHelper bound to
 * RhythmMainActivity.instance.
 */
package com.quavatra.yima.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavatra.base.listener.ViewClickListener;
import com.quavatra.base.util.ActivityHelper;
import com.quavatra.base.util.AppConfig;
import com.quavatra.yima.R;

import java.text.DecimalFormat;

public class UpdateActivity extends Activity {

	private LinearLayout layoutUpdate;// 布局
	private TextView tvNewVersion;// 新版本
	private TextView tvNewVersionSize;// 新版本尺寸
	private TextView tvNewVersionContent;// 新版本更新内容

	private Button btnCancel;// 取消按钮
	private Button btnOk;// 确定按钮

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update);
		findViews();
		fillViews();
		bindListeners();
	}

	private void bindListeners() {
		btnCancel.setOnClickListener(new ViewClickListener() {
			@Override
			public void onViewClick(View v) {
				onBackPressed();
			}
		});
		btnOk.setOnClickListener(new ViewClickListener() {
			@Override
			public void onViewClick(View v) {
				// The extra is read before onBackPressed, and the download starts only after the
				// screen has begun closing.
				String from = getIntent().getStringExtra("from");
				onBackPressed();
				if ("RhythmMainActivity".equals(from)) {
					new ActivityHelper(RhythmMainActivity.instance).downloadUpdate(AppConfig.updateUrl, true);
				}
			}
		});
	}

	private void fillViews() {
		// Four-fifths of the screen width, e.g. 1080 px gives 864 px.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams
				(AppConfig.screenWidth * 4 / 5, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		layoutUpdate.setLayoutParams(params);

		tvNewVersion.setText(getString(R.string.new_version, AppConfig.updateVersionName));

		// 除以1024，保留两位小数
		float sizeKb = AppConfig.updateFileSize / 1024.0F;
		// "#.##" drops trailing zeros, e.g. 1536 bytes gives "1.5" and 2048 gives "2".
		DecimalFormat df = new DecimalFormat("#.##");
		String size = df.format(sizeKb);
		tvNewVersionSize.setText(getString(R.string.new_version_size, size));
		tvNewVersionContent.setText(getString(R.string.new_version_content, AppConfig.updateDescription));
	}

	private void findViews() {
		layoutUpdate = (LinearLayout) findViewById(R.id.layoutUpdate);
		tvNewVersion = (TextView) findViewById(R.id.tvNewVersion);
		tvNewVersionSize = (TextView) findViewById(R.id.tvNewVersionSize);
		tvNewVersionContent = (TextView) findViewById(R.id.tvNewVersionContent);

		btnCancel = (Button) findViewById(R.id.btnUpdateCancel);
		btnOk = (Button) findViewById(R.id.btnUpdateOk);
	}

}
