package com.quavatra.yima.listener;

/**
 * Http请求回调
 */
public interface IHttpCallback {
	/**
	 * Http请求完毕回调函数
	 * @param result 请求结果
	 */
	public abstract void onResponse(Object result);
}
