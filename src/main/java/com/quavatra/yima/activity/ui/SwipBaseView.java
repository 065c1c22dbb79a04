/*
 * Hosts four swipeable pages (a month-based rhythm calendar, a diary, a cosmetology page and a
 * more page) and rewrites the shared title bar whenever a page is selected. initViews builds the
 * pages in order, registers this view as its own slide listener and selects page 0, so
 * onPositionSelected runs once before any swipe. onPositionSelected clears the click listeners on
 * the bar's buttons and then installs only what the chosen page needs. Public helpers forward
 * refresh calls to the rhythm page, some only while it is selected. Back presses open an exit
 * dialog whose callback finishes the hosting activity.
 */
package com.quavatra.yima.activity.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;

import com.quavatra.addam.ExitAd;
import com.quavatra.base.BaseApplication;
import com.quavatra.base.listener.ViewClickListener;
import com.quavatra.base.util.NetworkUtils;
import com.quavatra.base.util.PrefsHelper;
import com.quavatra.yima.R;
import com.quavatra.yima.activity.RhythmMainActivity;
import com.quavatra.yima.activity.SettingsActivity;
import com.quavatra.yima.flags.FeatureGate;
import com.quavatra.yima.view.slideview.SlidePositionListener;
import com.quavatra.yima.view.slideview.SlideTabView;

import java.util.Calendar;
import java.util.Locale;

public class SwipBaseView extends SlideTabView implements SlidePositionListener {

    private DiaryMainView diaryView;
    private NewCosmetologyView cosmetologyView;
    private MoreView moreView;
    private NewRhythmView rhythmView;
    /**
     * Page index as reported by the slide listener, 0 to 3 in the order the pages are added.
     * Unlike the local copy in onPositionSelected, it is never remapped.
     */
    private int selectIndex = 0;
    private boolean handlingMessage;
    private Context context;
    private Resources resources;
    /**
     * Created once with the CHINA locale and not updated here, so the page 0 title shows the year
     * and month from construction time on every later selection.
     */
    private Calendar calendar = Calendar.getInstance(Locale.CHINA);
    /**
     * Read from preferences once, in initViews. A non-empty value is one of three conditions for
     * showing hongbaoWeb on page 0.
     */
    private String checkInfo = "";

    public SwipBaseView(Context context) {
        super(context);
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                handlingMessage = false;
            }
        };
        initViews();
    }

    public SwipBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                handlingMessage = false;
            }
        };
        initViews();
    }

    /**
     * Order matters: setParamters gets icons and labels in the same order the four body views are
     * added. onPositionSelected(0) comes last because it reads checkInfo and touches rhythmView
     * and the bar widgets.
     */
    private void initViews() {
        setStatus(false);
        context = getContext();
        resources = context.getResources();
        setSlideListener(this);
        rhythmView = new NewRhythmView(context);
        // Titles pushed by the rhythm page are applied only while page 0 is selected, so they
        // cannot overwrite another page's title.
        rhythmView.setOnRhythmChangeListener((titleStr, detail) -> {
            if (selectIndex != 0) return;
            titleView.setText(titleStr);
            rightImage.setVisibility(View.VISIBLE);
            preMonthImage.setVisibility(View.VISIBLE);
            nextMonthImage.setVisibility(View.VISIBLE);
            rightImage.setImageResource(R.drawable.icon_rhythm_settings);
        });
        rhythmView.setTodayView(leftText);
        addBodyView(rhythmView);
        diaryView = new DiaryMainView(context);
        addBodyView(diaryView);
        checkInfo = PrefsHelper.getString("check_info");
        cosmetologyView = new NewCosmetologyView(context);
        addBodyView(cosmetologyView);
        moreView = new MoreView(context);
        addBodyView(moreView);
        // Three parallel arrays indexed by page: normal icons, selected icons and labels. The
        // second label is a fixed literal rather than a string resource.
        setParamters(new int[]{R.drawable.jilu_normal, R.drawable.btn_diary_normal, R.drawable.meirong_normal, R.drawable.more_normal},
                new int[]{R.drawable.jilu_choose, R.drawable.tab_diary_click, R.drawable.meirong_choose,
                        R.drawable.more_choose}, new String[]{
                        resources.getString(R.string.tab_rhythm_dcalander),
                        "\u65e5\u8bb0", resources.getString(R.string.tab_cosmetology),
                        resources.getString(R.string.tab_more)});
        onPositionSelected(0);
        setTouchFliterEnable(false);
    }

    /**
     * Clears the static activity reference before finishing. The cast requires the view's context
     * to be an Activity, otherwise it throws ClassCastException.
     */
    private void exitActivity() {
        if (RhythmMainActivity.instance != null) {
            RhythmMainActivity.instance = null;
        }
        ((Activity) context).finish();
    }

    @Override
    public void onScrolled(float offset) {
    }

    @Override
    public void onPositionSelected(int position) {
        selectIndex = position;
        // Listeners left by the previous page are dropped first, and each branch below installs
        // new ones only where needed. On page 0 with no stored RHYTHM value, every bar button
        // stays without a listener.
        rightImage.setOnClickListener(null);
        leftText.setOnClickListener(null);
        preMonthImage.setOnClickListener(null);
        nextMonthImage.setOnClickListener(null);
        titleView.setVisibility(View.VISIBLE);
        // Tabs 2 and 3 are handled by the branches for 3 and 4
        if (position == 2 || position == 3) position = position + 1;
        // hongbaoWeb is shown only when checkInfo is non-empty, the network is available and the
        // feature gate is off. The month buttons, settings button and month title are set only
        // when a RHYTHM preference is stored.
        if (position == 0) {
            leftImage.setVisibility(View.GONE);
            String rhythm = PrefsHelper.getString("RHYTHM");
            leftText.setText("\u4eca\u5929");
            if (!TextUtils.isEmpty(checkInfo) && NetworkUtils.isNetworkAvailable(BaseApplication.instance) && !FeatureGate.isEnabled()) {
                hongbaoWeb.setVisibility(View.VISIBLE);
            } else {
                hongbaoWeb.setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(rhythm)) {
                preMonthImage.setVisibility(View.VISIBLE);
                nextMonthImage.setVisibility(View.VISIBLE);
                // Calendar months start at 0, so month index 2 is shown as 3, between two fixed
                // literals.
                titleView.setText(
                        calendar.get(Calendar.YEAR) + "\u5e74" + (calendar.get(Calendar.MONTH) + 1) + "\u6708");
                rightImage.setVisibility(View.VISIBLE);
                rightImage.setImageResource(R.drawable.icon_rhythm_settings);
                rightImage.setOnClickListener(new ViewClickListener() {
                    @Override
                    public void onViewClick(View v) {
                        Intent intent = new Intent(context, SettingsActivity.class);
                        context.startActivity(intent);
                    }
                });
                preMonthImage.setOnClickListener(new ViewClickListener() {
                    @Override
                    public void onViewClick(View v) {
                        rhythmView.showPrevMonth();
                    }
                });
                nextMonthImage.setOnClickListener(new ViewClickListener() {
                    @Override
                    public void onViewClick(View v) {
                        rhythmView.showNextMonth();
                    }
                });
                // Each selection of page 0 with stored rhythm data moves the calendar back to
                // today.
                if (rhythmView != null) rhythmView.resetToToday(true);
            }
        } else if (position == 1) {
            titleView.setText("\u65e5\u8bb0");
            rightImage.setVisibility(View.GONE);
            leftImage.setVisibility(View.GONE);
            leftText.setVisibility(View.GONE);
            hongbaoWeb.setVisibility(View.GONE);
            preMonthImage.setVisibility(View.GONE);
            nextMonthImage.setVisibility(View.GONE);
            // The diary page is refreshed on every selection of this tab.
            if (diaryView != null) diaryView.refresh();
        } else if (position == 3) {
            titleView.setText(resources.getString(R.string.tab_cosmetology));
            leftText.setVisibility(View.GONE);
            leftImage.setVisibility(View.GONE);
            preMonthImage.setVisibility(View.GONE);
            nextMonthImage.setVisibility(View.GONE);
            hongbaoWeb.setVisibility(View.GONE);
            // The cosmetology page gets the search button, which is hidden here and given the
            // search icon while hidden.
            cosmetologyView.setSearch(rightImage);
            rightImage.setVisibility(View.GONE);
            rightImage.setImageResource(R.drawable.icon_search);
        } else if (position == 4) {
            // Page 4 is reached from selected index 3 and uses a fixed literal title.
            titleView.setText("\u6211\u7684");
            rightImage.setVisibility(View.GONE);
            hongbaoWeb.setVisibility(View.GONE);
            leftImage.setVisibility(View.GONE);
            leftText.setVisibility(View.GONE);
            preMonthImage.setVisibility(View.GONE);
            nextMonthImage.setVisibility(View.GONE);
        }
    }

    public View getBodyView() {
        return bodyView;
    }

    public DiaryMainView getDiaryView() {
        return diaryView;
    }

    public MoreView getMoreView() {
        return moreView;
    }

    public int getSelectIndex() {
        return selectIndex;
    }

    /**
     * Selects a page by scrolling the body pager to the given index.
     */
    public void selectTab(int position) {
        bodyView.scrollToPage(position);
    }

    /**
     * Always returns 1. The callback handed to the dialog runs exitActivity.
     */
    public int handleBackPress() {
        ExitAd.showExitDialog((Activity) getContext(), () -> exitActivity());
        return 1;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only a result of 2 passes the key to the default handling.
        // Since handleBackPress returns 1, back returns false without calling super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (handleBackPress() == 2) {
                return super.onKeyDown(keyCode, event);
            }
            return false;
        }
        // Keys other than back also return false without reaching super.onKeyDown.
        return false;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Reloads marks on the rhythm page whichever tab is selected.
     */
    public void reloadRhythmMarks() {
        if (rhythmView != null) {
            rhythmView.reloadMarks(true);
        }
    }

    public void showStoredIlls() {
        if (rhythmView != null) {
            rhythmView.showStoredIlls();
        }
    }

    public void refreshRhythmDetail() {
        // Acts only while the rhythm tab is selected, as resetRhythmToToday and loadForwardText also
        // do. reloadRhythmMarks and showStoredIlls act on any tab.
        if (rhythmView != null && selectIndex == 0) {
            rhythmView.refreshDetailPanel();
        }
    }

    public void reloadStarFrame() {
        if (rhythmView != null) {
            rhythmView.reloadStarFrame();
        }
    }

    public void forwardActivityResult(int requestCode, int resultCode, Intent data) {
        // Selected index 3 is the "more" tab
        if (selectIndex == 3 && moreView != null) {
            moreView.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void resetRhythmToToday() {
        if (rhythmView != null && selectIndex == 0) {
            rhythmView.resetToToday(true);
        }
    }

    public void loadForwardText() {
        if (rhythmView != null && selectIndex == 0) {
            rhythmView.loadForwardText();
        }
    }
}
