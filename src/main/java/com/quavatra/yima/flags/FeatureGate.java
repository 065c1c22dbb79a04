/*
 * Reports one feature switch, and it is hard-wired to off.
 */
package com.quavatra.yima.flags;

public class FeatureGate {

    public static boolean isEnabled() {
        return false;
    }

}
