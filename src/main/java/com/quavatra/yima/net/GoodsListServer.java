/*
 * Fetches goods listings over HTTP on a worker thread and hands the response string to an
 * IHttpCallback on the UI thread. Each public ...OnMainThread method runs its private query
 * through ThreadPool and posts the result with RhythmApp.runOnUiThread when it is non-empty. Every
 * private query returns one of four non-empty strings: the JSON body on success, "1" when a 200
 * body lacks its marker text, "-1" on a non-200 code or exception, and "-2" when NetManager
 * reports no network. onResponse therefore receives status codes as well as JSON and must tell
 * them apart. One keyword query also caches its body in RhythmUtil under "banner_goods".
 */
package com.quavatra.yima.net;

import android.text.TextUtils;

import com.quavatra.base.util.NetManager;
import com.quavatra.base.util.RhythmUtil;
import com.quavatra.base.util.ThreadPool;
import com.quavatra.base.util.XDns;
import com.quavatra.yima.RhythmApp;
import com.quavatra.yima.listener.IHttpCallback;
import com.quavatra.yima.utils.DateUtils;
import com.quavatra.yima.utils.TaobaoMD5Utils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class GoodsListServer {

    /**
     * Ends in "?" so the query string built in queryTaobao can start directly with "sign=".
     */
    private static String TAOBAO_URL = "http://gw.api.taobao.com/router/rest?";

    // The goods API lives on the app server, beside the .action APIs of remote/HealthApi.
    private static String query_goods = "http://api.app.example/querydata.htm";

    //淘宝联盟接口
    public static void queryTaobaoOnMainThread(final IHttpCallback callback, final int page_no, final int page_size) {
        // queryTaobao blocks on the network, so it runs on a pool thread. The callback is only
        // ever invoked from the posted UI-thread runnable.
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                // num = 3 allows up to four requests: the first call, then retries with 2, 1 and
                // 0.
                final String str = queryTaobao(page_no, page_size, 3);
                if (!TextUtils.isEmpty(str)) {
                    RhythmApp.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponse(str);
                        }
                    });
                }
            }
        });
    }

    /**
     * Builds the parameter map, signs it with TaobaoMD5Utils, turns it into a GET URL and returns
     * the body if it contains "results". A 200 response without that text is retried recursively
     * while num > 0. Non-200 codes and exceptions are not retried.
     */
    private static String queryTaobao(int page_no, int page_size, int num) {
        if (NetManager.isNetworkAvailable(RhythmApp.applicationContext)){
            try{
                // 请求网络
                Map<String,String> params = new HashMap<>();
                params.put("method","taobao.tbk.uatm.favorites.item.get");
                params.put("simplify","true");
                params.put("app_key","YOUR_APP_KEY");
                params.put("timestamp",DateUtils.formatDate(0L));
                params.put("format","json");
                params.put("v","2.0");
                params.put("sign_method","hmac");
                params.put("partner_id","top-sdk-java-20170801");

                params.put("adzone_id","121762170");
                params.put("favorites_id","9703986");
                params.put("fields","num_iid,title,pict_url,reserve_price,zk_final_price,seller_id,volume,tk_rate,zk_final_price_wap,status,coupon_click_url,coupon_info,coupon_total_count,coupon_remain_count,total_results,user_type");
                // Page values are sent as decimal strings, e.g. page_no 2 becomes "2".
                params.put("page_no",""+page_no);
                params.put("page_size",""+page_size);
                params.put("platform","2");

                // The signature covers exactly the entries put into params above. Anything added
                // after this call would be sent in the URL without being signed.
                String sign = TaobaoMD5Utils.sign(params);

                StringBuffer sb = new StringBuffer();
                sb.append(TAOBAO_URL);
                // sign is prepended rather than put in params, so it is not part of its own
                // signature input.
                sb.append("sign=" + sign);
                // Iterates in HashMap order, not insertion order, so the parameter order in the
                // URL can differ from the order of the puts.
                for (String key:params.keySet().toArray(new String[0])) {
                    String value = params.get(key);
                    // 参数名和参数值不能为空
                    if (TaobaoMD5Utils.areNotEmpty(key,value)) {
                        sb.append("&"+key+"=");
                        sb.append(value);
                    }
                }
                // Values were appended without URL encoding. Only spaces are escaped here, e.g. "a
                // b" becomes "a%20b".
                String url = sb.toString().trim();
                if (url.contains(" ")){
                    url = url.replace(" ", "%20");
                }

                // A new client is built per call. Timeouts are 3 s for connect, write and read,
                // DNS goes through XDns(1500), and connection failures are not retried, so they
                // surface as exceptions and give "-1".
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(3000, TimeUnit.MILLISECONDS)
                        .writeTimeout(3000, TimeUnit.MILLISECONDS)
                        .readTimeout(3000,TimeUnit.MILLISECONDS)
                        .dns(new XDns(1500))
                        .retryOnConnectionFailure(false)
                        .build();
                Request request = new Request.Builder().get().url(url).build(); //默认get



                // execute() blocks this thread until the response arrives or a timeout throws.
                Response response = client.newCall(request).execute();
                int code = response.code() ;

                // Any code other than 200 returns "-1" at once and does not use the retry budget.
                if(code == 200){
                    //响应内容
                    String json =  response.body().string();
                    // This is a substring test, not a JSON parse: any non-empty body containing
                    // the text "results" is returned as is.
                    if(!TextUtils.isEmpty(json) && json.contains("results")){
                        return json;
                    }else{
                        // 没有结果时重试
                        if(num > 0){
                            // Example: with num 1 this retries with num 0. If that attempt also
                            // lacks "results", it falls through to return "1".
                            return queryTaobao(page_no,page_size, num -1);
                        }

                        return "1";
                    }
                }else{
                    return "-1";
                }
            }catch (Exception e){
                e.printStackTrace();
            }

            // Reached only when the try block threw, since every path inside it returns.
            return "-1";
        }else{
            // No request is made when the network is unavailable.
            return "-2";
        }
    }

    /**
     * Same dispatch as queryTaobaoOnMainThread, but for queryGoods, which makes a single attempt.
     */
    public static void queryGoodsOnMainThread(final IHttpCallback callback, final int page, final int pagesize, final int type) {
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                final String str = queryGoods(page, pagesize, type);
                if (!TextUtils.isEmpty(str)) {
                    RhythmApp.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponse(str);
                        }
                    });
                }
            }
        });
    }

    private static String queryGoods(int page, int pagesize, int type) {
        if (NetManager.isNetworkAvailable(RhythmApp.applicationContext)){
            try{
                // 请求网络
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(3000, TimeUnit.MILLISECONDS)
                        .writeTimeout(3000, TimeUnit.MILLISECONDS)
                        .readTimeout(3000,TimeUnit.MILLISECONDS)
                        .dns(new XDns(1500))
                        .retryOnConnectionFailure(false)
                        .build();

                // type is sent as category. The sort parameters are fixed, e.g. page 1, pagesize
                // 20, type 3 gives "?p=1&limit=20&category=3&ordersort=3&sort=1".
                String url = query_goods+"?p=" + page+"&limit="+pagesize+"&category="+type+"&ordersort=3&sort=1";
                Request request = new Request.Builder().get().url(url).build(); //默认get


                Response response = client.newCall(request).execute();
                int code = response.code() ;

                if(code == 200){
                        //响应内容
                    String json =  response.body().string();
                    // The marker here is "result", which a body containing "results" also matches.
                    if(!TextUtils.isEmpty(json) && json.contains("result")){
                        return json;

                    }else{
                       // Unlike queryTaobao, a 200 body without the marker returns "1" with no
                       // retry.
                       return "1";
                    }
                }else{
                    return "-1";
                }
            }catch (Exception e){
                e.printStackTrace();
            }

            return "-1";
        }else{
            return "-2";
        }
    }

    /**
     * Delivers queryGoodsByKeys results the same way. keys goes into the URL as given.
     */
    public static void queryGoodsByKeysOnMainThread(final IHttpCallback callback, final String keys, final int page, final int pagesize) {
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                final String str = queryGoodsByKeys(keys, page, pagesize);
                if (!TextUtils.isEmpty(str)) {
                    RhythmApp.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponse(str);
                        }
                    });
                }
            }
        });
    }

    /**
     * Searches by keyword with the same return convention as queryGoods. As a side effect, it
     * caches one specific successful response.
     */
    private static String queryGoodsByKeys(String keys, int page, int pagesize) {
        if (NetManager.isNetworkAvailable(RhythmApp.applicationContext)){
            try{
                // 请求网络
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(3000, TimeUnit.MILLISECONDS)
                        .writeTimeout(3000, TimeUnit.MILLISECONDS)
                        .readTimeout(3000,TimeUnit.MILLISECONDS)
                        .dns(new XDns(1500))
                        .retryOnConnectionFailure(false)
                        .build();

                // keys is concatenated without encoding. sort=1 appears twice in the resulting
                // query string.
                String url = query_goods+"?skey="+keys+"&ordersort=3&sort=1&p="+page+"&limit="+pagesize+"&sort=1";
                Request request = new Request.Builder().get().url(url).build(); //默认get


                Response response = client.newCall(request).execute();
                int code = response.code() ;

                if(code == 200){
                    //响应内容
                    String json =  response.body().string();
                    if(!TextUtils.isEmpty(json) && json.contains("result")){
                        // 缓存横幅商品
                        if("女装".equals(keys) && pagesize == 5){
                            RhythmUtil.saveValue("banner_goods", json);
                        }

                        // The body is returned whether or not it was cached.
                        return json;
                    }else{
                        return "1";
                    }
                }else{
                    return "-1";
                }
            }catch (Exception e){
                e.printStackTrace();
            }

            return "-1";
        }else{
            return "-2";
        }
    }

    /**
     * Takes no paging input. The query string is fixed in queryHots.
     */
    public static void queryHotOnMainThread(final IHttpCallback callback) {
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                final String str = queryHots();
                if (!TextUtils.isEmpty(str)) {
                    RhythmApp.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponse(str);
                        }
                    });
                }
            }
        });
    }
    /**
     * Requests page 1 with limit 1 for a fixed keyword, and returns the body, "1", "-1" or "-2"
     * like the other queries.
     */
    private static String queryHots() {
        if (NetManager.isNetworkAvailable(RhythmApp.applicationContext)){
            try{
                // 请求网络
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(3000, TimeUnit.MILLISECONDS)
                        .writeTimeout(3000, TimeUnit.MILLISECONDS)
                        .readTimeout(3000,TimeUnit.MILLISECONDS)
                        .dns(new XDns(1500))
                        .retryOnConnectionFailure(false)
                        .build();

                String url = query_goods+"?skey=热销&ordersort=3&sort=1&p=1&limit=1";
                Request request = new Request.Builder().get().url(url).build(); //默认get


                Response response = client.newCall(request).execute();
                int code = response.code() ;

                if(code == 200){
                    //响应内容
                    String json =  response.body().string();
                    if(!TextUtils.isEmpty(json) && json.contains("result")){

                        return json;
                    }else{
                        return "1";
                    }
                }else{
                    return "-1";
                }
            }catch (Exception e){
                e.printStackTrace();
            }

            return "-1";
        }else{
            return "-2";
        }
    }

}
