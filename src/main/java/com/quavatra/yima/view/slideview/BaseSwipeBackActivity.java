/*
 * Base activity that places every content view inside a BaseSwipeLayout and gives it a transparent
 * status bar. A left-edge swipe that slides the page fully out reaches onPositionSelected, which
 * finishes the activity. onCreate opens RhythmActivity when the UserSession status is -1.
 * showLoading and dismissLoading share one lazily created, non-cancelable LoadingDialog.
 */
package com.quavatra.yima.view.slideview;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.quavatra.base.BaseApplication;
import com.quavatra.base.util.DensityUtil;
import com.quavatra.base.util.UserSession;
import com.quavatra.base.view.LoadingDialog;
import com.quavatra.yima.R;
import com.quavatra.yima.RhythmActivity;

public class BaseSwipeBackActivity extends AppCompatActivity implements SlidePositionListener {


    private LoadingDialog loadingDialog = null;

    /**
     * 状态栏高度
     */
    private static int getStatusBarHeight(Activity activity) {
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return activity.getResources().getDimensionPixelSize(resourceId);
    }

    /**
     * 设置沉浸式透明状态栏
     */
    public static void applyImmersiveStatusBar(Activity activity, View root) {

        int sdk = Build.VERSION.SDK_INT;
        // API 19 and 20 keep the translucent status bar; from 21 the translucent flags are cleared
        // again and replaced by a transparent bar color with content laid out beneath it.
        if (sdk >= 19) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            if (root != null) {
                // An emptyView in the content is made visible and, only when the status bar is
                // taller than 25dp, resized to that height; otherwise its layout height stays.
                if (root.findViewById(R.id.emptyView) != null) {
                    root.findViewById(R.id.emptyView).setVisibility(View.VISIBLE);
                    if (getStatusBarHeight(activity) > DensityUtil.dpToPx(25)) {
                        root.findViewById(R.id.emptyView).getLayoutParams().height = getStatusBarHeight(activity);
                    }
                }
            }
            if (sdk >= 21) {
                Window window = activity.getWindow();
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                // LAYOUT_FULLSCREEN with LAYOUT_STABLE lets the content draw under the status bar.
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.TRANSPARENT);
            }
        }
    }

    @Override
    public void onScrolled(float xOffset) {

    }

    /**
     * BaseSwipeLayout calls this when its settle animation lands at full width; pos is ignored.
     */
    @Override
    public void onPositionSelected(int pos) {
        finish();
    }

    public void dismissLoading() {
        // Posted to the main thread so it can be called from any thread; showLoading has no such
        // wrap and has to run on the main thread.
        BaseApplication.postToMainThread(new Runnable() {

            @Override
            public void run() {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }
        });

    }


    protected void openRhythmScreen() {
        Intent intent = new Intent(this, RhythmActivity.class);
        intent.putExtra("key_home_action", 9);
        startActivity(intent);
    }

    public void showLoading(String tip) {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
            loadingDialog.setCancelable(false);
        }
        // Not shown again while already showing or once the activity is finishing, but the tip
        // text is still updated, so a repeated call changes the message.
        if (!loadingDialog.isShowing() && !BaseSwipeBackActivity.this.isFinishing()) {
            loadingDialog.show();
        }
        loadingDialog.messageText.setText(tip);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opening RhythmActivity does not stop this onCreate from completing.
        if (UserSession.getInstance().getStatus() == -1) {
            openRhythmScreen();
        }
    }

    /**
     * Puts the content in a BaseSwipeLayout, whose left-edge swipe reports onPositionSelected.
     */
    private View wrapInSwipeLayout(View content) {
        BaseSwipeLayout swipeLayout = new BaseSwipeLayout(this);
        swipeLayout.setSlidePositionListener(this);
        swipeLayout.addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return swipeLayout;
    }

    @Override
    public void setContentView(int layId) {
        // Inflated without a parent, so the layout's root parameters give way to MATCH_PARENT from
        // wrapInSwipeLayout; the unwrapped content goes to applyImmersiveStatusBar so its
        // emptyView lookup searches the page.
        View content = getLayoutInflater().inflate(layId, null);
        super.setContentView(wrapInSwipeLayout(content));
        applyImmersiveStatusBar(this, content);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(wrapInSwipeLayout(view));
        applyImmersiveStatusBar(this, view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        // params apply to the swipe wrapper; the view inside always gets MATCH_PARENT.
        super.setContentView(wrapInSwipeLayout(view), params);
        applyImmersiveStatusBar(this, view);
    }
}
