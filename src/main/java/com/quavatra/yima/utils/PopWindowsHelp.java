/*
 * Builds the category menu in code, without a layout file: one TextView per CATEGORIES entry in a
 * vertical white LinearLayout, wrapped in a focusable PopupWindow. The popup is placed against the
 * screen's right edge at the anchor's height. A tap dismisses the popup and starts
 * SearchDetailActivity, passing the category as the kw value of the URL in the search_detail_url
 * extra.
 */
package com.quavatra.yima.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.quavatra.base.listener.NoDoubleViewClickListener;
import com.quavatra.yima.activity.shopping.SearchDetailActivity;

/**
 * Popups of the shop screens.
 */
public class PopWindowsHelp {

    /**
     * Each entry is both the row label and the kw value that is sent, so renaming a label also
     * changes the query.
     */
    private static final String[] CATEGORIES = {"服装", "母婴", "化妆品", "居家", "鞋包配饰", "美食", "文体车品", "数码家电"};

    /**
     * Shows the shop categories at the top right of the anchor; a chosen category opens the shop's
     * keyword page for it.
     */
    public static void popCategory(View anchor) {
        final Context context = anchor.getContext();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);
        // The last argument makes the popup focusable, so it receives key events such as back
        // while it is shown.
        final PopupWindow popupWindow = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // This is 12dp in pixels. For example, at density 2.0 the padding is 24, so rows get 48px
        // on the sides and 24px at top and bottom.
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        for (final String category : CATEGORIES) {
            TextView tvCategory = new TextView(context);
            tvCategory.setText(category);
            tvCategory.setTextColor(Color.DKGRAY);
            tvCategory.setPadding(padding * 2, padding, padding * 2, padding);
            tvCategory.setOnClickListener(new NoDoubleViewClickListener() {
                @Override
                public void onNoDoubleClick(View v) {
                    popupWindow.dismiss();
                    Intent intent = new Intent(context, SearchDetailActivity.class);
                    intent.putExtra("search_detail_url", "https://www.5xing.shop/index.php?r=index/classify&kw=" + category);
                    context.startActivity(intent);
                }
            });
            layout.addView(tvCategory);
        }
        // A background drawable combined with outside touchable lets a tap outside the popup
        // dismiss it.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        popupWindow.setOutsideTouchable(true);
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        // With TOP|RIGHT gravity, x counts from the screen's right edge and y from the top, so the
        // menu's top lines up with the anchor's top on screen.
        popupWindow.showAtLocation(anchor, Gravity.TOP | Gravity.RIGHT, 0, location[1]);
    }
}
