package com.quavatra.yima.listener;

/**
 * 登录监听
 */
public interface OnLoginListener {
    /**
     * 登录成功回调，不区分登录方式
     */
    void loginSuccess();
}
