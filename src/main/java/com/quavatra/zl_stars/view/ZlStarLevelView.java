/*
 * Draws five grey star outlines and paints the amber fill over each one, clipped to the part of
 * that star the level covers. setLevel clamps the value and redraws; setLevelWithAnimation sweeps
 * the level up from 0 through setLevel. A single Path is rebuilt for each star during onDraw, so
 * geometry and drawing share that one object.
 */
package com.quavatra.zl_stars.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of five stars, filled up to a level from 0 to 5 (fractions fill part of a star).
 */
public class ZlStarLevelView extends View {

	private static final int COUNT = 5;
	private final Paint emptyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint fullPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path star = new Path();
	/**
	 * setLevel keeps this value within 0 to COUNT.
	 */
	private float level;

	public ZlStarLevelView(Context context) {
		this(context, null);
	}

	public ZlStarLevelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		emptyPaint.setColor(Color.parseColor("#DDDDDD"));
		fullPaint.setColor(Color.parseColor("#FFB300"));
	}

	public void setLevel(float level) {
		// For example, 7 becomes 5 and -1 becomes 0.
		this.level = Math.max(0, Math.min(COUNT, level));
		invalidate();
	}

	/**
	 * Fills the stars from empty up to the level in a short animation.
	 */
	public void setLevelWithAnimation(float level) {
		// The sweep counts up from 0 whatever the current level is. The target is not clamped
		// here, but each step is clamped by setLevel.
		ValueAnimator animator = ValueAnimator.ofFloat(0, level);
		animator.setDuration(600);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setLevel((Float) animation.getAnimatedValue());
			}
		});
		// The target is set at once. After start, the animator's updates take the level back to 0
		// and up to the target over 600 ms.
		setLevel(level);
		animator.start();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The wanted size is 18dp per star. For example, density 3 gives 54px stars and asks for
		// 270×54 px, which resolveSize limits to what the parent allows.
		int size = (int) (18 * getResources().getDisplayMetrics().density);
		setMeasuredDimension(resolveSize(size * COUNT, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The star size is the smaller of one fifth of the width and the full height, so stars
		// stay square and sit from the left edge when the view is wider.
		float size = Math.min(getWidth() / (float) COUNT, getHeight());
		for (int i = 0; i < COUNT; i++) {
			buildStar(i * size, size);
			canvas.drawPath(star, emptyPaint);
			// This is the share of star i to fill. For example, level 3.4 fills stars 0–2 fully,
			// star 3 to 0.4 of its width, and star 4 not at all.
			float fill = Math.max(0, Math.min(1, level - i));
			if (fill > 0) {
				canvas.save();
				// The clip covers the left fill fraction of the star's square cell, so the fill
				// grows from left to right; save/restore drops the clip before the next star.
				canvas.clipRect(i * size, 0, i * size + size * fill, size);
				canvas.drawPath(star, fullPaint);
				canvas.restore();
			}
		}
	}

	private void buildStar(float left, float size) {
		star.reset();
		// The outer radius is 48% of the cell, so the tips stay inside it; the inner corners sit
		// at 40% of that radius.
		float cx = left + size / 2, cy = size / 2, outer = size * 0.48f, inner = outer * 0.4f;
		for (int p = 0; p < 10; p++) {
			// Ten vertices lie 36° apart, starting at -90°, which points straight up because y
			// grows downward. Even p are the five tips and odd p the inner corners.
			double angle = Math.PI / 5 * p - Math.PI / 2;
			float r = p % 2 == 0 ? outer : inner;
			float x = cx + (float) (r * Math.cos(angle)), y = cy + (float) (r * Math.sin(angle));
			if (p == 0) star.moveTo(x, y); else star.lineTo(x, y);
		}
		star.close();
	}
}
