/*
 * Resolves a host name on a new background thread and waits at most the configured milliseconds
 * for it, so an OkHttp client using it bounds the DNS step. Every failure reaches the caller as an
 * UnknownHostException with the cause attached, whether the wait timed out, was interrupted or the
 * lookup itself failed.
 */
package com.quavatra.base.util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import okhttp3.Dns;

/**
 * okhttp3.Dns whose lookup gives up after the given milliseconds.
 */
public class XDns implements Dns {

    /**
     * Wait limit in milliseconds; zero makes get give up at once unless the lookup has already
     * finished.
     */
    private final long timeout;

    public XDns(long timeoutMillis) {
        this.timeout = timeoutMillis;
    }

    @Override
    public List<InetAddress> lookup(final String hostname) throws UnknownHostException {
        if (hostname == null) {
            throw new UnknownHostException("hostname == null");
        }
        FutureTask<List<InetAddress>> task = new FutureTask<>(new Callable<List<InetAddress>>() {
            @Override
            public List<InetAddress> call() throws Exception {
                return Arrays.asList(InetAddress.getAllByName(hostname));
            }
        });
        new Thread(task).start();
        try {
            return task.get(timeout, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            UnknownHostException ue = new UnknownHostException("dns lookup of " + hostname + " failed");
            ue.initCause(e);
            throw ue;
        }
    }
}
