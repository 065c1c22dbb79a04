// Stand-in for LeanCloud's SDK (com.avos.avoscloud), which is not served: users in the local store's "_User" class
// (see LocalCloud), signed in with a QQ or WeChat openid. The current user's id is kept in the app's own
// SharedPreferences, as the SDK keeps its session in the app's data.
package com.avos.avoscloud;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

public class AVUser extends AVObject {
    static final String CLASS_NAME = "_User";
    private static AVUser currentUser;
    private static boolean sessionRead;
    private boolean fetchWhenSave;

    public AVUser() {
        super(CLASS_NAME);
    }

    public void setFetchWhenSave(boolean fetchWhenSave) {
        // The flag is kept but never read in this stub, and LocalCloud.save always refills the
        // object from its whole stored row, unlike the SDK, where it asks the server to return the
        // saved fields.
        this.fetchWhenSave = fetchWhenSave;
    }

    private static SharedPreferences session() {
        try {
            Context app = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            return app == null ? null : app.getSharedPreferences("leancloud_session", Context.MODE_PRIVATE);
        } catch (ReflectiveOperationException | LinkageError e) {
            return null;
        }
    }

    private static void setCurrentUser(AVUser user) {
        currentUser = user;
        sessionRead = true;
        SharedPreferences prefs = session();
        if (prefs != null) {
            prefs.edit().putString("objectId", user == null ? null : user.getObjectId()).apply();
        }
    }

    public static synchronized AVUser getCurrentUser() {
        if (!sessionRead) {
            sessionRead = true;
            SharedPreferences prefs = session();
            String id = prefs == null ? null : prefs.getString("objectId", null);
            if (id != null) {
                try {
                    currentUser = new AVQuery<AVUser>(CLASS_NAME).get(id);
                } catch (AVException e) {
                    currentUser = null;
                }
            }
        }
        return currentUser;
    }

    public static synchronized void logOut() {
        setCurrentUser(null);
    }

    /** Signs in the user bound to this platform's openid, creating that user on its first sign-in. */
    public static void loginWithAuthData(AVThirdPartyUserAuth auth, final LogInCallback<AVUser> callback) {
        AVUser user = null;
        AVException error = null;
        String prefix = "authData." + auth.getSnsType() + ".";
        try {
            if (auth.getUserId() == null || auth.getUserId().isEmpty()) {
                throw new AVException(AVException.OTHER_CAUSE, "authData has no openid");
            }
            List<AVUser> found = new AVQuery<AVUser>(CLASS_NAME).whereEqualTo(prefix + "openid", auth.getUserId()).find();
            user = found.isEmpty() ? new AVUser() : found.get(0);
            user.put(prefix + "openid", auth.getUserId());
            user.put(prefix + "access_token", auth.getAccessToken());
            user.put(prefix + "expires_in", auth.getExpireAt());
            user.save();
            synchronized (AVUser.class) {
                setCurrentUser(user);
            }
        } catch (AVException e) {
            user = null;
            error = e;
        }
        final AVUser result = user;
        final AVException failure = error;
        LocalCloud.post(() -> callback.done(result, failure));
    }

    public static class AVThirdPartyUserAuth {
        private final String accessToken;
        private final String expireAt;
        private final String snsType;
        private final String userId;

        public AVThirdPartyUserAuth(String accessToken, String expireAt, String snsType, String userId) {
            this.accessToken = accessToken;
            this.expireAt = expireAt;
            this.snsType = snsType;
            this.userId = userId;
        }

        public String getAccessToken() {
            return accessToken;
        }

        public String getExpireAt() {
            return expireAt;
        }

        public String getSnsType() {
            return snsType;
        }

        public String getUserId() {
            return userId;
        }
    }
}
