/*
 * Checks which screen the launcher opens in each state, then the first-run setup and the PIN
 * unlock, each test starting from a fresh install. The launcher is started with an empty class
 * name. The prefs and period records set up first decide which screen it opens. Taps go through
 * the real views and picker dialogs, and the resulting prefs, records and next started screen are
 * read back.
 */
package com.quavatra.yima;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import com.quavatra.base.util.PrefsHelper;
import com.quavatra.yima.activity.LoginActivity;
import com.quavatra.yima.activity.RhythmMainActivity;
import com.quavatra.yima.activity.RhythmSettingsActivity;
import com.quavatra.yima.db.OrmUtils;
import com.quavatra.yima.model.RhythmRecord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start: the launcher's routes, the first-run setup and the PIN unlock. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void freshInstall() throws Exception {
        TestRun.freshInstall();
    }

    private static String next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // null when the activity started nothing.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void launcherRoutesBySetupAndPinLock() throws Exception {
        assertTrue(AppStart.start("") instanceof RhythmSettingsActivity);
        // A finished setup with the last period 10 days ago, a 28-day cycle and 5-day periods.
        TestRun.setupDone(10, 28, 5);
        assertTrue(AppStart.start("") instanceof RhythmMainActivity);
        PrefsHelper.putString("app_password", "1234");
        // A stored password alone does not lock the app.
        assertTrue(AppStart.start("") instanceof RhythmMainActivity);
        PrefsHelper.putString("pwd_state", "1");
        // The launcher shows the PIN screen only once pwd_state is "1" as well.
        assertTrue(AppStart.start("") instanceof LoginActivity);
    }

    @Test
    public void firstRunSetupSavesCycleAndRecordsThenOpensMain() throws Exception {
        Activity setup = AppStart.start("");
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, -10);
        setup.findViewById(R.id.layoutRhythm).performClick();
        // Calendar months run from 0 to 11, so one is added for the picker's month.
        TestRun.pick(start.get(Calendar.YEAR), start.get(Calendar.MONTH) + 1, start.get(Calendar.DAY_OF_MONTH));
        TestRun.pick(13); // the cycle picker's 28
        TestRun.pick(2); // the period picker's 5
        setup.findViewById(R.id.btnJisuan).performClick();

        // The setup stores the date and both lengths in the RHYTHM pref as one query-style string.
        assertEquals("year=" + start.get(Calendar.YEAR) + "&month=" + (start.get(Calendar.MONTH) + 1) + "&day="
                + start.get(Calendar.DAY_OF_MONTH) + "&yjtime=28&xjq=5", PrefsHelper.getString("RHYTHM"));
        // One record for each period day, 5 here.
        assertEquals(5, OrmUtils.queryAll(RhythmRecord.class).size());
        assertEquals(RhythmMainActivity.class.getName(), next(setup));
        assertTrue(setup.isFinishing());
        assertTrue(AppStart.start(RhythmMainActivity.class.getName()) instanceof RhythmMainActivity);
    }

    private static void type(Activity login, String pin) {
        GridView keys = login.findViewById(R.id.gv_keybord);
        for (char c : pin.toCharArray()) {
            // Keys '1' to '9' sit at positions 0 to 8 and '0' sits at 10, so "1234" taps positions
            // 0 to 3.
            int position = c == '0' ? 10 : c - '1';
            keys.performItemClick(null, position, position);
        }
    }

    @Test
    public void pinUnlockRefusesWrongPinAndOpensMainOnRightOne() throws Exception {
        TestRun.setupDone(10, 28, 5);
        PrefsHelper.putString("app_password", "1234");
        PrefsHelper.putString("pwd_state", "1");
        Activity login = AppStart.start("");
        type(login, "4321");
        // Runs posts delayed by up to 600 ms, so the wrong-PIN message is set before it is read.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals("密码错误,请重新输入", ((TextView) login.findViewById(R.id.tvLoginDes)).getText().toString());
        assertNull(next(login));
        type(login, "1234");
        // The right PIN opens the main screen with no further idling.
        assertEquals(RhythmMainActivity.class.getName(), next(login));
    }
}
