/*
 * Keeps an estimate of server time. The last reading from the server and the local time it was
 * taken are held in static fields shared by all callers. fetchServerTime answers from that pair
 * for up to an hour, then asks the server again.
 */
package com.quavatra.yima.remote;

import com.quavatra.base.util.XDns;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ServerTime {

    /**
     * Created lazily by getInstance with no locking. The cached time lives in the static fields,
     * not in the instance.
     */
    public static ServerTime instance;
    private static long serverTimeMillis;
    private static long fetchedAtMillis;

    public static ServerTime getInstance() {
        if (null == instance) {
            instance = new ServerTime();
        }
        return instance;
    }

    public String fetchServerTime() {
        // Both values must be set. Within the hour the answer advances by the local time elapsed,
        // so a reading taken 10 minutes ago gives serverTimeMillis + 600000.
        if (serverTimeMillis != 0 && 0 != fetchedAtMillis) {
            long now = System.currentTimeMillis();
            if (now - fetchedAtMillis < 1000 * 60 * 60) {
                return String.valueOf(serverTimeMillis + now - fetchedAtMillis);
            }
        }
        try {
            OkHttpClient.Builder build = new OkHttpClient.Builder();
            build.connectTimeout(3000, TimeUnit.MILLISECONDS);
            build.writeTimeout(3000, TimeUnit.MILLISECONDS);
            build.readTimeout(3000, TimeUnit.MILLISECONDS);
            build.dns(new XDns(1500));
            build.retryOnConnectionFailure(false);
            OkHttpClient client = build.build();
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.get();
            requestBuilder.url("ServerTime_serverTime.action");
            Response response = client.newCall(requestBuilder.build()).execute();
            if (response.code() == 200) {
                String responseContent = response.body().string();
                try {
                    // Both fields are set together, so the cache check above never sees one
                    // without the other.
                    serverTimeMillis = Long.parseLong(responseContent);
                    fetchedAtMillis = System.currentTimeMillis();
                } catch (Exception e) {
                    serverTimeMillis = 0;
                    fetchedAtMillis = 0;
                    e.printStackTrace();
                    return null;
                }
                return responseContent;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // null on a non-200 status or any exception; the cache is left unchanged then. A body
        // that is not a number also gives null, and clears the cache.
        return null;
    }
}
