/*
 * Background task for one dated page: after PrefsHelper.load() it calls
 * ResourceDownloader.downloadPackByName with the page's date tag. Only on a "0" result does it
 * post a FileUpdater, which reads the image and text files held here into the views held here.
 */
package com.quavatra.yima.activity;

import android.widget.ImageView;
import android.widget.TextView;

import com.quavatra.base.BaseApplication;
import com.quavatra.base.util.PrefsHelper;
import com.quavatra.yima.remote.ResourceDownloader;

import java.io.File;

class FileLoader implements Runnable {

    final OneActivity activity;
    /**
     * Date tag of the page in yyyyMMdd form, as set by OneActivity.setDateText and read back in
     * loadItemContent.
     */
    final String tag;
    final File imageFile;
    final ImageView imageView;
    final File textFile;
    final TextView contentView;

    FileLoader(OneActivity activity, String date, File imgFile, ImageView img, File textFile, TextView text) {
        this.activity = activity;
        tag = date;
        this.imageFile = imgFile;
        this.imageView = img;
        this.textFile = textFile;
        this.contentView = text;
    }

    @Override
    public void run() {
        PrefsHelper.load();
        String result = ResourceDownloader.downloadPackByName(tag);
        if ("0".equals(result)) {
            BaseApplication.postToMainThread(new FileUpdater(this));
        }
    }
}
