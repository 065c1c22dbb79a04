/*
 * Main-thread step that fills the page DetailLoader was given: it loads the image at the stored
 * "img_url" into that ImageView with the activity's shared display options, and it shows the
 * stored "forward" text in the TextView.
 */
package com.quavatra.yima.activity;

import com.quavatra.base.util.PrefsHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

class DetailUpdater implements Runnable {

    final DetailLoader loader;

    DetailUpdater(DetailLoader loader) {
        this.loader = loader;
    }

    @Override
    public void run() {
        DisplayImageOptions options = loader.activity.displayOptions;
        String img_url = PrefsHelper.getString("img_url");
        String forward = PrefsHelper.getString("forward");
        ImageLoader.getInstance().displayImage(img_url, loader.imageView,
                options);
        // The regex matches a literal backslash followed by n, so text holding those two
        // characters, such as a\nb, becomes ab.
        String content = forward.trim().replaceAll("\\\\n", "");
        loader.contentView.setText(content);
    }
}
