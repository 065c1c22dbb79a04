/*
 * Lets the user pick or type a shopping keyword, keeps a short search history, and opens
 * SearchDetailActivity with a search URL for that keyword. initData builds tappable chips for the
 * fixed hot keywords, and showHistory rebuilds chips from the stored history. Every chip, the
 * search button and the keyboard's enter key lead to doSearch, which records the keyword and
 * starts the detail screen. The history is one comma-joined string under the "search_history" key
 * of RhythmUtil, newest first.
 */
package com.quavatra.yima.activity.shopping;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavatra.base.listener.NoDoubleViewClickListener;
import com.quavatra.base.util.RhythmUtil;
import com.quavatra.base.util.ToastTool;
import com.quavatra.base.view.WarpLinearLayout;
import com.quavatra.yima.R;
import com.quavatra.yima.view.slideview.BaseSwipeBackActivity;

public class ShopSearchActivity extends BaseSwipeBackActivity {
    // 热门搜索关键词
    private String[] hotSearch = {"女装", "蚊帐", "面膜", "拖鞋", "风扇", "防晒霜", "小白鞋", "睡衣", "凉席", "雨伞", "裙子", "袜子", "水杯", "防晒衣"};

    private Context mContext;
    private ImageView imgSearchBack;
    private RelativeLayout layoutSearch;
    private WarpLinearLayout layoutHot;
    private WarpLinearLayout layoutHistorySearch;
    private LinearLayout layoutHistory;
    private LinearLayout layoutHistoryDelete;
    private TextView tvSearch;
    private EditText etSearch;
    private InputMethodManager imm;
    private MyClickListener listener = new MyClickListener();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mContext = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_search);
        initHolder();
        initData();
        bindListener();
    }

    private void initHolder() {
        imgSearchBack = findViewById(R.id.imgSearchBack);
        layoutSearch = findViewById(R.id.layoutSearch);
        layoutHot = findViewById(R.id.layoutHot);
        layoutHistorySearch = findViewById(R.id.layoutHistorySearch);
        layoutHistory = findViewById(R.id.layoutHistory);
        layoutHistoryDelete = findViewById(R.id.layoutHistoryDelete);
        tvSearch = findViewById(R.id.tvSearch);
        etSearch = findViewById(R.id.etSearch);
    }

    private void initData() {
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        for (int i = 0; i < hotSearch.length; i++) {
            final String keyword = hotSearch[i];
            TextView tv_child_keyword = (TextView) LayoutInflater.from(mContext).inflate(R.layout.view_search_item, null);
            tv_child_keyword.setText(keyword);
            layoutHot.addView(tv_child_keyword);
            tv_child_keyword.setOnClickListener(new NoDoubleViewClickListener() {
                @Override
                public void onNoDoubleClick(View v) {
                    etSearch.setText(keyword);
                    etSearch.setSelection(keyword.length());
                    doSearch();
                }
            });
        }
        showHistory();
    }

    private void bindListener() {
        imgSearchBack.setOnClickListener(listener);
        tvSearch.setOnClickListener(listener);
        layoutHistoryDelete.setOnClickListener(listener);
        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard is hidden for any editor action, but a search only starts on an
                // Enter key-up event. Actions that arrive without a KeyEvent do nothing more, and
                // true is returned in every case.
                imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                    doSearch();
                }
                return true;
            }
        });
    }

    private void showHistory() {
        String historyStr = RhythmUtil.getValue("search_history");
        // Old chips are removed first, so calling this after each search or clear does not
        // duplicate entries. An empty stored string hides the whole history section.
        layoutHistorySearch.removeAllViews();
        if (!TextUtils.isEmpty(historyStr)) {
            String[] historyArr = historyStr.split(",");
            layoutHistory.setVisibility(View.VISIBLE);
            layoutHistoryDelete.setVisibility(View.VISIBLE);
            for (int i = 0; i < historyArr.length; i++) {
                final String keyword = historyArr[i];
                TextView tv_child_keyword = (TextView) LayoutInflater.from(mContext).inflate(R.layout.view_search_item, null);
                tv_child_keyword.setText(historyArr[i]);
                layoutHistorySearch.addView(tv_child_keyword);
                tv_child_keyword.setOnClickListener(new NoDoubleViewClickListener() {
                    @Override
                    public void onNoDoubleClick(View v) {
                        etSearch.setText(keyword);
                        etSearch.setSelection(keyword.length());
                        doSearch();
                    }
                });
            }
        } else {
            layoutHistory.setVisibility(View.GONE);
        }
    }

    /**
     * Ignores empty keywords and keeps at most ten entries, newest first. A keyword found among
     * the checked entries stays where it is, and nothing is saved.
     */
    private void addIntoSearchHistory(String keyword) {
        if (!TextUtils.isEmpty(keyword)) {
            String historyStr = RhythmUtil.getValue("search_history");
            if (TextUtils.isEmpty(historyStr)) {
                RhythmUtil.saveValue("search_history", keyword);
                return;
            }
            String[] historyArr = historyStr.split(",");
            if (historyArr.length < 10) {
                for (int i = 0; i < historyArr.length; i++) {
                    if (historyArr[i].equals(keyword)) {
                        return;
                    }
                }
                historyStr = keyword + "," + historyStr;
                RhythmUtil.saveValue("search_history", historyStr);
            } else {
                // With ten or more entries, the loop rebuilds the list from the second-to-last
                // entry back to the first, dropping the last (oldest) one. For example, ten
                // entries a0..a9 and keyword k give "k,a0,...,a8". Only a0..a8 are checked for
                // duplicates here.
                int lastKeptIndex = historyArr.length - 2;
                historyStr = "";
                for (int i = lastKeptIndex; i >= 0; i--) {
                    if (historyArr[i].equals(keyword)) {
                        return;
                    }
                    // Prepending the entry and then a comma builds ",a0,...,a8" by the end of the
                    // loop, so the keyword can go in front without a trailing comma.
                    historyStr = historyArr[i] + historyStr;
                    historyStr = "," + historyStr;
                }
                historyStr = keyword + historyStr;
                RhythmUtil.saveValue("search_history", historyStr);
            }
        }
    }

    private void doSearch() {
        // The trimmed text is used; blank input only shows a toast, and nothing is saved or
        // opened.
        String keyword = etSearch.getText().toString().trim();
        if (TextUtils.isEmpty(keyword)) {
            ToastTool.showToast("请输入搜索关键词");
            return;
        }
        imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
        // History is saved and redrawn before the detail screen starts, so the new chip is already
        // in place when the user comes back.
        addIntoSearchHistory(keyword);
        showHistory();
        Intent intent = new Intent(mContext, SearchDetailActivity.class);
        // Uri.encode escapes the keyword, so spaces, commas and non-ASCII characters form a valid
        // query value.
        intent.putExtra("search_detail_url", "https://www.5xing.shop/index.php?r=index/classify&kw=" + Uri.encode(keyword));
        mContext.startActivity(intent);
    }

    private class MyClickListener extends NoDoubleViewClickListener {
        @Override
        public void onNoDoubleClick(View v) {
            if (v == imgSearchBack) {
                onBackPressed();
            } else if (v == tvSearch) {
                doSearch();
            } else if (v == layoutHistoryDelete) {
                imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
                // Clearing saves an empty string; showHistory then finds it empty and hides the
                // section.
                RhythmUtil.saveValue("search_history", "");
                showHistory();
            }
        }
    }
}
