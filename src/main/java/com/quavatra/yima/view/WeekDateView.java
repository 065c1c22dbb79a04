/*
 * Shows one week band of a linked MonthDateView by shifting the month drawing up, and turns
 * gestures into page changes or cell clicks on that month. setMonthDateView must be called before
 * handleTouch runs; until then onDraw paints only white. downX and downY carry the ACTION_DOWN
 * position to the ACTION_UP that ends the gesture.
 */
package com.quavatra.yima.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

import com.quavatra.base.util.DensityUtil;

public class WeekDateView extends View {
	private MonthDateView monthView;
    private float downX=0,downY=0;
    private MonthDateView.OnPageChangeListener swipeListener;


    public WeekDateView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Requires setMonthDateView first. The month view's velocity tracker is shared and created here
	 * on first use.
	 */
	protected boolean handleTouch(MotionEvent event) {
		if (monthView.velocityTracker == null) {// 使用Obtain()获取VelocityTracker类的一个实例赋值给mVelocityTracker
			monthView.velocityTracker = VelocityTracker.obtain();
		}
		monthView.velocityTracker.addMovement(event);// 将当前的触摸事件（MotionEvent）添加到VelocityTracker的当前的移动轨迹中去
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downX = event.getX();// 移动开始横坐标
			downY = event.getY();// 移动开始纵坐标
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			int endX = (int) event.getX(); // 移动结束横坐标
			int endY = (int) event.getY(); // 移动结束纵坐标

			// A horizontal move longer than dip2px(50) with under 20 px of vertical drift is a
			// swipe: rightward reports page 0, leftward page 1; e.g. with a 150 px threshold, down
			// at 100 and up at 300 gives 200 and page 0.
			if (endX > downX && Math.abs(endX - downX) > DensityUtil.dip2px(50)
					&& Math.abs(endY - downY) < 20) {
                if(swipeListener!=null){
                    swipeListener.onPageChanged(0);
                }
			} else if (endX < downX
					&& Math.abs(endX - downX) > DensityUtil.dip2px(50)
					&& Math.abs(endY - downY) < 20) {

                if(swipeListener!=null){
                    swipeListener.onPageChanged(1);
                }

			}

            // Under 10 px of movement on both axes counts as a tap.
            if (Math.abs(endX - downX) < 10 && Math.abs(endY - downY) < 10) {

                monthView.performClick();
                int[] position = new int[2];
                getLocationOnScreen(position);

                int[] positionParent = new int[2];
                monthView.parentScrollView.getLocationOnScreen(positionParent);

                // The midpoint Y, shifted by this view's and the scroll view's screen tops, must
                // fall within one cell height; e.g. Y 40, view top 300, parent top 260 gives 0.
                // Adding selectedRect.top then undoes the upward shift from onDraw to reach the
                // matching month row.
                if (((downY + endY) / 2 - position[1] + positionParent[1]) <= monthView.getCellHeight()) {
                    try {
                        monthView.onCellClick((endX + downX) / 2,
                                (downY + endY) / 2 - position[1]
                                        + positionParent[1]
                                        + monthView.selectedRect.top);
                        invalidate();
                    } catch (IndexOutOfBoundsException e) {
						e.printStackTrace();
					}
                }
            }

			return monthView.onGestureEnd();
		}
		return false;
	}


	@Override
	protected void onDraw(Canvas canvas) {
		// 清空画布
		canvas.drawColor(Color.WHITE);
		// 抗锯齿
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
				Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		if (monthView == null) {
			return;
		}
		canvas.save();
		// Shifting up by selectedRect.top makes that row start at this view's top, so only the
		// band at the selected rect fits in view.
		canvas.translate(0, -monthView.selectedRect.top);
		monthView.drawMonth(monthView.getSelectedYear(), monthView.getSelectedMonth(),
				monthView.getSelectedDay(), canvas);
		canvas.restore();
	}

    public void setOnPageChangeListener(MonthDateView.OnPageChangeListener swipeListener){
        this.swipeListener=swipeListener;
    }


    public void setMonthDateView(MonthDateView monthView) {
		this.monthView = monthView;

	}

}
