package com.quavatra.base.util;

/**
 * Older name of ThreadUtils: ThreadPool.execute runs on the same pool.
 */
public class ThreadPool extends ThreadUtils {
}
