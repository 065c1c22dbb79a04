/*
 * Runs a four-digit PIN screen that uses a 12-key on-screen keypad to either set a new password or
 * change the one stored under "app_password". Key taps fill the four digit boxes in order, tracked
 * by inputIndex. A TextWatcher on the last box acts once the fourth digit lands, and what it does
 * depends on mode and step. When the PIN is saved, the screen returns result 102 and closes after
 * a 500 ms delay.
 */
package com.quavatra.yima.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavatra.base.BaseApplication;
import com.quavatra.base.listener.ViewClickListener;
import com.quavatra.base.util.PrefsHelper;
import com.quavatra.yima.R;
import com.quavatra.yima.util.ToastUtils;
import com.quavatra.yima.view.slideview.BaseSwipeBackActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 密码设置界面
 */
public class PasswordActivity extends BaseSwipeBackActivity {

    /**
     * Set in onCreate before super.onCreate and used by the keypad adapter to inflate key cells.
     */
    private Context context;

    /**
     * Read from the "settings_pwd" intent extra; "modify" means verify the old PIN first, and any
     * other value, including null, means set a new PIN with confirmation.
     */
    private String mode;
    /**
     * Stage of the flow: 0 is the first entry (old PIN or new PIN), 1 is the second entry (new PIN
     * or confirmation), and 2 means the two set-mode entries matched.
     */
    private int step = 0;
    /**
     * Index of the last filled box: -1 when all are empty and 3 when all four are filled, so each
     * digit tap pre-increments it and each delete post-decrements it.
     */
    private int inputIndex = -1;
    private String password;
    private String confirmPassword;
    private ImageView backButton;
    private TextView titleView, tipView;
    /**
     * Its length of 4 drives the PIN length, the bounds checks and every concatenate or clear loop
     * below.
     */
    private TextView[] pwdViews = new TextView[4];
    private GridView keyboardGrid;
    private BaseAdapter keyAdapter;
    /**
     * Twelve maps whose "name" entry is the key label, indexed by grid position.
     */
    private ArrayList<Map<String, String>> keyItems = new ArrayList<>();
    private BackClickListener backListener = new BackClickListener();

    /**
     * View holder cached in each key cell's tag so recycled cells skip findViewById.
     */
    private final class KeyHolder {
        TextView label;
    }

    /**
     * 绑定监听器
     */
    private void bindListeners() {
        this.backButton.setOnClickListener(backListener);

        this.keyboardGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions 0-8 and 10 are digit keys; 9 is the blank key and is ignored, and 11
                // is clear.
                if (position < 11 && position != 9) {
                    // Stops input once all four boxes are filled (inputIndex 3), which also blocks
                    // taps while a delayed reset is pending.
                    if (inputIndex < -1 || inputIndex >= pwdViews.length - 1) {
                        return;
                    }

                    // Example: with boxes empty (-1), tapping position 10 sets box 0 to "0" and
                    // leaves inputIndex at 0.
                    pwdViews[++inputIndex].setText(keyItems.get(position).get("name"));
                } else if (position == 11) {

                    // tempIndex falls below -1 only when inputIndex is already -1, meaning there
                    // is nothing to delete.
                    int tempIndex = inputIndex - 1;

                    if (tempIndex < -1) {
                        return;
                    }

                    // Clears the current last box first, then moves the index back, so deleting
                    // from index 2 empties box 2 and leaves index 1.
                    pwdViews[inputIndex--].setText("");
                }
            }
        });

        // Watching only the last box means the check runs as soon as the fourth digit is typed.
        pwdViews[pwdViews.length - 1].addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                // Clearing the boxes also fires this watcher with empty text; the length check
                // makes those resets do nothing.
                if (editable.toString().length() != 1) {
                    return;
                }
                if ("modify".equals(mode)) {
                    if (step == 0) {
                        // The stored PIN is read fresh here and compared with the four box texts
                        // joined in order.
                        String pwd = PrefsHelper.getString("app_password");
                        password = "";
                        for (int i = 0; i < pwdViews.length; i++) {
                            password += pwdViews[i].getText().toString().trim();
                        }
                        if (password.equals(pwd)) {
                            // The 500 ms delay lets the fourth digit stay visible before the boxes
                            // reset for the new PIN.
                            BaseApplication.postToMainThreadDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    for (int i = 0; i < pwdViews.length; i++) {
                                        pwdViews[i].setText("");
                                    }
                                    step = 1;
                                    inputIndex = -1;
                                    tipView.setText("请输入四位数新密码");
                                }
                            }, 500);
                        } else {
                            // On a wrong old PIN, the boxes reset at once and step stays 0, so the
                            // user retries the old PIN.
                            tipView.setText("密码输入错误，请重新输入");
                            for (int i = 0; i < pwdViews.length; i++) {
                                pwdViews[i].setText("");
                            }
                            inputIndex = -1;
                        }
                    } else if (step == 1) {
                        confirmPassword = "";
                        for (int i = 0; i < pwdViews.length; i++) {
                            confirmPassword += pwdViews[i].getText().toString().trim();
                        }

                        // In modify mode the new PIN is saved straight after one entry, with no
                        // confirmation pass.
                        PrefsHelper.putString("app_password", confirmPassword);

                        BaseApplication.postToMainThreadDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Result code 102 tells the caller that a PIN was saved.
                                setResult(102);
                                onBackPressed();
                            }
                        }, 500);
                    }
                } else {
                    if (step == 0) {
                        password = "";
                        // step is set to 1 right away, but the boxes are cleared only after 500
                        // ms; until then inputIndex stays 3, so taps are ignored.
                        step = 1;
                        for (int i = 0; i < pwdViews.length; i++) {
                            password += pwdViews[i].getText().toString().trim();
                        }

                        BaseApplication.postToMainThreadDelayed(new Runnable() {
                            @Override
                            public void run() {
                                for (int i = 0; i < pwdViews.length; i++) {
                                    pwdViews[i].setText("");
                                }
                                inputIndex = -1;
                                tipView.setText("请再次输入四位数密码");
                            }
                        }, 500);

                    } else if (step == 1) {
                        confirmPassword = "";
                        for (int i = 0; i < pwdViews.length; i++) {
                            confirmPassword += pwdViews[i].getText().toString().trim();
                        }

                        // A match moves to step 2, which the block below saves; a mismatch shows a
                        // toast and restarts from the first entry.
                        if (confirmPassword.equals(password)) {
                            step = 2;
                        } else {
                            ToastUtils.showLong("密码输入错误，请重新输入");
                            step = 0;
                            for (int i = 0; i < pwdViews.length; i++) {
                                pwdViews[i].setText("");
                            }
                            inputIndex = -1;
                            tipView.setText("请输入四位数字密码");
                        }
                    }
                    // Reached in the same call in which step became 2, so the matched PIN is saved
                    // without further input.
                    if (step == 2) {//密码一致
                        PrefsHelper.putString("app_password", password);

                        BaseApplication.postToMainThreadDelayed(new Runnable() {
                            @Override
                            public void run() {
                                setResult(102);
                                onBackPressed();
                            }
                        }, 500);
                    }
                }

            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }
        });


    }

    /**
     * 初始化标题根据模式
     */
    private void initTitle() {
        // initTitle must run after findViews because it writes to titleView and tipView.
        mode = getIntent().getStringExtra("settings_pwd");
        if ("modify".equals(mode)) {
            titleView.setText("修改密码");
            tipView.setText("请输入旧密码");
        } else {
            titleView.setText("设置密码");
        }

        // The keypad is built here, so it always follows the mode setup.
        initKeys();
    }


    private void findViews() {
        this.backButton = (ImageView) findViewById(R.id.imgBack);
        this.titleView = (TextView) findViewById(R.id.tvTitle);
        this.tipView = (TextView) findViewById(R.id.tvPwdDes);
        this.pwdViews[0] = (TextView) findViewById(R.id.tvPass1);
        this.pwdViews[1] = (TextView) findViewById(R.id.tvPass2);
        this.pwdViews[2] = (TextView) findViewById(R.id.tvPass3);
        this.pwdViews[3] = (TextView) findViewById(R.id.tvPass4);
        this.keyboardGrid = (GridView) findViewById(R.id.gv_keybord);
    }

    private void initKeys() {
        Map<String, String> map = null;
        // Builds labels by position: i=1..9 gives positions 0-8 as "1".."9", i=10 gives blank
        // position 9, i=11 gives "0" at position 10, and i=12 gives "清除" at position 11.
        for (int i = 1; i < 13; i++) {
            map = new HashMap<>();
            if (i < 10) {
                map.put("name", String.valueOf(i));
            } else if (i == 10) {
                map.put("name", "");
            } else if (i == 12) {
                map.put("name", "清除");
            } else if (i == 11) {
                map.put("name", String.valueOf(0));
            }
            keyItems.add(map);
        }

        this.keyAdapter = new BaseAdapter() {

            @Override
            public int getCount() {
                return keyItems.size();
            }

            @Override
            public Object getItem(int position) {
                return keyItems.get(position);
            }

            @Override
            public long getItemId(int i) {
                return i;
            }

            @Override
            public View getView(final int position, View view, ViewGroup viewGroup) {

                KeyHolder holder = null;
                if (view == null) {
                    // Inflates with a null parent, and the GridView lays the cell out.
                    view = View.inflate(context, R.layout.view_keybord_grid_item, null);
                    holder = new KeyHolder();
                    holder.label = (TextView) view.findViewById(R.id.btn_keys);
                    view.setTag(holder);
                } else {
                    holder = (KeyHolder) view.getTag();
                }

                holder.label.setText(keyItems.get(position).get("name"));

                // The blank key gets the same background as the clear key and a disabled label;
                // the click listener also skips position 9.
                if (position == 9) {
                    holder.label.setBackgroundResource(R.drawable.selector_key_del);
                    holder.label.setEnabled(false);
                }

                if (position == 11) {
                    holder.label.setBackgroundResource(R.drawable.selector_key_del);
                }

                return view;
            }
        };

        keyboardGrid.setAdapter(keyAdapter);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so context is set before any view setup.
        this.context = PasswordActivity.this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);
        findViews();
        this.initTitle();
        this.bindListeners();
    }

    /**
     * 返回按钮点击监听器
     */
    private class BackClickListener extends ViewClickListener {

        @Override
        public void onViewClick(View view) {

            if (view == backButton) {
                onBackPressed();
            }
        }

    }

}
