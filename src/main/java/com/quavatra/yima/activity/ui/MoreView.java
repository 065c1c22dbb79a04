/*
 * Builds the app's "more" settings screen as a RelativeLayout. The constructor inflates the
 * layout, binds views, loads saved preferences and attaches listeners, in that order. One
 * MoreClickListener sends every row tap, matched by view identity, to an activity, dialog, share
 * sheet or external app. Login goes through ThirdPartyLogin and AVUser with QQ or WeChat, then a
 * CloudSyncManager sync and a delayed upload; refreshLoginStatus redraws the header from stored
 * JSON profile data. Account deletion runs on a background thread and posts its outcome back to
 * the main thread, and AvatarDisplayer draws the avatar as an oval fitted to the view.
 */
package com.quavatra.yima.activity.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.LogInCallback;
import com.avos.avoscloud.SaveCallback;
import com.quavatra.base.BaseApplication;
import com.quavatra.base.activity.WebH5Activity;
import com.quavatra.base.login.LoginStatusManager;
import com.quavatra.base.error.ErrorReporter;
import com.quavatra.base.listener.ViewClickListener;
import com.quavatra.base.util.AppConfig;
import com.quavatra.base.util.LogUtil;
import com.quavatra.base.util.NetworkUtils;
import com.quavatra.base.util.PrefsHelper;
import com.quavatra.base.util.ThreadUtils;
import com.quavatra.base.util.ViewToast;
import com.quavatra.base.view.LoadingDialog;
import com.quavatra.feedback.FeedbackActivity;
import com.quavatra.yima.DataMigrator;
import com.quavatra.yima.R;
import com.quavatra.yima.activity.MoreItemActivity;
import com.quavatra.yima.activity.PasswordActivity;
import com.quavatra.yima.activity.RhythmMainActivity;
import com.quavatra.yima.graphics.DrawableUtil;
import com.quavatra.yima.share.LoginCallback;
import com.quavatra.yima.share.ThirdPartyLogin;
import com.quavatra.yima.sync.CloudSyncManager;
import com.quavatra.yima.util.SharePopup;
import com.quavatra.yima.util.ToastUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

import java.util.UUID;

import org.json.JSONObject;

/**
 * 更多
 */
public class MoreView extends RelativeLayout {

	private Context context;
	/**
	 * One listener instance is shared by every clickable row, and onViewClick tells the rows apart
	 * by reference.
	 */
	private MoreClickListener clickListener = new MoreClickListener();
	private LinearLayout layoutItem1;
	private LinearLayout layoutItem2;
	private LinearLayout layoutItem3;
	private LinearLayout layoutItem4;

	private LinearLayout passwordLayout;// 应用密码
	private CheckBox pwdStateBox;// 密码状态

	/**
	 * Stays null unless initWebItems runs, which happens only in the branch of initData that shows
	 * the web links.
	 */
	private RelativeLayout[] webItems = null;
    /**
     * Matched by index with webTitles and with the image array in initWebItems, six entries each,
     * so adding a link means extending all three together.
     */
    private final String [] webUrls = {
            "https://fortune.example/bazihehunshu/index?channel=CHANNEL_ID",
            "https://fortune.example/jingpinbaziyinyuan/index?channel=CHANNEL_ID",
            "https://fortune.example/shiyexiangpi/index?channel=CHANNEL_ID",
            "https://fortune.example/bazijingpi/index?channel=CHANNEL_ID",
            "https://fortune.example/youxitaluo/index?channel=CHANNEL_ID",
            "https://fortune.example/yishengcaiyun/index?channel=CHANNEL_ID"
    };
    private final  String [] webTitles = {"八字合婚", "八字姻缘", "事业财富", "八字精批", "爱情塔罗", "一生财运"};

	private LinearLayout applyLayout, shareLayout, feedbackLayout, qqTalkLayout, privacyLayout;

	private LinearLayout xiaoshuoLayout, webLayout;

	private RelativeLayout webItem1;
	private RelativeLayout webItem2;
	private RelativeLayout webItem3;
	private RelativeLayout webItem4;
	private RelativeLayout webItem5;
	private RelativeLayout webItem6;

	/* 登录 */
	private TextView loginText, loginNameText;
	private TextView loginDesText;
	private ImageView loginImage;

	/**
	 * Built in initData and read by refreshLoginStatus, so initData must run before the first
	 * avatar load.
	 */
	private DisplayImageOptions imageOptions;

	/**
	 * initViews must come first because initData and setListeners use the views it binds; initData
	 * sets the password box before setListeners attaches its change listener, so restoring the
	 * saved state writes nothing back.
	 */
	public MoreView(Context context) {
		super(context);
		this.context = context;
		LayoutInflater.from(context).inflate(R.layout.view_more, this);
		initViews();
		initData();
		setListeners();
		// The local upload starts only when migrateLegacyData returns false.
		if (!DataMigrator.migrateLegacyData()) {
			CloudSyncManager.getInstance().uploadLocalChanges();
		}
	}

	private void hideLoading() {
		// Posted to the main thread so background callbacks can call it; it does nothing if
		// showLoading never created the dialog.
		BaseApplication.postToMainThread(new Runnable() {
			@Override
			public void run() {
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
			}
		});
	}

	private void initData() {
		DisplayImageOptions.Builder imageBuilder = new DisplayImageOptions.Builder();
		imageBuilder.showImageOnLoading(R.drawable.icon_login);
		imageBuilder.showImageForEmptyUri(R.drawable.icon_login);
		imageBuilder.showImageOnFail(R.drawable.icon_login);
		imageBuilder.cacheInMemory(true);
		imageBuilder.cacheOnDisk(true);
		imageBuilder.bitmapConfig(Bitmap.Config.ARGB_4444);
		imageBuilder.displayer(new AvatarDisplayer(0));

		imageOptions = imageBuilder.build();

		// The box is checked only for a non-empty value other than "0", so "1" checks it, while a
		// missing value, "" or "0" leave it unchecked.
		String pwdState = PrefsHelper.getString("pwd_state");
		pwdStateBox.setChecked(!TextUtils.isEmpty(pwdState) && !"0".equals(pwdState));

		String checkInfo = PrefsHelper.getString("check_info");
		String jiemeng = PrefsHelper.getString("jiemeng", "");
		// The link sections are hidden when check_info is empty, or when the channel is "huawei"
		// and jiemeng is non-empty.
		if (TextUtils.isEmpty(checkInfo)  || (AppConfig.channelName.equals("huawei")&& !TextUtils.isEmpty(jiemeng))) {
			xiaoshuoLayout.setVisibility(View.GONE);
			webLayout.setVisibility(View.GONE);
		} else {  //开始展示三方链接
			initWebItems();
			xiaoshuoLayout.setVisibility(View.VISIBLE);
			webLayout.setVisibility(View.VISIBLE);
		};

		//先强行隐藏三方链接
		xiaoshuoLayout.setVisibility(View.GONE);
		webLayout.setVisibility(View.GONE);

		// Runs last because it needs imageOptions, built above.
		refreshLoginStatus();
	}

	private void initWebItems() {
		// The six items get click listeners only here, so a click on one always finds the tag that
		// the loop below sets.
		webItems =  new RelativeLayout[]{webItem1, webItem2, webItem3, webItem4, webItem5, webItem6};
		for (RelativeLayout item : webItems) {
			item.setOnClickListener(clickListener);
		}

		int[] webImages = {R.drawable.icon_more_bzhh, R.drawable.icon_more_yinyuan, R.drawable.icon_more_shiyecaifu, R.drawable.icon_more_bazijingpi, R.drawable.icon_more_taluo, R.drawable.icon_more_caiyun};
		try {
			// The casts expect child 0 to be an ImageView and child 1 a TextView. An exception
			// ends the loop and is only printed, so the remaining items keep their layout
			// defaults.
			for (int i = 0; i < webItems.length; i++) {
				webItems[i].setTag(webUrls[i]);
				((TextView) webItems[i].getChildAt(1)).setText(webTitles[i]);
				((ImageView) webItems[i].getChildAt(0)).setImageResource(webImages[i]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initViews() {
		layoutItem1 = (LinearLayout) findViewById(R.id.layout1);
		// These string tags, "0" to "3", are passed unchanged as the more_item_type extra when the
		// row opens MoreItemActivity.
		layoutItem1.setTag("0");

		layoutItem2 = (LinearLayout) findViewById(R.id.layout2);
		layoutItem2.setTag("1");

		layoutItem3 = (LinearLayout) findViewById(R.id.layout3);
		layoutItem3.setTag("2");

		layoutItem4 = (LinearLayout) findViewById(R.id.layout4);
		layoutItem4.setTag("3");

		View view = findViewById(R.id.layout_more_layout_1);
		view.setVisibility(View.GONE);

		passwordLayout = (LinearLayout) findViewById(R.id.layoutPwdEdit);
		pwdStateBox = (CheckBox) findViewById(R.id.cbPwdState);
		passwordLayout.setBackground(DrawableUtil.createStateDrawable(new ColorDrawable(Color.WHITE), new ColorDrawable(0xeeeeee)));

		loginImage = (ImageView) findViewById(R.id.imgLogin);

		loginNameText = (TextView) findViewById(R.id.tvLoginName);
		loginText = (TextView) findViewById(R.id.tvLogin);
		loginDesText = (TextView) findViewById(R.id.tvLoginDes);

		applyLayout = (LinearLayout) findViewById(R.id.layoutApply);
		shareLayout = (LinearLayout) findViewById(R.id.layoutShare);
		feedbackLayout = (LinearLayout) findViewById(R.id.layoutFeedBack);
		qqTalkLayout = (LinearLayout) findViewById(R.id.layoutQQTalk);
		privacyLayout = (LinearLayout) findViewById(R.id.layoutPrivacy);

		xiaoshuoLayout = (LinearLayout) findViewById(R.id.layoutxiaoshuo);
		webLayout = (LinearLayout) findViewById(R.id.layoutWeb);
		webItem1 = (RelativeLayout) findViewById(R.id.layoutWeb1);
		webItem2 = (RelativeLayout) findViewById(R.id.layoutWeb2);
		webItem3 = (RelativeLayout) findViewById(R.id.layoutWeb3);
		webItem4 = (RelativeLayout) findViewById(R.id.layoutWeb4);
		webItem5 = (RelativeLayout) findViewById(R.id.layoutWeb5);
		webItem6 = (RelativeLayout) findViewById(R.id.layoutWeb6);

		applyLayout.setBackground(DrawableUtil.createStateDrawable(new ColorDrawable(Color.WHITE), new ColorDrawable(0xeeeeee)));
		feedbackLayout.setBackground(DrawableUtil.createStateDrawable(new ColorDrawable(Color.WHITE), new ColorDrawable(0xeeeeee)));
		qqTalkLayout.setBackground(DrawableUtil.createStateDrawable(new ColorDrawable(Color.WHITE), new ColorDrawable(0xeeeeee)));
		privacyLayout.setBackground(DrawableUtil.createStateDrawable(new ColorDrawable(Color.WHITE), new ColorDrawable(0xeeeeee)));

		TextView textView = (TextView) findViewById(R.id.text_zhuxiao);
		textView.setText(Html.fromHtml("<u>注销账号</u>"));
		// This account-deletion link is shown or hidden by refreshLoginStatus, depending on the
		// login state.
		textView.setOnClickListener(v -> {
			showLogoutDialog(v);
		});
	}

	private void onLogoutConfirmed(DialogInterface dialog, int whichButton) {
		startLogout();
		return;
	}

	
	/**
	 * Deletion flow: confirming here calls startLogout, which shows the main activity's loading
	 * text and runs doLogout in the background; cancelling only dismisses.
	 */
	private void showLogoutDialog(View v) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(v.getContext());
		dialog.setMessage("注销账号后，服务器将删除所有相关数据，该账号下数据将无法找回。请确认是否继续注销？");
		dialog.setNegativeButton("取消", (dialog1, which) -> {
			dialog1.dismiss();
		});

		dialog.setPositiveButton("确定", (dialog1, which) -> {
			onLogoutConfirmed(dialog1, which);
		});
		dialog.show();
	}

	/**
	 * Called on the main thread after the cloud data is deleted. It clears the sync login state
	 * and the AVUser session, redraws the header (which hides the deletion link), and resets the
	 * main activity through its static instance.
	 */
	private void logoutAccount() {
		CloudSyncManager.getInstance().logout();
		AVUser.logOut();
		refreshLoginStatus();
		RhythmMainActivity.instance.resetRhythmToToday();
		RhythmMainActivity.instance.reloadRhythmMarks();
	}

	/**
	 * Reuses the customer-service branch of MoreClickListener by simulating a click instead of
	 * repeating that logic.
	 */
	private void onLogoutErrorConfirmed(DialogInterface dialog, int whichButton) {
		qqTalkLayout.performClick(); //触发客服执行
		return;
	}
	private void showLogoutError(Exception error) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
		// The exception's message is shown above the fixed help text.
		dialog.setMessage(error.getMessage() +"\n\n注销遇到问题，请联系客服解决。");
		dialog.setNegativeButton("取消", (dialog1, which) -> {
			dialog1.dismiss();
		});

		dialog.setPositiveButton("确定", (dialog1, which) -> {
			onLogoutErrorConfirmed(dialog1, which);
		});
		dialog.show();
	}
	
	/**
	 * Runs on the background thread started by startLogout. deleteAllCloudData is called
	 * synchronously, so whether it throws decides which main-thread task is posted.
	 */
	private void doLogout() {
		try {
			CloudSyncManager.getInstance().deleteAllCloudData();
			BaseApplication.postToMainThread(() -> {
				logoutAccount();
			});
		} catch (Exception e) {
			BaseApplication.postToMainThread(() -> {
				showLogoutError(e);
			});
		}
		// Reached on both outcomes, after the result task has been posted.
		RhythmMainActivity.instance.hideLoading();
	}
	private void startLogout() {
		RhythmMainActivity.instance.showLoading("正在注销...");
		ThreadUtils.runInBackground(() -> {
			doLogout();
		});
	}

	private void setListeners() {
		layoutItem1.setOnClickListener(clickListener);
		layoutItem2.setOnClickListener(clickListener);
		layoutItem3.setOnClickListener(clickListener);
		layoutItem4.setOnClickListener(clickListener);
		passwordLayout.setOnClickListener(clickListener);
		applyLayout.setOnClickListener(clickListener);
		shareLayout.setOnClickListener(clickListener);
		feedbackLayout.setOnClickListener(clickListener);
		loginText.setOnClickListener(clickListener);
		qqTalkLayout.setOnClickListener(clickListener);
		privacyLayout.setOnClickListener(clickListener);

		// If the user checks the box with no app_password stored, setChecked(false) calls this
		// listener again with false, and that inner call stores "0"; the outer call then returns
		// without writing.
		pwdStateBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				String password = PrefsHelper.getString("app_password");
				if (isChecked && TextUtils.isEmpty(password)) {
					showPasswordDialog("小主还没设置密码，要去设置吗？");
					buttonView.setChecked(false);
					return;
				}
				PrefsHelper.putString("pwd_state", isChecked ? "1" : "0");
			}
		});
	}

	/**
	 * Starts the QQ login. A result of 0 from ThirdPartyLogin is followed by an AVUser login built
	 * from the token, expiry and openid stored under the qq_* keys; after that the sync login
	 * state is set and the profile is saved.
	 */
	public void loginQq() {
		LoginCallback callback = new LoginCallback() {
			@Override
			public void onResult(int result, String text) {
				if (result == 0) {
					RhythmMainActivity.instance.showLoading("正在登录...");

					AVUser.loginWithAuthData(
							new AVUser.AVThirdPartyUserAuth(PrefsHelper.getString("qq_token"),
									PrefsHelper.getString("qq_expires"), "qq",
									PrefsHelper.getString("qq_openid")),
							new LogInCallback<AVUser>() {
								@Override
								public void done(AVUser user, AVException e) {
									if (e == null) {
										// 设置登录状态
										CloudSyncManager.getInstance().login("qq");
										// refreshLoginStatus runs once the save completes, whether
										// or not saveError reports an error.
										CloudSyncManager.getInstance().saveLoginInfo("_dayima", new SaveCallback() {
											@Override
											public void done(AVException saveError) {
												refreshLoginStatus();
											}
										});
										// Called right after saveLoginInfo starts, without waiting
										// for its callback, so the sync runs alongside the save.
										afterLogin();
									} else {
										ErrorReporter.report("qq", 100000001, e.getMessage());
										LogUtil.debug("QQ登录失败，原因：" + e.getMessage());
									}

									// Placed outside the if, so the loading text is hidden after
									// both a successful and a failed server login.
									RhythmMainActivity.instance.hideLoading();
								}
							});
				} else {
					// A failure before the server login reports ThirdPartyLogin's own code and
					// text.
					ErrorReporter.report("qq", result,text);
					ToastUtils.showLong("QQ登录失败");
				}

			}
		};
		// Needs the view's context to be an Activity.
		ThirdPartyLogin.loginQq(callback, (Activity) MoreView.this.getContext());
	}

	private LoadingDialog loadingDialog = null;

	/**
	 * Same sequence as loginQq but with the stored wexin_* keys and this view's own LoadingDialog;
	 * every UI call is wrapped in postToMainThread.
	 */
	public void loginWechat() {
		LoginCallback callback = new LoginCallback() {

			private void showLoadingTip() {
				showLoading("正在登录...");
			}

			private void hideLoadingTip() {
				hideLoading();
			}

			@Override
			public void onResult(int result, String text) {
				if (result == 0) {
					BaseApplication.postToMainThread(() -> {
						showLoadingTip();
					});

					// 设置登录状态
					CloudSyncManager.getInstance().login("weixin");

					AVUser.loginWithAuthData(
							new AVUser.AVThirdPartyUserAuth(PrefsHelper.getString("wexin_token"),
									PrefsHelper.getString("wexin_expires"), "weixin",
									PrefsHelper.getString("wexin_openid")),
							new LogInCallback<AVUser>() {
								@Override
								public void done(AVUser user, AVException e) {
									if (e == null) {
										// 设置登录状态
										CloudSyncManager.getInstance().login("weixin");
										CloudSyncManager.getInstance().saveLoginInfo("_dayima", new SaveCallback() {
											@Override
											public void done(AVException saveError) {
												refreshLoginStatus();
											}
										});
										afterLogin();
									} else {
										BaseApplication.postToMainThread(new Runnable() {

											@Override
											public void run() {
												ErrorReporter.report("wechat", 100000001, e.getMessage());
												ToastUtils.showLong("微信登录失败，原因：" + e.getMessage());
											}
										});

									}

								}
							});

					// Posted right after loginWithAuthData is called, not from its callback.
					BaseApplication.postToMainThread(() -> {
						hideLoadingTip();
					});

				} else {

					// Shows ThirdPartyLogin's result code and text directly to the user.
					BaseApplication.postToMainThread(new Runnable() {

						@Override
						public void run() {
							ToastUtils.showLong("登录失败,错误码：" + result + "," + "错误信息：" + text);
						}
					});

				}

			}
		};
		ThirdPartyLogin.loginWeChat(callback);
	}

	// 显示一个loading对话框
	private void showLoading(String msg) {
		// Created on first use and reused afterwards; setCancelable(false) means back presses
		// don't dismiss it.
		if (loadingDialog == null) {
			loadingDialog = new LoadingDialog(context);
			loadingDialog.setCancelable(false);
		}
		// Shown only if not already visible and the host Activity isn't finishing, which avoids
		// showing a window for a dying activity.
		if (!loadingDialog.isShowing() && !((Activity) context).isFinishing()) {
			loadingDialog.show();
		}
		// The text is set on every call, so calling again while the dialog is open just replaces
		// the message.
		loadingDialog.messageView.setText(msg);

	}


	/**
	 * 登录之后
	 */
	public void afterLogin() {
		// Sync result 0 resets the rhythm view to today and 1 reloads its marks; any other value
		// changes nothing.
		CloudSyncManager.getInstance().sync(new LoginStatusManager.LoginResultListener() {
			@Override
			public void onResult(int result) {
				if (result == 0) {
					RhythmMainActivity.instance.resetRhythmToToday();
				} else if (result == 1) {
					RhythmMainActivity.instance.reloadRhythmMarks();

				}
			}
		});

		// 登录成功以后执行上传,确保至少15秒以后再去上传
		BaseApplication.postToMainThreadDelayed(new Runnable() {

			@Override
			public void run() {
				CloudSyncManager.getInstance().uploadLocalChanges();
			}
		}, 15 * 1000);
	}

	/**
	 * 更多选项点击监听器
	 */
	private class MoreClickListener extends ViewClickListener {

		@Override
		public void onViewClick(View v) {
			// The four list rows open one activity and differ only by the tag set in initViews.
			if (v == layoutItem1 || v == layoutItem2 || v == layoutItem3 || v == layoutItem4) {
				Intent intent = new Intent(context, MoreItemActivity.class);
				intent.putExtra("more_item_type", v.getTag().toString());
				context.startActivity(intent);
			} else if (v == passwordLayout) {
				// With no stored password this offers to create one; otherwise it opens
				// PasswordActivity in modify mode.
				if (TextUtils.isEmpty(PrefsHelper.getString("app_password"))) {
					showPasswordDialog("主子您还没设置密码，要去设置吗？");
				} else {
					Intent intent = new Intent(context, PasswordActivity.class);
					intent.putExtra("settings_pwd", "modify");
					context.startActivity(intent);
				}
			} else if (v == applyLayout) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("market://details?id=" + AppConfig.packageName));
					context.startActivity(intent);
				} catch (Exception e) {
					ToastUtils.showLong("您的手机上没有安装Android应用市场");
					e.printStackTrace();
				}
			} else if (v == feedbackLayout) {

				// Created once and kept: a UUID without its four hyphens leaves 32 hex characters.
				if (TextUtils.isEmpty(PrefsHelper.getString("originId"))) {
					PrefsHelper.putString("originId", UUID.randomUUID().toString().replaceAll("-", ""));
				}

				Intent intent = new Intent(getContext(), FeedbackActivity.class);
				getContext().startActivity(intent);

			} else if (v == shareLayout) {
				String imgUrl = AppConfig.imageBaseUrl + "icon_img/yima_icon_img.png";
				SharePopup.showLinkShareDialog(shareLayout, new int[] { 1, 2, 3, 4 },
						"http://a.app.qq.com/o/simple.jsp?pkgname=com.quavatra.yima",
						getResources().getString(R.string.app_name),
						getResources().getString(R.string.app_name) + "，用心呵护你的美^_^...", imgUrl);

			} else if (v == loginText) {
				// The same text acts as a toggle. Logging out here only clears the local session
				// and sync state, unlike the deletion path, which first deletes the cloud data.
				if (!CloudSyncManager.getInstance().isLoggedIn()) {

					showLoginSheet();

				} else {
					CloudSyncManager.getInstance().logout();
					AVUser.logOut();

					refreshLoginStatus();
				}
			} else if (v == qqTalkLayout) {
				// A non-empty customer_service value is used as the chat target in a QQ URI;
				// otherwise the user is sent to WeChat.
				String customerService = PrefsHelper.getString("customer_service");
				if (!TextUtils.isEmpty(customerService)) {
					boolean installed = ThirdPartyLogin.isAppInstalled(getContext(),
							"com.tencent.mobileqq");
					if (!installed) {
						ToastUtils.showWithDuration("请先安装QQ！", Toast.LENGTH_SHORT);
						return;
					}
					String qqUrl = "mqqwpa://im/chat?chat_type=wpa&uin=" + customerService;
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(qqUrl));
					getContext().startActivity(intent);
				} else {
					boolean installed = ThirdPartyLogin.isAppInstalled(getContext(),
							"com.tencent.mm");
					if (!installed) {
						ToastUtils.showWithDuration("请先安装微信！", Toast.LENGTH_LONG);
						return;
					}
					// The search term goes on the clipboard so the user can paste it after WeChat
					// opens.
					ClipboardManager clipboard = (ClipboardManager) getContext()
							.getSystemService(Context.CLIPBOARD_SERVICE);
					String content = "女生记";
					ClipData clip = ClipData.newPlainText(null, content);
					clipboard.setPrimaryClip(clip);
					ViewToast
							.makeToast(MoreView.this, "输入框搜索‘女生记’公众号，\n关注并反馈你的问题！",
									3000)
							.setBackgroundColor(0x99000000).setGravity(Gravity.CENTER).build()
							.show();
					// The 3000 ms delay matches the toast duration, so the hint is shown before
					// WeChat opens.
					BaseApplication.postToMainThreadDelayed(new Runnable() {
						@Override
						public void run() {
							Context mContext = MoreView.this.getContext();
							PackageManager pm = mContext.getPackageManager();
							Intent intent = pm.getLaunchIntentForPackage("com.tencent.mm");
							mContext.startActivity(intent);
						}
					}, 3000);

				}
			} else if (v == privacyLayout) {
				Intent intent = new Intent(getContext(), WebH5Activity.class);
				intent.putExtra("title", "隐私政策");

				// Without a network the bundled asset copy of the policy is loaded.
				if (NetworkUtils.isNetworkAvailable(context)) {
					intent.putExtra("url", AppConfig.privacyUrl);
				} else {
					intent.putExtra("url", "file:////android_asset/privacy.htm");
				}

				getContext().startActivity(intent);
			} else if (v == webItem1 || v == webItem2 || v == webItem3 || v == webItem4 || v == webItem5 || v == webItem6)  {
				// The title comes back from child 1 and the URL from the tag, both set in
				// initWebItems.
				String title = ((TextView) ((RelativeLayout) v).getChildAt(1)).getText().toString().trim();
				String url = v.getTag().toString().trim();
				Intent intent = new Intent(context, WebH5Activity.class);
				intent.putExtra("title", title);
				intent.putExtra("url", url);
				context.startActivity(intent);
			}
		}
	}	

	private Dialog settingsDialog;

	/**
	 * Any previous dialog is dismissed first, so only one is kept in settingsDialog.
	 */
	private void showPasswordDialog(String content) {
		if (settingsDialog != null) {
			settingsDialog.dismiss();
			settingsDialog = null;
		}

		settingsDialog = new Dialog(context, R.style.MyDialog);
		settingsDialog.setContentView(R.layout.view_pwd_settings_dialog);

		TextView contentText = (TextView) (settingsDialog.findViewById(R.id.tvNoticeContent));
		TextView okBtn = (TextView) (settingsDialog.findViewById(R.id.tvSettingsOk));
		TextView noBtn = (TextView) (settingsDialog.findViewById(R.id.tvSettingsCancel));

		contentText.setText(content);

		noBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				settingsDialog.dismiss();
			}
		});

		okBtn.setOnClickListener(new ViewClickListener() {

			@Override
			public void onViewClick(View v) {
				// Request code 1002 is the one onActivityResult checks to turn the password box on
				// once setup finishes.
				Intent intent = new Intent(context, PasswordActivity.class);
				intent.putExtra("settings_pwd", "settings");
				((Activity) context).startActivityForResult(intent, 1002);
				settingsDialog.dismiss();
			}
		});

		// Unlike the loading dialog, this one can be closed with back.
		settingsDialog.setCancelable(true);

		if (!settingsDialog.isShowing() && !((Activity) context).isFinishing()) {
			settingsDialog.show();
		}
	}

	/**
	 * A RoundedBitmapDisplayer that replaces the rounded-corner drawing with an oval
	 * AvatarDrawable; cornerRadius (0 in initData) only crops the source bitmap.
	 */
	public static class AvatarDisplayer extends RoundedBitmapDisplayer {
		public AvatarDisplayer(int roundPixels) {
			super(roundPixels);
		}

		@Override
		public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
			// cornerRadius is the field inherited from RoundedBitmapDisplayer, set from the
			// constructor argument.
			imageAware.setImageDrawable(new AvatarDrawable(bitmap, cornerRadius));
		}

		/**
		 * Paints the bitmap through a clamped shader inside an oval that fills the bounds,
		 * rescaling the shader whenever the bounds change.
		 */
		public class AvatarDrawable extends Drawable {
			private final RectF			bounds		= new RectF();
			private final Paint			paint;
			private final int			inset			= 0;
			private final BitmapShader	bitmapShader;
			private RectF				bitmapRect;

			public AvatarDrawable(Bitmap bitmap, int cornerRadius) {
				bitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
				// The source area is the bitmap inset by cornerRadius on every side. For a 100x100
				// bitmap with radius 10 this is 10..90; with radius 0 it is the whole bitmap.
				bitmapRect = new RectF(cornerRadius, cornerRadius, bitmap.getWidth() - cornerRadius,
						bitmap.getHeight() - cornerRadius);
				paint = new Paint();
				paint.setAntiAlias(true);
				paint.setShader(bitmapShader);
			}

			@Override
			protected void onBoundsChange(Rect bounds) {
				super.onBoundsChange(bounds);
				this.bounds.set(inset, inset, bounds.width() - inset, bounds.height() - inset);

				// Resize the original bitmap to fit the new bound
				Matrix shaderMatrix = new Matrix();
				// FILL scales each axis separately. Mapping 10..90 onto a 48 px bound gives scale
				// 0.6 and offset -6, and a source area that isn't square is stretched.
				shaderMatrix.setRectToRect(bitmapRect, this.bounds, Matrix.ScaleToFit.FILL);
				bitmapShader.setLocalMatrix(shaderMatrix);
			}

			@Override
			public void draw(Canvas canvas) {
				// Radii of half the width and height make a circle for square bounds and an
				// ellipse otherwise.
				canvas.drawRoundRect(bounds, bounds.width() / 2, bounds.height() / 2, paint);
			}

			@Override
			public int getOpacity() {
				// Pixels outside the oval are not drawn, so the drawable can never be opaque.
				return PixelFormat.TRANSLUCENT;
			}

			@Override
			public void setAlpha(int alpha) {
				paint.setAlpha(alpha);
			}

			@Override
			public void setColorFilter(ColorFilter cf) {
				paint.setColorFilter(cf);
			}
		}
	}

	/**
	 * Reads the login type from LOGIN_STATUS and the matching stored profile JSON to fill the
	 * avatar, the name, the greeting and the button text.
	 */
	public void refreshLoginStatus() {
		if (CloudSyncManager.getInstance().isLoggedIn()) {

			String login_status = PrefsHelper.getString("LOGIN_STATUS");
			// Logged in but with no stored type, the method returns before touching any view,
			// leaving the deletion link as it was.
			if (TextUtils.isEmpty(login_status)) {
				return;
			}

			// A missing key or bad JSON is caught and ignored, so the earlier texts stay, but the
			// deletion link below is still shown.
			try {
				if (login_status.equals("qq")) {
					JSONObject jsoninfo = new JSONObject(PrefsHelper.getString("qq_json_result"));
					ImageLoader.getInstance()
							.displayImage(jsoninfo.getString("figureurl_qq_1"), loginImage, imageOptions);
					loginNameText.setText(jsoninfo.getString("nickname"));
				} else if (login_status.equals("weixin")) {
					JSONObject jsoninfo = new JSONObject(PrefsHelper.getString("weixin_json_result"));

					ImageLoader.getInstance()
							.displayImage(jsoninfo.getString("headimgurl"), loginImage, imageOptions);
					loginNameText.setText(jsoninfo.getString("nickname"));
				}
				loginDesText.setText("Hi,终于等到你~");
				loginText.setText("退出");
			} catch (Exception e) {
				e.getMessage();
			}
			findViewById(R.id.text_zhuxiao).setVisibility(VISIBLE);

		} else {
			// The logged-out state always uses the default icon and texts and hides the deletion
			// link.
			loginImage.setImageResource(R.drawable.icon_login);
			loginNameText.setText("亲！你还未登录账号哦~");
			loginDesText.setText("登录后可将数据同步到云端");
			loginText.setText("登录");
			findViewById(R.id.text_zhuxiao).setVisibility(GONE);
		}
	}
	
	/**
	 * Shows a full-width bottom sheet with QQ and WeChat options; each option starts its login and
	 * then closes the sheet.
	 */
	public void showLoginSheet() {
		final Dialog dialog = new Dialog(context, R.style.FullHeightDialog);
		dialog.setCanceledOnTouchOutside(true);

		// The dialog is shown before its content and window attributes are set; the Activity cast
		// and the isFinishing check match showLoading.
		if (!dialog.isShowing() && !((Activity) context).isFinishing()) {
			dialog.show();
		}

		View view = LayoutInflater.from(context).inflate(R.layout.view_dialog_login, null);

		// 设置布局
		view.findViewById(R.id.layoutQQ).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				loginQq();
				dialog.dismiss();
			}
		});
		
		view.findViewById(R.id.layoutWechat).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				loginWechat();
				dialog.dismiss();
			}
		});

		// A tap on the sheet's root view, outside the two options, also dismisses it.
		view.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		// 设置宽度占满屏幕，底部对齐
		Window window = dialog.getWindow();
		window.setWindowAnimations(R.style.PopupAnimation);
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.gravity = Gravity.BOTTOM;
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		// Passes the edited bottom-gravity, full-width attributes to the dialog's window.
		dialog.onWindowAttributesChanged(lp);
		dialog.setContentView(view);
	}
	
	/**
	 * Must be forwarded by the host activity. Only request 1002 with result code 102 and an
	 * unchecked box toggles the box, and the change listener then stores "1" if a password now
	 * exists.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1002 && resultCode == 102 && !pwdStateBox.isChecked()) {
			pwdStateBox.toggle();
		}
	}

}
