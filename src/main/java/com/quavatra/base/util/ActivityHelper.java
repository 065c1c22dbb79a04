/*
 * Queues a download of the update apk into the app's external Downloads folder, through the system
 * DownloadManager. It returns the download id, which identifies this download in later
 * DownloadManager queries and broadcasts.
 */
package com.quavatra.base.util;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

/**
 * Downloads the new version's apk through the system DownloadManager.
 */
public class ActivityHelper {

    private final Activity activity;

    public ActivityHelper(Activity activity) {
        this.activity = activity;
    }

    /** showNotification: the download shows in the notification bar and when it completes. */
    public long downloadUpdate(String url, boolean showNotification) {
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        // The file name is fixed as packageName + ".apk", so every update goes to the same file.
        // Before AppConfig.init runs, packageName is empty and the name is just ".apk".
        request.setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS,
                AppConfig.packageName + ".apk");
        request.setMimeType("application/vnd.android.package-archive");
        // Both modes show a notification while the download runs; true also keeps one after it
        // completes.
        request.setNotificationVisibility(showNotification
                ? DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                : DownloadManager.Request.VISIBILITY_VISIBLE);
        return dm.enqueue(request);
    }
}
