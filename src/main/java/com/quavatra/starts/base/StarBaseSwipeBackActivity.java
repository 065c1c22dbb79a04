package com.quavatra.starts.base;

import com.quavatra.yima.view.slideview.BaseSwipeBackActivity;

/**
 * Base of the horoscope screens: the app's swipe-back screen.
 */
public class StarBaseSwipeBackActivity extends BaseSwipeBackActivity {
}
