/*
 * Lets a drag starting within edgeSize of the left edge slide the content right and, on release,
 * animates it back to 0 or out to full width, calling onPositionSelected(0) when it lands fully
 * out. onInterceptTouchEvent takes over edge drags once they move sideways, onTouchEvent follows
 * the finger, and handleRelease adds the drag before settleScroll picks the end point. While the
 * Scroller runs, onTouchEvent swallows every event and computeScroll drives the frames.
 */
package com.quavatra.yima.view.slideview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.widget.FrameLayout;
import android.widget.Scroller;

import com.quavatra.base.util.AppConfig;
import com.quavatra.base.util.DensityUtil;

/**
 * 侧边滑动
 */
public class BaseSwipeLayout extends FrameLayout {

  /**
   * Rightward shift of the content in pixels; updated only on release and on each animation frame,
   * never during a drag.
   */
  private float scrollOffset;

  /**
   * 左边边沿手势范围
   */
  private int edgeSize = (int) (AppConfig.density * 10);

  /**
   * Last drag position given to scrollTo, clamped to 0 or below so the content never moves left of
   * its origin.
   */
  private int scrollX;

  private float downX;
  private float downY = 0;

  private SlidePositionListener slideListener;

  private VelocityTracker velocityTracker;
  private Scroller scroller;
  private int pageWidth;
  private int animDuration = 500;

  /**
   * 手势状态 0 默认 1=水平滚动
   */
  private int dragState = 0;
  /**
   * 手势方向锁定 0 默认 1=竖直方向，不再拦截
   */
  private int lockedAxis = 0;

  public BaseSwipeLayout(Context context) {
    super(context);
    scroller = new Scroller(context);
  }

  /**
   * 松手时的惯性滚动
   */
  private void settleScroll() {
    float xVelocity = 0;
    if (velocityTracker != null) {
      // Velocity in pixels per second; the tracker is recycled here so the next gesture obtains a
      // fresh one.
      velocityTracker.computeCurrentVelocity(1000);
      xVelocity = (int) velocityTracker.getXVelocity();
      if (velocityTracker != null) {
        velocityTracker.recycle();
        velocityTracker = null;
      }
    }
    scroller.abortAnimation();

    float pagesFragment = Math.abs((scrollOffset) % pageWidth);
    int endX = 0;

    // Flings faster than 600 px/s decide the end, rightward sliding out and leftward coming back;
    // slower releases snap to the nearer end, e.g. pageWidth 1080 and offset 600 gives 600 ≥ 540,
    // so it slides out.
    if (xVelocity > 600) {
      endX = pageWidth;
      // 惯性向右
    } else if (xVelocity < -600) {
      endX = 0;// 惯性向左
    } else {
      if (pagesFragment < pageWidth / 2) {
        endX = 0;
      } else {
        endX = pageWidth;
      }
    }
    // setFinalX resets the end point to endX, so the animation runs from the released offset to
    // endX whatever dx startScroll received.
    scroller.startScroll((int) scrollOffset, 0, endX, 0, animDuration);
    scroller.setFinalX(endX);
    this.postInvalidate();
  }

  private void handleRelease(MotionEvent event) {
    if (downX > edgeSize) {// 不是边沿手势
      return;
    }
    // Adds the whole drag from ACTION_DOWN to the settled offset, e.g. offset 0 and a 400px drag
    // gives 400.
    scrollOffset = scrollOffset + event.getX() - downX;
    settleScroll();
  }

  @Override
  public void computeScroll() {
    super.computeScroll();
    if (scroller.computeScrollOffset()) {
      scrollOffset = scroller.getCurrX();
      // Fires only on the frame that reaches the final X and only when that X is the full width,
      // so settling back to 0 never triggers it.
      if (scrollOffset == scroller.getFinalX() && scrollOffset == pageWidth) {
        if (slideListener != null) {
          slideListener.onPositionSelected(0);
        }
      }
      // A negative scroll moves the content right by scrollOffset.
      scrollTo((int) -scrollOffset, 0);
      this.postInvalidate();
    }
  }

  public Scroller getScroller() {
    return scroller;
  }

  @SuppressLint("ClickableViewAccessibility") @Override
  public boolean onInterceptTouchEvent(MotionEvent event) {
    int action = event.getAction();
    if (action == MotionEvent.ACTION_MOVE) {
      // Once a horizontal edge drag has started, later moves are intercepted without further
      // checks.
      if (dragState != 0 && downX < edgeSize) {
        return true;
      }
    }
    if (velocityTracker == null) {
      velocityTracker = VelocityTracker.obtain();
    }
    velocityTracker.addMovement(event);

    float x = event.getX();
    float y = event.getY();
    switch (action) {
      case MotionEvent.ACTION_DOWN:
        downX = x;
        downY = y;
        // A down while the settle animation still runs starts in the dragging state, so an edge
        // touch is taken from the child at once.
        dragState = scroller.isFinished() ? 0 : 1;
        lockedAxis = 0;
        break;
      case MotionEvent.ACTION_MOVE:
        int adX = (int) Math.abs(downX - x);
        int adY = (int) Math.abs(downY - y);
        if (adX == 0 && adY == 0) {
          return super.onInterceptTouchEvent(event);
        }
        if (adX < DensityUtil.dpToPx(3) && adY < DensityUtil.dpToPx(3)) {
          return super.onInterceptTouchEvent(event);// 小于3dp不拦截
        }

        // A mostly vertical move locks the axis; a mostly horizontal one marks a drag, which makes
        // the edge check below return true and routes the gesture to onTouchEvent.
        if (adX < adY || lockedAxis == 1) {
          if (lockedAxis == 0) {
            lockedAxis = 1;
          }
        } else {
          if (dragState == 0) {
            dragState = 1;
          }
        }
        break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        dragState = 0;
        // Recycled before handleRelease, so settleScroll finds no tracker, keeps velocity 0 and
        // settles by position alone.
        if (velocityTracker != null) {
          velocityTracker.recycle();
          velocityTracker = null;
        }
        handleRelease(event);
        break;
    }
    if (downX > edgeSize) {//不是边沿手势
      return super.onInterceptTouchEvent(event);
    }
    return dragState == 0 ? false : true;// 标记处理，move时是否继续拦截
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    super.onLayout(changed, l, t, r, b);
    pageWidth = getWidth();
    // edgeSize is 10 times AppConfig.density; 50px is the fallback when that computed to 0.
    if (edgeSize == 0) {//左边沿手势范围
      edgeSize = 50;
    }
  }

  /**
   * 侧边滑动
   */
  @SuppressLint("ClickableViewAccessibility")
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // While the settle animation runs, touches are consumed so a new drag cannot fight it.
    if (scroller.computeScrollOffset()) {
      return true;
    }
    if (velocityTracker == null) {
      velocityTracker = VelocityTracker.obtain();
    }
    velocityTracker.addMovement(event);

    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        downX = event.getX();
        break;
      case MotionEvent.ACTION_MOVE:
        if (downX < edgeSize) {
          // Settled offset plus the drag distance, negated because scrollTo moves the view's
          // content the opposite way.
          scrollX = -(int) (scrollOffset + event.getX() - downX);
          if (scrollX > 0) {
            scrollX = 0;
          }
          scrollTo(scrollX, 0);
        }
        break;
      case MotionEvent.ACTION_UP:
        handleRelease(event);
        break;
    }
    if (downX > edgeSize) {//不是边沿手势
      return super.onTouchEvent(event);
    }
    return true;
  }

  public void setSlidePositionListener(SlidePositionListener l) {
    slideListener = l;
  }

}
