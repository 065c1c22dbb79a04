package com.quavatra.yima.share;

import a.e.b.c.e;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.quavatra.base.BaseApplication;
import com.quavatra.base.util.PrefsHelper;
import com.quavatra.yima.util.ToastUtils;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.tauth.b_2;
import com.tencent.tauth.c_2;

import org.json.JSONException;
import org.json.JSONObject;

public class ThirdPartyLogin {
	static c_2 tencent;
	public static LoginCallback loginCallback;
	public static String wechatState = "dayima_wechat_login";

	/** 判断应用是否安装 */
	public static final boolean isAppInstalled(Context context,
			String packagename) {
		// The flag also matches packages removed with their data kept.
		try {
			context.getPackageManager().getApplicationInfo(
					packagename, PackageManager.GET_UNINSTALLED_PACKAGES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	/**
	 * Results reach callback only through fetchQqUserInfo or onCancel. Login errors are not passed
	 * on.
	 */
	public static void loginQq(final LoginCallback callback, final Activity activity) {
        if (tencent == null) {
			tencent = c_2.b("YOUR_QQ_APP_ID", BaseApplication.instance);
		}
		if (!isAppInstalled(activity, "com.tencent.mobileqq")) {
			ToastUtils.showWithDuration("请先安装QQ！", Toast.LENGTH_SHORT);
			return;
		}
		if(tencent.e())
		    tencent.g(activity);
		tencent.f(activity, "all", new b_2() {

            @Override
            public void b(Object response) {
                JSONObject response_json = (JSONObject)response;
                try {
                    String accessToken = response_json.getString("access_token");
                    String expires = response_json.getString("expires_in");
                    String openId = response_json.getString("openid");
                    // The values are stored even when empty. The client is given the session only
                    // when all three are non-empty.
                    PrefsHelper.putString("qq_token", accessToken);
                    PrefsHelper.putString("qq_expires", expires);
                    PrefsHelper.putString("qq_openid", openId);
                    if (!TextUtils.isEmpty(accessToken)
                            && !TextUtils.isEmpty(expires)
                            && !TextUtils.isEmpty(openId)) {
                        tencent.i(accessToken, expires);
                        tencent.j(openId);
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                // This still runs after a JSONException, using whatever session the client already
                // holds.
                fetchQqUserInfo(activity, true, callback);
            }

            @Override
            public void a(com.tencent.tauth.d arg0) {
            }

            @Override
            public void onCancel() {
                if (callback != null) {
                    callback.onResult(-1, "cancel");
                }
            }

        });
	}

	/**
	 * Callback codes: the error's own code, 0 with the user-info JSON, or ret when retry is off.
	 */
	static class QqLoginListener implements b_2 {

		private final LoginCallback callback;
		private final Activity activity;
		private final boolean retryOnExpired ;

		QqLoginListener(LoginCallback callback, boolean retryOnExpired, Activity activity) {
			this.callback = callback;
			this.retryOnExpired = retryOnExpired;
			this.activity = activity;
		}

		@Override
		public void a(com.tencent.tauth.d error) {
			if (callback != null) {
				callback.onResult(error.a, error.b);
			}
		}

		@Override
		public void b(Object response) {
			try {

				JSONObject json = (JSONObject) response;
				int ret = json.getInt("ret");
				if (ret == 100030) {//需要重新登录
					// The retry fetch passes false, so an expired session is retried at most once.
					if (retryOnExpired) {
						BaseApplication.postToMainThread(new LoginRetryRunnable(this));
					} else if (callback != null) {
						callback.onResult(ret,"授权失败,请尝试重新登录");
					}
					return;
				}
				// The JSON is saved only when a callback exists. A JSONException skips the
				// callback entirely.
				if (callback != null) {
					PrefsHelper.putString("qq_json_result", json.toString());
					callback.onResult(0, json.toString());
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}



		@Override
		public void onCancel() {

		}

		class LoginRetryRunnable implements Runnable {

			private final QqLoginListener listener;

			LoginRetryRunnable(QqLoginListener listener) {
				this.listener = listener;
			}

			@Override
			public void run() {
				tencent.h(listener.activity, "all", new LoginRetryListener(this));
			}

			/**
			 * Errors and cancels on the retry are ignored, so the callback is not called on those
			 * paths.
			 */
			class LoginRetryListener implements b_2 {

				private final LoginRetryRunnable runnable;

				LoginRetryListener(LoginRetryRunnable runnable) {
					this.runnable = runnable;
				}

				@Override
				public void b(Object response) {
					QqLoginListener listener = runnable.listener;
					fetchQqUserInfo(listener.activity, false, listener.callback);
				}

				@Override
				public void a(com.tencent.tauth.d error) {

				}

				@Override
				public void onCancel() {

				}
			}
		}
	}

	/**
	 * Requires loginQq to have created tencent first.
	 */
	public static void fetchQqUserInfo(final Activity activity, final boolean retryOnExpired, final LoginCallback callback) {
		e mInfo = tencent.d();
		a.e.b.a_2 info = new a.e.b.a_2(BaseApplication.instance,mInfo);
		info.k(new QqLoginListener(callback, retryOnExpired, activity));
	}

	public static void loginWeChat(final LoginCallback callback){
		// Replaced on every call, even when WeChat is not installed.
		loginCallback = callback;
		SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		req.state = wechatState;
		if (!BaseApplication.wxApi.isWXAppInstalled()) {
			ToastUtils.showWithDuration("请先安装微信！", Toast.LENGTH_SHORT);
			return;
		}
		BaseApplication.wxApi.sendReq(req);

	}

}
