/*
 * Every delivery, whether a first launch or a new Intent to the running screen, is handed to the
 * shared WeChat API. The screen finishes after each request or response. Replies are matched to
 * the pending login by the state value, so replies to other requests are dropped. The code
 * exchange runs through ThreadUtils.execute, and the callback is called wherever that runs, not
 * posted to the main thread.
 */
package com.quavatra.yima.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.quavatra.base.BaseApplication;
import com.quavatra.base.util.PrefsHelper;
import com.quavatra.base.util.ThreadUtils;
import com.quavatra.yima.share.LoginCallback;
import com.quavatra.yima.share.ThirdPartyLogin;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import org.json.JSONObject;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * WeChat answers a request here (IWXAPI.handleIntent routes its Intent to this screen). The answer to
 * ThirdPartyLogin.loginWeChat goes to ThirdPartyLogin.loginCallback: an error or cancel with its code, or, after the
 * auth code is exchanged for the token and openid (prefs wexin_token, wexin_expires, wexin_openid) and the profile
 * is read (pref weixin_json_result), 0 with the profile.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private static final String APP_ID = "YOUR_WX_APP_ID";
    private static final String APP_SECRET = "YOUR_WX_APP_SECRET";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest delivery.
        setIntent(intent);
        handle(intent);
    }

    private void handle(Intent intent) {
        // Without a shared API, or when the API does not handle the Intent, there is nothing to
        // answer and the screen closes at once.
        if (BaseApplication.wxApi == null || !BaseApplication.wxApi.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        // Requests coming from WeChat are not acted on; the screen just closes.
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        final LoginCallback callback = ThirdPartyLogin.loginCallback;
        // Only a SendAuth response whose state equals ThirdPartyLogin.wechatState, with a callback
        // still set, is reported. Anything else is dropped without a callback.
        if (resp instanceof SendAuth.Resp && ThirdPartyLogin.wechatState.equals(((SendAuth.Resp) resp).state)
                && callback != null) {
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                final String code = ((SendAuth.Resp) resp).code;
                // The exchange does network I/O, so it runs off this thread, and finish below does
                // not wait for it.
                ThreadUtils.execute(() -> fetchUser(code, callback));
            } else {
                // On cancel or denial, WeChat's own non-zero errCode and errStr go to the callback
                // unchanged.
                callback.onResult(resp.errCode, resp.errStr);
            }
        }
        finish();
    }

    /**
     * Two calls in a fixed order. The access_token call turns the one-time code into a token and
     * openid, and the userinfo call needs both. An errcode in either reply ends the flow with that
     * code; success ends with 0 and the profile JSON text.
     */
    private static void fetchUser(String code, LoginCallback callback) {
        try {
            JSONObject token = get("https://api.weixin.qq.com/sns/oauth2/access_token?appid=" + APP_ID + "&secret="
                    + APP_SECRET + "&code=" + code + "&grant_type=authorization_code");
            if (token.has("errcode")) {
                callback.onResult(token.getInt("errcode"), token.optString("errmsg"));
                return;
            }
            // The token fields are saved before the profile call, so they stay stored even if that
            // call then fails.
            PrefsHelper.putString("wexin_token", token.getString("access_token"));
            PrefsHelper.putString("wexin_expires", token.getString("expires_in"));
            PrefsHelper.putString("wexin_openid", token.getString("openid"));
            JSONObject user = get("https://api.weixin.qq.com/sns/userinfo?access_token="
                    + token.getString("access_token") + "&openid=" + token.getString("openid"));
            if (user.has("errcode")) {
                callback.onResult(user.getInt("errcode"), user.optString("errmsg"));
                return;
            }
            PrefsHelper.putString("weixin_json_result", user.toString());
            callback.onResult(0, user.toString());
        } catch (Exception e) {
            // Network or JSON errors, including a reply without access_token or openid, report -1.
            // String.valueOf turns a null message into "null".
            callback.onResult(-1, String.valueOf(e.getMessage()));
        }
    }

    private static JSONObject get(String url) throws Exception {
        // try-with-resources closes the response and its body; a new OkHttpClient is made for each
        // call.
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            return new JSONObject(response.body().string());
        }
    }
}
