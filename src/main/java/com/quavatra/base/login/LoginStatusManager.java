/*
 * Keeps the login type, a string containing "qq" or "weixin", under the LOGIN_STATUS preference
 * and treats any non-empty value as logged in. The type selects which stored open id to return.
 * Subclasses react through onLogin and onLogout. saveLoginInfo copies the stored profile onto the
 * current LeanCloud user and saves it in the background.
 */
package com.quavatra.base.login;

import android.text.TextUtils;

import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.SaveCallback;
import com.quavatra.base.util.AppConfig;
import com.quavatra.base.utils.PreferencesUtil;

public abstract class LoginStatusManager {
    /**
     * @param loginSatus qq, weixin
     */
    public void login(String loginSatus) {
        PreferencesUtil.putString("LOGIN_STATUS", loginSatus);
        // The status is written before the hook runs, so onLogin already sees isLoggedIn() as
        // true.
        onLogin();
    }

    public void logout() {
        PreferencesUtil.putString("LOGIN_STATUS", "");
        onLogout();
    }

    public boolean isLoggedIn() {
        String loginStatus = PreferencesUtil.getString("LOGIN_STATUS");
        return !TextUtils.isEmpty(loginStatus);
    }

    public String getOpenId() {
        String loginstatus = PreferencesUtil.getString("LOGIN_STATUS");
        if (TextUtils.isEmpty(loginstatus)) {
            return null;
        }

        // "qq" is tested first, so a value containing both words yields the qq id.
        if (loginstatus.equals("qq") || loginstatus.contains("qq")) {
            return PreferencesUtil.getString("qq_openid");
        }

        if (loginstatus.equals("weixin") || loginstatus.contains("weixin")) {
            return PreferencesUtil.getString("wexin_openid");
        }

        return null;
    }

    public abstract void onLogout();

    public abstract void onLogin();

    /**
     * @desc : 保存或更新登录信息
     */
    public void saveLoginInfo(String prefixPostion, SaveCallback saveCallback) {
        // If either check fails, nothing is saved and saveCallback is never called.
        if (isLoggedIn() && AVUser.getCurrentUser() != null) {
            String loginStatus = PreferencesUtil.getString("LOGIN_STATUS");

            AVUser currentUser = AVUser.getCurrentUser();
            if (loginStatus.equals("qq") || loginStatus.contains("qq")) {
                // For example, prefix "_2" stores loginType "qq_2". A status matching neither word
                // sets only the channel and version.
                currentUser.put("loginType", "qq" + prefixPostion);
                currentUser.put("userInfo", PreferencesUtil.getString("qq_json_result"));
            } else if (loginStatus.equals("weixin") || loginStatus.contains("weixin")) {
                currentUser.put("loginType", "weixin" + prefixPostion);
                currentUser.put("userInfo", PreferencesUtil.getString("weixin_json_result"));
            }

            currentUser.put("loginChannel", AppConfig.channel);
            currentUser.put("version", "2");

            currentUser.setFetchWhenSave(true);
            currentUser.saveInBackground(saveCallback);
        }
    }

    public interface LoginResultListener {
        void onResult(int wxErrCode);
    }
}
