package com.quavatra.yima.listener;

/**
 * view改变后的回调
 */
public interface OnViewChangeListener {

    /**
     * Called after the view changes, with the new index.
     */
    public void OnViewChange(int index);
}
