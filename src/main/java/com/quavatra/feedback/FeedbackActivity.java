/*
 * Runs a chat-style feedback screen. On create it binds the views, reads the saved originId and
 * fetches the thread for that id through FeedbackApi, showing a wait layout until the first result
 * arrives; FeedbackAdapter then shows the items in a RecyclerView. Sending trims the input, saves
 * a TEXT item marked "user" and adds it to the list only after the save succeeds. The image button
 * goes through a storage-permission dialog or straight to the system picker, and the picked file
 * is handed to uploadImage on a background thread. The order in onCreate matters: views must exist
 * before initData configures them, and bottomLayoutParams must exist before the keyboard listener
 * uses it.
 */
package com.quavatra.feedback;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.SaveCallback;
import com.quavatra.base.BaseApplication;
import com.quavatra.base.listener.ViewClickListener;
import com.quavatra.base.ui.KeyboardHelper;
import com.quavatra.base.util.FileManager;
import com.quavatra.base.util.PrefsHelper;
import com.quavatra.base.util.ThreadUtils;
import com.quavatra.base.util.LogUtil;
import com.quavatra.base.util.UriUtils;
import com.quavatra.base.permission.PermissionHelper;
import com.quavatra.base.permission.PermissionsActivity;
import com.quavatra.yima.view.slideview.BaseSwipeBackActivity;
import com.quavatra.lib_ad.R;

import common.recycler.adapter.base.ItemClickListener;

import java.util.ArrayList;
import java.util.List;

public class FeedbackActivity extends BaseSwipeBackActivity implements ItemClickListener<FeedbackItem> {
    private ImageView backButton;
    private LinearLayout waitLayout;
    private RecyclerView recyclerView;
    private LinearLayout bottomLayout;
    private EditText inputEditText;
    private ImageView selectImageButton;
    private Button sendButton;

    private FeedbackAdapter adapter;
    /**
     * Read from preferences in initData. It is both the query filter for loading and the value put
     * on every sent item, so loading and sending work on the same thread.
     */
    private String originId = "";

    private String[] permissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    private PermissionHelper permissionHelper;

    private ClickHandler clickListener = new ClickHandler();
    /**
     * Shared by both keyboard callbacks. It is created in initData, which must run before
     * setupListeners.
     */
    private RelativeLayout.LayoutParams bottomLayoutParams;
    /**
     * Holds at most one permission dialog, because showPermissionDialog dismisses any previous
     * dialog before it builds a new one.
     */
    private Dialog permissionDialog;
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before initData, which passes context to the layout manager and the adapter.
        this.context = this;
        setContentView(R.layout.activity_feedback);
        findViews();
        initData();
        setupListeners();
    }

    // Uploading the picked image is not implemented.
    private void uploadImage(String filePath) {
    }

    private void setupListeners() {
        backButton.setOnClickListener(clickListener);
        selectImageButton.setOnClickListener(clickListener);
        sendButton.setOnClickListener(clickListener);
        // Keeps the input bar above the soft keyboard. When the keyboard is shown, the bar stays
        // aligned to the parent bottom with a bottom margin equal to the reported keyboard height,
        // so a height of 600 lifts it by 600. When the keyboard is hidden, the margin goes back to
        // 0.
        KeyboardHelper.setKeyboardListener(this, new KeyboardHelper.KeyboardListener() {
            @Override
            public void onKeyboardShown(int height) {
                bottomLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                bottomLayoutParams.bottomMargin = height;
                bottomLayout.setLayoutParams(bottomLayoutParams);
            }

            @Override
            public void onKeyboardHidden(int height) {
                bottomLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                bottomLayoutParams.bottomMargin = 0;
                bottomLayout.setLayoutParams(bottomLayoutParams);
            }
        });
    }

    private void hideKeyboard(IBinder token) {
        // A null token means the view has no window, so there is no keyboard to hide.
        if (token != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(Context
                    .INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(token,
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private void initData() {
        originId = PrefsHelper.getString("originId");
        permissionHelper = new PermissionHelper(this);
        // Allocated only here. The keyboard callbacks change and re-apply this same object.
        bottomLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(10);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter starts empty. loadFeedbacks fills it, and each successful send adds to it.
        adapter = new FeedbackAdapter(context, new ArrayList<>(), this);
        recyclerView.setAdapter(adapter);
        // Stays visible until the first fetch result arrives, whether or not the fetch failed.
        waitLayout.setVisibility(View.VISIBLE);
        // 获取反馈
        loadFeedbacks();
    }

    private void findViews() {
        backButton = findViewById(R.id.imgBack);
        waitLayout = findViewById(R.id.layoutWait);
        recyclerView = findViewById(R.id.recyclerview);
        bottomLayout = findViewById(R.id.layoutBottom);
        inputEditText = findViewById(R.id.etFeed);
        selectImageButton = findViewById(R.id.imgSelect);
        sendButton = findViewById(R.id.btnSend);
    }

    private final class ClickHandler extends ViewClickListener {
        @Override
        public void onViewClick(View view) {
            // One handler serves all three buttons and tells them apart by identity.
            if (view == backButton) {
                onBackPressed();
            } else if (view == selectImageButton) {
                // 是否用户禁止了权限
                if (permissionHelper.isPermissionDenied(permissions)) {
                    showPermissionDialog();
                } else {
                    openImagePicker();
                }
            } else if (view == sendButton) {
                // The input is trimmed, so text made only of whitespace counts as empty and
                // nothing is sent.
                final String content = inputEditText.getText().toString().trim();
                if (TextUtils.isEmpty(content)) {
                    LogUtil.d("还没有填写反馈内容哦");
                    return;
                }
                AVObject user = AVUser.getCurrentUser();
                final FeedbackItem item = new FeedbackItem();
                item.originId = originId;
                // With no logged-in user, feedUserId keeps the item's default empty string.
                if (user != null)
                    item.feedUserId = user.getObjectId();
                item.type = "TEXT";
                item.content = content;
                item.feedFrom = "user";
                item.appName = context.getString(R.string.app_name);
                // Local time is used for display right after sending. A later reload shows the
                // server's creation time instead.
                item.timestamp = System.currentTimeMillis();
                FeedbackApi.saveFeedback(item, new SaveCallback() {
                    @Override
                    public void done(AVException e) {
                        if (e == null) {
                            // The item is added only after a successful save, so the list never
                            // shows a message the server rejected. On failure the typed text stays
                            // in the input.
                            adapter.addItem(item);
                            recyclerView.scrollToPosition(adapter.getItemCount() - 1);
                            inputEditText.setText("");
                            hideKeyboard(inputEditText.getWindowToken());
                        } else {
                            LogUtil.d("发生了错误:" + e.getMessage());
                        }
                    }
                });
            }
        }
    }

    private void loadFeedbacks() {
        // Requests page 1. The callback may run off the main thread, so the view updates are
        // posted to the main thread.
        FeedbackApi.fetchFeedbacks(originId, 1, new FeedbackApi.ResultCallback<FeedbackItem>() {
            @Override
            public void onResult(final List<FeedbackItem> data, AVException e) {
                BaseApplication.postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        waitLayout.setVisibility(View.GONE);
                        // On failure FeedbackApi passes an empty list, so the wait layout still
                        // hides and nothing is added.
                        adapter.addItems(data);
                        // Results come oldest first, so getItemCount() - 1 scrolls to the newest
                        // entry.
                        recyclerView.scrollToPosition(adapter.getItemCount() - 1);
                    }
                });
            }
        });
    }

    private void showPermissionDialog() {
        if (permissionDialog != null) {
            permissionDialog.dismiss();
            permissionDialog = null;
        }
        permissionDialog = new Dialog(this, R.style.MyDialog);
        permissionDialog.setContentView(R.layout.view_location_notice_dialog);
        TextView tvContent = permissionDialog.findViewById(R.id.tvNoticeContent);
        TextView tvOk = permissionDialog.findViewById(R.id.tvSettingsOk);
        TextView tvCancel = permissionDialog.findViewById(R.id.tvSettingsCancel);
        tvContent.append("需要您授权开启存储权限！");

        tvCancel.setText("再想想");
        // Declining does more than close the dialog: it finishes the whole feedback screen.
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                permissionDialog.dismiss();
                finish();
            }
        });
        tvOk.setText("同意并继续");
        tvOk.setOnClickListener(new ViewClickListener() {
            @Override
            public void onViewClick(View v) {
                permissionDialog.dismiss();
                // onActivityResult matches request code 1 to go on to the picker.
                PermissionsActivity.request(FeedbackActivity.this,
                        1, null, permissions);
            }
        });
        // The dialog cannot be cancelled, so back or an outside touch cannot dismiss it and the
        // user must press one of the two buttons.
        permissionDialog.setCancelable(false);
        // The dialog is not shown once the activity is finishing.
        if (!permissionDialog.isShowing() && !isFinishing()) {
            permissionDialog.show();
        }
    }

    private void openImagePicker() {
        // ACTION_GET_CONTENT with CATEGORY_OPENABLE limits the chooser to image sources that can
        // be opened as streams.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        // Select image.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // KitKat and newer use request code 2 and older versions use 0. onActivityResult
            // handles both codes the same way.
            startActivityForResult(intent, 2);
        } else {
            startActivityForResult(intent, 0);
        }
    }

    @Override
    public void onItemClick(View view, int position, FeedbackItem item) {
        // Only image items open the viewer; taps on text items do nothing.
        if ("IMG".equals(item.type)) {
            Intent intent = new Intent(context, FeedbackImageActivity.class);
            // content carries the remote URL and imgPath the local file. FeedbackImageActivity
            // uses the local file when it exists.
            intent.putExtra("imgUrl", item.content);
            intent.putExtra("localImgPath", item.imgPath);
            context.startActivity(intent);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2 || requestCode == 0) {
            // A result code other than RESULT_CANCELED means the picker was not cancelled.
            if (resultCode != RESULT_CANCELED) {
                // The URI is turned into a path on the main thread; only the upload moves to the
                // background.
                final String path = UriUtils.getPath(this, data.getData());
                ThreadUtils.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        uploadImage(path);
                    }
                });
            }
        } else if (requestCode == 1) {
            // Request code 1 is the permission request. Only PERMISSION_GRANTED goes on to create
            // the app folder and open the picker.
            if (resultCode == PackageManager.PERMISSION_GRANTED) {
                // The folder "quavatra/" plus the package name is created before the picker opens.
                FileManager.getInstance().createDir("quavatra/" + getPackageName());
                openImagePicker();
            }
        }
    }
}
