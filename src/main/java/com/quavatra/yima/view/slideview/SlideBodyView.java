/*
 * Horizontal pager that lays its visible children side by side, each one page wide, and animates
 * between pages with a Scroller. scrollToPage or onPositionSelected starts the animation,
 * computeScroll applies each frame through scrollTo, and every scrollTo is reported to
 * slideListener through onScrolled. slideListener has to be set before any scroll, since it is
 * called without a null check.
 */
package com.quavatra.yima.view.slideview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Scroller;

public class SlideBodyView extends FrameLayout implements SlidePositionListener {


    /**
     * Negative of the scroll x: page p sits at -pageWidth * p, shown by scrollTo(-scrollOffset).
     */
    private float scrollOffset;

    private SlidePositionListener slideListener;

    private Scroller scroller;
    private int pageWidth;
    private int animDuration = 500;// 滚动时长
    public SlideBodyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
    }

    @Override
    public void onScrolled(float xOffset) {

    }

    @Override
    public void onPositionSelected(int pos) {
        scrollToPage(pos);
    }

    public void scrollToPage(int position) {
        scroller.abortAnimation();

        float pagesFragment = Math.abs((scrollOffset) % pageWidth);// 当前页内已滚动的距离
        int index = 0;

        if (pagesFragment < pageWidth / 2) {
            index = (int) (scrollOffset / pageWidth);
        } else {
            index = (int) (scrollOffset / pageWidth);
        }

        // The requested position is the target page, e.g. position 2 with pageWidth 1080 ends at
        // offset -2160, which is scroll x 2160.
        index = position;
        int endXOffset = -pageWidth * index;

        scroller.startScroll((int) scrollOffset, 0, endXOffset, 0, animDuration);
        // setFinalX resets the end to endXOffset, so the animation runs from the current offset to
        // it.
        scroller.setFinalX(endXOffset);
        this.postInvalidate();
    }


    @Override
    public void computeScroll() {
        super.computeScroll();
        if (scroller.computeScrollOffset()) {
            scrollOffset = scroller.getCurrX();
            // Scrolled first, so the landing report below sees the final offset.
            scrollTo((int) -scrollOffset, 0);
            if (scrollOffset == scroller.getFinalX()) {
                // Fires on the frame that reaches the final X and passes 0, not the page index, as
                // the position.
                slideListener.onPositionSelected(0);
            }
            this.postInvalidate();
        }
    }

    public Scroller getScroller() {
        return scroller;
    }



    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        // Without a super call, children are placed only here, each pageWidth wide at consecutive
        // left offsets, and GONE children take no slot.
        pageWidth = getWidth();

        if (getChildCount() == 0) {
            return;
        }
        int childCount = getChildCount();
        int offsetLeft = 0;
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int right = offsetLeft + pageWidth;
            child.layout(offsetLeft, 0, right, getHeight());
            offsetLeft = right;
        }
    }

    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(x, y);
        // Reports the raw scroll x, which is -scrollOffset during animations.
        slideListener.onScrolled(x);
    }



    /**
     * 设置滑动事件监听器
     *
     * @param l slideListener
     */
    public void setSlidePositionListener(SlidePositionListener l) {
        slideListener = l;
    }


    public void setTouchFliterEnable(boolean enable) {

    }
}
