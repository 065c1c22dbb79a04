/*
 * Downloads the plan file on a worker thread. When a callback is given, it then refreshes the
 * server time and reports whether the download succeeded.
 */
package com.quavatra.yima.remote;

import com.quavatra.base.util.ThreadUtils;
import com.quavatra.yima.callback.ResultCallback;
import com.quavatra.yima.util.ImageDownloader;

public class PlanSync {

    public static void syncPlan(final ResultCallback callback) {
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                ImageDownloader downloader = new ImageDownloader();
                boolean result = downloader.downloadFile("plan/plan", ImageDownloader.TAOBAO_DIR, "taobao");
                // The callback runs on the ThreadUtils thread rather than being posted to the main
                // thread, and only after the blocking server-time request finishes.
                if (callback != null) {
                    ServerTime.getInstance().fetchServerTime();
                    callback.onResult(result);
                }
            }
        });
    }
}
