package com.quavatra.base.util;

/**
 * Another name of XDns: an okhttp3.Dns with a lookup timeout in milliseconds.
 */
public class HttpTimeout extends XDns {

    public HttpTimeout(long timeoutMillis) {
        super(timeoutMillis);
    }
}
