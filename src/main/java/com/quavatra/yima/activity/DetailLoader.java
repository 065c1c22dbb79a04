/*
 * Background task that runs PrefsHelper.load(), then calls
 * ResourceDownloader.downloadDatedPack(false), and posts a DetailUpdater to the main thread only
 * when that call returns "0". The updater reads this task's activity and views, so they are
 * package-private fields.
 */
package com.quavatra.yima.activity;

import android.widget.ImageView;
import android.widget.TextView;

import com.quavatra.base.BaseApplication;
import com.quavatra.base.util.PrefsHelper;
import com.quavatra.yima.remote.ResourceDownloader;

class DetailLoader implements Runnable {

    final OneActivity activity;
    final ImageView imageView;
    final TextView contentView;

    DetailLoader(OneActivity activity, ImageView detailImg, TextView detailTv) {
        this.activity = activity;
        this.imageView = detailImg;
        this.contentView = detailTv;
    }

    @Override
    public void run() {
        PrefsHelper.load();
        String result = ResourceDownloader.downloadDatedPack(false);
        // Any other result leaves the page's views as they are.
        if ("0".equals(result)) {
            BaseApplication.postToMainThread(new DetailUpdater(this));
        }
    }
}
