/*
 * Paints the seven weekday labels, each centred in an equal seventh of the view's width; the view
 * takes the full width offered and a 30dp height unless the height spec dictates otherwise.
 */
package com.quavatra.base.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.quavatra.base.util.DensityUtil;

/**
 * The weekday header row of the calendar: 日 一 二 三 四 五 六 in seven equal cells.
 */
public class WeekDayView extends View {

    private static final String[] DAYS = {"日", "一", "二", "三", "四", "五", "六"};
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public WeekDayView(Context context) {
        this(context, null);
    }

    public WeekDayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xff666666);
        paint.setTextSize(DensityUtil.dp2px(13));
        paint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
                resolveSize(DensityUtil.dp2px(30), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cell = getWidth() / 7f;
        // ascent is negative, so this baseline puts the text's vertical middle at half the view
        // height.
        float y = getHeight() / 2f - (paint.descent() + paint.ascent()) / 2;
        for (int i = 0; i < 7; i++) {
            // With a width of 700 each cell is 100 wide, and labels are centred at x 50, 150 and
            // so on up to 650.
            canvas.drawText(DAYS[i], cell * i + cell / 2, y, paint);
        }
    }
}
