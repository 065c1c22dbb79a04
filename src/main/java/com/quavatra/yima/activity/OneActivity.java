/*
 * Drives a swipeable stack of ten daily picture-and-text pages, each labelled with one day,
 * counted back from the starting date in the GMT+8 zone. onCreate finds the views.
 * checkPermissionAndLoad then builds the shared image options and either asks for storage
 * permission or fills the pages, and bindListeners wires the buttons and the page-change callback.
 * Page 0 comes from stored preferences or from DetailLoader. Other pages come from cache files
 * named by the hash of their date tag, or from FileLoader when those files are missing. The
 * download, share and page-change handlers find the current page's views by child index.
 */
package com.quavatra.yima.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quavatra.base.listener.ViewClickListener;
import com.quavatra.base.util.AppConfig;
import com.quavatra.base.util.DensityUtil;
import com.quavatra.base.util.FileHelper;
import com.quavatra.base.util.PrefsHelper;
import com.quavatra.base.util.ThreadUtils;
import com.quavatra.base.permission.PermissionChecker;
import com.quavatra.base.permission.PermissionsActivity;
import com.quavatra.yima.R;
import com.quavatra.yima.util.SharePopup;
import com.quavatra.yima.util.ToastUtils;
import com.quavatra.yima.view.slideview.BaseSwipeBackActivity;
import com.quavatra.yima.view.slideview.SlideBodyView1;
import com.quavatra.yima.view.slideview.SlidePositionListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * 每日图文页：包括分享、下载、关注等
 */
public class OneActivity extends BaseSwipeBackActivity {

    private ImageView backButton;// 返回按钮

    private ImageView menuButton; // 分享按钮
    private ImageView downloadButton;
    private ImageView nextButton;
    private LinearLayout attentionLayout;// 关注按钮
    private SlideBodyView1 slideBody;// Scroll的内容
    private AnimationDrawable nextAnimation;// 下一页图标的动画
    private Context context;// 上下文
    private PermissionChecker permissionChecker;
    /**
     * Kept so showPermissionDialog can dismiss an earlier dialog before it builds a new one.
     */
    private Dialog noticeDialog;

    // 星期格式数组
    private String[] weekdayNames = new String[]{"SUNDAY", "MONDAY",
            "TUESDAY", "WEDNESDAY", "THURSDAY", "FRIDAY", "SATURDAY"};
    // 月份数组格式
    private String[] monthNames = new String[]{"JAN.", "FEB.", "MAR.", "APR.",
            "MAY.", "JUN.", "JUL.", "AUG.", "SEP.", "OCT.", "NOV.", "DEC."};
    /**
     * Shared cursor date: each setDateText call reads it and then moves it back one day, so pages
     * must be labelled in order, page 0 first.
     */
    private final Calendar calendar = Calendar.getInstance();

    /**
     * Package-private because DetailUpdater and FileUpdater read it; it stays null until
     * checkPermissionAndLoad builds it.
     */
    DisplayImageOptions displayOptions = null;

    // 各个按钮的点击监听器
    private OneClickListener clickListener = new OneClickListener();

    /**
     * Shows the day number in large text above the month and weekday, and stores the date as a
     * yyyyMMdd tag that names the page's cache files. Calendar months start at 0, so month index 2
     * becomes "03", and a day of 7 becomes "07". DAY_OF_WEEK runs from 1 for Sunday to 7, hence
     * weekday - 1 as the index into weekdayNames.
     */
    private void setDateText(TextView date) {
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        int weekday = calendar.get(Calendar.DAY_OF_WEEK);

        // Stepping back one day after reading makes the next call label the day before.
        calendar.add(Calendar.DATE, -1);
        date.setText(Html.fromHtml("<big><big><big><big><big><big><big>"
                + dayOfMonth + "</big></big></big></big></big></big></big><br>"
                + monthNames[month] + weekdayNames[weekday - 1]));
        date.setTag(year + ""
                + ((month >= 9) ? ((month + 1) + "") : ("0" + (month + 1)))
                + ""
                + ((dayOfMonth > 9) ? (dayOfMonth + "") : ("0" + dayOfMonth)));
    }

    private String[] permissions = new String[]{
            "android.permission.WRITE_EXTERNAL_STORAGE"};

    /**
     * Must run after initViews and before bindListeners, since it uses the buttons and creates
     * nextAnimation, which the page-change callback stops. The options keep loaded images in the
     * memory and disk caches, apply EXIF orientation and decode at ARGB_8888.
     */
    private void checkPermissionAndLoad() {
        DisplayImageOptions.Builder b = new DisplayImageOptions.Builder();
        b.cacheInMemory(true);
        b.cacheOnDisk(true);
        b.considerExifParams(true);
        b.bitmapConfig(Bitmap.Config.ARGB_8888);

        displayOptions = b.build();


        // Set before any page is labelled, so every date tag and label follows GMT+8 instead of
        // the device's zone.
        calendar.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));


        nextButton.setImageResource(R.drawable.anim_one_next);
        nextAnimation = (AnimationDrawable) nextButton.getDrawable();
        nextAnimation.start();

        permissionChecker = new PermissionChecker(this);

        // While permission is missing, the next, share and download buttons stay hidden and no
        // pages are added; onActivityResult adds them later.
        if (permissionChecker.needsPermissions(permissions)) {
            nextButton.setVisibility(View.GONE);
            menuButton.setVisibility(View.GONE);
            downloadButton.setVisibility(View.GONE);
            showPermissionDialog();
        } else {
            nextButton.setVisibility(View.VISIBLE);
            menuButton.setVisibility(View.VISIBLE);
            downloadButton.setVisibility(View.VISIBLE);
            // Runs before populateItems, so the cache setup comes before any page reads its files.
            FileHelper.getInstance().initCache(AppConfig.cacheDir, ".txt",
                    ".jpg");
            populateItems();
        }
    }

    /**
     * Index of the page that the download and share buttons act on; only onPositionSelected
     * changes it.
     */
    private int currentPosition = 0;

    /**
     * 初始化各种视图
     */
    private void initViews() {

        backButton = (ImageView) findViewById(R.id.imgBack);
        menuButton = (ImageView) findViewById(R.id.imgMenu);
        downloadButton = (ImageView) findViewById(R.id.imgDownload);
        nextButton = (ImageView) findViewById(R.id.imgNext);
        slideBody = (SlideBodyView1) findViewById(R.id.body);

        attentionLayout = (LinearLayout) findViewById(R.id.layoutAttention);

    }

    /**
     * Shows the page straight from cache only when both files exist. If either is missing,
     * FileLoader fetches the whole pack for that date and fills the views on the main thread.
     * Files are named by the Java string hash of names such as the date plus ".txt", so each file
     * name is a decimal number that may be negative.
     */
    private void loadItemContent(final ImageView img,
                                 final TextView dateTv, final TextView text,
                                 final boolean showAnim) {
        String date = dateTv.getTag().toString();
        String textName = date + ".txt";
        String imgName = date + ".jpg";

        final File textFile = new File(AppConfig.cacheDir + textName.hashCode());
        final File imgFile = new File(AppConfig.cacheDir + imgName.hashCode());

        if (textFile.exists() && imgFile.exists()) {
            ImageLoader.getInstance().displayImage("file://" + imgFile.getAbsolutePath(),
                    img, displayOptions);
            // Same trim and removal of literal backslash-n pairs as in FileUpdater, so both paths
            // show the text the same way.
            text.setText(FileHelper.getInstance()
                    .readFile(textFile.getAbsolutePath()).trim()
                    .replaceAll("\\\\n", ""));
        } else {
            ThreadUtils.execute(new FileLoader(this, date, imgFile, img, textFile, text));
        }
    }

    /**
     * Replaces any earlier dialog. Because it cannot be cancelled, only its two buttons close it.
     * The accept button passes 0 to PermissionsActivity, the same value onActivityResult tests as
     * requestCode.
     */
    private void showPermissionDialog() {
        if (noticeDialog != null) {
            noticeDialog.dismiss();
            noticeDialog = null;
        }
        noticeDialog = new Dialog(OneActivity.this, R.style.MyDialog);
        noticeDialog.setContentView(R.layout.view_location_notice_dialog);
        TextView tvNoticeContent = (TextView) noticeDialog
                .findViewById(R.id.tvNoticeContent);
        final TextView tvSettingsOk = (TextView) noticeDialog
                .findViewById(R.id.tvSettingsOk);
        TextView tvSettingsCancel = (TextView) noticeDialog
                .findViewById(R.id.tvSettingsCancel);
        tvNoticeContent.append("为了存储图片，降低流量消耗，提供给用户最优质的体验，需要您授权开启存储权限！");
        tvSettingsCancel.setText("再想想");
        tvSettingsCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noticeDialog.dismiss();
            }
        });
        tvSettingsOk.setText("同意并继续");
        tvSettingsOk.setOnClickListener(new ViewClickListener() {
            @Override
            public void onViewClick(View v) {
                noticeDialog.dismiss();
                PermissionsActivity.requestPermissions(OneActivity.this, 0, null, permissions);
            }
        });
        noticeDialog.setCancelable(false);
        if (!noticeDialog.isShowing() && !isFinishing()) {
            noticeDialog.show();
        }
    }


    /**
     * Inflates ten pages and labels them in order, so page i shows the date i days before the
     * calendar's starting day.
     */
    private void populateItems() {

        for (int i = 0; i < 10; i++) {
            View item = LayoutInflater.from(context).inflate(R.layout.view_one_item, null);
            ImageView detailImg = (ImageView) item.findViewById(R.id.imgOneDetail);
            TextView detailTv = (TextView) item.findViewById(R.id.tvOneDetail);
            TextView date = (TextView) item.findViewById(R.id.tvDate);
            setDateText(date);
            slideBody.addView(item);
            if (i == 0) {
                String img_url = PrefsHelper.getString("img_url");
                String forward = PrefsHelper.getString("forward");
                // Page 0 is shown from stored values only when both the image URL and the text are
                // non-empty.
                if (!TextUtils.isEmpty(img_url) && !TextUtils.isEmpty(forward)) {// 背景图
                    ImageLoader.getInstance().displayImage(img_url, detailImg,
                            displayOptions);
                    detailTv.setText(forward);
                } else {
                    // Prefs hold no image or no text yet, so the dated pack is fetched in the
                    // background and DetailUpdater fills this page.
                    ThreadUtils.execute(new DetailLoader(this, detailImg, detailTv));
                }
            } else {
                // Pages after the first use the date tag that setDateText has just set, so
                // labelling must come before this call.
                loadItemContent(detailImg, date, detailTv, false);
            }
        }

    }

    /**
     * Wires the buttons to the shared click listener and reloads a page's content each time the
     * selected page changes.
     */
    private void bindListeners() {
        backButton.setOnClickListener(clickListener);// 返回
        menuButton.setOnClickListener(clickListener);// 分享
        downloadButton.setOnClickListener(clickListener);
        attentionLayout.setOnClickListener(clickListener); // 关注
        // 设置swipe的位置改变监听器
        slideBody.setSlidePositionListener(new SlidePositionListener() {

            @Override
            public void onScrolled(float rate) {// 滚动的过程中
            }

            @Override
            public void onPositionSelected(int position) {// 页码改变时
                // A callback for the page already shown does nothing; a real change hides the next
                // hint and stops its animation.
                if (currentPosition != position) {
                    nextButton.setVisibility(View.GONE);
                    nextAnimation.stop();

                    currentPosition = position;
                    // Relies on each page root being a RelativeLayout with the image, text and
                    // date views at child indexes 0, 1 and 2.
                    TextView date = (TextView) ((RelativeLayout) slideBody
                            .getChildAt(position)).getChildAt(2);
                    TextView text = (TextView) ((RelativeLayout) slideBody
                            .getChildAt(position)).getChildAt(1);
                    ImageView bg = (ImageView) ((RelativeLayout) slideBody
                            .getChildAt(position)).getChildAt(0);

                    // Reloading on every change lets a page whose FileLoader did not fill it try
                    // again, and shows a page from cache once its files exist.
                    loadItemContent(bg, date, text, true);
                }
            }
        });

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 0, with a result code equal to PERMISSION_GRANTED, creates the app
        // directory, shows the buttons and fills the pages.
        if (requestCode == 0 && resultCode == PackageManager.PERMISSION_GRANTED) {
            FileHelper.getInstance().createDirectory("dayima/");
            nextButton.setVisibility(View.VISIBLE);
            menuButton.setVisibility(View.VISIBLE);
            downloadButton.setVisibility(View.VISIBLE);
            populateItems();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        context = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_one);

        initViews();
        checkPermissionAndLoad();
        bindListeners();
    }

    /**
     * Acts on the page at currentPosition for download and share, and finishes the activity or
     * opens QRcodeActivity for the other buttons.
     */
    private class OneClickListener extends ViewClickListener {

        @Override
        public void onViewClick(View view) {
            if (view == backButton) {
                OneActivity.this.finish();
            } else if (view == downloadButton) {// 下载按钮
                // Moves the cached image, named by the hash of the date plus ".jpg", to the date
                // plus ".png" in the same directory. Success is judged only by whether that target
                // file exists afterwards. A NullPointerException, such as from a missing page or
                // tag, counts as a failure.
                try {
                    TextView date = (TextView) ((RelativeLayout) slideBody
                            .getChildAt(currentPosition)).getChildAt(2);
                    String cachePath = date.getTag().toString() + ".jpg";
                    String savePath = date.getTag().toString() + ".png";
                    FileHelper.getInstance().moveCachedFile(AppConfig.cacheDir + cachePath.hashCode(),
                            AppConfig.cacheDir + savePath);
                    File file = new File(AppConfig.cacheDir + savePath);
                    if (file.exists()) {
                        ToastUtils.showWithDuration("已保存至" + file.getAbsolutePath(), Toast.LENGTH_LONG);
                    } else {
                        ToastUtils.showWithDuration("保存失败", Toast.LENGTH_SHORT);
                    }
                } catch (NullPointerException e) {
                    ToastUtils.showWithDuration("保存失败", Toast.LENGTH_SHORT);
                }

            } else if (view == attentionLayout) {
                Intent intent = new Intent(OneActivity.this.context,
                        QRcodeActivity.class);
                OneActivity.this.context.startActivity(intent);
            } else if (view == menuButton) {// 分享
                final TextView date = (TextView) ((RelativeLayout) slideBody
                        .getChildAt(currentPosition)).getChildAt(2);

                // The share image path is keyed by the date tag, so each page's capture is written
                // to disk only once, while every share still captures a fresh bitmap for the
                // dialog.
                String sharePNGPath = AppConfig.cacheDir + "share_img/share_img" + date.getTag().toString() + ".png";
                final Bitmap shareBitmap = DensityUtil.captureView(slideBody.getChildAt(currentPosition));
                if (!new File(sharePNGPath).exists()) {
                    ThreadUtils.execute(new Runnable() {
                        @Override
                        public void run() {
                            // The background save and the dialog each get their own immutable copy
                            // of the capture, so they never share a bitmap.
                            DensityUtil.saveBitmap(AppConfig.cacheDir + "share_img/", "share_img" + date.getTag().toString() + ".png", shareBitmap.copy(shareBitmap.getConfig(), false));
                        }
                    });
                }
                SharePopup.showShareDialog(slideBody, shareBitmap.copy(shareBitmap.getConfig(), false), 0, date.getTag().toString());

            }
        }
    }
}
