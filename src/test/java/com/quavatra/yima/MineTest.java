/*
 * Exercises the mine tab and the screens it leads to: PIN lock, QQ sign-in with cloud backup and
 * restore, account deletion, feedback, sharing, and a one-time re-upload mark made at first start.
 * The tests read the cloud directly through AVQuery on the named classes, so they see the same
 * remote state the app writes. Sign-in waits on four preference flags and then on a delayed
 * upload, and clearLocalData stands in for wiping app data so that a later sign-in has to restore
 * from the cloud. Local tables and cloud class names are paired by index in SYNCED and CLOUD.
 */
package com.quavatra.yima;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.quavatra.base.util.PrefsHelper;
import com.quavatra.feedback.FeedbackActivity;
import com.quavatra.yima.activity.LoginActivity;
import com.quavatra.yima.activity.PasswordActivity;
import com.quavatra.yima.activity.RhythmMainActivity;
import com.quavatra.yima.activity.RhythmSettingsActivity;
import com.quavatra.yima.activity.SaveActivity;
import com.quavatra.yima.activity.SettingsActivity;
import com.quavatra.yima.db.OrmUtils;
import com.quavatra.yima.model.DateModel;
import com.quavatra.yima.model.HistoryModel;
import com.quavatra.yima.model.RhythmRecord;
import com.quavatra.yima.model.YimaWeightModel;
import com.quavatra.yima.view.RhythmRecordManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The mine tab (MoreView), from the launcher with the first-run setup done (last period 10 days ago). */
@RunWith(RobolectricTestRunner.class)
public class MineTest {
    /**
     * Entry i pairs with CLOUD[i], and deleteAccountEmptiesCloudAndLocalData walks both arrays
     * with one index, so they must keep the same order and length.
     */
    private static final Class<?>[] SYNCED = {RhythmRecord.class, DateModel.class, YimaWeightModel.class, HistoryModel.class};
    /**
     * dayima_KeyValue, which holds the RHYTHM settings string, is left out of this list and
     * checked separately.
     */
    private static final String[] CLOUD = {"dayima_RhythmRecord", "dayima_DateModel", "dayima_YimaWeightModel", "dayima_HistoryModel"};

    @Before
    public void freshInstall() throws Exception {
        TestRun.freshInstall();
        TestRun.setupDone(10, 28, 5);
    }

    /** What clearing the app's data in the system settings removes (the database helper outlives a test). */
    private static void clearLocalData() {
        // Only rows are removed; the tables stay, because the database helper lives on across
        // tests.
        for (Class<?> table : SYNCED) OrmUtils.deleteAll(table);
        for (String name : new String[]{"quavatra_prefs", "leancloud_session"}) {
            // Mode 0 is private; commit writes synchronously, so the next start reads empty
            // preferences.
            RuntimeEnvironment.getApplication().getSharedPreferences(name, 0).edit().clear().commit();
        }
        // The static record cache would otherwise keep serving the deleted records.
        RhythmRecordManager.recordCache.clear();
    }

    /** Taps tab i (0 calendar ... 3 mine) of the main screen's tab strip. */
    private static void tab(Activity main, int i) {
        View top = main.findViewById(R.id.top);
        top.draw(new Canvas(Bitmap.createBitmap(top.getWidth(), top.getHeight(), Bitmap.Config.ARGB_8888)));
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Down then up at tab i's centre, width*(2i+1)/8; both events share down time 0 and
            // the current event time.
            top.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, top.getWidth() * (2 * i + 1) / 8f, 5, 0));
        }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private static RhythmMainActivity mineTab() throws Exception {
        // With setup done the launcher opens the main screen, so the cast holds.
        RhythmMainActivity main = (RhythmMainActivity) AppStart.start("");
        tab(main, 3);
        return main;
    }

    private static void typePin(Activity pinScreen, String pin) {
        GridView keys = pinScreen.findViewById(R.id.gv_keybord);
        for (char c : pin.toCharArray()) {
            // Digits 1–9 map to grid positions 0–8 and 0 maps to position 10; "1234" clicks 0, 1,
            // 2, 3 and "5678" clicks 4, 5, 6, 7.
            int position = c == '0' ? 10 : c - '1';
            keys.performItemClick(null, position, position);
        }
        // One second after the whole PIN lets the screen act on the fourth digit.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** Draws the screen, as the calendar fills its day panel while drawing. */
    private static void draw(Activity a) {
        View decor = a.getWindow().getDecorView();
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        ShadowLooper.idleMainLooper();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static <T extends Activity> T next(Activity from, Class<T> cls) {
        // getNextStartedActivity hands each recorded intent out once, so every call builds the
        // next screen that was started.
        return Robolectric.buildActivity(cls, shadowOf(from).getNextStartedActivity()).setup().visible().get();
    }

    /** Mine tab: 登录 -> QQ; the QQ app must be installed. Waits for the sign-in, the download and the upload 15 s later. */
    private static void signInWithQq(Activity main) throws Exception {
        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        // Registering the package lets the app's check for the QQ app pass.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(qq);
        main.findViewById(R.id.tvLogin).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.layoutQQ).performClick();
        // Each of the four flags turns "true" when its table's download is done; the wait is
        // bounded by 5000.
        TestRun.idleUntil(() -> Stream.of("yima_Record", "yima_data", "yima_weight", "yima_history")
                .allMatch(done -> "true".equals(PrefsHelper.getString(done))), 5000);
        // Moving the clock 16 seconds runs the upload posted 15 seconds after sign-in.
        ShadowLooper.idleMainLooper(16, TimeUnit.SECONDS);
        // The condition is never true, so this waits the full 1000 for background work to finish.
        TestRun.idleUntil(() -> false, 1000);
    }

    /** Mine tab: 注销账号, confirmed; waits until the tab shows 登录 again. */
    private static void deleteAccount(Activity main) throws InterruptedException {
        main.findViewById(R.id.text_zhuxiao).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestRun.idleUntil(() -> "登录".equals(text(main, R.id.tvLogin)), 3000);
    }

    private static List<AVObject> cloud(String className) throws Exception {
        // The limit of 1000 caps each fetch; the largest case here holds 110 records.
        return new AVQuery<AVObject>(className).limit(1000).find();
    }

    /** Whether each local period record holds the id of the cloud record with its record_time. */
    private static boolean recordsHoldTheirCloudIds() throws Exception {
        // Cloud ids keyed by record_time; Collectors.toMap throws if two cloud records share a
        // record_time.
        Map<Long, String> ids = cloud("dayima_RhythmRecord").stream().collect(Collectors.toMap(o -> o.getLong("record_time"), AVObject::getObjectId));
        // A local record with no cloud twin gets null from the map, and the equals call then
        // throws instead of returning false.
        return OrmUtils.queryAll(RhythmRecord.class).stream().allMatch(r -> ids.get(r.record_time).equals(r.objectId));
    }

    @Test
    public void pinSetWithLockOnIsAskedAtTheNextStart() throws Exception {
        RhythmMainActivity main = mineTab();
        main.findViewById(R.id.cbPwdState).performClick();
        // Turning the lock on first asks for confirmation in a dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.tvSettingsOk).performClick();
        Intent request = shadowOf(main).getNextStartedActivity();
        // The PIN screen is built from the recorded request so its result can be handed back to
        // main.
        PasswordActivity pin = Robolectric.buildActivity(PasswordActivity.class, request).setup().get();
        typePin(pin, "1234");
        // The second entry confirms the first; a mismatch leaves app_password empty.
        typePin(pin, "1235");
        assertEquals("密码输入错误，请重新输入", ShadowToast.getTextOfLatestToast());
        assertEquals("", PrefsHelper.getString("app_password"));
        typePin(pin, "1234");
        typePin(pin, "1234");
        assertEquals("1234", PrefsHelper.getString("app_password"));
        // receiveResult feeds the PIN screen's result code into main, which then checks the lock
        // box.
        shadowOf(main).receiveResult(request, shadowOf(pin).getResultCode(), null);
        assertTrue(((CheckBox) main.findViewById(R.id.cbPwdState)).isChecked());

        // With a PIN stored, the launcher opens the login screen first.
        assertTrue(AppStart.start("") instanceof LoginActivity);
    }

    @Test
    public void changePinRefusesAWrongOldPin() throws Exception {
        PrefsHelper.putString("app_password", "1234");
        RhythmMainActivity main = mineTab();
        main.findViewById(R.id.layoutPwdEdit).performClick();
        Activity pin = next(main, PasswordActivity.class);
        typePin(pin, "4321");
        assertEquals("密码输入错误，请重新输入", text(pin, R.id.tvPwdDes));
        typePin(pin, "1234");
        assertEquals("请输入四位数新密码", text(pin, R.id.tvPwdDes));
        // After the old PIN, one entry sets the new PIN, with no confirmation step.
        typePin(pin, "5678");
        assertEquals("5678", PrefsHelper.getString("app_password"));
        assertEquals(102, shadowOf(pin).getResultCode());
    }

    @Test
    public void qqSignInBacksUpTheCalendarAndBringsItBackAfterClearingData() throws Exception {
        RhythmMainActivity main = (RhythmMainActivity) AppStart.start("");
        // Drawing fills the day panel before the weight and note rows are used.
        draw(main);
        main.findViewById(R.id.layoutWeight).performClick();
        // Confirming without a change keeps the picker's starting value, which is stored as 50.0.
        ShadowDialog.getLatestDialog().findViewById(R.id.tvPickerOk).performClick();
        main.findViewById(R.id.layoutSave).performClick();
        Activity note = next(main, SaveActivity.class);
        ((TextView) note.findViewById(R.id.etSaveContent)).setText("腹痛");
        note.findViewById(R.id.tvEdit).performClick();
        main.findViewById(R.id.imgRight).performClick();
        SettingsActivity settings = next(main, SettingsActivity.class);
        settings.findViewById(R.id.etYjTime).performClick();
        // Written as days minus 15, matching pick(15) for a 30-day cycle in CalendarTest.
        TestRun.pick(30 - 15);
        settings.onBackPressed();
        String rhythm = PrefsHelper.getString("RHYTHM");
        assertTrue(rhythm.endsWith("&yjtime=30&xjq=5"));

        tab(main, 3);
        signInWithQq(main);
        assertEquals("退出", text(main, R.id.tvLogin));
        // Five records, one per day of the setup's single five-day period.
        assertEquals(5, cloud("dayima_RhythmRecord").size());
        assertEquals("腹痛", cloud("dayima_DateModel").get(0).getString("e_dictionary"));
        assertEquals("50.0", cloud("dayima_YimaWeightModel").get(0).getString("b_weight"));
        assertEquals("30", cloud("dayima_HistoryModel").get(0).getString("d_rhythm_cycle"));
        assertEquals(rhythm, cloud("dayima_KeyValue").get(0).getString("value"));

        // Tapping the same view while signed in signs out.
        main.findViewById(R.id.tvLogin).performClick();
        assertEquals("登录", text(main, R.id.tvLogin));
        clearLocalData();
        Activity setup = AppStart.start("");
        // With no local data left, the launcher opens the setup screen.
        assertTrue(setup instanceof RhythmSettingsActivity);
        setup.findViewById(R.id.btnJisuan).performClick();
        main = next(setup, RhythmMainActivity.class);
        tab(main, 3);
        signInWithQq(main);
        assertEquals(rhythm, PrefsHelper.getString("RHYTHM"));
        // Ten records, twice the five that were backed up.
        assertEquals(10, OrmUtils.queryAll(RhythmRecord.class).size());
        main = (RhythmMainActivity) AppStart.start("");
        draw(main);
        assertEquals("50.0", text(main, R.id.tvWeight));
        // Both the weight and the note come back from the cloud and show in the panel.
        assertEquals("腹痛", text(main, R.id.tvSave));
    }

    @Test
    public void deleteAccountEmptiesCloudAndLocalData() throws Exception {
        RhythmMainActivity main = mineTab();
        signInWithQq(main);
        assertEquals(5, cloud("dayima_RhythmRecord").size());
        deleteAccount(main);
        assertEquals("登录", text(main, R.id.tvLogin));
        // Each local table and its cloud class are checked together by the shared index.
        for (int i = 0; i < SYNCED.length; i++) {
            assertEquals(0, OrmUtils.queryAll(SYNCED[i]).size());
            assertEquals(0, cloud(CLOUD[i]).size());
        }
    }

    /** The cloud refuses a day it holds (code 137) and stores the new ones of the same batch. */
    @Test
    public void signingInAgainAfterClearingDataSendsOnlyNewDaysToTheCloud() throws Exception {
        RhythmMainActivity main = mineTab();
        signInWithQq(main);
        main.findViewById(R.id.tvLogin).performClick();
        clearLocalData();
        // The new period runs from −9 to −5 against −10 to −6 already uploaded; four days overlap
        // and one is new, so the cloud ends with 5 + 1 = 6.
        TestRun.setupDone(9, 28, 5);
        main = mineTab();
        signInWithQq(main);
        assertEquals(6, cloud("dayima_RhythmRecord").size());
        // Settings stay in one KeyValue object rather than gaining a second copy.
        assertEquals(1, cloud("dayima_KeyValue").size());
        List<String> ids = cloud("dayima_RhythmRecord").stream().map(AVObject::getObjectId).collect(Collectors.toList());
        assertTrue(OrmUtils.queryAll(RhythmRecord.class).stream().allMatch(r -> r.hasUpLoaded && ids.contains(r.objectId)));
        assertTrue(recordsHoldTheirCloudIds());

        deleteAccount(main);
        assertEquals(0, cloud("dayima_RhythmRecord").size());
    }

    /** 22 periods (110 records) back up and come back whole, with their own cloud ids, at each new sign-in. */
    @Test
    public void moreThanAHundredRecordsComeBackWithTheirCloudIdsAtEachSignIn() throws Exception {
        // i from 21 down to 0 gives starts 598, 570, …, 10 days ago, oldest first: 22 periods × 5
        // days = 110 records.
        for (int i = 21; i >= 0; i--) TestRun.setupDone(10 + 28 * i, 28, 5);
        RhythmMainActivity main = mineTab();
        signInWithQq(main);
        assertEquals(110, cloud("dayima_RhythmRecord").size());
        for (int i = 0; i < 2; i++) {
            main.findViewById(R.id.tvLogin).performClick();
            clearLocalData();
            // The fresh setup's five days match the newest period, so the total after restoring
            // stays 110.
            TestRun.setupDone(10, 28, 5);
            main = mineTab();
            signInWithQq(main);
            assertEquals(110, OrmUtils.queryAll(RhythmRecord.class).size());
            assertTrue(recordsHoldTheirCloudIds());
        }
    }

    @Test
    public void feedbackIsSentAndShownAfterReopeningAndAnEmptyOneGetsAHint() throws Exception {
        RhythmMainActivity main = mineTab();
        main.findViewById(R.id.layoutFeedBack).performClick();
        // The intent is kept so the feedback screen can be opened twice.
        Intent open = shadowOf(main).getNextStartedActivity();
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, open).setup().visible().get();
        feedback.findViewById(R.id.btnSend).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("还没有填写反馈内容哦", ShadowToast.getTextOfLatestToast());
        ((TextView) feedback.findViewById(R.id.etFeed)).setText("日历打不开");
        feedback.findViewById(R.id.btnSend).performClick();
        ShadowLooper.idleMainLooper();
        // A sent message clears the field and stores one CustomFeedback object.
        assertEquals("", text(feedback, R.id.etFeed));
        assertEquals(1, cloud("CustomFeedback").size());

        // A second screen built from the same intent loads the thread from the cloud.
        FeedbackActivity again = Robolectric.buildActivity(FeedbackActivity.class, open).setup().visible().get();
        ShadowLooper.idleMainLooper();
        RecyclerView thread = again.findViewById(R.id.recyclerview);
        assertEquals(1, thread.getAdapter().getItemCount());
        assertEquals("日历打不开", ((TextView) thread.getChildAt(0).findViewById(R.id.user_feedback_content)).getText().toString());
    }

    @Test
    public void sharingTheLinkBuildsTheQqRequestAndWeChatAsksForItsApp() throws Exception {
        RhythmMainActivity main = mineTab();
        main.findViewById(R.id.layoutShare).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.layout3).performClick();
        Intent qq = shadowOf(main).getNextStartedActivity();
        assertEquals("com.tencent.mobileqq", qq.getPackage());
        assertEquals(1, qq.getIntExtra("req_type", 0));
        // %3D is the URL-encoded "=", so the target URL carries pkgname=com.quavatra.yima in
        // encoded form.
        assertTrue(qq.getStringExtra("targetUrl").contains("pkgname%3Dcom.quavatra.yima"));
        assertEquals(main.getString(R.string.app_name), qq.getStringExtra("title"));

        main.findViewById(R.id.layoutShare).performClick();
        // With no WeChat app installed, the second option only shows a toast.
        ShadowDialog.getLatestDialog().findViewById(R.id.layout1).performClick();
        assertEquals("请先安装微信！", ShadowToast.getTextOfLatestToast());
        // The QQ intent was already taken above, so null means this tap started nothing.
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    /** Marks every period record as uploaded under an earlier cloud id, as an older version left them. */
    private static void markUploaded() {
        for (RhythmRecord record : OrmUtils.queryAll(RhythmRecord.class)) {
            record.hasUpLoaded = true;
            // "old" stands in for an id from an earlier upload.
            record.objectId = "old";
            java.util.HashMap<String, Object> key = new java.util.HashMap<>();
            key.put("_id", record._id);
            // Each record is written back under the key map that holds its _id.
            OrmUtils.saveOne(record, key);
        }
    }

    @Test
    public void firstStartMarksLocalDataForUploadAgainOnce() throws Exception {
        markUploaded();
        AppStart.start("");
        // The flag turns non-empty once the first start's migration has run; the wait is bounded
        // by 5000.
        assertTrue(TestRun.idleUntil(() -> !PrefsHelper.getString("xuanbao_migrate").isEmpty(), 5000));
        assertTrue(OrmUtils.queryAll(RhythmRecord.class).stream().allMatch(r -> !r.hasUpLoaded && r.objectId.isEmpty()));

        markUploaded();
        AppStart.start("");
        // With the flag already set the start resets nothing; the wait runs its full 500 so any
        // such work would have time to show.
        TestRun.idleUntil(() -> false, 500);
        assertTrue(OrmUtils.queryAll(RhythmRecord.class).stream().allMatch(r -> r.hasUpLoaded && r.objectId.equals("old")));
    }
}
