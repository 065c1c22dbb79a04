/*
 * Lays its children side by side as full-width pages, lets the user drag between them, and then
 * animates to a page boundary with a Scroller. Position is kept in offsetX, which is zero on the
 * first page and negative past it, so page i sits at offsetX = -i * pageWidth and the view scrolls
 * to -offsetX. Every scrollTo reports the scroll x to the position listener, and computeScroll
 * reports the page index once an animation lands. onPositionSelected lets that same listener send
 * it to a page in return. The listener must be set, and a layout pass must have set pageWidth,
 * before any drag or page request.
 */
package com.quavatra.yima.view.slideview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Scroller;

public class SlideBodyView1 extends FrameLayout implements SlidePositionListener{
	
	/**
	 * Runs the snap and page animations; while one is running, onTouchEvent swallows input.
	 */
	private Scroller scroller;
	private VelocityTracker velocityTracker;
	private float downX;
	private float offsetX;
	private int pageWidth;
	private int scrollTarget;
	private int duration = 500;
	private boolean touchEnabled = true;
	private SlidePositionListener positionListener;
	
	public SlideBodyView1(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
	}
	
	/**
	 * Picks the page to settle on after a release inside the range. computeCurrentVelocity(1000)
	 * gives pixels per second, and a fling faster than 600 either way decides the direction; a
	 * slower release rounds on the remainder. Integer division truncates toward zero, so with
	 * pageWidth 1000 and offsetX -1300 a rightward fling gives -1 (page 1), a leftward one gives
	 * -2 (page 2), and a slow release with its 300 px remainder gives page 1, while at -1700 the
	 * 700 px remainder gives page 2.
	 */
	private void snapToPage() {
		VelocityTracker tracker = velocityTracker;
		int velocityX = 0;
		if (tracker != null) {
			tracker.computeCurrentVelocity(1000);
			velocityX = (int) tracker.getXVelocity();
			if (velocityTracker != null) {
				velocityTracker.recycle();
				velocityTracker = null;
			}
		}
		scroller.abortAnimation();
		int scrollPageIndex = 0;
		if (velocityX > 600) {
			//向右滑动
			scrollPageIndex = (int) offsetX / pageWidth;
		} else if (velocityX < -600) {
			//向左滑动
			scrollPageIndex = ((int) offsetX / (pageWidth)) - 1;
		} else {
			float currentScrollX = Math.abs(offsetX % pageWidth);
			if (currentScrollX < (pageWidth / 2)) {
				scrollPageIndex = (int) offsetX / pageWidth;
			} else {
				scrollPageIndex = ((int) offsetX / pageWidth) - 1;
			}
		}
		final int scrollX = scrollPageIndex * pageWidth;
		// The setFinalX call that follows moves the end point to scrollX itself, so the animation
		// runs from offsetX to the page boundary over duration ms.
		scroller.startScroll((int) offsetX, 0, scrollX, 0, duration);
		scroller.setFinalX(scrollX);
		postInvalidate();
	}
	
	@Override
	public void onPositionSelected(int position) {
		scrollToPage(position);
	}
	
	public void scrollToPage(int position) {
		scroller.abortAnimation();
		float currentScrollX = Math.abs(offsetX % pageWidth);
		int scrollPageIndex;
		if (currentScrollX < (pageWidth / 2)) {
			scrollPageIndex = (int) (offsetX / pageWidth);
		} else {
			scrollPageIndex = ((int) (offsetX / pageWidth));
		}
		// The target depends only on position: page n always lands at offsetX = -pageWidth * n.
		final int scrollX = -pageWidth * position;
		scroller.startScroll((int) offsetX, 0, scrollX, 0, duration);
		scroller.setFinalX(scrollX);
		postInvalidate();
	}
	
	@Override
	public void onScrolled(float offset) {
	
	}
	
	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			offsetX = scroller.getCurrX();
			if (offsetX == scroller.getFinalX()) {//滚动以后 才触定位回调
				// The page index comes from the landed offset; for example -2000 with pageWidth
				// 1000 gives page 2.
				int pos = (int) Math.abs(offsetX / pageWidth);
				positionListener.onPositionSelected(pos);
			}
			scrollTo((int) -offsetX, 0);
			postInvalidate();
		}
	}
	
	public Scroller getScroller() {
		return scroller;
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		pageWidth = getWidth();
		if (getChildCount() == 0) {
			return;
		}
		int childCount = getChildCount();
		int childLeft = 0;
		for (int i = 0; i < childCount; i++) {
			View childView = getChildAt(i);
			if (childView.getVisibility() != View.GONE) {
				int childRight = pageWidth + childLeft;
				childView.layout(childLeft, 0, childRight, getHeight());
				childLeft = childRight;
			}
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!touchEnabled) {
			return true;
		}
		// computeScrollOffset keeps returning true until the animation has finished, so a running
		// snap blocks new drags.
		if (scroller.computeScrollOffset()) {
			return true;
		}
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(ev);
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downX = ev.getX();
				break;
			case MotionEvent.ACTION_MOVE:
				// A move follows the finger from the offset kept at the last release and is
				// clamped between the first and last page; offsetX itself changes only on release.
				scrollTarget = -(int) (offsetX + ev.getX() - downX);
				if (scrollTarget < 0) {
					scrollTarget = 0;
				} else if (scrollTarget > ((getChildCount() - 1) * pageWidth)) {
					scrollTarget = ((getChildCount() - 1) * pageWidth);
				}
				scrollTo(scrollTarget, 0);
				break;
			case MotionEvent.ACTION_UP:
				// On release the drag is committed to offsetX. Past either end it is clamped
				// without an animation; otherwise snapToPage settles it.
				offsetX += ev.getX() - downX;
				if (offsetX > 0) {
					offsetX = 0;
				} else if (offsetX < -((getChildCount() - 1) * pageWidth)) {
					offsetX = -((getChildCount() - 1) * pageWidth);
				} else {
					snapToPage();
				}
				break;
		}
		return true;
	}
	
	@Override
	public void scrollTo(int x, int y) {
		super.scrollTo(x, y);
		positionListener.onScrolled(x);
	}
	
	public void setSlidePositionListener(SlidePositionListener positionListener) {
		this.positionListener = positionListener;
	}
	
	public void setTouchFliterEnable(boolean enabled) {
		touchEnabled = enabled;
	}
}
