// Stand-in for the QQ connect SDK (com.tencent.tauth / com.tencent.connect), which is not served; QQ sign-in and
// sharing are not rebuilt: the client. Sign-in completes at once for this device's QQ user: its openid is fixed per app
// id, its access token new at each sign-in. A share starts the QQ app with the share's parameters as extras and
// reports completion (an error when no QQ app can take it).
package com.tencent.tauth;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class Tencent {
    private static final String EXPIRES_IN = "7776000";
    private final QQToken token;

    private Tencent(String appId) {
        token = new QQToken(appId);
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public QQToken getQQToken() {
        return token;
    }

    public boolean isSessionValid() {
        return token.isSessionValid();
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        token.setAccessToken(accessToken, expiresIn);
    }

    public void setOpenId(String openId) {
        token.setOpenId(openId);
    }

    public void logout(Context context) {
        token.setOpenId(null);
        token.setAccessToken(null, "0");
    }

    public int login(Activity activity, String scope, final IUiListener listener) {
        String openId = UUID.nameUUIDFromBytes(("qq:" + token.getAppId()).getBytes(StandardCharsets.UTF_8))
                .toString().replace("-", "").toUpperCase();
        String accessToken = UUID.randomUUID().toString().replace("-", "").toUpperCase();
        setOpenId(openId);
        setAccessToken(accessToken, EXPIRES_IN);
        final JSONObject json = new JSONObject();
        try {
            json.put("ret", 0).put("openid", openId).put("access_token", accessToken)
                    .put("pay_token", "").put("expires_in", Long.parseLong(EXPIRES_IN)).put("msg", "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(json));
        return 0;
    }

    public int reAuth(Activity activity, String scope, IUiListener listener) {
        return login(activity, scope, listener);
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        share(activity, "com.tencent.mobileqq", params, listener);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        share(activity, "com.tencent.mobileqq", params, listener);
    }

    private void share(Activity activity, String pkg, Bundle params, final IUiListener listener) {
        Intent intent = new Intent(Intent.ACTION_SEND).setPackage(pkg).putExtras(params)
                .putExtra("appid", token.getAppId());
        Runnable answer;
        try {
            activity.startActivity(intent);
            final JSONObject json = new JSONObject().put("ret", 0);
            answer = () -> listener.onComplete(json);
        } catch (ActivityNotFoundException | JSONException e) {
            final UiError error = new UiError(-6, "没有可以分享的QQ应用", e.getMessage());
            answer = () -> listener.onError(error);
        }
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
