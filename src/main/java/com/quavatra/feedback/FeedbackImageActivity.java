/*
 * Shows one feedback image and closes when the image is tapped. The source comes from the
 * launching intent. With a non-empty local path and storage permission not denied, the file is
 * loaded if it exists, and the "imgUrl" URL is used if it is missing. With no local path, the URL
 * is loaded directly. With a local path but permission denied, nothing is loaded.
 */
package com.quavatra.feedback;

import android.Manifest;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.quavatra.base.permission.PermissionHelper;
import com.quavatra.yima.view.slideview.BaseSwipeBackActivity;
import com.quavatra.lib_ad.R;

import java.io.File;

public class FeedbackImageActivity extends BaseSwipeBackActivity {
    private ImageView imageView;

    private String[] permissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    private PermissionHelper permissionHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback_image);
        findViews();
        loadImage();
        setupClickListener();
    }

    private void setupClickListener() {
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FeedbackImageActivity.this.finish();
            }
        });
    }

    private void loadImage() {
        // Permission is only checked here, never requested, so a denied permission leaves the
        // image empty.
        permissionHelper = new PermissionHelper(this);
        String url = getIntent().getStringExtra("imgUrl");
        String localImgPath = getIntent().getStringExtra("localImgPath");
        if (!TextUtils.isEmpty(localImgPath)) {
            if (!permissionHelper.isPermissionDenied(permissions)) {
                File imgFile = new File(localImgPath);
                if (imgFile.exists()) {
                    Glide.with(this).load(imgFile).into(this.imageView);// 为ImageView设置图片
                } else {
                    Glide.with(this).load(url).into(this.imageView);// 为ImageView设置图片
                }
            }
        } else {
            Glide.with(this).load(url).into(this.imageView);// 为ImageView设置图片
        }
    }

    private void findViews() {
        imageView = findViewById(R.id.imgFeedback);
    }
}
