/*
 * On a ThreadPool thread, downloads the "plan/plan" resource through DownLoadUtils into the
 * SCREEN_AD_TAOBAO target and reports the boolean result to the callback.
 */
package com.quavatra.yima.net;

import com.quavatra.base.util.ThreadPool;
import com.quavatra.yima.listener.IHttpCallback;
import com.quavatra.yima.utils.DownLoadUtils;

public class TaobaoServer {
    private static final String taobao = "plan/plan";
    public static void taobao(final IHttpCallback callback){
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                boolean result = new DownLoadUtils().httpDownload(taobao,
                        DownLoadUtils.SCREEN_AD_TAOBAO, "taobao");

                // With a null callback, the result is dropped and getServerTime is not called.
                // Otherwise onResponse runs on this worker thread, not the UI thread.
                if (callback != null) {
                    TokenServer.getInstance().getServerTime();
                    callback.onResponse(result);
                }
            }
        });
    }
}
