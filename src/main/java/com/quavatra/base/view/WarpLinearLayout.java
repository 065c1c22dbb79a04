/*
 * Flows visible children left to right and starts a new row when the next child plus the
 * horizontal gap would overflow the inner width. onMeasure and onLayout apply the same break rule
 * separately, so their rows agree only while the laid-out inner width matches the measured one. A
 * row is as tall as its tallest child, children sit at the row's top, and alignment shifts rows
 * only in onLayout.
 */
package com.quavatra.base.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays children out in rows, wrapping to a new row when one is full. setGrivate: 2 centres each
 * row, 3 aligns rows right, anything else aligns them left.
 */
public class WarpLinearLayout extends ViewGroup {

    private int grivate = 1;
    /**
     * Pixel gap between neighbours in a row; none before a row's first child.
     */
    private int horizontalSpace = 0;
    /**
     * Pixel gap between rows; none below the last row.
     */
    private int verticalSpace = 0;

    public WarpLinearLayout(Context context) {
        super(context);
    }

    public WarpLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setGrivate(int grivate) {
        this.grivate = grivate;
        requestLayout();
    }

    public void setHorizontal_Space(int space) {
        horizontalSpace = space;
        requestLayout();
    }

    public void setVertical_Space(int space) {
        verticalSpace = space;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // With no width limit every child fits, so all visible children form one row.
        int maxWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : widthSize - getPaddingLeft() - getPaddingRight();
        int rowWidth = 0, rowHeight = 0, totalHeight = 0, widest = 0;
        boolean first = true;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
            // The first child of a row never wraps, so one wider than maxWidth takes a row alone.
            // With maxWidth 300, gap 10 and widths of 100, the row grows to 100, then 210, then
            // 320 exceeds 300 and the third child opens a new row.
            if (!first && rowWidth + horizontalSpace + w > maxWidth) {
                totalHeight += rowHeight + verticalSpace;
                widest = Math.max(widest, rowWidth);
                rowWidth = w;
                rowHeight = h;
            } else {
                rowWidth += (first ? 0 : horizontalSpace) + w;
                rowHeight = Math.max(rowHeight, h);
            }
            first = false;
        }
        // The last row is closed here with no gap below it; with no visible child the content
        // height is 0.
        totalHeight += rowHeight;
        widest = Math.max(widest, rowWidth);
        // EXACTLY keeps the given width; AT_MOST uses the widest row plus padding, capped at the
        // limit; UNSPECIFIED uses the widest row plus padding.
        int width = widthMode == MeasureSpec.EXACTLY ? widthSize
                : Math.min(widest + getPaddingLeft() + getPaddingRight(), widthMode == MeasureSpec.AT_MOST ? widthSize : Integer.MAX_VALUE);
        setMeasuredDimension(width, resolveSize(totalHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int maxWidth = r - l - getPaddingLeft() - getPaddingRight();
        int top = getPaddingTop();
        int start = 0;
        int count = getChildCount();
        while (start < count) {
            int rowWidth = 0, rowHeight = 0, end = start;
            boolean first = true;
            // GONE children inside the range are skipped; the scan stops at the first child that
            // overflows, which then opens the next row.
            for (; end < count; end++) {
                View child = getChildAt(end);
                if (child.getVisibility() == GONE) {
                    continue;
                }
                int w = child.getMeasuredWidth();
                if (!first && rowWidth + horizontalSpace + w > maxWidth) {
                    break;
                }
                rowWidth += (first ? 0 : horizontalSpace) + w;
                rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
                first = false;
            }
            int left = getPaddingLeft();
            if (grivate == 2) {
                // With maxWidth 300 and rowWidth 210 the row starts 45px in from the left padding.
                left += (maxWidth - rowWidth) / 2;
            } else if (grivate == 3) {
                left += maxWidth - rowWidth;
            }
            for (int i = start; i < end; i++) {
                View child = getChildAt(i);
                if (child.getVisibility() == GONE) {
                    continue;
                }
                child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
                left += child.getMeasuredWidth() + horizontalSpace;
            }
            top += rowHeight + verticalSpace;
            // end is always past start, because a row always takes its first visible child, so the
            // outer loop ends.
            start = end;
        }
    }
}
