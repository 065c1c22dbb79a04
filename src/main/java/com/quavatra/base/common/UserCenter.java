package com.quavatra.base.common;

import android.text.TextUtils;

import com.quavatra.base.util.PrefsHelper;

/**
 * Base of a user's account and cloud data: login state is pref "LOGIN_STATUS" ("qq"/"weixin"),
 * the user id is that platform's openid.
 */
public abstract class UserCenter {

    public interface ILeacnCloudAsynListener {
        void onDataAsynEnd(int result);
    }

    public abstract void doLoginSucess();

    public abstract void doLogout();

    public abstract void uploadUserData();

    public abstract int getDefaultIcon();

    public abstract void downloadUserData(ILeacnCloudAsynListener listener);

    public boolean isLogin() {
        return !TextUtils.isEmpty(PrefsHelper.getString("LOGIN_STATUS"));
    }

    public String getUserId() {
        String status = PrefsHelper.getString("LOGIN_STATUS");
        if (status.contains("qq")) {
            return PrefsHelper.getString("qq_openid");
        } else if (status.contains("weixin")) {
            return PrefsHelper.getString("wexin_openid");
        }
        return "";
    }
}
