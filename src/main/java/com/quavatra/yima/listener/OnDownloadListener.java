package com.quavatra.yima.listener;

import com.quavatra.yima.utils.DownLoadUtils;

public abstract interface OnDownloadListener {
    /**
     * Each callback receives the DownLoadUtils that fired it, so one listener can serve several.
     */
    public abstract void onDownloadComplete(DownLoadUtils download, Object info);

    public abstract void onDownloadError(DownLoadUtils download, Exception ex);
}
