/*
 * Alternates two stacked children, the login description text and the introduction layout, by
 * sliding them 100 px vertically in opposite phase. A Runnable on a Handler flips the expanded
 * flag, animates both views over 500 ms and, once posted, posts itself again 5 s later. Clicks on
 * the introduction open IntroductActivity, while clicks on the login text switch the main
 * activity's slide body to position 3.
 */
package com.quavatra.yima.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavatra.base.listener.ViewClickListener;
import com.quavatra.yima.R;
import com.quavatra.yima.activity.IntroductActivity;
import com.quavatra.yima.activity.RhythmMainActivity;
import com.quavatra.yima.view.slideview.SlideBodyView;

import java.util.List;

public class ScrollBanner extends LinearLayout {
    private boolean expanded=false;
    private int slideDistance = 100;
    private int contentStartY, contentEndY; // Y positions of the login description text
    private int layoutStartY, layoutEndY; // Y positions of the introduction layout
    private Handler handler;
    private List<String> list;
    private Context context;
    private LinearLayout introductLayout;
    private Runnable toggleRunnable;
    private TextView loginDesText;
    private Drawable luanIcon;

    public ScrollBanner(Context context) {
        this(context, null);
        this.context = context;
    }

    public List<String> getList() {
        return list;
    }

    public void setLoginDesVisible(boolean visible) {
        if (visible) {
            loginDesText.setVisibility(View.VISIBLE);
        } else {
            loginDesText.setVisibility(View.GONE);
        }
    }

    public void setList(List<String> list) {
        this.list = list;
    }

    public ScrollBanner(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        this.context = context;
    }

    /**
     * The one- and two-argument constructors both chain here, so inflation and listener setup
     * happen only in this one.
     */
    public ScrollBanner(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        luanIcon = getResources().getDrawable(R.drawable.icon_luan);
        // setCompoundDrawables draws with the bounds already set, so the icon shows at a third of
        // its minimum size, e.g. 90x60 becomes 30x20.
        luanIcon.setBounds(0, 0, luanIcon.getMinimumWidth() / 3, luanIcon.getMinimumHeight() / 3);
        // Passing this as the root attaches the inflated layout to the banner, so view is this
        // banner and the lookups search its children.
        View view = LayoutInflater.from(context).inflate(R.layout.instroduct_layout, this);
        introductLayout = (LinearLayout) view.findViewById(R.id.layoutInstroducts);
        TextView tvLuan = (TextView) introductLayout.findViewById(R.id.tvLuan);
        tvLuan.setCompoundDrawables(luanIcon, null, null, null);
        loginDesText = (TextView) view.findViewById(R.id.layoutLoginDes);
        // The Handler binds to the looper of the thread constructing the view, which is where
        // toggleRunnable will run.
        handler = new Handler();
        toggleRunnable = new Runnable() {
            @Override
            public void run() {
                // Trace with slideDistance 100: when expanded becomes true the text moves 0 to
                // -100 while the introduction moves 100 to 0, sliding up into place; when false
                // the text returns 100 to 0 and the introduction leaves 0 to -100.
                expanded = !expanded;
                // 内容部分
                contentStartY = expanded ? 0 : slideDistance;
                contentEndY = expanded ? -slideDistance : 0;
                ObjectAnimator.ofFloat(loginDesText, "translationY", contentStartY, contentEndY)
                        .setDuration(500).start();
                // 轮播图部分
                layoutStartY = expanded ? slideDistance : 0;
                layoutEndY = expanded ? 0 : -slideDistance;
                ObjectAnimator.ofFloat(introductLayout, "translationY", layoutStartY, layoutEndY).
                        setDuration(500).start();
                // Each run schedules the next flip 5000 ms later.
                handler.postDelayed(toggleRunnable, 5000);
            }
        };
        introductLayout.setOnClickListener(new ViewClickListener() {
            @Override
            public void onViewClick(View v) {
                Intent intent = new Intent(ScrollBanner.this.context, IntroductActivity.class);
                ScrollBanner.this.context.startActivity(intent);
            }
        });
        loginDesText.setOnClickListener(new ViewClickListener() {
            @Override
            public void onViewClick(View v) {
                // Both the static instance and its swipView must be non-null, otherwise the click
                // does nothing.
                if(RhythmMainActivity.instance!=null && RhythmMainActivity.instance.swipView !=null){
                    ((SlideBodyView)RhythmMainActivity.instance.swipView.getBodyView()).onPositionSelected(3);
                }
            }
        });
    }
}
