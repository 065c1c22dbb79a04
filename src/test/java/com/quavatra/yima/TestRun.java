package com.quavatra.yima;

import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import com.quavatra.base.util.PrefsHelper;
import com.quavatra.yima.view.RhythmRecordManager;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** What the tests share: waiting for background work to reach the main thread, and a finished first-run setup. */
public class TestRun {

    /** Runs the main looper until the condition holds (background threads post their results there), at most ms. */
    public static boolean idleUntil(BooleanSupplier condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(20);
        }
    }

    /**
     * A fresh install in a new process. Robolectric keeps static fields between tests, so this closes DatabaseHelper's
     * singleton (the test gets its own database), empties the period-record cache and the LeanCloud replacement's store.
     */
    public static void freshInstall() throws ReflectiveOperationException {
        java.lang.reflect.Field instance = com.quavatra.yima.db.DatabaseHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        if (instance.get(null) != null) ((com.quavatra.yima.db.DatabaseHelper) instance.get(null)).close();
        instance.set(null, null);
        RhythmRecordManager.recordCache.clear();
        RhythmRecordManager.noRecordsFlag = false;
        new java.io.File(System.getProperty("leancloud.dir", "target/leancloud"), "store.json").delete();
    }

    /** The state the first-run setup leaves: pref "RHYTHM" and the period records, last period daysAgo days ago. */
    public static void setupDone(int daysAgo, int cycle, int period) {
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, -daysAgo);
        PrefsHelper.putString("RHYTHM", "year=" + start.get(Calendar.YEAR) + "&month=" + (start.get(Calendar.MONTH) + 1)
                + "&day=" + start.get(Calendar.DAY_OF_MONTH) + "&yjtime=" + cycle + "&xjq=" + period);
        start.set(Calendar.HOUR_OF_DAY, 10);
        start.set(Calendar.MINUTE, 1);
        start.set(Calendar.SECOND, 1);
        RhythmRecordManager.createRecordsFrom(start.getTimeInMillis(), period);
    }

    /** Sets the wheels of the picker dialog on screen and confirms it, as the user does. */
    public static void pick(int... values) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ViewGroup wheels = dialog.findViewById(R.id.layoutPickerWheels);
        for (int i = 0; i < values.length; i++) ((NumberPicker) wheels.getChildAt(i)).setValue(values[i]);
        dialog.findViewById(R.id.tvPickerOk).performClick();
        ShadowLooper.idleMainLooper();
    }
}
