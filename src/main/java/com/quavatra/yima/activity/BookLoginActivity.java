/*
 * Offers an app download. The button enqueues a fixed APK address with the system DownloadManager
 * into this app's external files directory, then registers a receiver for download-complete
 * broadcasts. When a broadcast arrives, checkDownloadStatus reads the status of the latest
 * downloadId. On success it hands the file to installApk, which opens the system package installer
 * through a FileProvider uri on API 24 and up, or a file uri below that. The click and the
 * receiver share downloadManager, downloadId and downloadReceiver, so the click must run before
 * any status check.
 */
package com.quavatra.yima.activity;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import androidx.core.content.FileProvider;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageView;

import com.quavatra.base.listener.BaseClickListener;
import com.quavatra.base.util.AppConfig;
import com.quavatra.yima.R;
import com.quavatra.yima.view.slideview.BaseSwipeBackActivity;

import java.io.File;
import java.io.IOException;

public class BookLoginActivity extends BaseSwipeBackActivity {
    private ImageView backButton;
    private Button downloadButton;
    private Context context;
    private final String apkUrl="https://wxz.myapp.com/16891/EF890E30BF1190B00845529EA38ACC7F.apk?fsname=com.ushaqi.doukou_1.4.0_140.apk&hsr=4d5s";
    private DownloadManager downloadManager;
    /**
     * Id of the most recent enqueued download; each click replaces it, so status checks only
     * follow the last one.
     */
    private long downloadId;
    /** The one receiver for the latest download; it goes when a new one is made and at destroy. */
    private BroadcastReceiver downloadReceiver;

    @Override protected void onCreate(Bundle savedInstanceState) {
        context=this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_login);
        bindViews();
        initData();
        setupListeners();
    }


    private void bindViews() {
        downloadButton=(Button)findViewById(R.id.btnDownload);
        backButton=(ImageView)findViewById(R.id.imgBack);
    }

    private void initData(){

    }

    private void setupListeners(){
        backButton.setOnClickListener(new BaseClickListener() {
            @Override
            public void onViewClick(View view) {
                finish();
            }
        });

        downloadButton.setOnClickListener(new BaseClickListener() {
            @Override
            public void onViewClick(View view) {
                // Millisecond time gives each click its own file name, such as "<millis>.apk",
                // which the receiver later passes to checkDownloadStatus.
                final String name=System.currentTimeMillis()+".apk";
                DownloadManager.Request request=new DownloadManager.Request(Uri.parse(apkUrl));
                request.setAllowedOverRoaming(false);
                MimeTypeMap mimeTypeMap=MimeTypeMap.getSingleton();
                String mimeString=mimeTypeMap.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(apkUrl));
                request.setMimeType(mimeString);
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
                request.setVisibleInDownloadsUi(true);
                // A null type puts the file at the root of the app's external files directory.
                request.setDestinationInExternalFilesDir(context,null,name);

                downloadManager=(DownloadManager)context.getSystemService(DOWNLOAD_SERVICE);
                downloadId=downloadManager.enqueue(request);

                // Unregistering the previous receiver keeps only one registered at a time, as the
                // field's comment requires.
                if (downloadReceiver != null) {
                    context.unregisterReceiver(downloadReceiver);
                }
                downloadReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        checkDownloadStatus(name);
                    }
                };
                context.registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));//注册广播，是下载管理者下载成功后发的广播，不然你不知道什么时候下载完成


            }
        });
    }



    @Override
    protected void onDestroy() {
        // A receiver registered on this activity must be removed before the activity is gone, or
        // the context would still hold it.
        if (downloadReceiver != null) {
            unregisterReceiver(downloadReceiver);
        }
        super.onDestroy();
    }

    //检查下载状态，下载成功后安装
    private void checkDownloadStatus(String name) {
        // The completion broadcast can belong to any download, so the status comes from querying
        // downloadId rather than from the intent.
        DownloadManager.Query query=new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor=downloadManager.query(query);
        // No row for the id means no action; paused, failed and other states are also left alone.
        if(cursor.moveToFirst()){
            int status=cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            switch (status){
                case DownloadManager.STATUS_PAUSED:
                    break;
                case DownloadManager.STATUS_SUCCESSFUL:
                    // The file is looked up by name under AppConfig.ROOT_PATH; installApk returns
                    // quietly when it is not there.
                    File file=new File(AppConfig.ROOT_PATH, name);
                    installApk(file);
                    break;
                case DownloadManager.STATUS_FAILED:
                    break;
                default:
                    break;
            }
        }
    }


    //下载成功后调用系统安装器
    protected void installApk(File file) {
        if(!file.exists()){
            return;
        }
        // Runs before the installer is started, on the path just checked to exist.
        grantExecutePermission(file.getPath());
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { //如果SDK版本>=24，即：Build.VERSION.SDK_INT >= 24
                //  参数1 上下文, 参数2 Provider主机地址 和配置文件中保持一致   参数3  共享的文件
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The authority must match a FileProvider declared for AppConfig.PACKAGE_NAME plus
                // ".fileprovider"; otherwise getUriForFile throws and the catch below only prints
                // it.
                Uri apkUri = FileProvider.getUriForFile(context, AppConfig.PACKAGE_NAME + ".fileprovider", file);
                //添加这一句表示对目标应用临时授权该Uri所代表的文件
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // Together with the read-uri grant added above, this lets the installer open the
                // shared file.
                intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            } else {
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            }
            // Any exception from building or starting the intent is printed, and no install takes
            // place.
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void grantExecutePermission(String filePath) {
        // Builds a chmod command for the path and starts it without waiting for the process; an
        // IOException from exec is only printed.
        String command = "chmod 777 " + filePath;
        Runtime runtime = Runtime.getRuntime();
        try {
            runtime.exec(command);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
