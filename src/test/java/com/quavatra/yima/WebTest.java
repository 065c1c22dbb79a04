/*
 * Covers the daily quote cards, the app's web screens, push clicks, the update and rating prompts
 * and one stored action, each test starting from a fresh install. Screens are built straight from
 * Intents with extras. Links are judged by calling the screen's WebViewClient: a true answer means
 * the screen routed the link itself, often as an Intent that opened() reads back. The card tests
 * compute the expected quote from the same data file the server reads. They then run the main
 * looper until the text and images fetched in the background appear. Load errors are driven by
 * calling onReceivedError and then tapping the retry view.
 */
package com.quavatra.yima;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quavatra.base.permission.PermissionsActivity;
import com.quavatra.base.util.AppConfig;
import com.quavatra.base.util.PrefsHelper;
import com.quavatra.yima.activity.AdDetailActivity;
import com.quavatra.yima.activity.AdTextActivity;
import com.quavatra.yima.activity.BookDetailActivity;
import com.quavatra.yima.activity.BookLoginActivity;
import com.quavatra.yima.activity.HealthyDetailActivity;
import com.quavatra.yima.activity.MoreItemActivity;
import com.quavatra.yima.activity.OneActivity;
import com.quavatra.yima.activity.QRcodeActivity;
import com.quavatra.yima.activity.ReadDetailActivity;
import com.quavatra.yima.activity.RhythmMainActivity;
import com.quavatra.yima.activity.UpdateActivity;
import com.quavatra.yima.activity.WebDetailActivity;
import com.quavatra.yima.activity.h5.FortuneActivity;
import com.quavatra.yima.activity.h5.FortuneDetailActivity;
import com.quavatra.yima.model.BaguaEntity;
import com.quavatra.yima.view.slideview.SlideBodyView1;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Daily cards, web screens, push, update and rating prompts. */
@RunWith(RobolectricTestRunner.class)
public class WebTest {

    @Before
    public void freshInstall() throws Exception {
        TestRun.freshInstall();
    }

    /**
     * Matches what opened() returns for an implicit view Intent to the app's store page: the
     * action, one space, then the address.
     */
    private static final String MARKET = Intent.ACTION_VIEW + " market://details?id=com.quavatra.yima";

    /** The quote the stand-in packs for a yyyyMMdd day (its rule: the day number modulo the quotes). */
    private static String quote(String day) throws Exception {
        // Reads the quote list from the server's data file.
        JSONArray quotes = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data/cards.json")),
                StandardCharsets.UTF_8)).getJSONArray("quotes");
        // The day number since the epoch: the parsed midnight in milliseconds, divided by the
        // 86400000 ms of a day and truncated.
        int n = (int) (new SimpleDateFormat("yyyyMMdd").parse(day).getTime() / 86400000L);
        // floorMod keeps the index in range even for a negative day number; with 7 quotes, day
        // 20000 picks index 20000 mod 7 = 1.
        return quotes.getString(Math.floorMod(n, quotes.length()));
    }

    private static String today() {
        return new SimpleDateFormat("yyyyMMdd").format(new Date());
    }

    private static Activity main() throws Exception {
        // With setup done, the launcher opens the main screen, and the quote card sits on that
        // screen.
        TestRun.setupDone(10, 28, 5);
        return AppStart.start("");
    }

    /** The next screen a screen started: its class, or the action and address it handed out. */
    private static String opened(Activity screen) {
        Intent intent = shadowOf(screen).getNextStartedActivity();
        // An explicit Intent gives its class name; an implicit one has no component, so its action
        // and data are joined instead.
        return intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction() + " " + intent.getDataString();
    }

    @Test
    public void calendarQuoteCardShowsTodaysZip() throws Exception {
        Activity main = main();
        TextView text = main.findViewById(R.id.tvOneContent);
        ImageView image = main.findViewById(R.id.imgOne);
        // The text and the image arrive separately from background work, so the wait covers both.
        assertTrue(TestRun.idleUntil(() -> text.length() > 0 && image.getDrawable() != null, 10000));
        assertEquals(quote(today()), text.getText().toString());
    }

    /** Opens the cards from the calendar and grants storage through PermissionsActivity, which fills the pages. */
    private static OneActivity openCards() throws Exception {
        Activity main = main();
        main.findViewById(R.id.layoutOne).performClick();
        OneActivity one = Robolectric.buildActivity(OneActivity.class, shadowOf(main).getNextStartedActivity())
                .setup().visible().get();
        // Confirming the storage dialog starts the permission screen for a result.
        ShadowDialog.getLatestDialog().findViewById(R.id.tvSettingsOk).performClick();
        Intent ask = shadowOf(one).getNextStartedActivityForResult().intent;
        // Granted before the permission screen is built, so it finds the permission already held
        // and sets its result at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity perm = Robolectric.buildActivity(PermissionsActivity.class, ask).setup().get();
        // The result goes back to the cards screen, which then fills its pages.
        shadowOf(one).receiveResult(ask, shadowOf(perm).getResultCode(), null);
        return one;
    }

    private static ViewGroup page(OneActivity one, int i) {
        // Page i is child i of the pager; 0 is today and each later page is a day earlier.
        return (ViewGroup) ((ViewGroup) one.findViewById(R.id.body)).getChildAt(i);
    }

    private static String text(ViewGroup page) {
        // Child 1 of a page holds the quote text, child 0 the image, and child 2 carries the day
        // as its tag.
        return ((TextView) page.getChildAt(1)).getText().toString();
    }

    /** The user swipes to page i; the pager reports it when its scroll ends. */
    private static void swipeTo(OneActivity one, int i) {
        SlideBodyView1 body = one.findViewById(R.id.body);
        body.scrollToPage(i);
        // One second of looper time lets the scroll animation run to its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // computeScroll is where the pager sees that the scroll has ended and reports the page.
        body.computeScroll();
    }

    @Test
    public void cardsShowTodayAndEarlierDaySaveTheImageAndShareIt() throws Exception {
        OneActivity one = openCards();
        // Ten pages: today and the nine days before it.
        assertEquals(10, ((ViewGroup) one.findViewById(R.id.body)).getChildCount());
        assertTrue(TestRun.idleUntil(() -> text(page(one, 0)).length() > 0, 10000));
        assertEquals(quote(today()), text(page(one, 0)));
        ViewGroup yesterday = page(one, 1);
        // The day is read from the page rather than computed, so the test follows the page's own
        // date.
        String day = yesterday.getChildAt(2).getTag().toString();
        assertTrue(TestRun.idleUntil(() -> text(yesterday).length() > 0
                && ((ImageView) yesterday.getChildAt(0)).getDrawable() != null, 10000));
        assertEquals(quote(day), text(yesterday));

        swipeTo(one, 1);
        one.findViewById(R.id.imgDownload).performClick();
        // The image is saved under the cache dir, named by the page's day.
        File saved = new File(AppConfig.cacheDir + day + ".png");
        assertTrue(saved.exists());
        // The toast names the full path of the saved file.
        assertEquals("已保存至" + saved.getAbsolutePath(), ShadowToast.getTextOfLatestToast());

        one.findViewById(R.id.imgMenu).performClick();
        // Opening the share menu writes the page's image to a share file named by its day; the
        // wait covers that write.
        File shared = new File(AppConfig.ROOT_DIR + "share_img/share_img" + day + ".png");
        assertTrue(TestRun.idleUntil(shared::exists, 10000));
        ShadowDialog.getLatestDialog().findViewById(R.id.layout3).performClick(); // QQ
        Intent qq = shadowOf(one).getNextStartedActivity();
        assertEquals("com.tencent.mobileqq", qq.getPackage());
        // The share Intent carries the path of the share file, not of the saved copy.
        assertEquals(shared.getPath(), qq.getStringExtra("imageLocalUrl"));
        one.findViewById(R.id.layoutAttention).performClick();
        // The attention button opens the QR code screen.
        assertEquals(QRcodeActivity.class.getName(), opened(one));
    }

    @Test
    public void dayWithoutZipStaysEmptyAndSavingItFails() throws Exception {
        OneActivity one = openCards();
        ViewGroup yesterday = page(one, 1);
        assertTrue(TestRun.idleUntil(() -> text(yesterday).length() > 0, 10000)); // fetched with the others
        assertEquals("", text(page(one, 9))); // 9 days back, past the days the server keeps
        swipeTo(one, 9);
        one.findViewById(R.id.imgDownload).performClick();
        // Saving the empty page fails with this toast.
        assertEquals("保存失败", ShadowToast.getTextOfLatestToast());
    }

    private static <T extends Activity> T screen(Class<T> cls, String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
        // Extras come in key, value pairs; an odd count would read past the end of the array and
        // throw.
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static String loaded(Activity screen, int web) {
        return shadowOf((WebView) screen.findViewById(web)).getLastLoadedUrl();
    }

    /** A tap on a link in the page: what the screen's WebViewClient answers (true: it handled the link itself). */
    private static boolean follow(Activity screen, int web, String link) {
        WebView view = screen.findViewById(web);
        // Calls the client directly, as the web view would on a tap.
        return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, link);
    }

    /** The page fails to load (no host): the error view shows, and its retry button loads the page again. */
    private static void failAndRetry(Activity screen, int web, int error, int retry) {
        String page = loaded(screen, web);
        WebView view = screen.findViewById(web);
        // A blank page is loaded first, so after the retry the last loaded address equals the page
        // only if the retry really reloaded it.
        view.loadUrl("about:blank");
        // Uses the four-argument callback with a failed host lookup.
        shadowOf(view).getWebViewClient().onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "", "");
        assertEquals(View.VISIBLE, screen.findViewById(error).getVisibility());
        screen.findViewById(retry).performClick();
        assertEquals(View.GONE, screen.findViewById(error).getVisibility());
        assertEquals(page, loaded(screen, web));
    }

    @Test
    public void h5ScreensLoadTheirPageHandPaymentsOutAndRetry() {
        // The base library's screen and the app's own screen of the same name must behave the
        // same.
        for (Class<? extends Activity> cls : Arrays.asList(com.quavatra.base.activity.WebH5Activity.class,
                com.quavatra.yima.activity.WebH5Activity.class)) {
            Activity h5 = screen(cls, "url", "https://h5.example/mall", "title", "福利");
            assertEquals("福利", ((TextView) h5.findViewById(R.id.tvTitle)).getText().toString());
            assertEquals("https://h5.example/mall", loaded(h5, R.id.x5StarsDetailwebView));
            failAndRetry(h5, R.id.x5StarsDetailwebView, R.id.detail_webview_error, R.id.detail_error_refresh);
            // The payment app's scheme returns true and is handed out as a view Intent.
            assertTrue(follow(h5, R.id.x5StarsDetailwebView, "alipays://platformapi/startapp?appId=1"));
            assertEquals(Intent.ACTION_VIEW + " alipays://platformapi/startapp?appId=1", opened(h5));
            // Ordinary https links stay in the page.
            assertFalse(follow(h5, R.id.x5StarsDetailwebView, "https://h5.example/item"));
            // Without a url extra the screen closes itself.
            assertTrue(screen(cls).isFinishing()); // no url
        }
        Activity base = screen(com.quavatra.base.activity.WebH5Activity.class, "url", "https://h5.example/mall");
        // The second pay scheme is checked on the base screen only.
        assertTrue(follow(base, R.id.x5StarsDetailwebView, "weixin://wap/pay?prepay=1"));
        assertEquals(Intent.ACTION_VIEW + " weixin://wap/pay?prepay=1", opened(base));
    }

    @Test
    public void fortuneScreensLoadTheirPageAndRoutePayLinks() {
        Activity fortune = screen(FortuneActivity.class);
        // The fortune screen loads its fixed page without any extras.
        assertEquals("http://www.app-host.example/yunshi.html", loaded(fortune, R.id.webFortune));
        failAndRetry(fortune, R.id.webFortune, R.id.fortune_webview_error, R.id.fortune_error_refresh);
        assertTrue(follow(fortune, R.id.webFortune, "weixin://wap/pay?prepay=1"));
        assertEquals(Intent.ACTION_VIEW + " weixin://wap/pay?prepay=1", opened(fortune));
        assertTrue(follow(fortune, R.id.webFortune, "https://mclient.alipay.com/home.htm"));
        assertEquals("https://mclient.alipay.com/home.htm", loaded(fortune, R.id.webFortune)); // no order: the SDK leaves it to the page
        // Links on the app's own host stay in the page.
        assertFalse(follow(fortune, R.id.webFortune, "http://www.app-host.example/pay.html"));

        Activity detail = screen(FortuneDetailActivity.class, "url", "https://fortune.example/bz");
        assertEquals("https://fortune.example/bz", loaded(detail, R.id.webFortune));
        // Later pages of the same site stay in the view.
        assertFalse(follow(detail, R.id.webFortune, "https://fortune.example/bz/2"));
        assertTrue(follow(detail, R.id.webFortune, "https://wx.tenpay.com/pay?id=1"));
        // A pay link is handed out as a view Intent, and the screen finishes.
        assertEquals(Intent.ACTION_VIEW + " https://wx.tenpay.com/pay?id=1", opened(detail));
        assertTrue(detail.isFinishing());
    }

    @Test
    public void bookScreensOpenReaderAndLoginAndDownloadTheReaderApp() {
        Activity book = screen(BookDetailActivity.class, "book_detail_url", "https://novel.example/Home/");
        assertEquals("https://novel.example/Home/", loaded(book, R.id.x5WebView));
        failAndRetry(book, R.id.x5WebView, R.id.detail_webview_error, R.id.detail_error_refresh);
        // A book link opens the reader and carries the link in read_detail_url.
        assertTrue(follow(book, R.id.x5WebView, "https://novel.example/book/42"));
        Intent read = shadowOf(book).getNextStartedActivity();
        assertEquals("https://novel.example/book/42", read.getStringExtra("read_detail_url"));
        assertTrue(follow(book, R.id.x5WebView, "https://sj.qq.com/app"));
        // A link to the app download host routes to the login screen.
        assertEquals(BookLoginActivity.class.getName(), opened(book));
        // The same book link with an exposure query is left to the page.
        assertFalse(follow(book, R.id.x5WebView, "https://novel.example/book/42?exposure=1"));

        Activity reader = Robolectric.buildActivity(ReadDetailActivity.class, read).setup().get();
        assertEquals("https://novel.example/book/42", loaded(reader, R.id.x5WebView));
        assertFalse(follow(reader, R.id.x5WebView, "https://novel.example/book/42/2"));
        assertTrue(follow(reader, R.id.x5WebView, "https://sj.qq.com/app"));
        assertEquals(BookLoginActivity.class.getName(), opened(reader));

        Activity login = screen(BookLoginActivity.class);
        login.findViewById(R.id.btnDownload).performClick();
        DownloadManager dm = (DownloadManager) login.getSystemService(Activity.DOWNLOAD_SERVICE);
        // Only the host of the download address is checked.
        assertTrue(shadowOf(shadowOf(dm).getRequest(0)).getUri().toString().startsWith("https://wxz.myapp.com/"));
    }

    @Test
    public void adScreensShowTheirContentAndOpenTheStore() {
        // The pref holds a tag, a dollar sign and a package; the part after the sign becomes the
        // store id, as the store address below shows.
        PrefsHelper.putString("self_splash", "splash$com.example.reader");
        Activity text = screen(AdTextActivity.class, "ad_detail_url", "https://ad.example/novel");
        assertEquals("https://ad.example/novel", loaded(text, R.id.x5ADetailwebView));
        text.findViewById(R.id.btnDown).performClick();
        assertEquals(Intent.ACTION_VIEW + " market://details?id=com.example.reader", opened(text));

        Activity detail = screen(AdDetailActivity.class, "AD_TAG", "nsjz"); // asset ad/ad_nsjz.txt
        assertEquals("推荐应用", ((TextView) detail.findViewById(R.id.tvTitle)).getText().toString());
        ViewGroup content = detail.findViewById(R.id.layoutAd);
        // The last child of the ad content is the store button.
        content.getChildAt(content.getChildCount() - 1).performClick();
        assertEquals(MARKET, opened(detail));
    }

    @Test
    public void qrCodePageShowsItsAssetBlocksAdHostsAndSharesTheCode() throws Exception {
        // The blocked-host list that the QR page checks requests against.
        PrefsHelper.putString("dns_config", "ads.example");
        Activity qr = screen(QRcodeActivity.class);
        assertEquals("file:////android_asset/meiriqian/meiriqian.html", loaded(qr, R.id.x5WebView));
        WebView view = qr.findViewById(R.id.x5WebView);
        // A non-null response means the client answers the request itself instead of fetching it.
        assertNotNull(shadowOf(view).getWebViewClient().shouldInterceptRequest(view, "https://ads.example/a.js"));
        // null lets hosts outside the list load normally.
        assertNull(shadowOf(view).getWebViewClient().shouldInterceptRequest(view, "https://cdn.example/a.js"));
        qr.findViewById(R.id.imgMenu).performClick();
        // The code has no day, so its share file carries eight zeros where a day would go.
        assertTrue(TestRun.idleUntil(() -> new File(AppConfig.ROOT_DIR + "share_img/share_img00000000.png").exists(), 10000));
        Dialog share = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, share.findViewById(R.id.layout3).getVisibility()); // no QQ for the code
        share.findViewById(R.id.layout1).performClick();
        // The first target's app is not installed, so a toast asks for it.
        assertEquals("请先安装微信！", ShadowToast.getTextOfLatestToast());
    }

    /** The push service's broadcast for a click on a notification with this custom content. */
    private static void push(String custom) {
        // setPackage keeps the broadcast inside this app, so the app's own receiver gets it.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.baidu.android.pushservice.action.notification.CLICK")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra("notification_title", "经期助手").putExtra("notification_content", "新文章")
                .putExtra("extra_extra_custom_content", custom));
        // Idles so that the receiver's work, and the screens it starts, are done before the
        // checks.
        ShadowLooper.idleMainLooper();
    }

    /** The latest screen started from the application (Robolectric hands them back newest first). */
    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void pushClickOpensTheArticleOrPageItNamesOverTheMainScreen() throws Exception {
        // Starts the local app server that the article screen fetches from.
        appserver.AppServer.start();
        // The action holds a category and the article, which is itself JSON written as a string.
        String action = new JSONObject().put("category", 5).put("healthy", new JSONObject().put("id", 1).toString()).toString();
        push(new JSONObject().put("type", "healthy").put("action", action).toString());
        Intent article = nextStarted(); // started last, so it lies over the main screen
        assertEquals(HealthyDetailActivity.class.getName(), article.getComponent().getClassName());
        // The main screen was started first, so it comes out second.
        assertEquals(RhythmMainActivity.class.getName(), nextStarted().getComponent().getClassName());
        Activity detail = Robolectric.buildActivity(HealthyDetailActivity.class, article).setup().get();
        TextView content = detail.findViewById(R.id.tvHealthyContent);
        assertTrue(TestRun.idleUntil(() -> content.getText().toString().contains("规律作息"), 10000)); // article 1's text

        push(new JSONObject().put("type", "book").put("action", new JSONObject().put("title", "热题")
                .put("url", "https://news.example/hot/1").toString()).toString());
        // A book push opens a web page screen, again over the main screen.
        Activity page = Robolectric.buildActivity(WebDetailActivity.class, nextStarted()).setup().get();
        assertEquals(RhythmMainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("今日热题", ((TextView) page.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("https://news.example/hot/1", loaded(page, R.id.x5StarsDetailwebView));
        failAndRetry(page, R.id.x5StarsDetailwebView, R.id.detail_webview_error, R.id.detail_error_refresh);
        // Links inside the page stay in the view.
        assertFalse(follow(page, R.id.x5StarsDetailwebView, "https://news.example/hot/2"));

        // min_version 999 is above this app's version.
        push(new JSONObject().put("type", "healthy").put("min_version", 999).put("action", action).toString());
        assertEquals(RhythmMainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertNull(nextStarted()); // too new for this version: only the main screen
    }

    @Test
    public void webPageLinkWithAQueryGetsTheTagAfterIt() {
        BaguaEntity hot = new BaguaEntity();
        hot.title = "热题";
        hot.url = "https://news.example/hot/1";
        // The screen reads the entity's url together with type -2.
        Activity page = Robolectric.buildActivity(WebDetailActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                WebDetailActivity.class).putExtra("web_detail", hot).putExtra("web_detail_type", -2)).setup().get();
        // The followed link stays in the page, but the screen keeps it as the address to reload.
        assertFalse(follow(page, R.id.x5StarsDetailwebView, "https://news.example/hot/2?id=5"));
        WebView view = page.findViewById(R.id.x5StarsDetailwebView);
        shadowOf(view).getWebViewClient().onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "", "");
        page.findViewById(R.id.detail_error_refresh).performClick();
        // The retry reloads the followed link with the tag added after an ampersand, since the
        // link already has a query.
        assertEquals("https://news.example/hot/2?id=5&tgid=YOUR_TGID", loaded(page, R.id.x5StarsDetailwebView));
    }

    @Test
    public void payLinkWithoutThePaymentAppLeavesTheH5ScreenOpen() {
        // With activity checks on, starting an Intent that no app resolves throws instead of
        // passing quietly.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no app takes alipays://
        Activity h5 = screen(com.quavatra.yima.activity.WebH5Activity.class, "url", "https://h5.example/mall");
        assertTrue(follow(h5, R.id.x5StarsDetailwebView, "alipays://platformapi/startapp?appId=1"));
        // The screen catches the failure and stays open.
        assertFalse(h5.isFinishing());
    }

    @Test
    public void fortuneScreensShowThePageRefreshedAfterAnErrorAndFollowALinkAgainAfterBack() {
        Activity fortune = screen(FortuneActivity.class);
        WebView web = fortune.findViewById(R.id.webFortune);
        assertFalse(follow(fortune, R.id.webFortune, "http://www.app-host.example/pay.html"));
        // onPageStarted with the start page is what a back step reports.
        shadowOf(web).getWebViewClient().onPageStarted(web, "http://www.app-host.example/yunshi.html", null); // back
        // After going back, the same link is again left to the page.
        assertFalse(follow(fortune, R.id.webFortune, "http://www.app-host.example/pay.html"));
        shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "", "");
        // The refresh button loads the page again.
        fortune.findViewById(R.id.tvRefresh).performClick();
        // At progress 100 the screen shows the web view and hides the error view.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, fortune.findViewById(R.id.fortune_webview_error).getVisibility());

        Activity detail = Robolectric.buildActivity(FortuneDetailActivity.class).setup().get();
        WebView page = detail.findViewById(R.id.webFortune);
        // The detail screen is built without any Intent extras.
        shadowOf(page).getWebViewClient().onReceivedError(page, WebViewClient.ERROR_HOST_LOOKUP, "", "");
        ((SwipeRefreshLayout.OnRefreshListener) detail).onRefresh(); // what the layout calls when pulled down
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
        assertEquals(View.VISIBLE, page.getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.fortune_webview_error).getVisibility());
    }

    @Test
    public void bookLoginKeepsOneDownloadReceiverAndDropsItWhenClosed() {
        // Kept as a controller so the screen can be taken through pause, stop and destroy later.
        ActivityController<BookLoginActivity> login = Robolectric.buildActivity(BookLoginActivity.class).setup();
        login.get().findViewById(R.id.btnDownload).performClick();
        // A second tap must not register a second receiver.
        login.get().findViewById(R.id.btnDownload).performClick();
        Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(done).size());
        login.pause().stop().destroy();
        // Destroying the screen unregisters its receiver.
        assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(done).size());
    }

    @Test
    public void ratingPromptComesAfterThreeDaysWhenTheServerAsksForIt() throws Exception {
        // First launch two days ago, one day short of the three the prompt waits for.
        PrefsHelper.putString("first_load_app", String.valueOf(System.currentTimeMillis() - 2 * 86400000L));
        main();
        // Gives background work time to run; the pref must stay untouched.
        Thread.sleep(1000);
        assertEquals("", PrefsHelper.getString("checkversion")); // not asked before three days

        PrefsHelper.putString("first_load_app", String.valueOf(System.currentTimeMillis() - 3 * 86400000L));
        Activity main = AppStart.start("");
        // The server's answer sets checkversion to "1".
        assertTrue(TestRun.idleUntil(() -> PrefsHelper.getString("checkversion").equals("1"), 10000));
        // The prompt comes after a delay, so ten seconds of looper time are run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Dialog praise = ShadowDialog.getLatestDialog();
        assertEquals("喜欢我们的应用吗？给个好评鼓励下吧!", ((TextView) praise.findViewById(R.id.tvContent)).getText().toString());
        assertEquals("4102329599000", PrefsHelper.getString("first_load_app")); // never asks again
        praise.findViewById(R.id.tvNoticeOk).performClick();
        // Confirming the prompt opens the app's store page.
        assertEquals(MARKET, opened(main));
    }

    @Test
    public void updatePromptShowsTheStoredVersionAndUpdateActivityDownloadsIt() throws Exception {
        // The stored update info that the main screen reads on start.
        PrefsHelper.putString("update_info", "{\"description\":\"修复问题\",\"filesize\":2048,\"version_name\":\"9.0\","
                + "\"version_code\":900,\"loadUrl\":\"https://files.app.example/yima-9.0.apk\"}");
        Activity main = main();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first line of the message names the new version.
        assertTrue(((TextView) prompt.findViewById(android.R.id.message)).getText().toString().startsWith("最新版本:9.0\n"));
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(MARKET, opened(main));

        // Nothing in the code opens UpdateActivity: started by its Intent, it shows the version the main screen read.
        Activity update = screen(UpdateActivity.class, "from", "RhythmMainActivity");
        assertEquals("最新版本：9.0", ((TextView) update.findViewById(R.id.tvNewVersion)).getText().toString());
        // 2048 bytes divided by 1024 gives 2KB.
        assertEquals("新版本大小：2KB", ((TextView) update.findViewById(R.id.tvNewVersionSize)).getText().toString());
        update.findViewById(R.id.btnUpdateOk).performClick();
        DownloadManager dm = (DownloadManager) main.getSystemService(Activity.DOWNLOAD_SERVICE);
        // The download request uses loadUrl from the stored info.
        assertEquals("https://files.app.example/yima-9.0.apk", shadowOf(shadowOf(dm).getRequest(0)).getUri().toString());
    }

    @Test
    public void storedActionOpensItsTopicList() throws Exception {
        // A stored action code, set before the main screen starts.
        PrefsHelper.putString("action_type", "yima_10004");
        Activity main = main();
        // The topic list is started within a second of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent topic = shadowOf(main).getNextStartedActivity();
        assertEquals(MoreItemActivity.class.getName(), topic.getComponent().getClassName());
        // This code maps to topic type "1".
        assertEquals("1", topic.getStringExtra("more_item_type"));
        // The stored action is cleared once it is used, so it opens only once.
        assertEquals("", PrefsHelper.getString("action_type"));
    }
}
