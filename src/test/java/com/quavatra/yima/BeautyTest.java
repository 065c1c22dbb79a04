/*
 * Drives the app in Robolectric against the server started by appserver.AppServer.start, tapping
 * views and reading their texts rather than calling app code. Screens are reached through
 * AppStart.start, which follows the launcher's redirects, or by building one from an Intent. The
 * helpers at the end play a device's part: settle lets time pass and draws so scroll animations
 * finish, next builds whatever the last tap started, and waitFor polls a text while the main
 * looper runs, because server replies arrive later.
 */
package com.quavatra.yima;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.quavatra.yima.activity.HealthyDetailActivity;
import com.quavatra.yima.activity.HealthyKeyctivity;
import com.quavatra.yima.activity.ReduceDetailActivity;
import com.quavatra.yima.model.HealthyEntity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The beauty tab's topics, the horoscope and the health articles, against the app server's stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BeautyTest {

    /**
     * Runs before each test, so every test starts from the same freshInstall state regardless of
     * what earlier tests saved.
     */
    @Before
    public void freshInstall() throws Exception {
        TestRun.freshInstall();
    }

    /**
     * Started directly by class name, since no view on the tested screens opens it (see search).
     */
    private static final String SEARCH = "com.quavatra.yima.activity.HealthySearchActivity";

    @Test
    public void beautyTabShowsItsSubTabsAndTopicsOpenTheirArticles() throws Exception {
        Activity main = beautyTab();
        TabLayout tabs = main.findViewById(R.id.reduceTabs);
        // Four sub-tabs in this order; index 3 is the horoscope that
        // horoscopeShowsEachPeriodFromTheServer opens.
        assertEquals(4, tabs.getTabCount());
        String[] titles = {"瘦身", "美容", "备孕", "星座"};
        for (int i = 0; i < 4; i++) assertEquals(titles[i], tabs.getTabAt(i).getText().toString());
        ((ViewGroup) main.findViewById(R.id.layoutReduce1)).getChildAt(0).performClick();
        Activity slim = next(main);
        assertTrue(slim instanceof ReduceDetailActivity);
        assertEquals("丰胸", text(slim, R.id.tvTitle));
        assertTrue(text(slim, R.id.tvReduceDetail).startsWith("丰胸小方法"));
        ((ViewGroup) main.findViewById(R.id.layoutCosmetology)).getChildAt(0).performClick();
        Activity beauty = next(main);
        assertEquals("打败痘痘", text(beauty, R.id.tvTitle));
        assertTrue(text(beauty, R.id.tvReduceDetail).contains("不要用手挤痘痘"));
    }

    @Test
    public void calendarCardShowsTodaysFortuneOfTheChosenSignAndOpensIt() throws Exception {
        // Records a finished first-run setup so the launcher opens the main screen rather than the
        // cycle setup.
        TestRun.setupDone(10, 28, 5);
        Activity main = AppStart.start("");
        TextView des = main.findViewById(R.id.tvFrameDes);
        // The card shows the first sign and fills its text only after the server answers, hence
        // waitFor rather than a direct check.
        assertTrue(waitFor(des, "白羊座今日宜静心规划"));
        main.findViewById(R.id.tvChangeStars).performClick();
        // pick(1) chooses the second sign in the chooser, which the card then names 金牛座.
        TestRun.pick(1);
        assertEquals("金牛座", text(main, R.id.tvStarFrame));
        assertTrue(waitFor(des, "金牛座今日宜静心规划"));
        main.findViewById(R.id.layoutStarFrame).performClick(); // the card opens the horoscope on that sign
        Activity more = next(main);
        assertEquals("金牛座", text(more, R.id.tvStarDetailName));
        assertTrue(waitFor(more.findViewById(R.id.tvStarDetailContent), "金牛座今日宜静心规划"));
    }

    @Test
    public void horoscopeShowsEachPeriodFromTheServer() throws Exception {
        Activity main = beautyTab();
        TabLayout tabs = main.findViewById(R.id.reduceTabs);
        ((View) tabs.getTabAt(3).view).performClick();
        // Lets the tab's page finish scrolling in before views on it are tapped.
        settle(main);
        main.findViewById(R.id.tvStarDetailChange).performClick();
        TestRun.pick(4);
        TextView content = main.findViewById(R.id.tvStarDetailContent);
        assertEquals("狮子座", text(main, R.id.tvStarDetailName));
        ViewGroup periods = main.findViewById(R.id.layoutStarPeriods);
        // One expected fragment per period button, in button order: today, tomorrow, this week,
        // next week, this month, this year. The year text keeps its opening bracket.
        String[] expected = {"狮子座今日宜静心规划", "狮子座明日宜静心规划", "健康：狮子座本周注意休息",
                "健康：狮子座下周注意休息", "狮子座本月宜静心规划", "[ 狮子座今年宜静心规划"};
        for (int i = 0; i < 6; i++) {
            periods.getChildAt(i).performClick();
            // When a period fails, the message shows the expected fragment next to the text that
            // was actually shown.
            assertTrue(expected[i] + " / " + content.getText(), waitFor(content, expected[i]));
        }
    }

    @Test
    public void chooseStarReturnsTheTappedSign() throws Exception {
        Activity choose = AppStart.start("com.quavatra.starts.activity.ChooseStarActivity");
        android.widget.GridView grid = choose.findViewById(R.id.gridview);
        // performItemClick needs a view, so the adapter builds one for position 5. The chooser
        // must answer RESULT_OK with star set to 5, the tapped index.
        grid.performItemClick(grid.getAdapter().getView(5, null, grid), 5, 5);
        assertEquals(Activity.RESULT_OK, shadowOf(choose).getResultCode());
        assertEquals(5, shadowOf(choose).getResultIntent().getIntExtra("star", -1));
    }

    @Test
    public void searchListsPagesAndOpensAnArticle() throws Exception {
        Activity search = search("减肥");
        ListView list = search.findViewById(R.id.lvRecommend);
        // The first page holds 10 articles. The list may also hold a footer row, so articles
        // counts only HealthyEntity rows.
        assertEquals(10, articles(list));
        loadMore(search, list);
        // The second page adds 2, so this word has 12 results in all.
        assertTrue(TestRun.idleUntil(() -> articles(list) == 12, 5000));
        HealthyEntity eleventh = (HealthyEntity) list.getItemAtPosition(10);
        assertTrue(eleventh.title.contains("减肥"));
        // Position 10 is the first article of the second page, which shows that paged-in items
        // open too.
        list.performItemClick(null, 10, 10);
        Activity detail = next(search);
        assertEquals(eleventh.title, text(detail, R.id.tvHealthyTitle));
        assertTrue(waitFor(detail.findViewById(R.id.tvHealthyContent), "减肥相关建议"));
    }

    @Test
    public void keywordOfAnArticleListsArticlesThatOpen() throws Exception {
        Activity search = search("美容");
        ListView list = search.findViewById(R.id.lvRecommend);
        list.performItemClick(null, 0, 0);
        Activity detail = next(search);
        ViewGroup keys = detail.findViewById(R.id.layoutKey);
        // The keyword row is filled only after the article's data arrives, so its size is polled.
        assertTrue(TestRun.idleUntil(() -> keys.getChildCount() == 3, 5000));
        keys.getChildAt(2).performClick(); // "关键词：", "美容 | ", "护肤"
        Activity keyList = next(detail);
        assertTrue(keyList instanceof HealthyKeyctivity);
        assertEquals("护肤", text(keyList, R.id.tvTitle));
        ListView keyed = keyList.findViewById(R.id.goods_list);
        // The keyword list for 护肤 holds 3 articles.
        assertTrue(TestRun.idleUntil(() -> articles(keyed) == 3, 5000));
        HealthyEntity first = (HealthyEntity) keyed.getItemAtPosition(0);
        keyed.performItemClick(null, 0, 0);
        Activity article = next(keyList);
        assertEquals(first.title, text(article, R.id.tvHealthyTitle));
        assertTrue(waitFor(article.findViewById(R.id.tvHealthyContent), "相关建议"));
    }

    @Test
    public void searchRulesEmptyInputNoMatchRepeatAndEnd() throws Exception {
        // An empty search field only raises a toast; no list is loaded.
        AppStart.start(SEARCH).findViewById(R.id.tvSearch).performClick();
        assertEquals("请输入搜索关键词", ShadowToast.getTextOfLatestToast());
        // pressing search again replaces the results; the footer row opens nothing
        Activity search = search("减肥");
        ListView list = search.findViewById(R.id.lvRecommend);
        search.findViewById(R.id.tvSearch).performClick();
        // A condition that is never true runs the looper for the full second, so a late answer
        // would arrive before the count is checked.
        TestRun.idleUntil(() -> false, 1000);
        // Checked after the wait, so a count of 20 would mean the results were appended rather
        // than replaced.
        assertEquals(10, articles(list));
        // getCount() - 1 is the footer row.
        list.performItemClick(null, list.getCount() - 1, 0);
        assertNull(shadowOf(search).getNextStartedActivity());
        // past the last page the code says there is no more
        loadMore(search, list);
        assertTrue(TestRun.idleUntil(() -> articles(list) == 12, 5000));
        loadMore(search, list);
        // A third page request finds nothing beyond the 12 results and ends in the no-more toast.
        assertTrue(TestRun.idleUntil(() -> "没有更多了...".equals(ShadowToast.getTextOfLatestToast()), 5000));
        // a word nothing matches shows the empty message
        ((TextView) search.findViewById(R.id.etSearch)).setText("没有这个词");
        search.findViewById(R.id.tvSearch).performClick();
        // A header appearing is the sign that the no-match answer has been handled.
        assertTrue(TestRun.idleUntil(() -> list.getHeaderViewsCount() == 1, 5000));
        settle(search);
        TextView empty = search.findViewById(R.id.tvGoodsNull);
        assertEquals("暂无此类健康知识", empty.getText().toString());
        assertTrue(empty.isShown());
        // The old results must be gone, not just covered by the message.
        assertEquals(0, articles(list));
    }

    @Test
    public void listsAskForTheNextPageOnceWhenTheirEndIsReachedAgainWhileItLoads() throws Exception {
        // Started here because this test builds its screen directly instead of going through
        // AppStart.start, which starts the server itself.
        appserver.AppServer.start();
        // KEY_WORDS carries the word the keyword list searches for.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HealthyKeyctivity.class).putExtra("KEY_WORDS", "减肥");
        Activity keyList = Robolectric.buildActivity(HealthyKeyctivity.class, intent).setup().visible().get();
        ListView keyed = keyList.findViewById(R.id.goods_list);
        assertTrue(TestRun.idleUntil(() -> articles(keyed) == 10, 5000));
        keyed.performItemClick(null, keyed.getCount() - 1, 0); // the footer row opens nothing
        assertNull(shadowOf(keyList).getNextStartedActivity());
        // Two end-of-list drags before the answer arrives must still end with 12, because the
        // second page is asked for only once while it loads.
        endReachedTwice(keyList, keyed);
        assertEquals(12, articles(keyed));
        // the search, started with the keyboard's action key
        Activity search = AppStart.start(SEARCH);
        TextView input = search.findViewById(R.id.etSearch);
        input.setText("减肥");
        // The keyboard's done action starts the search the same way the search button does.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        ListView found = search.findViewById(R.id.lvRecommend);
        assertTrue(TestRun.idleUntil(() -> articles(found) == 10, 5000));
        endReachedTwice(search, found);
        assertEquals(12, articles(found));
    }

    @Test
    public void missingArticleShowsTheRetryView() throws Exception {
        HealthyEntity gone = new HealthyEntity();
        // An id the server has no article for, so the detail request fails.
        gone.id = 999;
        gone.title = "不存在";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HealthyDetailActivity.class)
                .putExtra("healthy_detail", gone);
        appserver.AppServer.start();
        // Not made visible, since only view visibility is checked here.
        Activity detail = Robolectric.buildActivity(HealthyDetailActivity.class, intent).setup().get();
        View retry = detail.findViewById(R.id.detail_error_refresh);
        // On failure, the retry view appears and the content layout stays hidden.
        assertTrue(TestRun.idleUntil(() -> retry.getVisibility() == View.VISIBLE, 5000));
        assertEquals(View.GONE, detail.findViewById(R.id.layoutContent).getVisibility());
    }

    // ---- driving the screens ----

    /** The main screen after the first-run setup, switched to its third tab by a tap on the tab strip. */
    static Activity beautyTab() throws Exception {
        TestRun.setupDone(10, 28, 5);
        Activity main = AppStart.start("");
        View top = main.findViewById(R.id.top);
        draw(main);
        // x at 2.5/4 of the width is the middle of the third of four equal tabs; for example, a
        // 1080px strip is touched at 675px.
        float x = top.getWidth() * 2.5f / 4, y = top.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // A DOWN and an UP at the same point make a tap through the strip's own touch handling,
        // which performClick would bypass.
        top.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        top.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        settle(main);
        // 美容 as the title confirms that the third tab opened.
        assertEquals("美容", text(main, R.id.tvTitle));
        return main;
    }

    /** The search screen (nothing shown opens it: the beauty tab hides its search icon) after a search for word. */
    static Activity search(String word) throws Exception {
        Activity search = AppStart.start(SEARCH);
        ((TextView) search.findViewById(R.id.etSearch)).setText(word);
        search.findViewById(R.id.tvSearch).performClick();
        ListView list = search.findViewById(R.id.lvRecommend);
        // Results arrive from the server later, so the list is polled until it has at least one
        // article.
        assertTrue(TestRun.idleUntil(() -> articles(list) > 0, 5000));
        return search;
    }

    /** Scrolls the list to its end and lets it come to rest, which is what asks for the next page. */
    static void loadMore(Activity a, ListView list) {
        // smoothScrollToPosition animates, so settle runs frames until the scroll stops and the
        // list notices its end.
        list.smoothScrollToPosition(list.getCount() - 1);
        settle(a);
    }

    /** The list shown at its end is dragged a little and let go twice, before the next page can arrive. */
    static void endReachedTwice(Activity a, ListView list) throws InterruptedException {
        list.setSelection(list.getCount() - 1);
        settle(a);
        // The footer row must be on screen for a drag to count as reaching the end.
        assertEquals(list.getCount() - 1, list.getLastVisiblePosition());
        float x = list.getWidth() / 2f, y = list.getHeight() / 2f;
        for (int i = 0; i < 2; i++) { // no main-thread turn in between, so the page's answer waits
            long t = SystemClock.uptimeMillis();
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            // A 50px downward drag over one second, then a release, without leaving the end of the
            // list.
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_MOVE, x, y + 50, 0));
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, y + 50, 0));
        }
        // The looper then runs a full second, so the page answer and any repeated request can
        // complete.
        TestRun.idleUntil(() -> false, 1000);
    }

    static int articles(ListView list) {
        int n = 0;
        // Header and footer rows are not HealthyEntity, so they are not counted.
        for (int i = 0; i < list.getCount(); i++) if (list.getItemAtPosition(i) instanceof HealthyEntity) n++;
        return n;
    }

    /** The activity that from started last, created as Android would. */
    static Activity next(Activity from) throws Exception {
        // getNextStartedActivity removes the Intent it returns, so each call yields the next one.
        // It returns null when nothing was started, and the line below then throws.
        Intent intent = shadowOf(from).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity next = Robolectric.buildActivity(cls, intent).setup().visible().get();
        ShadowLooper.idleMainLooper();
        return next;
    }

    static boolean waitFor(TextView view, String part) throws InterruptedException {
        // Polls for up to 5000 ms: true as soon as the text contains part, false if time runs out.
        return TestRun.idleUntil(() -> view.getText().toString().contains(part), 5000);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Lets scroll animations end: time passes and the screen is drawn, as on a device. */
    static void settle(Activity a) {
        // Six rounds of 300 ms give 1.8 s of looper time, each round followed by a draw.
        for (int i = 0; i < 6; i++) {
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
            draw(a);
        }
    }

    static void draw(Activity a) {
        View decor = a.getWindow().getDecorView();
        // The bitmap is thrown away; only the draw pass over the window's views matters.
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
    }
}
