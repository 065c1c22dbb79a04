package com.quavatra.base.listener;

/**
 * Older name of ViewClickListener.
 */
public abstract class BaseClickListener extends ViewClickListener {
}
