/*
 * Shows a four-digit PIN screen that opens RhythmMainActivity when the stored "app_password" is
 * entered. A 12-key grid fills the four digit views in order, and index tracks the last filled
 * one. A watcher on the fourth view compares the joined digits with the stored value. On a match
 * it opens the main screen and finishes this one. On a mismatch it clears the digits after a delay
 * and shows an error.
 */
package com.quavatra.yima.activity;

import android.content.Context;
import android.content.Intent;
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

import androidx.appcompat.app.AppCompatActivity;

import com.quavatra.base.BaseApplication;
import com.quavatra.base.util.AppConfig;
import com.quavatra.base.util.DensityUtil;
import com.quavatra.base.util.PrefsHelper;
import com.quavatra.yima.R;
import com.quavatra.yima.view.slideview.BaseSwipeBackActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class LoginActivity extends AppCompatActivity {

    private Context context;
    private TextView tipView;
    private String password;
    private GridView keyboardGrid;
    /**
     * The four digit views, filled left to right by the keypad and read together once the last one
     * changes.
     */
    private TextView[] pinViews = new TextView[4];
    private ArrayList<Map<String, String>> keyItems = new ArrayList<>();
    /**
     * Position of the last filled digit view, -1 when all are empty. The keypad and the mismatch
     * reset both depend on this being kept in step with the view contents.
     */
    private int index = -1;
    private BaseAdapter keyAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return keyItems.size();
        }

        @Override
        public Object getItem(int i) {
            return keyItems.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            final KeyHolder keyHolder;
            if (view == null) {
                view = View.inflate(context, R.layout.view_keybord_grid_item, null);
                keyHolder = new KeyHolder();
                keyHolder.keyView = (TextView) view.findViewById(R.id.btn_keys);
                view.setTag(keyHolder);
            } else {
                keyHolder = (KeyHolder) view.getTag();
            }
            keyHolder.keyView.setText(keyItems.get(i).get("name"));
            // Grid position 9 is the blank key and is disabled. Position 11 is the clear key, and
            // both get the delete background.
            if (i == 9) {
                keyHolder.keyView.setBackgroundResource(R.drawable.selector_key_del);
                keyHolder.keyView.setEnabled(false);
            }
            if (i == 11) {
                keyHolder.keyView.setBackgroundResource(R.drawable.selector_key_del);
            }
            return view;
        }
    };

    private void bindEvents() {
        keyboardGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Digit keys are positions 0 to 8 and 10. Position 9 is blank and position 11 is
                // clear.
                if (i < 11 && i != 9) { //设置数字
                    // Stops at the fourth view. Starting from index -1, pressing "5" writes
                    // pinViews[0] and makes index 0, and presses after index reaches 3 are
                    // ignored.
                    if (index >= -1 && index < pinViews.length - 1) {
                        pinViews[++index].setText(keyItems.get(i).get("name"));
                    }
                } else {
                    if (i == 11) { //设置删除
                        // Runs only when index is at least 0. It clears the last filled view and
                        // then steps index back, so from index 0 it clears pinViews[0] and returns
                        // to -1.
                        if (index - 1 >= -1) {
                            pinViews[index--].setText("");
                        }
                    }
                }
            }
        });
        pinViews[pinViews.length - 1].addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Fires only when the fourth view gains a digit, not when it is cleared to "".
                // Clearing does not start another password check.
                if (editable.toString().length() == 1) {
                    password = "";
                    for (int j = 0; j < pinViews.length; j++) {
                        password += pinViews[j].getText().toString().trim();
                    }
                    String pass = PrefsHelper.getString("app_password");
                    if (password.equals(pass)) {
                        if (!isFinishing()) {
                            Intent intent = new Intent();
                            intent.setClass(LoginActivity.this, RhythmMainActivity.class);
                            context.startActivity(intent);
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                            finish();
                        }
                    } else {
                        // The 500 ms delay keeps the fourth digit visible briefly before all views
                        // are cleared, index is reset to -1 and the error tip is shown.
                        BaseApplication.postToMainThreadDelayed(new Runnable() {
                            @Override
                            public void run() {
                                for (int x = 0; x < pinViews.length; x++) {
                                    pinViews[x].setText("");
                                }
                                index = -1;
                                tipView.setVisibility(View.VISIBLE);
                                tipView.setText("密码错误,请重新输入");
                            }
                        }, 500L);
                    }
                }
            }
        });
    }

    private void setup() {
        DensityUtil.setWindowStyle(this, true);
        tipView.setVisibility(View.GONE);
        loadKeys();
    }

    private void bindViews() {
        pinViews[0] = findViewById(R.id.tvPass1);
        pinViews[1] = findViewById(R.id.tvPass2);
        pinViews[2] = findViewById(R.id.tvPass3);
        pinViews[3] = findViewById(R.id.tvPass4);
        keyboardGrid = findViewById(R.id.gv_keybord);
        tipView = findViewById(R.id.tvLoginDes);
    }

    private void loadKeys() {
        // j runs from 1 to 12, giving grid positions 0 to 11. Positions 0 to 8 get "1" to "9",
        // position 9 (j=10) gets "", position 10 (j=11) gets "0", and position 11 (j=12) gets the
        // clear label.
        for (int j = 1; j < 13; j++) {
            Map<String, String> map = new HashMap<>();
            if (j < 10) {
                map.put("name", String.valueOf(j));
            } else if (j == 10) {
                map.put("name", "");
            } else if (j == 12) {
                map.put("name", "清除");
            } else if (j == 11) {
                map.put("name", String.valueOf(0));
            }
            keyItems.add(map);
        }
        keyboardGrid.setAdapter(keyAdapter);
    }

    private final class KeyHolder {
        TextView keyView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        context = this;
        super.onCreate(savedInstanceState);
        View view = getLayoutInflater().inflate(R.layout.activity_login, null);
        setContentView(view);
        BaseSwipeBackActivity.applyImmersiveStatusBar(this, view);
        bindViews();
        setup();
        bindEvents();
        ViewGroup.LayoutParams layoutParams = ((ImageView) findViewById(R.id.bg_img)).getLayoutParams();
        // Sets the background image to a 560:1080 height-to-width ratio of the screen width. With
        // a 720-pixel width: 720 × 560 / 1080 = 373 after integer division.
        layoutParams.height = AppConfig.screenWidth * 560 / 1080;
    }
}
