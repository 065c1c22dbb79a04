package com.quavatra.yima;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.quavatra.base.util.PrefsHelper;
import com.quavatra.yima.activity.LoginActivity;
import com.quavatra.yima.activity.RhythmMainActivity;
import com.quavatra.yima.activity.RhythmSettingsActivity;

/**
 * Launcher: first start (no "RHYTHM" settings yet) opens the cycle setup, a set PIN lock opens
 * the PIN screen, otherwise the main screen; then it closes.
 */
public class RhythmActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Class<?> target;
        if (TextUtils.isEmpty(PrefsHelper.getString("RHYTHM"))) {
            target = RhythmSettingsActivity.class;
        } else if (!TextUtils.isEmpty(PrefsHelper.getString("app_password"))
                && "1".equals(PrefsHelper.getString("pwd_state"))) {
            target = LoginActivity.class;
        } else {
            target = RhythmMainActivity.class;
        }
        startActivity(new Intent(this, target));
        finish();
    }
}
