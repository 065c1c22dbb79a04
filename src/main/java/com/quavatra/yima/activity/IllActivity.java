/*
 * Shows a symptom picker for the date passed in the intent and saves the picks back to that date's
 * DateModel. loadData loads the stored record, splits its comma-separated g_ills string, and
 * builds one heading plus one wrapping row of check boxes per category. Every check box keeps
 * selectedIlls up to date as a comma-terminated list: preset items are wrapped in hyphens and
 * custom items carry a "self_" prefix. When the edit button is pressed, the buffer is written back
 * through OrmUtils and the main screen is told to refresh.
 */
package com.quavatra.yima.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavatra.base.listener.ViewClickListener;
import com.quavatra.base.util.DensityUtil;
import com.quavatra.base.view.WarpLinearLayout;
import com.quavatra.yima.R;
import com.quavatra.yima.db.OrmUtils;
import com.quavatra.yima.model.DateModel;
import com.quavatra.yima.view.slideview.BaseSwipeBackActivity;

import java.util.HashMap;
import java.util.List;

public class IllActivity extends BaseSwipeBackActivity {

    private Context context;

    private ImageView backImage;
    private TextView titleView;
    private TextView editButton;
    private LinearLayout contentLayout;
    /**
     * 日期
     */
    private String date;
    /**
     * 经期描述
     */
    private String description;
    /**
     * 已选过的症状拆分成数组
     */
    private String[] ills;

    /**
     * Rows match categoryNames by index. Row 0 holds the menstrual-only items, which are skipped
     * when addSymptomViews starts at 1. The last row holds only the hint text for the input box,
     * so the custom category gets exactly one input box.
     */
    private String[][] illGroups = new String[][]{
            new String[]{"腹痛明显", "腹痛难忍", "头晕眼花", "坐卧不宁", "冷汗淋漓", "腰部酸痛", "恶心呕吐", "肛门坠胀", "四肢厥冷", "腹泻严重", "面色苍白", "休克"},
            new String[]{"头痛", "眩晕", "粉刺", "呕吐", "失眠", "贪冷饮"},
            new String[]{"腹泻", "小腹坠胀", "腹痛", "食欲不振"},
            new String[]{"腰酸", "便秘"},
            new String[]{"浮肿", "发热", "身体酸痛"},
            new String[]{"乳房胀痛", "白带异常", "感冒"},
            new String[]{"自定义症状"}
    };
    private String[] categoryNames = new String[]{"经期症状", "头部", "腹部", "腰臀", "全身", "其他", "自定义"};

    /**
     * Live selection as a comma-terminated list, e.g. "-头痛-,self_ab,". It is filled as boxes are
     * checked, including the pre-checked ones restored at load. The save handler strips its final
     * comma.
     */
    private StringBuffer selectedIlls = new StringBuffer();
    /**
     * Replaced in loadData by either the stored record for the date or a fresh one holding only
     * the date.
     */
    private DateModel model = new DateModel();
    private ClickListener clickListener = new ClickListener();
    /**
     * Holds the single query key a_dateStr. The same map is passed to saveOne on save, so the save
     * is keyed to the same date that was loaded.
     */
    private HashMap<String, Object> params = new HashMap<>();

    private void bindListeners() {
        backImage.setOnClickListener(clickListener);
        editButton.setOnClickListener(clickListener);
    }

    /**
     * Must run after bindViews, because it writes titleView and fills contentLayout through
     * addSymptomViews.
     */
    private void loadData() {
        titleView.setText("症状");
        date = getIntent().getStringExtra("_date");
        description = getIntent().getStringExtra("_des");
        params.put("a_dateStr", date);
        //先查出有没有旧数据
        List<DateModel> models = OrmUtils.query(params, DateModel.class);
        //如果有就查第一个就可以了
        if (models != null && models.size() > 0) {
            // Only the first row found for the date is edited. The loop below removes the others,
            // so one row per date is left.
            model = models.get(0);
            //删除除了第一个之外的其他数据
            for (int i = 1; i < models.size(); i++) {
                OrmUtils.delete(models.get(i));
            }
        } else {
            model = new DateModel();
            model.a_dateStr = date;
        }
        // When g_ills is empty, ills stays null, and the matching loops in addSymptomViews check
        // for null before using it.
        if (!TextUtils.isEmpty(model.g_ills))
            ills = model.g_ills.split(",");
        //根据条件决定添加什么选项
        //1、如果是经期就添加所有的
        if ("月经期".equals(description) || "月经期-记录".equals(description)) {
            addSymptomViews(0);
        }
        //2、如果非经期就去掉经期症状
        else {
            addSymptomViews(1);
        }
    }

    private void bindViews() {
        backImage = (ImageView) findViewById(R.id.imgBack);
        titleView = (TextView) findViewById(R.id.tvTitle);
        editButton = (TextView) findViewById(R.id.tvEdit);
        contentLayout = (LinearLayout) findViewById(R.id.layoutContent);
    }

    /**
     * For each category from index up to the end, adds a heading and a wrapping row. Preset
     * categories get one check box per item. The last category gets the restored custom chips and
     * then one text input. A hint line is added at the very end.
     */
    private void addSymptomViews(int index) {
        for (int i = index; i < categoryNames.length; i++) {
            TextView textView = new TextView(context);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            textView.setTextColor(getResources().getColor(R.color.font_color));
            textView.setText(categoryNames[i]);
            contentLayout.addView(textView);
            // addView without params gives the child default LinearLayout.LayoutParams, so this
            // cast holds and the margin is set on the params the view already uses.
            LinearLayout.LayoutParams txv_params = (LinearLayout.LayoutParams) textView.getLayoutParams();
            txv_params.topMargin = DensityUtil.dip2px(10);

            //选项
            final WarpLinearLayout illLayout = new WarpLinearLayout(context);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            illLayout.setLayoutParams(layoutParams);
            layoutParams.topMargin = DensityUtil.dip2px(10);
            illLayout.setHorizontal_Space(DensityUtil.dip2px(10));
            illLayout.setVertical_Space(DensityUtil.dip2px(10));
            illLayout.setGrivate(1);
            contentLayout.addView(illLayout);

            // For the custom category illGroups[i] has one entry, so the else branch below runs
            // once and adds a single input box.
            for (int j = 0; j < illGroups[i].length; j++) {
                if (i != categoryNames.length - 1) {
                    //自定义之外的其他选项
                    View view = LayoutInflater.from(context).inflate(R.layout.view_checkbox, null);
                    final CheckBox checkBox = (CheckBox) view.findViewById(R.id.cbIll);
                    checkBox.setText(illGroups[i][j]);
                    illLayout.addView(checkBox);
                    final String itemName = illGroups[i][j];
                    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (isChecked) {
                                // Checking 头痛 and then 便秘 gives "-头痛-,-便秘-,". The hyphens mark
                                // where a preset name starts and ends inside the buffer.
                                selectedIlls.append("-" + itemName + "-").append(",");
                            } else {
                                try {
                                    // The deletion covers the marked name plus its comma.
                                    // Unchecking 头痛 in "-头痛-,-便秘-," finds index 0 and deletes 0 to
                                    // 0+4+1=5, leaving "-便秘-,".
                                    selectedIlls.delete(selectedIlls.indexOf("-" + itemName + "-"), selectedIlls.indexOf("-" + itemName + "-") + ("-" + itemName + "-").length() + 1);
                                } catch (StringIndexOutOfBoundsException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                    //匹配已存在的条目，并设置到相应的checkbox上设置为选中
                    if (ills != null && ills.length > 0)
                        for (int k = 0; k < ills.length; k++) {
                            // A stored entry such as "-头痛-" has its hyphens removed before it is
                            // compared with the plain item name.
                            if (ills[k].replaceAll("-", "").equals(illGroups[i][j])) {
                                // The change listener is already attached, so this call also
                                // appends the item to selectedIlls. This is how stored presets get
                                // back into the buffer. Calls to setChecked(false) on a box that
                                // is already unchecked fire nothing.
                                checkBox.setChecked(true);
                                break;
                            } else {
                                checkBox.setChecked(false);
                            }
                        }
                } else {
                    if (ills != null && ills.length > 0)
                        for (int k = 0; k < ills.length; k++) {
                            //自定义症状带有前缀
                            if (ills[k].contains("self_")) {
                                final String illName = ills[k];
                                //添加选项
                                final RelativeLayout layout = new RelativeLayout(context);
                                View viewCheckBox = LayoutInflater.from(context).inflate(R.layout.view_checkbox, null);
                                final CheckBox checkBox = (CheckBox) viewCheckBox.findViewById(R.id.cbIll);
                                //设置选中
                                checkBox.setChecked(true);
                                //去除前缀
                                checkBox.setText(illName.replace("self_", ""));
                                layout.addView(checkBox);
                                // The input box is added after these chips, so each one is
                                // appended in its saved order.
                                illLayout.addView(layout);
                                // Restored custom entries are appended here directly. Their
                                // listener is attached only after setChecked(true), so it does not
                                // fire for them.
                                selectedIlls.append(illName).append(",");
                                // When the chip is unchecked, a delete icon is laid over its right
                                // edge. The entry stays in selectedIlls until the next tap.
                                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                    @Override
                                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                        if (!isChecked) {
                                            ImageView imageView = new ImageView(context);
                                            imageView.setImageResource(R.drawable.icon_checkbox_delete);
                                            imageView.setScaleType(ImageView.ScaleType.CENTER);
                                            layout.addView(imageView);
                                            RelativeLayout.LayoutParams imgParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                            imgParams.addRule(RelativeLayout.CENTER_VERTICAL);
                                            imgParams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.cbIll);
                                            imageView.setLayoutParams(imgParams);
                                        }
                                    }
                                });
                                // CompoundButton toggles its state before onClick runs. The first
                                // tap therefore unchecks the chip and shows the icon, and the
                                // second tap re-checks it, so this branch removes the chip and its
                                // entry.
                                checkBox.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        //如果已选中则从界面和缓存中移除
                                        if (checkBox.isChecked()) {
                                            illLayout.removeView(layout);
                                            try {
                                                // For illName "self_ab", this finds "self_ab," and
                                                // deletes its 7 characters plus the comma.
                                                selectedIlls.delete(selectedIlls.indexOf(illName + ","), selectedIlls.indexOf(illName + ",") + illName.length() + 1);
                                            } catch (StringIndexOutOfBoundsException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                });
                            }
                        }

                    //如果是自定义就添加一条
                    final EditText editText = new EditText(context);
                    //设置输入框
                    editText.setBackgroundResource(R.drawable.cb_ill);
                    editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    editText.setTextColor(getResources().getColor(R.color.font_color_black));
                    editText.setHint(illGroups[i][j]);
                    editText.setHintTextColor(0xffe0e0e0);
                    editText.setLines(1);
                    //限制字数
                    editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
                    editText.setPadding(DensityUtil.dip2px(20), DensityUtil.dip2px(10), DensityUtil.dip2px(20), DensityUtil.dip2px(10));
                    illLayout.addView(editText);
                    editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            //回车
                            if (actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
                                final String text = editText.getText().toString().trim();
                                if (!TextUtils.isEmpty(text)) {
                                    final RelativeLayout layout = new RelativeLayout(context);
                                    View viewCheckBox = LayoutInflater.from(context).inflate(R.layout.view_checkbox, null);
                                    final CheckBox checkBox = (CheckBox) viewCheckBox.findViewById(R.id.cbIll);
                                    //设置选中
                                    checkBox.setChecked(true);
                                    // The chip shows the raw field text, while the buffer stores
                                    // the trimmed text.
                                    checkBox.setText(editText.getText().toString());
                                    layout.addView(checkBox);
                                    // Inserting at childCount - 1 puts each new chip just before
                                    // the input box, which stays the last child.
                                    illLayout.addView(layout, illLayout.getChildCount() - 1);
                                    editText.setText("");
                                    selectedIlls.append("self_" + text).append(",");
                                    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                        @Override
                                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                            if (!isChecked) {
                                                ImageView imageView = new ImageView(context);
                                                imageView.setImageResource(R.drawable.icon_checkbox_delete);
                                                imageView.setScaleType(ImageView.ScaleType.CENTER);
                                                layout.addView(imageView);
                                                RelativeLayout.LayoutParams imgParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                                imgParams.addRule(RelativeLayout.CENTER_VERTICAL);
                                                imgParams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.cbIll);
                                                imageView.setLayoutParams(imgParams);
                                            }
                                        }
                                    });
                                    checkBox.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            //如果已选中则从界面和缓存中移除
                                            if (checkBox.isChecked()) {
                                                illLayout.removeView(layout);
                                                try {
                                                    // The lookup key is rebuilt from the captured
                                                    // trimmed text, so it matches exactly what was
                                                    // appended above.
                                                    selectedIlls.delete(selectedIlls.indexOf("self_" + text + ","), selectedIlls.indexOf("self_" + text + ",") + ("self_" + text).length() + 1);
                                                } catch (StringIndexOutOfBoundsException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    });
                                }
                            }
                            return true;
                        }
                    });
                }
            }
        }

        // Added once after all categories, as a hint under the custom input box.
        TextView textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        textView.setTextColor(getResources().getColor(R.color.font_color));
        textView.setText("按键盘回车键结束编辑");
        contentLayout.addView(textView);
        LinearLayout.LayoutParams txv_params = (LinearLayout.LayoutParams) textView.getLayoutParams();
        txv_params.topMargin = DensityUtil.dip2px(10);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so that every view built later in this activity uses this
        // context.
        context = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ill);
        // bindViews must come first: loadData and bindListeners dereference the views it finds.
        bindViews();
        loadData();
        bindListeners();
    }

    /**
     * Handles the back and edit buttons. Back leaves without saving, and edit saves and then
     * leaves.
     */
    private class ClickListener extends ViewClickListener {

        @Override
        public void onViewClick(View v) {
            //后退
            if (v == backImage) {
                IllActivity.this.onBackPressed();

            }
            //编辑
            else if (v == editButton) {
                // An empty buffer saves "". Otherwise the trailing comma is cut off, so
                // "-便秘-,self_ab," is stored as "-便秘-,self_ab".
                if (selectedIlls.length() == 0)
                    model.g_ills = "";
                else
                    model.g_ills = selectedIlls.toString().substring(0, selectedIlls.toString().length() - 1);
                //更改上传标识
                model.i_hasUpLoaded = false;
                //清除旧数据并保存新数据
                OrmUtils.saveOne(model, params);
                // The main screen is refreshed only when its static instance is set. Otherwise the
                // saved data is simply left in storage.
                RhythmMainActivity activity = RhythmMainActivity.instance;
                if (activity != null) {
                    activity.showStoredIlls();
                }
                IllActivity.this.onBackPressed();

            }
        }
    }
}
