/*
 * Runs QQ and WeChat sign-in and reports QQ results through LoginCallback as an error code plus a
 * string. The QQ flow logs in, saves the returned token and openid to preferences and the Tencent
 * instance, then asks for user info. If that request reports ret 100030, it re-authorizes once on
 * the main thread and asks again with retry turned off. The WeChat flow only sends an auth request
 * and parks the callback in a static field. The static tencent field is set up by loginQq, so
 * fetchQqUserInfo needs loginQq to have run first.
 */
package com.quavatra.yima.share;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.quavatra.base.BaseApplication;
import com.quavatra.base.util.PrefsHelper;
import com.quavatra.yima.util.ToastUtils;
import com.tencent.connect.UserInfo;
import com.tencent.connect.auth.QQToken;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class ThirdPartyLogin {
	/**
	 * Created by loginQq and read without a null check by fetchQqUserInfo and the retry runnable.
	 */
	static Tencent tencent;
	public static LoginCallback loginCallback;
	/**
	 * Sent as the state of every WeChat auth request.
	 */
	public static String wechatState = "dayima_wechat_login";

	/** 判断应用是否安装 */
	public static final boolean isAppInstalled(Context context,
			String packagename) {
		try {
			// getApplicationInfo throws NameNotFoundException when no package has this name, which
			// is what turns into false.
			context.getPackageManager().getApplicationInfo(
					packagename, PackageManager.GET_UNINSTALLED_PACKAGES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	public static void loginQq(final LoginCallback callback, final Activity activity) {
        if (tencent == null) {
			tencent = Tencent.createInstance("YOUR_QQ_APP_ID", BaseApplication.instance);
		}
		if (!isAppInstalled(activity, "com.tencent.mobileqq")) {
			ToastUtils.showWithDuration("请先安装QQ！", Toast.LENGTH_SHORT);
			return;
		}
		// An existing valid session is logged out so the login below starts with no session.
		if(tencent.isSessionValid())
		    tencent.logout(activity);
		tencent.login(activity, "all", new IUiListener() {

            @Override
            public void onComplete(Object response) {
                JSONObject response_json = (JSONObject)response;
                try {
                    String accessToken = response_json.getString("access_token");
                    String expires = response_json.getString("expires_in");
                    String openId = response_json.getString("openid");
                    // The values are stored even when some are empty; only the Tencent instance is
                    // guarded by the check below.
                    PrefsHelper.putString("qq_token", accessToken);
                    PrefsHelper.putString("qq_expires", expires);
                    PrefsHelper.putString("qq_openid", openId);
                    if (!TextUtils.isEmpty(accessToken)
                            && !TextUtils.isEmpty(expires)
                            && !TextUtils.isEmpty(openId)) {
                        tencent.setAccessToken(accessToken, expires);
                        tencent.setOpenId(openId);
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                // Runs even when parsing failed, with retry enabled, so the user-info request
                // decides what the callback receives.
                fetchQqUserInfo(activity, true, callback);
            }

            @Override
            public void onError(UiError arg0) {
            }

            @Override
            public void onCancel() {
                if (callback != null) {
                    // Cancellation is reported as code -1 with the text cancel.
                    callback.onResult(-1, "cancel");
                }
            }

        });
	}

	/**
	 * Callback codes: the error's own code, 0 with the user-info JSON, or a nonzero ret (100030 only
	 * when retry is off).
	 */
	static class QqUserInfoListener implements IUiListener {

		private final LoginCallback callback;
		private final Activity activity;
		/**
		 * When true, a ret of 100030 triggers one re-authorization instead of an error callback.
		 */
		private final boolean retryOnExpired ;

		QqUserInfoListener(LoginCallback callback, boolean retryOnExpired, Activity activity) {
			this.callback = callback;
			this.retryOnExpired = retryOnExpired;
			this.activity = activity;
		}

		@Override
		public void onError(UiError error) {
			if (callback != null) {
				callback.onResult(error.errorCode, error.errorMessage);
			}
		}

		@Override
		public void onComplete(Object response) {
			try {

				JSONObject json = (JSONObject) response;
				// Example: ret 100030 with retryOnExpired true posts a retry and sends nothing
				// now; the same ret on the retried request, where the flag is false, reaches the
				// callback as 100030.
				int ret = json.getInt("ret");
				if (ret != 0) {//100030: 需要重新登录
					if (ret == 100030 && retryOnExpired) {
						BaseApplication.postToMainThread(new LoginRetryRunnable(this));
					} else if (callback != null) {
						callback.onResult(ret,"授权失败,请尝试重新登录");
					}
					return;
				}
				if (callback != null) {
					// The raw JSON is saved only when a callback exists, then the same string goes
					// to the callback with code 0.
					PrefsHelper.putString("qq_json_result", json.toString());
					callback.onResult(0, json.toString());
				}
			} catch (JSONException e) {
				// A missing or non-integer ret ends here with no callback call.
				e.printStackTrace();
			}
		}



		@Override
		public void onCancel() {

		}

		class LoginRetryRunnable implements Runnable {

			private final QqUserInfoListener listener;

			LoginRetryRunnable(QqUserInfoListener listener) {
				this.listener = listener;
			}

			@Override
			public void run() {
				// Uses the static tencent and the activity captured by the original listener.
				tencent.reAuth(listener.activity, "all", new LoginRetryListener(this));
			}

			class LoginRetryListener implements IUiListener {

				private final LoginRetryRunnable runnable;

				LoginRetryListener(LoginRetryRunnable runnable) {
					this.runnable = runnable;
				}

				@Override
				public void onComplete(Object response) {
					QqUserInfoListener listener = runnable.listener;
					// The response is not read; user info is fetched again with retry off, so the
					// chain stops after one re-authorization.
					fetchQqUserInfo(listener.activity, false, listener.callback);
				}

				@Override
				public void onError(UiError error) {

				}

				@Override
				public void onCancel() {

				}
			}
		}
	}

	public static void fetchQqUserInfo(final Activity activity, final boolean retryOnExpired, final LoginCallback callback) {
		// Reads the token currently held by tencent, which loginQq set from the login response.
		QQToken qqToken = tencent.getQQToken();
		UserInfo info = new UserInfo(BaseApplication.instance,qqToken);
		info.getUserInfo(new QqUserInfoListener(callback, retryOnExpired, activity));
	}

	public static void loginWeChat(final LoginCallback callback){
		// Stored before the install check, so it replaces any earlier callback even when no
		// request is sent.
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
