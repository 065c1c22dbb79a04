package com.quavatra.base.util;

/**
 * Another name of XDns: an okhttp3.Dns with a lookup timeout in milliseconds.
 */
public class TimeoutConfig extends XDns {

    public TimeoutConfig(long timeoutMillis) {
        super(timeoutMillis);
    }
}
