/*
 * Shows a fixed layout that needs no data. Its back image closes the screen and returns to
 * whatever opened it.
 */
package com.quavatra.yima.activity;

import android.os.Bundle;
import android.view.View;

import com.quavatra.yima.R;
import com.quavatra.yima.view.slideview.BaseSwipeBackActivity;

/**
 * Explains the calendar's colours and marks; opened from the legend row (ScrollBanner).
 */
public class IntroductActivity extends BaseSwipeBackActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_introduct);
        // imgBack is the only view wired up, so the layout must contain it or findViewById returns
        // null here.
        findViewById(R.id.imgBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
