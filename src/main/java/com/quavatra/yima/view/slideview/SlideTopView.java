/*
 * Draws a row of equal-width tabs, each an icon over a label, and shows the selection as a
 * highlight that slides with the body's scroll instead of jumping. The body's scroll x arrives
 * through onScrolled and is scaled down to strip units. draw uses that offset to clip the selected
 * icons and labels over the gray ones. A tap picks a tab by its cell and is sent to the body
 * listener, then to the external listener; onPositionSelected recomputes the index from the
 * offset. setParamters must run before onScrolled or onPositionSelected, since both read
 * labels.length.
 */
package com.quavatra.yima.view.slideview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.quavatra.base.util.DensityUtil;

import java.util.ArrayList;

public class SlideTopView extends View implements SlidePositionListener {
	
	private BitmapDrawable[] normalIcons;
	private BitmapDrawable[] selectedIcons;
	private String[] labels;
	private float scrollOffset;
	protected int textSize = 0;
	protected int cellWidth;
	private SlidePositionListener bodyListener;
	private SlidePositionListener externalListener;
	protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Point touchPoint = new Point();
	private int selectIndex;
	private static Bitmap indicatorBitmap;
	/**
	 * Tab indexes that get the indicator bitmap drawn beside their icon.
	 */
	private ArrayList<Integer> markedIndices;
	private int maxTextSize;
	
	public SlideTopView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Color.rgb(87, 87, 87);
		Color.rgb(238, 82, 77);
		maxTextSize = DensityUtil.dp2px(16);
	}
	
	@Override
	public void onPositionSelected(int position) {
		// The position passed in is not used; the index is rounded from the offset. For example,
		// offset 500 in a 1000 px strip with four tabs gives 500 / 250 = 2. The external listener
		// is told only when the index changes.
		int selectIndex = (int) Math.rint(scrollOffset / (Float.valueOf(getWidth()) / labels.length));
		if (this.selectIndex == selectIndex) {
			return;
		}
		this.selectIndex = selectIndex;
		postInvalidate();
		if (externalListener != null) {
			externalListener.onPositionSelected(this.selectIndex);
		}
	}
	
	@Override
	public void onScrolled(float offset) {
		// Dividing the body's scroll by the tab count maps one body page onto one cell when both
		// views have the same width: a 2000 px scroll with four tabs becomes 500.
		scrollOffset = offset / labels.length;
		invalidate();
	}
	
	@Override
	public void draw(Canvas canvas) {
		canvas.drawColor(Color.WHITE);
		if (labels != null && labels.length > 0) {
			// The field is fixed on the first draw and is also used by touch handling, so taps do
			// nothing until the strip has been drawn once.
			if (cellWidth == 0)
				cellWidth = getWidth() / labels.length;
			for (int i = 0; i < labels.length; i++) {
				float positionX;
				textSize = getHeight() / 5 + 2;
				if (textSize > maxTextSize) textSize = maxTextSize;
				paint.setTextSize(textSize);
				int iconSize = DensityUtil.dp2px(24);
				// normalIcons and selectedIcons are indexed up to labels.length, so both must be
				// at least as long as labels.
				int cellWidth = getWidth() / normalIcons.length;
				paint.setColor(0xff808080);
				BitmapDrawable normalBitmap = normalIcons[i];
				normalBitmap.setBounds(cellWidth * i + cellWidth / 2 - iconSize / 2, DensityUtil.dp2px(7), cellWidth * i + cellWidth / 2 + iconSize / 2, iconSize + DensityUtil.dp2px(7));
				// whole pages move by a cell, the fraction of the current page by an icon width
				float pageOffset = scrollOffset / cellWidth;
				int pageIndex = (int) pageOffset;
				// Example: with cellWidth 250, iconSize 72 and scrollOffset 375, pageOffset is 1.5
				// and positionX is 36 + 250 + 89 = 375, so the highlight window runs from 375 to
				// 625.
				positionX = (pageOffset - pageIndex) * iconSize + pageIndex * cellWidth + (cellWidth - iconSize) / 2;
				float top = normalIcons[i].getBounds().top, right = positionX + cellWidth, bottom = normalIcons[i].getBounds().bottom;
				float left = positionX;
				// Clipping to the icon's own left edge means icon 1 (339 to 411) shows its
				// selected form from 375 onward, and icon 2 (589 to 661) shows it from 589 to 625.
				if (left < normalIcons[i].getBounds().left) {
					left = normalIcons[i].getBounds().left;
				}
				normalIcons[i].draw(canvas);
				canvas.drawText(labels[i], i * cellWidth + (cellWidth - paint.measureText(labels[i])) / 2, getHeight() - DensityUtil.dp2px(7), paint);
				paint.setColor(0xfff573c0);
				selectedIcons[i].setBounds(cellWidth * i + cellWidth / 2 - iconSize / 2, DensityUtil.dp2px(7), cellWidth * i + cellWidth / 2 + iconSize / 2, iconSize + DensityUtil.dp2px(7));
				
				canvas.save();
				// White is painted inside the clip first, so the gray icon under it is covered
				// before the selected icon is drawn.
				if (left < right) {
					canvas.clipRect(left, top, right, bottom);
					canvas.drawColor(Color.WHITE);
					selectedIcons[i].draw(canvas);
				}
				canvas.restore();
				paint.setAntiAlias(true);
				// The selected label colour shows only inside a cell-wide window below the icons
				// that starts at the scroll offset.
				float modelLeft = scrollOffset;
				float modelTop = selectedIcons[i].getBounds().bottom;
				float modelRight = modelLeft + cellWidth;
				float modelBottom = getHeight();
				canvas.save();
				canvas.clipRect(modelLeft, modelTop, modelRight, modelBottom);
				canvas.drawText(labels[i], i * cellWidth + (cellWidth - paint.measureText(labels[i])) / 2, getHeight() - DensityUtil.dp2px(7), paint);
				canvas.restore();
				// 标记为红色
				if (markedIndices != null && markedIndices.contains(i)) {
					float indicatorX;
					indicatorX = normalIcons[i].getBounds().right;
					paint.setColor(Color.RED);
					canvas.drawBitmap(indicatorBitmap, new Rect(0, 0, indicatorBitmap.getWidth(), indicatorBitmap.getHeight()), new RectF(indicatorX, DensityUtil.dp2px(5), indicatorX + DensityUtil.dp2px(25), DensityUtil.dp2px(30)), paint);
				}
			}
		}
		paint.setColor(0xffe0e0e0);
		// Draws a 1 px divider along the top edge.
		canvas.drawRect(new Rect(0, 0, getWidth(), 1), paint);
	}
	
	public int getSelectIndex() {
		return selectIndex;
	}
	
	public String getSelectText() {
		return labels[selectIndex];
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) return true;
		if (labels == null || labels.length == 0) return true;
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			touchPoint.x = (int) event.getX();
			touchPoint.y = (int) event.getY();
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			// moves are ignored
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			if (cellWidth != 0) {
				// The tab is taken from where the finger went down, not where it lifted, and
				// clamped to the valid indexes.
				int index = touchPoint.x / cellWidth;
				if (index < 0) index = 0;
				else if (index >= labels.length) index = labels.length - 1;
				bodyListener.onPositionSelected(index);
				if (externalListener != null) {
					externalListener.onPositionSelected(index);
				}
				postInvalidate();
			}
		}
		return true;
	}
	
	public void setExternalListener(SlidePositionListener listener) {
		this.externalListener = listener;
	}
	
	/**
	 * Each drawable is cast to BitmapDrawable, so every resource id must name a bitmap drawable.
	 */
	public void setParamters(int[] normals, int[] selects, String[] labels) {
		this.labels = labels;
		normalIcons = new BitmapDrawable[normals.length];
		for (int i = 0; i < normals.length; i++) {
			normalIcons[i] = (BitmapDrawable) getResources().getDrawable(normals[i]);
		}
		selectedIcons = new BitmapDrawable[selects.length];
		for (int i = 0; i < selects.length; i++) {
			selectedIcons[i] = (BitmapDrawable) getResources().getDrawable(selects[i]);
		}
	}
	
	public void setSlidePositionListener(SlidePositionListener positionListener) {
		bodyListener = positionListener;
	}
}
