/*
 * Drives the app's main screen under Robolectric through its tabs, calendar, day panel and the
 * screens those open, checking what each one shows and stores. Each test starts from a fresh
 * install with setup done, so today is day 11 of a 28-day cycle whose last period began 10 days
 * ago. The tap helper turns a day into a touch: it pages months with the header arrows, draws the
 * window so the cells get laid out, touches the cell's centre, then draws again so the panel reads
 * the day. Screens started by a click are rebuilt from the recorded intent by open.
 */
package com.quavatra.yima;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quavatra.yima.activity.HistoryActivity;
import com.quavatra.yima.activity.IllActivity;
import com.quavatra.yima.activity.RhythmMainActivity;
import com.quavatra.yima.activity.SaveActivity;
import com.quavatra.yima.activity.SettingsActivity;
import com.quavatra.yima.activity.ui.DiaryMainView;
import com.quavatra.yima.activity.ui.MoreView;
import com.quavatra.yima.activity.ui.NewCosmetologyView;
import com.quavatra.yima.activity.ui.NewRhythmView;
import com.quavatra.yima.db.OrmUtils;
import com.quavatra.yima.model.DateModel;
import com.quavatra.yima.model.HistoryModel;
import com.quavatra.yima.util.DateUtils;
import com.quavatra.yima.view.MonthDateView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen and its calendar tab, from the launcher with the first-run setup done. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CalendarTest {

    /**
     * The main screen built in start; tests that visit later screens still read the day panel from
     * this activity.
     */
    private Activity main;

    /** Setup done: last period 10 days ago (5 days), cycle 28; then the launcher opens the main screen. */
    @Before
    public void start() throws Exception {
        TestRun.freshInstall();
        TestRun.setupDone(10, 28, 5);
        // Setup is already done, so the launcher lands on the main screen, as
        // mainScreenShowsFourTabs checks.
        main = AppStart.start("");
    }

    private static void draw(View v) {
        // Bitmap.createBitmap rejects a zero width or height, so v must already be laid out; the
        // bitmap is only a drawing target and is dropped afterwards.
        v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private static void touch(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // The coordinates are in v's own space; a down followed 50 ms later by an up at the same
        // point reads as a tap, not a long press.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Idling the main looper runs the click work the view posts when the up arrives.
        ShadowLooper.idleMainLooper();
    }

    private static void tap(Activity a, int offset) {
        Calendar c = Calendar.getInstance();
        // Calendar.add rolls the month and year as needed, so an offset of 32 can cross into a
        // later month.
        c.add(Calendar.DAY_OF_MONTH, offset);
        tap(a, c);
    }

    /** Pages the calendar to the day's month with the header arrows and taps the day's cell. */
    private static void tap(Activity a, Calendar c) {
        MonthDateView month = a.findViewById(R.id.monthDateView);
        // Months between the shown month and the target, counted as year*12+month; from December
        // of year y to January of y+1 it is (y+1)*12+0 − (y*12+11) = 1, so one next-arrow click.
        int pages = c.get(Calendar.YEAR) * 12 + c.get(Calendar.MONTH) - month.getSelectedYear() * 12 - month.getSelectedMonth();
        for (; pages > 0; pages--) a.findViewById(R.id.imgNextMonth).performClick();
        for (; pages < 0; pages++) a.findViewById(R.id.imgPreMonth).performClick();
        View decor = a.getWindow().getDecorView();
        draw(decor); // the calendar lays out its day cells while drawing
        // Zero-based index in the month grid, filled row by row with seven cells a row; with
        // firstDayOfWeek giving 3, day 10 lands in cell 11, which is row 1, column 4.
        int cell = c.get(Calendar.DAY_OF_MONTH) - 2 + DateUtils.firstDayOfWeek(c.get(Calendar.YEAR), c.get(Calendar.MONTH));
        int w = month.getWidth() / 7, h = month.getCellHeight();
        View scroll = a.findViewById(R.id.scroll);
        int[] m = new int[2], s = new int[2];
        month.getLocationOnScreen(m);
        scroll.getLocationOnScreen(s);
        // The touch goes to the scroll container, so the cell's centre, measured from the
        // calendar's top, is shifted down by the calendar's on-screen offset below the container's
        // top.
        touch(scroll, cell % 7 * w + w / 2f, cell / 7 * h + h / 2f + m[1] - s[1]);
        draw(decor); // the day's phase reaches the panel while drawing
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void assertDay(Activity a, String phase, int daysToNext) {
        assertEquals(phase, text(a, R.id.tvDescription));
        // The second panel line is compared whole, with the day count built into the expected
        // text.
        assertEquals("距离下次月经还有" + daysToNext + "天", text(a, R.id.tvLunar));
    }

    /** Taps the tab at index (of four) on the tab strip. */
    private static void tab(Activity a, int index) {
        View top = a.findViewById(R.id.top);
        draw(top);
        // Four equal tabs span the strip: width*(2i+1)/8 is tab i's centre, for example 3/8 of the
        // width for tab 1, and y = 5 keeps the touch just inside the strip's top.
        touch(top, top.getWidth() * (2 * index + 1) / 8f, 5);
        // A second of looper time lets the page switch settle before the title is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** Clicks the view and opens the screen it starts, as Android would. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T open(Activity from, int id) throws Exception {
        // Only the next intent the activity recorded is used, so the click must start exactly one
        // screen; getComponent is read without a check, so that intent must name its class.
        from.findViewById(id).performClick();
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The screen is built with the same intent, run through setup and made visible so its
        // views get sizes.
        return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent)
                .setup().visible().get();
    }

    /** The first view of the type under v whose text is label (any text when label is null). */
    private static <T extends TextView> T find(View v, Class<T> type, String label) {
        // Pre-order walk: v itself is tested before its children and the first match ends the
        // search; the label must equal the whole text.
        if (type.isInstance(v) && (label == null || label.equals(((TextView) v).getText().toString()))) return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type, label);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void mainScreenShowsFourTabs() {
        assertTrue(main instanceof RhythmMainActivity);
        ViewGroup body = main.findViewById(R.id.body);
        assertEquals(4, body.getChildCount());
        assertTrue(body.getChildAt(0) instanceof NewRhythmView);
        assertTrue(body.getChildAt(1) instanceof DiaryMainView);
        assertTrue(body.getChildAt(2) instanceof NewCosmetologyView);
        assertTrue(body.getChildAt(3) instanceof MoreView);
        Calendar today = Calendar.getInstance();
        // Calendar months start at 0, so one is added for the title.
        assertEquals(today.get(Calendar.YEAR) + "年" + (today.get(Calendar.MONTH) + 1) + "月", text(main, R.id.tvTitle));
        tab(main, 1);
        assertEquals("日记", text(main, R.id.tvTitle));
        tab(main, 3);
        assertEquals("我的", text(main, R.id.tvTitle));
    }

    @Test
    public void loginHintUnderTheCalendarOpensTheMineTab() {
        // The hint sits inside the view with id instroduct1; clicking it pages the tab pager.
        main.findViewById(R.id.instroduct1).findViewById(R.id.layoutLoginDes).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        draw(main.getWindow().getDecorView()); // the pager lands and reports its page while drawing
        assertEquals("我的", text(main, R.id.tvTitle));
    }

    @Test
    public void tappedDaysShowPhaseAndDaysToNextPeriod() {
        // The period covers days −10 to −6, so −8 is inside it, and the next period, predicted at
        // +18, is 26 days away.
        tap(main, -8);
        assertDay(main, "月经期", 26);
        // Ovulation is predicted 14 days before the next start at +18, so on +4.
        tap(main, 4);
        assertDay(main, "排卵日-预测", 14);
        // From +12 the next start at +18 is 6 days away.
        tap(main, 12);
        assertDay(main, "安全期-预测", 6);
        tap(main, 32); // always a later month: the arrows page there
        // The following cycle starts at +46, with ovulation 14 days earlier at +32.
        assertDay(main, "排卵日-预测", 14);
    }

    @Test
    public void markingStartAndEndMovesPrediction() {
        // Marks apply to the selected day, so yesterday is tapped before the start box.
        tap(main, -1);
        main.findViewById(R.id.cbJingStart).performClick(); // five days from yesterday
        tap(main, 0);
        // The next start moves to −1 + 28 = +27, which is 27 days from today.
        assertDay(main, "月经期", 27);
        tap(main, 27);
        // +27 is the predicted start, and the one after it lies a full 28 days later.
        assertDay(main, "月经期-预测", 28);
        tap(main, 0);
        main.findViewById(R.id.cbJingEnd).performClick(); // gone today: yesterday stays alone
        // Selecting yesterday and then today again makes the panel read today's phase after the
        // end mark.
        tap(main, -1);
        tap(main, 0);
        assertDay(main, "安全期", 23);
        // From the new predicted start at +23, the next one is again a full 28-day cycle away.
        tap(main, 23);
        assertDay(main, "月经期-预测", 28);
    }

    @Test
    public void pagingFromTheThirtiethSelectsTheLastDayOfFebruary() {
        Calendar jan30 = Calendar.getInstance();
        // Next January 30 is always a later month than the current one, so tap pages forward;
        // February has no 30th, so paging must clamp the selected day.
        jan30.set(jan30.get(Calendar.YEAR) + 1, Calendar.JANUARY, 30);
        tap(main, jan30);
        main.findViewById(R.id.imgNextMonth).performClick();
        draw(main.getWindow().getDecorView());
        MonthDateView month = main.findViewById(R.id.monthDateView);
        // Moving to day 1 before adding a month lands on February 1, whose actual maximum is 28,
        // or 29 in a leap year.
        jan30.set(Calendar.DAY_OF_MONTH, 1);
        jan30.add(Calendar.MONTH, 1);
        assertEquals(Calendar.FEBRUARY, month.getSelectedMonth());
        assertEquals(jan30.getActualMaximum(Calendar.DAY_OF_MONTH), month.getSelectedDay());
        // A clone is used so that jan30 still holds February for the final check.
        Calendar mar30 = (Calendar) jan30.clone();
        mar30.set(Calendar.MONTH, Calendar.MARCH);
        mar30.set(Calendar.DAY_OF_MONTH, 30);
        tap(main, mar30);
        main.findViewById(R.id.imgPreMonth).performClick(); // and back from March 30
        draw(main.getWindow().getDecorView());
        assertEquals(Calendar.FEBRUARY, month.getSelectedMonth());
        assertEquals(jan30.getActualMaximum(Calendar.DAY_OF_MONTH), month.getSelectedDay());
    }

    @Test
    public void flowLoveEnjoyAndWeightStayAfterReopening() throws Exception {
        // Eight days ago falls inside the period, where the flow row applies.
        tap(main, -8);
        ((ViewGroup) main.findViewById(R.id.layoutRhythmAmount)).getChildAt(2).performClick();
        main.findViewById(R.id.cbLove).performClick();
        ((ViewGroup) main.findViewById(R.id.rgRecordEnjoy)).getChildAt(1).performClick();
        // The weight row opens a picker; pick(52, 5) chooses the value that is shown as "52.5".
        main.findViewById(R.id.layoutWeight).performClick();
        TestRun.pick(52, 5);
        // Finishing and starting again makes the values come back from storage instead of the live
        // views.
        main.finish();
        Activity again = AppStart.start("");
        tap(again, -8);
        ViewGroup amount = again.findViewById(R.id.layoutRhythmAmount);
        // Tapping the third flow box checks it and every box before it, so boxes 0–2 are on and
        // 3–4 are off.
        for (int i = 0; i < 5; i++) assertEquals(i <= 2, ((CheckBox) amount.getChildAt(i)).isChecked());
        assertTrue(((CheckBox) again.findViewById(R.id.cbLove)).isChecked());
        ViewGroup enjoy = again.findViewById(R.id.rgRecordEnjoy);
        // Only the tapped enjoy option, index 1, may be checked.
        for (int i = 0; i < enjoy.getChildCount(); i++) assertEquals(i == 1, ((CheckBox) enjoy.getChildAt(i)).isChecked());
        assertEquals("52.5", text(again, R.id.tvWeight));
    }

    @Test
    public void symptomsAreSavedAndShownAgain() throws Exception {
        tap(main, -8);
        IllActivity ill = open(main, R.id.layoutIll);
        find(ill.findViewById(R.id.layoutContent), CheckBox.class, "头痛").performClick();
        EditText custom = find(ill.findViewById(R.id.layoutContent), EditText.class, null);
        custom.setText("牙疼");
        // The editor action adds the typed text as its own checked box, which the reopened screen
        // must show.
        custom.onEditorAction(EditorInfo.IME_ACTION_UNSPECIFIED);
        ill.findViewById(R.id.tvEdit).performClick();
        assertTrue(ill.isFinishing());
        // Chosen symptoms are joined by a comma, with the listed one before the typed one.
        assertEquals("头痛,牙疼", text(main, R.id.tvIllDes));
        IllActivity again = open(main, R.id.layoutIll);
        assertTrue(find(again.findViewById(R.id.layoutContent), CheckBox.class, "头痛").isChecked());
        assertTrue(find(again.findViewById(R.id.layoutContent), CheckBox.class, "牙疼").isChecked());
    }

    @Test
    public void noteIsSavedShownAgainAndListedInDiary() throws Exception {
        tap(main, -2);
        SaveActivity save = open(main, R.id.layoutSave);
        ((EditText) save.findViewById(R.id.etSaveContent)).setText("今天不错");
        save.findViewById(R.id.tvEdit).performClick();
        assertTrue(save.isFinishing());
        assertEquals("今天不错", text(main, R.id.tvSave));
        tab(main, 1);
        ListView diary = main.findViewById(R.id.wrap_cycdiarys);
        // Only the one day with a note yields a diary row.
        assertEquals(1, diary.getAdapter().getCount());
        View row = diary.getAdapter().getView(0, null, diary);
        assertEquals("今天不错", ((TextView) row.findViewById(R.id.diary_content)).getText().toString());
        // A row click starts the note screen; it is rebuilt from that intent and only its text is
        // read.
        row.findViewById(R.id.diary_lay).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        SaveActivity shown = Robolectric.buildActivity(SaveActivity.class, intent).setup().get();
        assertEquals("今天不错", text(shown, R.id.tvSaveContent));
    }

    @Test
    public void diaryRowReusedForADayWithWeightShowsIt() {
        tap(main, -8);
        main.findViewById(R.id.cbLove).performClick();
        main.findViewById(R.id.layoutWeight).performClick();
        TestRun.pick(52, 5);
        tap(main, -2);
        main.findViewById(R.id.cbLove).performClick(); // no weight that day
        tab(main, 1);
        ListView diary = main.findViewById(R.id.wrap_cycdiarys);
        // Row 1 is the day two days back, which has no weight; the day with a weight is at
        // position 0.
        View row = diary.getAdapter().getView(1, null, diary);
        assertEquals(View.GONE, row.findViewById(R.id.weigth).getVisibility());
        // Row 1's view is passed back as the convert view for row 0, so the adapter must make the
        // weight field visible again on a reused row.
        row = diary.getAdapter().getView(0, row, diary);
        assertEquals(View.VISIBLE, row.findViewById(R.id.weigth).getVisibility());
        assertEquals("52.5kg", ((TextView) row.findViewById(R.id.weigth)).getText().toString());
    }

    @Test
    public void leavingAnUnsavedNoteAsksFirst() throws Exception {
        tap(main, -2);
        SaveActivity save = open(main, R.id.layoutSave);
        ((EditText) save.findViewById(R.id.etSaveContent)).setText("没保存");
        // Back with unsaved text brings up a question dialog instead of finishing.
        save.onBackPressed();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        assertTrue(find(ask.getWindow().getDecorView(), TextView.class, "是否保存编辑的内容?") != null);
        assertFalse(save.isFinishing());
        // Cancelling finishes the screen without saving, so no day record is stored.
        ask.findViewById(R.id.tvEditCancel).performClick();
        assertTrue(save.isFinishing());
        assertEquals(0, OrmUtils.queryAll(DateModel.class).size());
    }

    @Test
    public void settingsCycleMovesPredictionAndHistoryListsTheMonth() throws Exception {
        SettingsActivity settings = open(main, R.id.imgRight);
        settings.findViewById(R.id.etYjTime).performClick();
        TestRun.pick(15); // 30 days
        // Backing out of settings applies the new cycle to the calendar.
        settings.onBackPressed();
        // The last start at −10 plus 30 days puts the next period at +20.
        tap(main, 0);
        assertDay(main, "安全期", 20);
        tap(main, 20);
        // From +20, the following start lies a full 30-day cycle later, at +50.
        assertDay(main, "月经期-预测", 30);
        // History is opened from a fresh settings screen started by the same button.
        HistoryActivity history = open(open(main, R.id.imgRight), R.id.tvHistory);
        ListView list = history.findViewById(R.id.lvHistory);
        assertEquals(2, list.getAdapter().getCount()); // header and the month
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, -10);
        // The start date prints as year-month-day without zero padding, with the month shifted
        // from Calendar's 0-based value.
        assertEquals(start.get(Calendar.YEAR) + "-" + (start.get(Calendar.MONTH) + 1) + "-" + start.get(Calendar.DAY_OF_MONTH),
                ((TextView) list.getChildAt(1).findViewById(R.id.tvStart)).getText().toString());
        longPressDelete(list, 0); // the header row has nothing to delete
        assertEquals(1, OrmUtils.queryAll(HistoryModel.class).size());
        longPressDelete(list, 1);
        assertEquals(0, OrmUtils.queryAll(HistoryModel.class).size());
        // After the delete only the header row is left in the adapter.
        assertEquals(1, list.getAdapter().getCount());
    }

    /** Long-presses the list row and picks "删除" from the context menu that opens. */
    private static void longPressDelete(ListView list, int row) {
        // ListView.getChildAt counts only the rows on screen, so the row must be visible.
        list.getChildAt(row).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // The delete item has to be the first entry of the menu.
        assertEquals("删除", ((MenuItem) menu.getListView().getAdapter().getItem(0)).getTitle().toString());
        menu.getListView().performItemClick(null, 0, 0);
        // Idling runs the delete the item click posts, before the table is counted.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void backShowsThePressTwiceHint() {
        // onKeyDown is called directly, so only the screen's own back handling runs.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
        assertEquals("再按一次返回桌面", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // The second press comes straight after the first, inside the screen's repeat window, and
        // finishes it.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
    }
}
