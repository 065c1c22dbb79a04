package com.quavatra.base.util;

/**
 * Older name of DensityUtil (dip2px).
 */
public class DisplayUtil extends DensityUtil {
}
