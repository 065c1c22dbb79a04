// Stand-in for the QQ connect SDK (com.tencent.tauth / com.tencent.connect), which is not served; QQ sign-in and
// sharing are not rebuilt: the signed-in user's profile. It answers ret 0 with a profile for a valid session, and QQ's
// ret 100030 (sign in again) otherwise.
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    public void getUserInfo(final IUiListener listener) {
        final JSONObject json = new JSONObject();
        try {
            if (token.isSessionValid()) {
                json.put("ret", 0).put("msg", "").put("nickname", "QQ用户").put("gender", "女")
                        .put("figureurl_qq_1", "").put("figureurl_qq_2", "");
            } else {
                json.put("ret", 100030).put("msg", "需要重新授权");
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(json));
    }
}
