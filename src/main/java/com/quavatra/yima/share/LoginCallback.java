/*
 * Receives a login outcome as an integer code plus a text payload.
 */
package com.quavatra.yima.share;

public interface LoginCallback {

    void onResult(int errorCode, String json);

}
