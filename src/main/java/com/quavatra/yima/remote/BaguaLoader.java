/*
 * Loads one page of list entries off the main thread and delivers them on it. The fetch runs
 * through ThreadUtils, and the list is posted to the main thread for the callback; that list is
 * null when the fetch failed. With a null callback the fetch still runs and its result is dropped.
 */
package com.quavatra.yima.remote;

import com.quavatra.base.BaseApplication;
import com.quavatra.base.util.ThreadUtils;
import com.quavatra.yima.callback.ResultCallback;
import com.quavatra.yima.model.BaguaEntity;

import java.util.List;

public class BaguaLoader {

    public static void loadBagua(final ResultCallback callback, final int category, final int index) {
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                final List<BaguaEntity> list = BaguaParser.fetchBaguaList(category, index);
                if (callback != null) {
                    Runnable run = new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(list);
                        }
                    };
                    BaseApplication.postToMainThread(run);
                }
            }
        });
    }
}
