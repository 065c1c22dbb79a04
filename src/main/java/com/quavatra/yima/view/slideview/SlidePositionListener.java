/*
 * Callbacks for a chosen page index and for a scroll offset.
 */
package com.quavatra.yima.view.slideview;

public interface SlidePositionListener {
	
	void onPositionSelected(int position);

	void onScrolled(float offset);
	
}
