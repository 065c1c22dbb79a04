/*
 * Drives the shop screens under Robolectric, each test starting from a fresh install, and checks
 * which address each web view loads and where its links go. A test starts a screen, reads the next
 * started Intent from the screen's shadow and builds the following activity from that Intent. A
 * flow such as shop page to detail page, or search box to result page, is followed one step at a
 * time this way. Link routing is checked by calling the WebViewClient's shouldOverrideUrlLoading
 * directly: true means the screen took the link itself, false leaves it to the web view. The goods
 * search tests run the main looper until list rows from background loads appear.
 */
package com.quavatra.yima;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quavatra.base.util.RhythmUtil;
import com.quavatra.yima.activity.shopping.FXingDetailActivity;
import com.quavatra.yima.activity.shopping.GoodsDetailActivity;
import com.quavatra.yima.activity.shopping.SearchActivity;
import com.quavatra.yima.activity.shopping.SearchDetailActivity;
import com.quavatra.yima.activity.shopping.ShopSearchActivity;
import com.quavatra.yima.activity.shopping.ShoppingActivity;
import com.quavatra.yima.model.TaobaoModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The shop: its web pages and their links, the shop search, and goods search and detail from the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {

    @Before
    public void freshInstall() throws Exception {
        TestRun.freshInstall();
    }

    /**
     * The shop's home page, which the shop screen loads first.
     */
    private static final String HOME = "https://www.5xing.shop/index.php?r=index/wap";

    @Test
    public void shopPageLoadsAndOpensDetailLinks() throws Exception {
        Activity shop = AppStart.start(ShoppingActivity.class.getName());
        WebView web = shop.findViewById(R.id.webShop);
        // getLastLoadedUrl reports the latest loadUrl, so this holds only if nothing else was
        // loaded after the screen started.
        assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // false: the home page itself stays in the shop web view.
        assertFalse(client.shouldOverrideUrlLoading(web, HOME));
        String link = "https://www.5xing.shop/index.php?r=index/detail&id=5";
        // A detail link returns true because the client starts the detail screen with it instead
        // of loading it here.
        assertTrue(client.shouldOverrideUrlLoading(web, link));
        Intent next = shadowOf(shop).getNextStartedActivity();
        assertEquals(FXingDetailActivity.class.getName(), next.getComponent().getClassName());
        // setup() runs create, start and resume, so by the time get() returns the detail screen
        // has read the link from the Intent and loaded it.
        Activity detail = Robolectric.buildActivity(FXingDetailActivity.class, next).setup().get();
        assertEquals(link, shadowOf((WebView) detail.findViewById(R.id.webShop)).getLastLoadedUrl());
    }

    @Test
    public void detailLinksGoWhereTheCodeRoutesThem() {
        PackageInfo taobao = new PackageInfo();
        taobao.packageName = "com.taobao.taobao";
        // Saved before the screens start, so their clients find this host in the coupon host list
        // when they route the coupon link below.
        RhythmUtil.saveValue("taobao_config", "uland.taobao.com"); // the online config's coupon hosts
        String page = "https://www.5xing.shop/index.php?r=index/detail&id=5";
        String jd = "https://item.jd.com/123.html";
        for (Class<? extends Activity> cls : Arrays.asList(FXingDetailActivity.class, SearchDetailActivity.class)) {
            // The two screens read the same page from different extra keys.
            String extra = cls == FXingDetailActivity.class ? "f_xing_detail_url" : "search_detail_url";
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls).putExtra(extra, page);
            Activity detail = Robolectric.buildActivity(cls, intent).setup().get();
            WebView web = detail.findViewById(R.id.webShop);
            WebViewClient client = shadowOf(web).getWebViewClient();
            // Installed on every pass, because the end of each pass removes the package again.
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(taobao);
            assertTrue(client.shouldOverrideUrlLoading(web, "https://uland.taobao.com/coupon/edetail?e=1"));
            // With the app present, the coupon link's https scheme is swapped for the app's own
            // scheme and handed out as the Intent data; host, path and query are kept.
            assertEquals("taobao://uland.taobao.com/coupon/edetail?e=1", shadowOf(detail).getNextStartedActivity().getDataString());
            assertTrue(client.shouldOverrideUrlLoading(web, jd));
            // A store item link is wrapped as the url field of a JSON params query on the store
            // app's scheme, together with the fixed routing fields around it.
            assertEquals("openApp.jdMobile://virtual?params={\"category\":\"jump\",\"des\":\"m\",\"url\":\"" + jd + "\",\"keplerID\":\"0\","
                    + "\"keplerFrom\":\"1\",\"kepler_param\":{\"source\":\"kepler-open\",\"channel\":\"\"},\"union_open\":\"union_cps\"}",
                    shadowOf(detail).getNextStartedActivity().getDataString());
            assertTrue(client.shouldOverrideUrlLoading(web, "https://mobile.pdd.example/goods.html?id=7"));
            // The goods id from the link's query, 7 here, goes into goods_id of the landing
            // address.
            assertEquals("pinduoduo://com.xunmeng.pinduoduo/duo_coupon_landing.html?goods_id=7&pid=YOUR_PDD_PID&t=YOUR_PDD_TOKEN",
                    shadowOf(detail).getNextStartedActivity().getDataString());
            // any other web link, https as http, goes to no app: the page is loaded again
            for (String plain : new String[]{"https://www.example.com/plain", "http://www.example.com/plain"}) {
                assertTrue(client.shouldOverrideUrlLoading(web, plain));
                // null: nothing was started, so the plain link was not handed to an app.
                assertEquals(null, shadowOf(detail).getNextStartedActivity());
                // The detail page's own address is loaded again, not the plain link.
                assertEquals(page, shadowOf(web).getLastLoadedUrl());
            }
            // without the Taobao app every http link loads in the page itself
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage("com.taobao.taobao");
            // false leaves the coupon link to the web view itself, and no Intent is started.
            assertFalse(client.shouldOverrideUrlLoading(web, "https://uland.taobao.com/coupon/edetail?e=1"));
            assertEquals(null, shadowOf(detail).getNextStartedActivity());
        }
    }

    @Test
    public void shopSearchStoresTheWordAndOpensResults() throws Exception {
        Activity shop = AppStart.start(ShoppingActivity.class.getName());
        // The search bar on the shop screen opens the shop search screen.
        shop.findViewById(R.id.layoutSearch1).performClick();
        Activity search = Robolectric.buildActivity(ShopSearchActivity.class, shadowOf(shop).getNextStartedActivity()).setup().get();
        ((EditText) search.findViewById(R.id.etSearch)).setText("面膜");
        search.findViewById(R.id.tvSearch).performClick();
        // The history holds exactly the word, so the tap stores it before the results open.
        assertEquals("面膜", RhythmUtil.getValue("search_history"));
        Intent next = shadowOf(search).getNextStartedActivity();
        Activity results = Robolectric.buildActivity(SearchDetailActivity.class, next).setup().get();
        // The word goes into the kw parameter as UTF-8 percent-encoding, three bytes per character
        // here, so two characters give six escapes.
        assertEquals("https://www.5xing.shop/index.php?r=index/classify&kw=%E9%9D%A2%E8%86%9C", // 面膜, encoded
                shadowOf((WebView) results.findViewById(R.id.webShop)).getLastLoadedUrl());
    }

    @Test
    public void searchFindsGoodsAndLoadsTheSecondPage() throws Exception {
        SearchActivity search = search("夏季");
        ListView list = search.findViewById(R.id.lvRecommend);
        // The adapter's last entry is the footer, hence the minus one; 29 items at two a row fill
        // 15 rows, the last row half full.
        assertEquals(15, list.getAdapter().getCount() - 1); // 29 Tmall goods of the first 30, two a row, and the footer
        // Reaching the list's end is what asks for the second page here.
        scrollToEnd(list);
        // The second page adds one row, giving 16 in all, so it brings one or two more items.
        assertTrue(TestRun.idleUntil(() -> list.getAdapter().getCount() - 1 == 16, 5000));
        // Row 15 is the last of rows 0 to 15, just above the footer.
        View lastRow = list.getAdapter().getView(15, null, list);
        // The name keeps its leading space, as the row shows it.
        assertEquals(" 夏季筷子", ((TextView) lastRow.findViewById(R.id.tvGoodsName1)).getText().toString());
    }

    @Test
    public void anItemOpensItsDetail() throws Exception {
        SearchActivity search = search("连衣裙");
        ListView list = search.findViewById(R.id.lvRecommend);
        // The left item of the first laid-out row; search() waited for at least one child, so
        // getChildAt(0) is not null.
        list.getChildAt(0).findViewById(R.id.layoutItem).performClick();
        Intent next = shadowOf(search).getNextStartedActivity();
        Activity detail = Robolectric.buildActivity(GoodsDetailActivity.class, next).setup().get();
        assertEquals("a夏季女装雪纺连衣裙 中长款 收腰显瘦", text(detail, R.id.tvGoodsNameDetail));
        // The price shown is the original 26.9 less the 10 coupon, which gives 16.9.
        assertEquals("￥16.9", text(detail, R.id.tvGoodsPriceDetail));
        assertEquals("26.9", text(detail, R.id.tvOrgPriceDetail));
        assertEquals("优惠券 10 元(满40元使用)", text(detail, R.id.tvQuan));
        assertEquals("月销售137件", text(detail, R.id.tvSaleNum));
        // The commission is 15% of the coupon price: 16.9 × 0.15 = 2.535.
        assertEquals("佣金15%(预计2.535元)", text(detail, R.id.tvEarnDetail));
        // The detail screen also loads an address into a second web view, and that address carries
        // the activity id.
        assertTrue(shadowOf((WebView) detail.findViewById(R.id.webChangeUrl)).getLastLoadedUrl().contains("activityId=q7101"));
    }

    @Test
    public void aTaobaoItemsBuyButtonLoadsItsCouponLinkToOpenTheApp() {
        TaobaoModel item = new TaobaoModel();
        item.title = "雪纺连衣裙";
        item.pict_url = "https://img.example/1.jpg";
        item.reserve_price = item.zk_final_price_wap = "59.9";
        item.zk_final_price = "49.9";
        item.coupon_info = "满40元减10元";
        item.coupon_click_url = "https://uland.taobao.com/coupon/edetail?e=1";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GoodsDetailActivity.class).putExtra("goods", item);
        Activity detail = Robolectric.buildActivity(GoodsDetailActivity.class, intent).setup().get();
        WebView web = detail.findViewById(R.id.webChangeUrl);
        detail.findViewById(R.id.btnQuanBuy).performClick(); // no app link caught yet: the coupon link loads again
        assertEquals(item.coupon_click_url, shadowOf(web).getLastLoadedUrl());
        // The client catches the app-scheme link that loading the coupon page leads to, and hands
        // it out as an Intent.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "taobao://uland.taobao.com/coupon/edetail?e=1");
        assertEquals("taobao://uland.taobao.com/coupon/edetail?e=1", shadowOf(detail).getNextStartedActivity().getDataString());
        // After the link is handed out, the buy button is enabled again for another tap.
        assertTrue(detail.findViewById(R.id.btnQuanBuy).isEnabled());
    }

    @Test
    public void anEmptyWordGetsItsMessageAndNoMatchTheRecommendations() throws Exception {
        // Both search screens must handle a blank word the same way.
        for (String screen : new String[]{SearchActivity.class.getName(), ShopSearchActivity.class.getName()}) {
            Activity search = AppStart.start(screen);
            ((EditText) search.findViewById(R.id.etSearch)).setText(" ");
            search.findViewById(R.id.tvSearch).performClick();
            // The toast is posted to the main looper, so the looper must idle before the toast can
            // be read.
            ShadowLooper.idleMainLooper();
            assertEquals("请输入搜索关键词", ShadowToast.getTextOfLatestToast());
            // A blank word opens no results screen.
            assertEquals(null, shadowOf(search).getNextStartedActivity());
        }
        // A word with no matches, so the recommendations are shown in place of results.
        SearchActivity search = search("拖拉机");
        // The recommendation header only becomes visible once the fallback list has loaded.
        assertTrue(TestRun.idleUntil(() -> search.findViewById(R.id.tvRecommend).getVisibility() == View.VISIBLE, 5000));
        ListView list = search.findViewById(R.id.lvRecommend);
        assertEquals(2, list.getAdapter().getCount() - 2); // the 4 女性 goods under the header, above the footer
    }

    @Test
    public void searchHistoryKeepsTheTenNewest() throws Exception {
        // Ten stored words, newest first.
        RhythmUtil.saveValue("search_history", "a0,a1,a2,a3,a4,a5,a6,a7,a8,a9");
        search("夏季");
        // The new word goes in front and the oldest, a9, drops off, so the history stays at ten.
        assertEquals("夏季,a0,a1,a2,a3,a4,a5,a6,a7,a8", RhythmUtil.getValue("search_history"));
    }

    private static SearchActivity search(String word) throws Exception {
        // Returns only after the first results are laid out, so callers find rows already on
        // screen.
        SearchActivity search = (SearchActivity) AppStart.start(SearchActivity.class.getName());
        ((EditText) search.findViewById(R.id.etSearch)).setText(word);
        search.findViewById(R.id.tvSearch).performClick();
        ListView list = search.findViewById(R.id.lvRecommend);
        // More than one adapter entry means at least one goods row besides the footer; a child
        // count above zero means the list has done its layout.
        assertTrue(TestRun.idleUntil(() -> list.getAdapter().getCount() > 1 && list.getChildCount() > 0, 5000));
        return search;
    }

    /** Jumps to the list's end and lets a short drag come to rest there, as a user's scroll does. */
    private static void scrollToEnd(ListView list) {
        // Jumps to the footer so the list sits at its end, then idles so the jump gets laid out.
        list.setSelection(list.getCount() - 1);
        ShadowLooper.idleMainLooper();
        long t = SystemClock.uptimeMillis();
        // The drag is four pixels past the touch slop, so the list takes it as a scroll rather
        // than a tap.
        int x = list.getWidth() / 2, y = list.getHeight() / 2, drag = ViewConfiguration.get(list.getContext()).getScaledTouchSlop() + 4;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Events a second apart make a slow drag, so the list stops where it is instead of
        // flinging.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, x, y + drag, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, x, y + drag, 0));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
