/*
 * Shows a one-time full-screen guide dialog. The first call stores a flag under DIARY_MASK, and
 * any later call finding a non-empty flag returns at once. The dialog holds a RelativeLayout with
 * an empty view as wide as the screen and 580/1080 of that width tall. It closes on a tap on the
 * layout or outside it, and is shown on the UI thread after a 500 ms delay.
 */
package com.quavatra.yima.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.quavatra.base.util.CommonData;
import com.quavatra.base.util.RhythmUtil;
import com.quavatra.yima.R;
import com.quavatra.yima.RhythmApp;

public class DiaryViewHelper {
    public final static String DIARY_MASK = "DIARY_MASK";
    
    public static void showGuideMask(final Context context) {
        String showMask = RhythmUtil.getValue(DIARY_MASK);
        if(!TextUtils.isEmpty(showMask)) {
            return ;
        }
        // The flag is saved before the delayed show, so the guide is not offered again even if
        // that show is skipped.
        RhythmUtil.saveValue(DIARY_MASK, "true");
        
        final Dialog dialog = new Dialog(context, R.style.FullHeightDialog1);
        dialog.setCanceledOnTouchOutside(true);
        
        RelativeLayout relativeLayout = new RelativeLayout(context);
        dialog.setContentView(relativeLayout);
        // E.g. on a 1080-pixel-wide screen the placeholder is 1080 by 580 pixels.
        relativeLayout.addView(new View(context), new RelativeLayout.LayoutParams(CommonData.screenWidth, CommonData.screenWidth*580/1080));

        relativeLayout.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;
        lp.width = CommonData.screenWidth;
        lp.height = CommonData.screenHeight;
        dialog.onWindowAttributesChanged(lp);
        window.setWindowAnimations(R.style.PopdownAnimation);
        
        RhythmApp.runOnUiThreadDelay(new Runnable() {

            @Override
            public void run() {
                // context must be an Activity, or the cast throws. The checks skip the show if the
                // dialog is already visible or the activity finished during the delay.
                if(!dialog.isShowing() && !((Activity)context).isFinishing()) {                
                    dialog.show();
                }
            }
        }, 500);
    }
}
