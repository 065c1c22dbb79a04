/*
 * Callback that background loaders use to hand back a result object.
 */
package com.quavatra.yima.callback;

public interface ResultCallback {
    void onResult(Object result);
}
