package com.quavatra.base.util;

/**
 * Older name of NetworkUtils.
 */
public class NetManager extends NetworkUtils {
}
