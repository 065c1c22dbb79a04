/*
 * Adds a hidden header line above the list items and watches touches. A downward drag of more than
 * 60dp from the down point, while the header is the first visible row, shows a release prompt.
 * Lifting the finger while the prompt shows switches to a refreshing text and calls the listener
 * once. The refreshing flag blocks further triggers until stopRefresh clears it.
 */
package com.quavatra.base.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quavatra.base.util.DensityUtil;

/**
 * ListView with pull-down refresh: pulling the top of the list down by 60dp and letting go calls
 * onRefresh; stopRefresh hides the header again.
 */
public class XListView extends ListView {

    public interface RefreshListener {
        void onRefresh();
    }

    public interface XListViewListener extends RefreshListener {
    }

    private RefreshListener listener;
    private TextView headerText;
    /**
     * -1 means no down position is known, so a MOVE that arrives first takes its own y as the
     * start.
     */
    private float downY = -1;
    private boolean refreshing = false;

    public XListView(Context context) {
        super(context);
        init(context);
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        LinearLayout header = new LinearLayout(context);
        headerText = new TextView(context);
        headerText.setGravity(Gravity.CENTER);
        int pad = DensityUtil.dp2px(12);
        headerText.setPadding(pad, pad, pad, pad);
        headerText.setVisibility(View.GONE);
        header.addView(headerText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        // Added in the constructor, before any adapter can be set; it is not selectable, and a
        // GONE text makes the header take no height.
        addHeaderView(header, null, false);
    }

    public void setXListViewListener(RefreshListener listener) {
        this.listener = listener;
    }

    public void stopRefresh() {
        refreshing = false;
        headerText.setVisibility(View.GONE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (downY < 0) {
                    downY = ev.getY();
                }
                if (!refreshing && getFirstVisiblePosition() == 0) {
                    boolean pulled = ev.getY() - downY > DensityUtil.dp2px(60);
                    headerText.setVisibility(pulled ? View.VISIBLE : View.GONE);
                    headerText.setText("松开刷新");
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                downY = -1;
                // refreshing is set and the text changed before onRefresh, so a listener that
                // calls stopRefresh right away still ends with the header hidden.
                if (!refreshing && headerText.getVisibility() == View.VISIBLE) {
                    refreshing = true;
                    headerText.setText("正在刷新...");
                    if (listener != null) {
                        listener.onRefresh();
                    }
                }
                break;
        }
        // Every event still reaches ListView, so the list scrolls normally during the pull.
        return super.onTouchEvent(ev);
    }
}
