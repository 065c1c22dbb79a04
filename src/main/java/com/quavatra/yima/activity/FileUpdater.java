package com.quavatra.yima.activity;

import com.quavatra.base.util.FileHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

class FileUpdater implements Runnable {

    final FileLoader loader;

    FileUpdater(FileLoader loader) {
        this.loader = loader;
    }

    @Override
    public void run() {
        // Skipped once the activity is finishing, because the download can complete after the user
        // has left the page.
        if (!loader.activity.isFinishing()) {
            DisplayImageOptions options = loader.activity.displayOptions;
            ImageLoader.getInstance().displayImage("file://" + loader.imageFile.getAbsolutePath(),
                    loader.imageView, options);
            String content = FileHelper.getInstance()
                    .readFile(loader.textFile.getAbsolutePath()).trim().replaceAll("\\\\n", "");
            loader.contentView.setText(content);
        }
    }
}
