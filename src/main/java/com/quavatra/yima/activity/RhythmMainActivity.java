/*
 * Acts as the app's main entry screen. In launch mode -1 it hands off to the launcher of a named
 * package. In mode 2 it inflates the main layout and passes page actions, activity results, key
 * presses and EventBus messages on to its SwipBaseView. Every launch also sets up interstitial
 * ads: a cold launch (empty launchTag) shows one at once, and other launches show at most one per
 * calendar day, tracked through the "last_chaping_time" preference. Startup also checks stored
 * update info and consumes a pending "action_type". Three days after "first_load_app", it runs a
 * server-driven praise prompt whose accept path opens the market and reports back.
 */
package com.quavatra.yima.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.avos.avoscloud.feedback.FeedbackAgent;
import com.quavatra.addam.ExitAd;
import com.quavatra.addam.InterstitialAdManager;
import com.quavatra.base.BaseApplication;
import com.quavatra.base.event.MessageEvent;
import com.quavatra.base.listener.ViewClickListener;
import com.quavatra.base.util.AppConfig;
import com.quavatra.base.util.DateUtil;
import com.quavatra.base.util.LaunchMode;
import com.quavatra.base.util.LogUtil;
import com.quavatra.base.util.PrefsHelper;
import com.quavatra.base.util.XDns;
import com.quavatra.base.util.ThreadUtils;
import com.quavatra.base.view.LoadingDialog;
import com.quavatra.starts.api.StarsFetcher;
import com.quavatra.yima.R;
import com.quavatra.yima.activity.ui.SwipBaseView;
import com.quavatra.yima.util.ToastUtils;
import com.quavatra.yima.view.slideview.BaseSwipeBackActivity;
import com.quavatra.yima.view.slideview.SlideBodyView;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class RhythmMainActivity extends Activity {
	/**
	 * An empty or null value selects the cold-launch branch in onCreate; any other value selects
	 * the once-per-day delayed interstitial.
	 */
	public static String launchTag;

	private Dialog praiseDialog;

	/**
	 * Set only in mode 2, and handleActionType uses it as the context for starting activities.
	 */
	public static RhythmMainActivity instance;

	/**
	 * Stays null unless mode 2 bound it, which is why every delegating method checks it first.
	 */
	public SwipBaseView swipView;
	/**
	 * Formats to day granularity, so any two times on the same calendar day give equal strings,
	 * and the daily interstitial check depends on that equality.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Mode -1 forwards to another launcher and mode 2 builds the main screen; any other mode
		// skips both, but the ad code below still runs for every mode.
		int mode = LaunchMode.getInstance().getMode();
		if (mode == -1) {
			launchPackage("com.quavatra.yima");
		} else if (mode == 2) {
			instance = this;
			// Needed so onReceiveMsg gets MessageEvents on the main thread; onDestroy unregisters.
			EventBus.getDefault().register(this);
			// 真正的主页面
			View view = getLayoutInflater().inflate(R.layout.activity_rhythm_main, null);
			setContentView(view);

			// Binding comes before the startup tasks so later callbacks and events find swipView
			// set.
			bindSwipView();
			runStartupTasks();

			initExtras();
			BaseSwipeBackActivity.applyImmersiveStatusBar(this, view);
		}
		// Both ids are set on the static fields before any ad call in this method.
		InterstitialAdManager.gdtExitId = "950584374";
		InterstitialAdManager.gdtChapingId = "6042650113326245";
		ExitAd.loadRandomAd(this);

		if (TextUtils.isEmpty(launchTag)) {
			// A cold launch clears "last_exit_time" and shows the interstitial at once; closing it
			// records today through onLaunchAdEvent.
			PrefsHelper.saveString("last_exit_time", "");
			InterstitialAdManager.showInterstitial(this, (eventType, data, errorCode) -> onLaunchAdEvent(eventType, data, errorCode));
		} else {
			// 今天还没显示过插屏时延迟显示
			String last = PrefsHelper.getString("last_chaping_time");
			// Suppose "last_chaping_time" already equals today's formatted date: nothing is shown.
			// Otherwise the ad appears after 1500 ms.
			if (!last.equals(dateFormat.format(new Date()))) {
				BaseApplication.postToMainThreadDelayed(() -> showInterstitialAd(), 1500);
			}
		}
	}

	/**
	 * Only a callback whose data equals "close" stores today's date, so the non-cold path skips
	 * further interstitials for the rest of that day.
	 */
	private void onLaunchAdEvent(String eventType, Object data, int errorCode) {
		if (data.equals("close")) {
			PrefsHelper.saveString("last_chaping_time", dateFormat.format(new Date()));
		}
	}

	/**
	 * Plays the same date-recording role for the delayed interstitial that showInterstitialAd
	 * starts.
	 */
	private void onInterstitialEvent(String eventType, Object data, int errorCode) {
		if (data.equals("close")) {
			PrefsHelper.saveString("last_chaping_time", dateFormat.format(new Date()));
		}
	}

	private void showInterstitialAd() {
		InterstitialAdManager.showInterstitial(this, (eventType, data, errorCode) -> onInterstitialEvent(eventType, data, errorCode));
	}

	private void initExtras() {

	}

	private void runStartupTasks() {
		// Saves the current date under "adclose_" and the StarsFetcher date key under "_today".
		PrefsHelper.saveValue("adclose_", DateUtil.formatDate(System.currentTimeMillis()));
		PrefsHelper.saveValue("_today", StarsFetcher.getDateKey());

		// The update dialog and config clearing run right away, while action dispatch waits 1000
		// ms and so runs after onCreate has returned.
		checkUpdate();
		clearOnlineConfig();
		BaseApplication.postToMainThreadDelayed(new Runnable() {
			@Override
			public void run() {
				handleActionType();
			}
		}, 1000);
		// Holds epoch milliseconds as a string. Three days is 1000*60*60*24*3 = 259,200,000 ms,
		// which fits in an int. Once showPraiseDialog writes its future value, now minus that
		// value is negative and this check never passes again.
		String load_time = PrefsHelper.getString("first_load_app");
		if (!TextUtils.isEmpty(load_time)) {
			long load_time_long = Long.parseLong(load_time);
			if (System.currentTimeMillis() - load_time_long >= 1000 * 60 * 60 * 24 * 3) {
				requestPraiseCheck();
			}
		}
	}

	private void bindSwipView() {
		swipView = (SwipBaseView) findViewById(R.id.swipBaseView);

	}



	/**
	 * finish runs only after a successful start. Any exception from the lookup or the start, such
	 * as a missing launch intent, shows the toast and leaves this activity open.
	 */
	protected void launchPackage(String packageName) {
		Intent intent;
		try {
			PackageManager packageManager = this.getPackageManager();
			intent = packageManager.getLaunchIntentForPackage(packageName);
			this.startActivity(intent);
			this.finish();
		} catch (Exception e) {
			Toast.makeText(this, "没有安装", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Each of these delegates forwards to swipView only when it is bound, and otherwise does
	 * nothing.
	 */
	public void reloadStarFrame() {
		if (swipView != null) {
			swipView.reloadStarFrame();
		}
	}

	public void reloadRhythmMarks() {
		if (swipView != null) {
			swipView.reloadRhythmMarks();
		}
	}

	public void showStoredIlls() {
		if (swipView != null) {
			swipView.showStoredIlls();
		}
	}

	public void resetRhythmToToday() {
		if (swipView != null) {
			swipView.resetRhythmToToday();
		}
	}

	public void refreshRhythmDetail() {
		if (swipView != null) {
			swipView.refreshRhythmDetail();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result goes to swipView before the superclass handles it.
		if (swipView != null) {
			swipView.forwardActivityResult(requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (swipView != null) {
			// When swipView is bound, its return value alone decides whether the key, including
			// back, is consumed, and the superclass is never asked.
			return swipView.onKeyDown(keyCode, event);
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		if (swipView != null) {
			// Reloads the forward text on every resume, so changes made in other screens show up
			// when the user returns.
			swipView.loadForwardText();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onReceiveMsg(MessageEvent event) {
		// Type 1001 with both data and extra null jumps to the last body tab (with 4 children,
		// index 3) and refreshes login status. Type 999 refreshes the diary view. Other types are
		// ignored.
		if (event.type == 1001) {
			if (swipView != null && swipView.getMoreView() != null) {
				if (event.data == null && event.extra == null) {
					// 切换到最后一页并刷新
					swipView.selectTab(((SlideBodyView) swipView.getBodyView()).getChildCount() - 1);
					swipView.getMoreView().refreshLoginStatus();
				}
			}
		} else if (event.type == 999) {
			if (swipView != null && swipView.getDiaryView() != null) {
				swipView.getDiaryView().refresh();
			}
		}
	}

	private Dialog simplePraiseDialog;

	private void showSimplePraiseDialog() {
		// Any earlier dialog is dismissed and dropped before a new one is built, so only one
		// instance is kept.
		if (simplePraiseDialog != null) {
			simplePraiseDialog.dismiss();
			simplePraiseDialog = null;
		}
		simplePraiseDialog = new Dialog(this, R.style.MyDialog);
		simplePraiseDialog.setContentView(R.layout.view_praise_dialog2);
		TextView tvNoticeOk = (TextView) simplePraiseDialog.findViewById(R.id.tvNoticeOk);
		tvNoticeOk.setOnClickListener(new ViewClickListener() {
			@Override
			public void onViewClick(View v) {
				try {
					Intent it = new Intent(Intent.ACTION_VIEW);
					// If no market app handles the URI, startActivity throws. postPraise comes
					// after it, so in that case no praise is reported and only a log line is
					// written.
					it.setData(Uri.parse("market://details?id=" + AppConfig.packageName));
					startActivity(it);
					postPraise();
				} catch (Exception ex) {
					LogUtil.debug("您的手机上没有安装Android应用市场");
					ex.printStackTrace();
				}
				simplePraiseDialog.dismiss();
			}
		});
		simplePraiseDialog.setCancelable(true);
		// Showing a dialog on a finishing activity can fail with a window token error, so the show
		// is skipped then.
		if (!simplePraiseDialog.isShowing() && !isFinishing()) {
			simplePraiseDialog.show();
		}
	}

	private void showPraiseDialog(final int _type) {
		// 设为远期时间，之后不再检查好评
		PrefsHelper.saveString("first_load_app", "4102329599000");
		// Writing this value before building the dialog makes the three-day check in
		// runStartupTasks fail on every later launch, whichever button the user picks.
		if (praiseDialog != null) {
			praiseDialog.dismiss();
			praiseDialog = null;
		}
		praiseDialog = new Dialog(this, R.style.MyDialog);
		praiseDialog.setContentView(R.layout.view_praise_dialog);
		TextView tvContent = (TextView) praiseDialog.findViewById(R.id.tvContent);
		TextView tvNoticeOk = (TextView) praiseDialog.findViewById(R.id.tvNoticeOk);
		TextView tvNoticeCancel = (TextView) praiseDialog.findViewById(R.id.tvNoticeCancel);
		// Type 1 offers "ignore" and "go rate". Type 2 offers "feedback" and "no", where "no"
		// chains into the simple praise dialog. Any other type shows the layout's default texts.
		if (_type == 1) {
			tvContent.setText("喜欢我们的应用吗？给个好评鼓励下吧!");
			tvNoticeCancel.setText("忽略");
			tvNoticeCancel.setTextColor(getResources().getColor(R.color.font_color));
			tvNoticeCancel.setBackground(null);
			tvNoticeCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					praiseDialog.dismiss();
				}
			});

			tvNoticeOk.setText("去好评");
			tvNoticeOk.setTextColor(getResources().getColor(R.color.white));
			tvNoticeOk.setBackground(getResources().getDrawable(R.drawable.btn_jisuan));
			tvNoticeOk.setOnClickListener(new ViewClickListener() {
				@Override
				public void onViewClick(View v) {
					try {
						Intent it = new Intent(Intent.ACTION_VIEW);
						it.setData(Uri.parse("market://details?id=" + AppConfig.packageName));
						startActivity(it);
						postPraise();
					} catch (Exception ex) {
						LogUtil.debug("您的手机上没有安装Android应用市场");
						ex.printStackTrace();
					}
					praiseDialog.dismiss();
				}
			});
		} else if (_type == 2) {
			tvContent.setText("对应用有什么意见或者建议记得告诉我们哟!");
			tvNoticeCancel.setText("去反馈");
			tvNoticeCancel.setTextColor(getResources().getColor(R.color.white));
			tvNoticeCancel.setBackground(getResources().getDrawable(R.drawable.btn_jisuan));
			tvNoticeCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FeedbackAgent agent = new FeedbackAgent(RhythmMainActivity.this);
					agent.startDefaultThreadActivity();
					// Tags the feedback thread's contact as "from" plus the app name.
					agent.getDefaultThread().setContact("来自" + getResources().getString(R.string.app_name));
					praiseDialog.dismiss();
				}
			});

			tvNoticeOk.setText("没有");
			tvNoticeOk.setTextColor(getResources().getColor(R.color.font_color));
			tvNoticeOk.setBackground(null);
			tvNoticeOk.setOnClickListener(new ViewClickListener() {
				@Override
				public void onViewClick(View v) {
					// Opens the follow-up rating dialog before this one is dismissed.
					showSimplePraiseDialog();
					praiseDialog.dismiss();
				}
			});
		}
		praiseDialog.setCancelable(true);
		if (!praiseDialog.isShowing() && !isFinishing()) {
			praiseDialog.show();
		}
	}

	private void postPraise() {
		// A fire-and-forget GET on a background thread with 3-second connect, write and read
		// timeouts, an XDns resolver built with 1500, and no connection retry. The response is
		// ignored and failures are only printed.
		ThreadUtils.runOnBackground(new Runnable() {
			@Override
			public void run() {
				String loadUrl = "http://cloud.example/AppCloud/addPraise.action?packagename=" + AppConfig.packageName + "&channel=" + AppConfig.channel;
				try {
					OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
					clientBuilder.connectTimeout(1000 * 3, TimeUnit.MILLISECONDS);
					clientBuilder.writeTimeout(1000 * 3, TimeUnit.MILLISECONDS);
					clientBuilder.readTimeout(1000 * 3, TimeUnit.MILLISECONDS);
					clientBuilder.dns(new XDns(1500));
					clientBuilder.retryOnConnectionFailure(false);
					OkHttpClient mOkHttpClient = clientBuilder.build();
					Request.Builder builder = new Request.Builder().get();
					Request request = builder.url(loadUrl).build();
					mOkHttpClient.newCall(request).execute();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
	}

	private void requestPraiseCheck() {
		// Runs off the main thread because OkHttp's execute blocks.
		ThreadUtils.runOnBackground(new Runnable() {
			@Override
			public void run() {
				String loadUrl = "http://cloud.example/AppCloud/checkPraise.action?packagename=" + AppConfig.packageName
						+ "&channel=" + AppConfig.channel;
				try {
					OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
					clientBuilder.connectTimeout(1000 * 3, TimeUnit.MILLISECONDS);
					clientBuilder.writeTimeout(1000 * 3, TimeUnit.MILLISECONDS);
					clientBuilder.readTimeout(1000 * 3, TimeUnit.MILLISECONDS);
					clientBuilder.dns(new XDns(1500));
					clientBuilder.retryOnConnectionFailure(false);
					OkHttpClient mOkHttpClient = clientBuilder.build();
					Request.Builder builder = new Request.Builder().get();
					Request request = builder.url(loadUrl).build();
					String result = mOkHttpClient.newCall(request).execute().body().string();
					// The raw response body is stored under "checkversion" before it is checked.
					PrefsHelper.saveString("checkversion", result);
					// Posts to the main thread because showPraiseDialog builds UI, and delays
					// 10000 ms. Only "1" or "2" opens a dialog; any other body does nothing.
					BaseApplication.postToMainThreadDelayed(new Runnable() {
						@Override
						public void run() {
							if ("1".equals(result)) {
								showPraiseDialog(1);
							} else if ("2".equals(result)) {
								showPraiseDialog(2);
							}
						}
					}, 10000);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
	}

	/**
	 * Created lazily on first use and reused after that.
	 */
	private LoadingDialog loadingDialog = null;

	public void showLoading(String msg) {
		if (loadingDialog == null) {
			loadingDialog = new LoadingDialog(this);
			loadingDialog.setCancelable(false);
		}
		if (!loadingDialog.isShowing() && !loadingDialog.isShowing()) {
			loadingDialog.show();
		}
		// Runs on every call, so a dialog that is already showing picks up the new message.
		loadingDialog.messageView.setText(msg);
	}

	public void hideLoading() {
		// Dismissing through the main thread lets background work call this directly.
		BaseApplication.postToMainThread(new Runnable() {
			@Override
			public void run() {
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
			}
		});
	}

	private boolean checkUpdate() {
		String check_update = PrefsHelper.getString("update_info");
		// Update info that is empty or the literal string "null" skips the check.
		if (!TextUtils.isEmpty(check_update) && !"null".equals(check_update)) {

			try {
				// A missing key or malformed JSON throws into the catch and returns false. Fields
				// assigned before the failing key keep their new values.
				JSONObject json_obj = new JSONObject(check_update);
				AppConfig.updateDescription = json_obj.getString("description") ;
				AppConfig.updateFileSize = json_obj.getLong("filesize");
				AppConfig.updateVersionName = json_obj.getString("version_name");
				AppConfig.updateVersionCode = json_obj.getInt("version_code") ;
				AppConfig.updateUrl = json_obj.getString("loadUrl");
				// For example, with a stored version_code of 21 and an installed versionCode of
				// 20, the dialog shows and the method returns true. Equal or lower codes return
				// false.
				if (AppConfig.updateVersionCode > AppConfig.versionCode) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle("发现新版本");
					builder.setMessage("最新版本:" + AppConfig.updateVersionName + "\n" + "最新版本大小:" + PrefsHelper.formatFileSize(AppConfig.updateFileSize) + "\n" +
							"更新内容：\n" + AppConfig.updateDescription);
					builder.setNegativeButton("下次再说", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							try {
								Intent it = new Intent(Intent.ACTION_VIEW);
								it.setData(Uri.parse("market://details?id=" + AppConfig.packageName));
								startActivity(it);
							} catch (Exception ex) {
								ToastUtils.showLong("您的手机上没有安装Android应用市场");
								ex.printStackTrace();
							}
						}
					});
					builder.create().show();
					return true;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}
		return false;
	}

	private void clearOnlineConfig() {
		// Clears every entry in the package-specific online-config preferences file. commit writes
		// synchronously on the calling thread.
		SharedPreferences onlineConfigSettings = BaseApplication.instance.getSharedPreferences("onlineconfig_agent_online_setting_"
				+ AppConfig.packageName, Context.MODE_MULTI_PROCESS);
		if (onlineConfigSettings != null) {
			SharedPreferences.Editor editor = onlineConfigSettings.edit();
			editor.clear();
			editor.commit();
		}
	}

	private void handleActionType() {
		String action_type = PrefsHelper.getString("action_type");
		PrefsHelper.getString("check_info");
		// The codes yima_10003 to yima_10006 map to more_item_type "0" to "3". Any non-empty code,
		// known or not, has both keys cleared afterwards, so a pending action is handled at most
		// once.
		if (!TextUtils.isEmpty(action_type)) {
			if ("yima_10003".equals(action_type)) {
				Intent intent = new Intent(instance, MoreItemActivity.class);
				intent.putExtra("more_item_type", "0");
				instance.startActivity(intent);
			} else if ("yima_10004".equals(action_type)) {

				Intent intent = new Intent(instance, MoreItemActivity.class);
				intent.putExtra("more_item_type", "1");
				instance.startActivity(intent);
			} else if ("yima_10005".equals(action_type)) {
				Intent intent = new Intent(instance, MoreItemActivity.class);
				intent.putExtra("more_item_type", "2");
				instance.startActivity(intent);
			} else if ("yima_10006".equals(action_type)) {
				Intent intent = new Intent(instance, MoreItemActivity.class);
				intent.putExtra("more_item_type", "3");
				instance.startActivity(intent);
			}
			PrefsHelper.saveString("action_type", "");
			PrefsHelper.saveString("action_url", "");
		}
	}

}
