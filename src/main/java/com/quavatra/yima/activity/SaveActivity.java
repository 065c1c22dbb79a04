/*
 * Shows and edits the note stored for one day, given as a "y-m-d" string in the "_date" intent
 * extra. initData loads the first DateModel for that date, deleting any further matches, or starts
 * a new one. If the note is empty, it opens the editor at once. The edit button's tag is the
 * shared mode flag: "0" means viewing and "1" means editing. Saving writes the model through
 * OrmUtils and posts MessageEvent(999). Leaving refreshes RhythmMainActivity when an instance
 * exists, and leaving while editing non-empty text first asks through a dialog.
 */
package com.quavatra.yima.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavatra.base.event.MessageEvent;
import com.quavatra.base.listener.BaseClickListener;
import com.quavatra.yima.R;
import com.quavatra.yima.db.BaseOrmModel;
import com.quavatra.yima.db.OrmUtils;
import com.quavatra.yima.model.DateModel;
import com.quavatra.yima.view.slideview.BaseSwipeBackActivity;

import org.greenrobot.eventbus.EventBus;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class SaveActivity extends BaseSwipeBackActivity {

	private Context context;

	private String dateStr;

	private TextView dayOfMonthText, weekText;
	private ImageView backButton;
	private TextView titleText, editButton;
	private TextView contentText;
	private EditText contentEdit;

	private Dialog editDialog;

	private DateModel dateModel = new DateModel();

	private ClickListener clickListener = new ClickListener();

	private InputMethodManager inputMethodManager;

	/**
	 * Holds only the date string, so both query and saveOne match records by date.
	 */
	private HashMap<String, Object> dateValues = new HashMap<>();

	/**
	 * Indexed by Calendar.DAY_OF_WEEK minus one, since that runs from Sunday as 1 to Saturday as
	 * 7.
	 */
	private String[] weekNames = new String[] {
		"周日", "周一", "周二", "周三", "周四", "周五", "周六"
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		context = this;

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_save);

		findViews();
		initData();
		bindClickListeners();
	}

	private void findViews() {

		backButton = (ImageView) findViewById(R.id.imgBack);
		titleText = (TextView) findViewById(R.id.tvTitle);
		editButton = (TextView) findViewById(R.id.tvEdit);
		dayOfMonthText = (TextView) findViewById(R.id.tvDayOfMonth);
		weekText = (TextView) findViewById(R.id.tvWeekOfMonth);
		contentText = (TextView) findViewById(R.id.tvSaveContent);
		contentEdit = (EditText) findViewById(R.id.etSaveContent);
	}

	private void initData() {

		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		titleText.setText("记录");
		// Starts in view mode; it switches to "1" below when there is no note.
		editButton.setTag("0");

		dateStr = getIntent().getStringExtra("_date");
		// The extra must hold at least three dash-separated parts with numeric year, month and
		// day. The day part is shown exactly as given.
		String[] dateStrArr = dateStr.split("-");
		dayOfMonthText.setText(dateStrArr[2]);

		Calendar c = Calendar.getInstance(Locale.CHINA);
		c.set(Calendar.YEAR, Integer.parseInt(dateStrArr[0]));
		c.set(Calendar.MONTH, Integer.parseInt(dateStrArr[1]) - 1);
		c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dateStrArr[2]));
		// For example, a Wednesday gives 4, so weekNames[3] is used.
		int weekIndex = c.get(Calendar.DAY_OF_WEEK);
		String year = dateStrArr[0];
		String month = dateStrArr[1];
		weekText.setText(weekNames[weekIndex - 1] + "\n" + year + "年" + month + "月");

		dateValues.put("a_dateStr", dateStr);
		dateModel.a_dateStr = dateStr;
		List<DateModel> modelArr = OrmUtils.query(dateValues, DateModel.class);
		if(modelArr != null && modelArr.size() > 0) {
			dateModel = modelArr.get(0);

			// Keep only the first record for this date
			for(int i = 1; i < modelArr.size(); i++) {
				BaseOrmModel model = modelArr.get(i);
				OrmUtils.delete(model);
			}
		}
		else {
			// No record yet: a new model keyed by this date, written only on the first save.
			dateModel = new DateModel();
			dateModel.a_dateStr = this.dateStr;
		}

		if (TextUtils.isEmpty(dateModel.e_dictionary)) {

			contentEdit.setVisibility(View.VISIBLE);
			contentText.setVisibility(View.GONE);

			contentEdit.requestFocus();
			inputMethodManager.showSoftInput(contentEdit, InputMethodManager.SHOW_FORCED);

			editButton.setTag("1");
			editButton.setText("保存");
		}
		else {

			contentText.setText(dateModel.e_dictionary);
		}
	}

	private void bindClickListeners() {

		backButton.setOnClickListener(clickListener);
		editButton.setOnClickListener(clickListener);
	}

	@Override
	public void onBackPressed() {

		inputMethodManager.hideSoftInputFromWindow(contentEdit.getWindowToken(), 0);

		// Tag "1" with non-empty text means unsaved input, so the confirm dialog is shown instead
		// of leaving.
		String editStatus = editButton.getTag().toString();
		String content = contentEdit.getText().toString().trim();

		if ("1".equals(editStatus) && !TextUtils.isEmpty(content)) {

			showEditDialog();
		}
		else {

			// The static instance may be null. When present, it is refreshed so it reflects any
			// edit.
			if (RhythmMainActivity.instance != null) {
				RhythmMainActivity.instance.refreshRhythmDetail();
			}
			super.onBackPressed();
		}
	}

	private class ClickListener extends BaseClickListener {

		@Override
		public void onViewClick(View v) {

			if (v == backButton) {

				onBackPressed();
			}
			else if (v == editButton) {

				String editStatus = editButton.getTag().toString();

				// Entering edit mode copies the shown note into the editor and puts the cursor at
				// its end.
				if ("0".equals(editStatus)) {

					contentEdit.setVisibility(View.VISIBLE);
					contentText.setVisibility(View.GONE);

					contentEdit.requestFocus();
					inputMethodManager.showSoftInput(contentEdit, InputMethodManager.SHOW_FORCED);
					contentEdit.setText(contentText.getText().toString());
					contentEdit.setSelection(contentEdit.getText().length());

					editButton.setTag("1");
					editButton.setText("保存");
				}
				else {

					String text = contentEdit.getText().toString().trim();
					contentText.setText(text);
					// This path saves even empty text, clearing the note. The flag reset marks the
					// record as not uploaded.
					dateModel.e_dictionary = text;
					dateModel.i_hasUpLoaded = false;
					OrmUtils.saveOne(dateModel, dateValues);
					EventBus.getDefault().post(new MessageEvent(999));

					contentText.setVisibility(View.VISIBLE);
					contentEdit.setVisibility(View.GONE);

					inputMethodManager.hideSoftInputFromWindow(contentEdit.getWindowToken(), 0);
					// The tag returns to "0" before onBackPressed, so that call leaves instead of
					// reopening the confirm dialog.
					editButton.setTag("0");
					editButton.setText("编辑");

					onBackPressed();
				}
			}
		}
	}

	public void showEditDialog() {

		if (editDialog != null) {

			editDialog.dismiss();
			editDialog = null;
		}

		editDialog = new Dialog(context, R.style.MyDialog);
		editDialog.setContentView(R.layout.view_edit_dialog);

		TextView cancelButton = (TextView) editDialog.findViewById(R.id.tvEditCancel);
		TextView okButton = (TextView) editDialog.findViewById(R.id.tvEditOk);

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editDialog.dismiss();
				// Discards the edit: finishes without saving and without refreshing the main
				// screen.
				SaveActivity.this.finish();
			}
		});
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editDialog.dismiss();
				String text = contentEdit.getText().toString().trim();
				contentText.setText(text);
				dateModel.e_dictionary = text;
				dateModel.i_hasUpLoaded = false;
				// onBackPressed only opens this dialog for non-empty text, so on that path the
				// save always runs.
				if (!TextUtils.isEmpty(text)) {
					OrmUtils.saveOne(dateModel, dateValues);
					EventBus.getDefault().post(new MessageEvent(999));
				}

				contentText.setVisibility(View.VISIBLE);
				contentEdit.setVisibility(View.GONE);

				inputMethodManager.hideSoftInputFromWindow(contentEdit.getWindowToken(), 0);
				editButton.setTag("0");
				editButton.setText("编辑");

				if(RhythmMainActivity.instance != null) {
					RhythmMainActivity.instance.refreshRhythmDetail();
				}

				onBackPressed();
			}
		});
		// Not cancelable, so the user must choose save or discard.
		editDialog.setCancelable(false);

		if (!editDialog.isShowing() && !isFinishing()) {
			editDialog.show();
		}
	}
}
