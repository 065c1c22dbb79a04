package com.quavatra.base.util;

/**
 * Another name of XDns: an okhttp3.Dns with a lookup timeout in milliseconds.
 */
public class RetryInterceptor extends XDns {

    public RetryInterceptor(long timeoutMillis) {
        super(timeoutMillis);
    }
}
