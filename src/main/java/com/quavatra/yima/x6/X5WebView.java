package com.quavatra.yima.x6;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Same WebView as com.quavatra.base.x6.X5WebView, under the name the app's layouts use.
 */
public class X5WebView extends com.quavatra.base.x6.X5WebView {

    public X5WebView(Context context) {
        super(context);
    }

    public X5WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
